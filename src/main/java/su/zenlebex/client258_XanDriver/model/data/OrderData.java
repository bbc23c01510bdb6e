/*
 * Plain record of an order: its flags, queue and region, money, client, route points, extras,
 * tariff and the time of each stage. Most flags are Boolean rather than boolean, so each can also
 * be null. Discount, operator markup and total fare start at zero, while markup starts null. The
 * discount and each markup have a companion flag that says whether the amount is a percent or a
 * sum.
 */
package su.zenlebex.client258_XanDriver.model.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The state of an order, stored by OrderStore under its id.
 */
public class OrderData implements ModelData {
    public Integer id;
    public Integer localId;
    /** the local (zero or negative) number of an order made by the driver */
    public Integer number;

    public Boolean hasChat;
    public Boolean tariffChangeDisabled;
    public Boolean extrasChangeDisabled;
    public Boolean active;
    public Boolean flagged;
    public Boolean tagged;
    public Boolean assigned;
    public Boolean noncashPayment;
    public Boolean isReserved;
    public Boolean started;
    public Object driverId;

    public Double clientPriority;
    public Integer status;
    public Integer queueId;
    public Integer regionId;
    public Integer bindMinutes;
    public int delayMinutes;
    public int waitMinutes;

    public BigDecimal discount = BigDecimal.ZERO;
    public boolean discountInPercent;
    public BigDecimal operatorMarkup = BigDecimal.ZERO;
    public boolean operatorMarkupInPercent;
    public BigDecimal markup;
    public boolean markupInPercent;
    public BigDecimal totalFare = BigDecimal.ZERO;
    public String note;

    public ClientData client;
    public PlaceData from;
    public PlaceData to;
    public List<PlaceData> waypoints;
    /**
     * Starts as an empty list so extras can be added without a null check; waypoints starts null.
     */
    public List<OrderExtraData> extras = new ArrayList<>();
    public RateData tariff;
    public ServiceData service;
    public PriorityLevelData priority;

    public Date registered;
    public Date arrived;
    public Date confirmed;
    public Date reservationTime;
    public Date deliveryReported;
    public Date delivered;

    public boolean finished;
    public boolean cancelled;
    public boolean completed;
    public boolean fromServer;
    public int distance;
    public int standing;

    @Override
    public Integer getId() {
        return id;
    }
}
