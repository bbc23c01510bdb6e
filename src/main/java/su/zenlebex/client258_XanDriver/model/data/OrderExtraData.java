/*
 * Plain record of one extra on an order: the count, whether it is on, a price and a percent that
 * start at zero, and a rate price and total price that start null.
 */
package su.zenlebex.client258_XanDriver.model.data;

import java.math.BigDecimal;

import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Rate;

public class OrderExtraData {
    public int count;
    public boolean enabled = true;
    public int extraId;
    public GlobalExtra globalExtra;
    public String name;
    public String shortName;
    public BigDecimal price = BigDecimal.ZERO;
    public BigDecimal pricePercent = BigDecimal.ZERO;
    public BigDecimal ratePrice;
    public BigDecimal totalPrice;
    public Rate rate;
    public Integer rateId;
}
