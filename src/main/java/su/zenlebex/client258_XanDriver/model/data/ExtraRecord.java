/*
 * Record of an order extra keyed by id. Its cost is a fixed price plus a percent, both zero unless
 * set, and it can be tied to one rate and one queue.
 */
package su.zenlebex.client258_XanDriver.model.data;

import java.math.BigDecimal;

import su.zenlebex.client258_XanDriver.model.Rate;

public class ExtraRecord implements ModelData {
    public Integer id;
    public String name;
    public String shortName;
    public BigDecimal price = BigDecimal.ZERO;
    public BigDecimal pricePercent = BigDecimal.ZERO;
    public Integer rateId;
    public Integer queueId;
    public boolean isDefault;
    public String access;
    public boolean allowMultiple;
    public Integer maxValue;
    public String iconName;
    public String iconColor;
    public Rate rate;

    @Override
    public Integer getId() {
        return id;
    }
}
