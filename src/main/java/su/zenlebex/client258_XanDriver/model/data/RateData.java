/*
 * Holds one tariff's settings as public fields, mostly BigDecimal amounts and double counts,
 * filled in from outside. Distance pricing is spread over a flat price, an over-limit price with
 * its limit, a free distance and two lists of step values and step prices. Stand, time and wait
 * each have a free allowance and a price. A rate may point to another RateData as its
 * standingRate, and getId exposes the nullable id as its model identity.
 */
package su.zenlebex.client258_XanDriver.model.data;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A tariff. Prices are per km (distance), per minute (stand, wait) or per time interval.
 */
public class RateData implements ModelData {
    public Integer id;
    public String name;
    public BigDecimal fare;
    public boolean fixed;
    /**
     * Starts at zero rather than null, as do the other BigDecimal amounts given an initializer
     * here. fare, minPrice and relativeMarkup have none and start null.
     */
    public BigDecimal fixedPrice = BigDecimal.ZERO;
    public BigDecimal minPrice;
    /** a fraction: 0.1 is 10% */
    public BigDecimal relativeMarkup;
    public double markupPercent;
    public double standPercent;
    public BigDecimal gradationStep = BigDecimal.ZERO;
    public ArrayList<BigDecimal> distanceSteps = new ArrayList<>();
    public ArrayList<BigDecimal> distanceStepPrices = new ArrayList<>();
    public double freeDistance;
    public double distanceLimit;
    public BigDecimal distancePrice = BigDecimal.ZERO;
    public BigDecimal overLimitDistancePrice = BigDecimal.ZERO;
    public double freeStandMinutes;
    public BigDecimal standPrice = BigDecimal.ZERO;
    /**
     * Defaults to 1, not 0, unlike the other plain numeric fields, which start at zero.
     */
    public double timeInterval = 1;
    public double freeTimeIntervals;
    public BigDecimal timePrice = BigDecimal.ZERO;
    public BigDecimal waitPrice = BigDecimal.ZERO;
    public double waitResetThreshold;
    public int freeWaitTime;
    public int waitMinutes;
    public int freeTimeoutMinutes;
    public BigDecimal baseAmount = BigDecimal.ZERO;
    public BigDecimal minAmount = BigDecimal.ZERO;
    public double speedLimit;
    /**
     * A new rate starts available, while hidden, custom and standingTariff start false.
     */
    public boolean available = true;
    public boolean hidden;
    public boolean custom;
    public boolean standingTariff;
    /**
     * Nested rate of the same type; null until assigned.
     */
    public RateData standingRate;

    @Override
    public Integer getId() {
        return id;
    }
}
