/*
 * Wraps an OrderData record and exposes it as an order model: typed accessors, JSON conversion
 * both ways, display text for the UI, and price arithmetic for markups and discounts. fromJson
 * fills the record from an "attributes" object, and toJson writes back a similar shape. The
 * pricing methods read markups from the operator, the tariff, the from, to and waypoint places,
 * and the order extras. Percent and absolute amounts are summed separately, then combined by
 * applyMarkup and applyDiscount on a caller-supplied trip price. Getters for nested objects build
 * new wrapper objects over the stored data records on each call.
 */
package su.zenlebex.client258_XanDriver.model;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.common.StatusChecks;
import su.zenlebex.client258_XanDriver.model.data.OrderData;
import su.zenlebex.client258_XanDriver.model.data.OrderExtraData;
import su.zenlebex.client258_XanDriver.model.data.PlaceData;
import su.zenlebex.client258_XanDriver.model.data.RateData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class Order extends Model<OrderData> {

  /**
   * Parcelable creator built by the shared factory for this class, so orders can be passed through
   * Android parcels.
   */
  public static final Parcelable.Creator<Order> CREATOR = new ParcelableCreatorFactory<Order>().createCreator(Order.class);

  public Order(OrderData data) {
    this.data = data;
  }

  public Order() {
    this.data = new OrderData();
  }

  /**
   * Starts from an empty OrderData so fromJsonString has a record to fill; fields absent from the
   * JSON keep their OrderData defaults.
   */
  public Order(String json) {
    this.data = new OrderData();
    fromJsonString(json);
  }

  /**
   * Same as the string constructor, but takes an already parsed JSON object.
   */
  public Order(JSONObject json) {
    this.data = new OrderData();
    fromJson(json);
  }

  /**
   * Builds HTML for the client block, with parts joined by <br/>: name, phone as a tel: link,
   * counterparty label, non-cash label. Returns null when there is no client, and an empty string
   * when the client has none of these parts.
   */
  public String getClientDetails(Context context) {
    if (!hasClient())
      return null;

    List<String> details = new ArrayList<>();

    if (!CommonUtils.isEmpty(getClient().getName()))
      details.add(getClient().getName());

    if (!CommonUtils.isEmpty(getClient().getPhone()))
      details.add(String.format("<a href=\"tel://%s\">%s</a>", getClient().getPhone(), getClient().getPhone()));

    if (getClient().isCounterparty())
      details.add(context.getString(R.string.counterparty));

    if (isNoncash())
      details.add(context.getString(R.string.noncash));

    return TextUtils.join("<br/>", details);
  }

  /**
   * Plain-text variant joined with newlines that holds only the counterparty and non-cash labels.
   * It is also null without a client, even though the non-cash flag belongs to the order.
   */
  public String getPaymentDetails(Context context) {
    if (!hasClient())
      return null;

    List<String> details = new ArrayList<>();

    if (getClient().isCounterparty())
      details.add(context.getString(R.string.counterparty));

    if (isNoncash())
      details.add(context.getString(R.string.noncash));

    return TextUtils.join("\n", details);
  }

  /**
   * Время из строки считается локальным и переводится в UTC
   */
  public void parseReservationTime(String s) {
    DateTime dateTime;
    // A space means a date and time were given, for example "05.03 14:30". The year is taken from
    // the current date, since the pattern has none.
    if (s.contains(" ")) {
      DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM HH:mm").withDefaultYear(new DateTime().getYear());
      // withZoneRetainFields keeps the wall-clock fields and only relabels them as UTC. The real
      // shift to UTC happens below.
      dateTime = DateTime.parse(s, formatter).withZoneRetainFields(DateTimeZone.UTC);
    } else {
      DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:m");
      // Time-only input is placed on today's date.
      dateTime = LocalTime.parse(s, formatter).toDateTimeToday().withZoneRetainFields(DateTimeZone.UTC);
    }
    Date date = dateTime.toDate();
    // Subtracts the device's default zone offset to turn the local wall time into a UTC instant.
    // For example, in a UTC+3 zone "14:30" becomes 14:30Z and then 11:30Z.
    date.setTime(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    setReservation(date);
  }

  /**
   * Joins extra short names with ", ", adding " xN" only when the count is above 1. An extra "A"
   * with count 3 and "B" with count 1 give "A x3, B". No extras give an empty string.
   */
  public String getExtrasText() {
    List<String> extrasLines = new ArrayList<>();

    if (hasExtras()) {
      for (OrderExtra extra : getExtras()) {
        String name = extra.getShortName();

        if (extra.getCount() > 1)
          name = name + " x" + extra.getCount();

        extrasLines.add(name);
      }
    }

    return extrasLines.size() > 0 ? CommonUtils.join(extrasLines, ", ") : "";
  }

  /**
   * Builds a compact tariff label from fare, relative markup, absolute surcharge and an optional
   * discount. For example, fare 500, markup 10 percent, surcharge 50 and a 5 percent discount give
   * "500+10%+50-5%". Without a positive fare the text starts at the first sign. Locale.US keeps
   * the decimal separator as a dot.
   */
  public String getFareText(boolean withDiscount) {
    String result = "";

    Rate tariff = getTariff();

    if (tariff != null) {
      BigDecimal fare = tariff.getFare();
      if (fare != null && fare.compareTo(BigDecimal.ZERO) > 0)
        result = fare.toString();
    }

    BigDecimal markup = getRelativeMarkup();
    if (markup != null && markup.compareTo(BigDecimal.ZERO) > 0)
      result += String.format(Locale.US, "+%s", markup) + "%";

    BigDecimal baseSurcharge = getBaseSurcharge();
    if (baseSurcharge != null && baseSurcharge.compareTo(BigDecimal.ZERO) > 0)
      result += String.format(Locale.US, "+%s", baseSurcharge);

    if (withDiscount) {
      BigDecimal discount = getDiscount();
      if (discount != null && discount.compareTo(BigDecimal.ZERO) > 0)
        result += String.format(Locale.US, "-%s", discount) + (isDiscountInPercent() ? "%" : "");
    }

    return result;
  }

  public Integer getId() {
    return data.id;
  }

  public void setId(Integer id) {
    data.id = id;
  }

  public Integer getLocalId() {
    return data.localId;
  }

  public void setLocalId(Integer localId) {
    data.localId = localId;
  }

  /**
   * The local number of an order made by the driver, which OrderStore.getOrderByNumber finds.
   */
  public void setOriginalId(Integer originalId) {
    data.number = originalId;
  }

  public void setStarted(Boolean started) {
    data.started = started;
  }

  public void setDriverId(Object driverId) {
    data.driverId = driverId;
  }

  public void setHasChat(boolean has_chat) {
    data.hasChat = has_chat;
  }

  public boolean hasChat() {
    // The boolean getters in this group treat a null Boolean as false. toJson checks the raw field
    // for null so that an unset flag is left out rather than written as false.
    return data.hasChat != null && data.hasChat;
  }

  public void setTariffChangeDisabled(boolean disabled) {
    data.tariffChangeDisabled = disabled;
  }

  public boolean isTariffChangeDisabled() {
    return data.tariffChangeDisabled != null && data.tariffChangeDisabled;
  }

  public void setExtrasChangeDisabled(boolean disabled) {
    data.extrasChangeDisabled = disabled;
  }

  public boolean isExtrasChangeDisabled() {
    return data.extrasChangeDisabled != null && data.extrasChangeDisabled;
  }

  public void setActive(Boolean isActive) {
    data.active = isActive;
  }

  public boolean isActive() {
    return data.active != null && data.active;
  }

  public void setFlagged(Boolean isFlagged) {
    data.flagged = isFlagged;
  }

  public boolean isFlagged() {
    return data.flagged != null && data.flagged;
  }

  public void setTagged(Boolean isTagged) {
    data.tagged = isTagged;
  }

  public boolean isTagged() {
    return data.tagged != null && data.tagged;
  }

  public void setAssigned(boolean isAssigned) {
    data.assigned = isAssigned;
  }

  public boolean isAssigned() {
    return data.assigned != null && data.assigned;
  }

  public void setClientPriority(Double client_priority) {
    data.clientPriority = client_priority;
  }

  public void setStatus(Integer status) {
    data.status = status;
  }

  /**
   * Скидка в деньгах: процент от цены либо фиксированная сумма
   * @param originalPrice стоимость поездки
   * @return скидка
   */
  public BigDecimal computeDiscount(BigDecimal originalPrice) {
    BigDecimal discountSummand;
    if (isDiscountInPercent())
      discountSummand = originalPrice.multiply(getDiscount()).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    else
      discountSummand = getDiscount();
    return discountSummand;
  }

  /**
   * Размер скидки
   * @param formatted стоимость поездки
   * @return сумма скидки строкой или null, если скидки нет
   */
  public String formatDiscountAmount(BigDecimal formatted) {
    String result = null;
    // formatDiscountAmount returns null for a null or zero discount. Otherwise it formats with two
    // decimals, and Locale.ENGLISH forces a dot separator.
    BigDecimal discount = computeDiscount(formatted);
    if (discount != null && discount.signum() != 0)
      result = String.format(Locale.ENGLISH, "%.2f", discount);
    return result;
  }

  /**
   * @param given стоимость поездки
   * @return базовая надбавка + переменная надбавка с учётом того, что она является процентом от стоимости
   */
  public BigDecimal computeMarkup(BigDecimal given) {
    // getBaseSurcharge already holds every absolute amount, so only the percent part depends on
    // the price.
    return getBaseSurcharge().add(computeRelativeMarkup(given));
  }

  /**
   * пересчитываем % от цены в сумму
   */
  public BigDecimal computeRelativeMarkup(BigDecimal given) {
    // The percent is scaled to a fraction and rounded to 2 decimals before it is multiplied. For
    // example, 12.5 percent becomes 0.125, rounds to 0.13, and on a price of 1000 gives 130.00.
    return given.multiply(getRelativeMarkup().divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
  }

  /**
   * Сумма надбавок, заданных в процентах
   * @return процент надбавки
   */
  public BigDecimal getRelativeMarkup() {
    // Percent values from all sources are simply added. For example, an operator markup of 5
    // percent and a tariff fraction of 0.1 (10 percent) give 15.
    BigDecimal sum = BigDecimal.ZERO;
    // надбавка диспетчера
    if (hasOperatorMarkup() && isOperatorMarkupInPercent())
      sum = sum.add(getOperatorMarkup());
    // надбавка тарифа хранится долей, переводим в проценты
    if (hasTariff() && getTariff().hasRelativeMarkup())
      sum = sum.add(getTariff().getRelativeMarkup().multiply(new BigDecimal(100)));
    // точка подачи
    if (hasFrom()) {
      Place from = getFrom();
      if (from.hasMarkup() && from.isMarkupInPercent())
        sum = sum.add(from.getMarkup());
    }
    // точка назначения
    if (hasTo()) {
      Place to = getTo();
      if (to.hasMarkup() && to.isMarkupInPercent())
        sum = sum.add(to.getMarkup());
    }
    // путевые точки
    if (hasWaypoints()) {
      for (Place waypoint : getWaypoints()) {
        if (waypoint.hasMarkup() && waypoint.isMarkupInPercent())
          sum = sum.add(waypoint.getMarkup());
      }
    }
    // услуги/доп.расходы
    if (hasExtras()) {
      for (OrderExtra orderExtra : getExtras()) {
        // Extras without a fixed total price add their percent times the count. getBaseSurcharge
        // adds the same extras' absolute prices too, so one extra can count in both sums.
        if (orderExtra.getCount() > 0 && orderExtra.getTotalPrice() == null)
          sum = sum.add(orderExtra.getPricePercent().multiply(new BigDecimal(orderExtra.getCount())));
      }
    }
    return sum;
  }

  /**
   * Базовая надбавка зависит от наличия из/в/путевой точки, допуслуги или надбавки от диспетчера,
   * но исключительно абсолютные значения (в деньгах)
   * @return сумма абсолютных надбавок
   */
  public BigDecimal getBaseSurcharge() {
    // Only amounts not flagged as percent are summed here, mirroring the sources checked in
    // getRelativeMarkup. The tariff's own markup is not one of them.
    BigDecimal sum = BigDecimal.ZERO;
    // надбавка диспетчера
    if (hasOperatorMarkup() && !isOperatorMarkupInPercent())
      sum = sum.add(getOperatorMarkup());
    // точка подачи
    if (hasFrom()) {
      Place from = getFrom();
      if (from.hasMarkup() && !from.isMarkupInPercent())
        sum = sum.add(from.getMarkup());
    }
    // точка назначения
    if (hasTo()) {
      Place to = getTo();
      if (to.hasMarkup() && !to.isMarkupInPercent())
        sum = sum.add(to.getMarkup());
    }
    // путевые точки
    if (hasWaypoints()) {
      for (Place waypoint : getWaypoints()) {
        if (waypoint.hasMarkup() && !waypoint.isMarkupInPercent())
          sum = sum.add(waypoint.getMarkup());
      }
    }
    // услуги/доп.расходы
    if (hasExtras()) {
      for (OrderExtra orderExtra : getExtras()) {
        // Extras with a count of 0 or below add nothing. A non-null total price replaces the
        // per-unit calculation entirely.
        if (orderExtra.getCount() > 0) {
          if (orderExtra.getTotalPrice() != null)
            sum = sum.add(orderExtra.getTotalPrice());
          else {
            if (orderExtra.getRatePrice() != null)
              sum = sum.add(orderExtra.getRatePrice());
            // The rate price is added once, while the unit price is multiplied by the count. For
            // example, rate price 20 with unit price 30 and count 2 adds 20 + 60 = 80.
            sum = sum.add(orderExtra.getPrice().multiply(new BigDecimal(orderExtra.getCount())));
          }
        }
      }
    }
    return sum;
  }

  /**
   * Размер надбавки
   * @param from стоимость поездки
   * @return сумма надбавки строкой или null, если надбавки нет
   */
  public String formatMarkup(BigDecimal from) {
    String result = null;
    // Uses the same rule as formatDiscountAmount: null when the combined markup is zero, otherwise
    // two decimals with a dot.
    BigDecimal markup = computeMarkup(from);
    if (markup != null && markup.signum() != 0)
      result = String.format(Locale.ENGLISH, "%.2f", markup);
    return result;
  }

  /**
   * Надбавка не делает цену отрицательной; цена не ниже минимальной по тарифу
   * @param price - стоимость поездки по тарифу
   * @return price с надбавкой
   */

  public BigDecimal applyMarkup(BigDecimal price) {
    BigDecimal surcharge = computeMarkup(price);
    // A zero total markup returns the price unchanged, so the tariff minimum price below is not
    // applied in that case.
    if (surcharge.signum() == 0)
      return price;
    CrashlyticsLogger.logInfo("skatService", "markup input price " + price);
    BigDecimal priceWithSurcharge = price.add(surcharge);
    // A negative markup that would drive the total to zero or below is ignored and the original
    // price kept. For example, 300 with -50 gives 250, but 30 with -50 stays 30.
    if (priceWithSurcharge.signum() > 0)
      price = priceWithSurcharge;
    // The minimum is checked after the markup. For example, 250 with a tariff minimum of 280
    // becomes 280.
    if (getTariff() != null && getTariff().hasMinPrice() && price.compareTo(getTariff().getMinPrice()) < 0)
      price = getTariff().getMinPrice();
    CrashlyticsLogger.logInfo("skatService", "Сумма с наценкой: " + price);
    return price;
  }

  /**
   * Цена со скидкой, но не меньше нуля
   * @param price - стоимость поездки по тарифу
   * @return price со скидкой
   */

  public BigDecimal applyDiscount(BigDecimal price) {
    CrashlyticsLogger.logInfo("skatService", "input price " + price);
    // Requires a non-null discount, since signum is called on it. A zero discount returns the
    // input untouched.
    if (getDiscount().signum() == 0)
      return price;
    // Results are clamped at zero. A price of 100 with a fixed discount of 150 gives 0.
    BigDecimal discounted = price.subtract(computeDiscount(price)).max(BigDecimal.ZERO);
    CrashlyticsLogger.logInfo("skatService", "Сумма со скидкой: " + discounted);
    return discounted;
  }

  public void setDiscount(BigDecimal discount) {
    data.discount = discount;
  }

  public BigDecimal getDiscount() {
    return data.discount;
  }

  public void setOperatorMarkup(BigDecimal operatorMarkup) {
    data.operatorMarkup = operatorMarkup;
  }

  public BigDecimal getOperatorMarkup() {
    return data.operatorMarkup;
  }

  public void setOperatorMarkupInPercent(boolean operatorMarkupInPercent) {
    data.operatorMarkupInPercent = operatorMarkupInPercent;
  }

  public boolean isOperatorMarkupInPercent() {
    return data.operatorMarkupInPercent;
  }
  
  public void setDiscountInPercent(boolean discountInPercent) {
    data.discountInPercent = discountInPercent;
  }

  public boolean isDiscountInPercent() {
    return data.discountInPercent;
  }

  public void setMarkup(BigDecimal markup) {
    data.markup = markup;
  }

  public BigDecimal getMarkup() {
    return data.markup;
  }

  public void setMarkupInPercent(boolean markupInPercent) {
    data.markupInPercent = markupInPercent;
  }

  public void setTotalFare(BigDecimal total_fare) {
    data.totalFare = total_fare;
  }

  public BigDecimal getTotalFare() {
    return data.totalFare;
  }

  public String getNote() {
    // Returns an empty string, never null, for an empty note, so toJson always writes a string
    // value.
    return CommonUtils.isEmpty(data.note) ? "" : data.note;
  }

  public void setNote(String note) {
    data.note = note;
  }

  public Integer getStatus() {
    return data.status;
  }

  public void setQueueId(Integer queueId) {
    data.queueId = queueId;
  }

  public boolean hasPositiveId() {
    return data.id != null && data.id > 0;
  }

  public boolean hasClient() {
    return data.client != null;
  }

  public Client getClient() {
    // Each call builds a new Client over the stored client data; setClient stores the given
    // client's data object.
    return hasClient() ? new Client(data.client) : null;
  }

  public boolean isDetached() {
    // True only when no OrderData is attached. Nearly every other accessor reads data directly and
    // needs it set.
    return data == null;
  }

  public void setClient(Client client) {
    data.client = client.data;
  }

  public Date getRegistered() {
    return data.registered;
  }

  public void setRegistered(Date registered) {
    data.registered = registered;
  }

  public void setArrived(String s) {
    data.arrived = CommonUtils.parseDate(s);
  }

  public Date getArrived() {
    return data.arrived;
  }

  public void clearExtras() {
    // The extras list methods assume data.extras is non-null. They store the wrapped
    // OrderExtraData records, not the wrappers.
    data.extras.clear();
  }

  public void setExtras(List<OrderExtra> extras) {
    // Cleared first so the call replaces the list. Passing null leaves it empty.
    data.extras.clear();
    if (extras != null)
      for (OrderExtra extra : extras)
        data.extras.add(extra.data);
  }

  public void addExtra(OrderExtra orderExtra) {
    data.extras.add(orderExtra.data);
  }

  public boolean hasExtras() {
    return data.extras != null && !data.extras.isEmpty();
  }

  /**
   * Returns fresh OrderExtra wrappers, so adding to or removing from the returned list does not
   * change the order. Returns null only when the underlying list is null.
   */
  public List<OrderExtra> getExtras() {
    if (data.extras == null)
      return null;

    List<OrderExtra> result = new ArrayList<>();

    for (OrderExtraData orderExtraData : data.extras)
      result.add(new OrderExtra(orderExtraData));

    return result;
  }

  public void setRegionId(Integer regionId) {
    data.regionId = regionId;
  }

  public Integer getQueueId() {
    return data.queueId;
  }

  public Integer getRegionId() {
    return data.regionId;
  }

  public String getStatusText(Context context) {
    String status = "";

    // Returns an empty string for a null context, a null status or a code not listed below.
    if (context != null && getStatus() != null) {
      switch (getStatus()) {
        case 2:
        case 10:
        case 53:
        case 54:
        case 55:
        case 60:
          status = context.getString(R.string.order_status_confirmed);
          break;
        case 3:
        case 7:
        case 11:
          status = context.getString(R.string.order_status_waiting_client);
          break;
        case 4:
          status = context.getString(R.string.order_status_in_process);
          break;
        case 100:
          status = context.getString(R.string.order_status_completed);
          break;
        case 87:
          status = context.getString(R.string.order_status_waiting_payment);
          break;
        case 89:
          status = context.getString(R.string.order_status_waiting_close);
          break;
      }

      // Runs after the switch, so whenever StatusChecks.isAboveNinetyNot100 returns true the
      // canceled text replaces any text the switch chose.
      if (StatusChecks.isAboveNinetyNot100(getStatus()))
        status = context.getString(R.string.order_status_canceled);
    }

    return status;
  }

  public void setTo(Place to) {
    // Null clears the destination. hasTo and getTo then report no place.
    data.to = to == null ? null : to.data;
  }

  public boolean hasTo() {
    return data.to != null;
  }

  public Place getTo() {
    return hasTo() ? new Place(data.to) : null;
  }

  public boolean hasFrom() {
    return data.from != null;
  }

  public Place getFrom() {
    return hasFrom() ? new Place(data.from) : null;
  }

  public void setFrom(Place from) {
    data.from = from == null ? null : from.data;
  }

  public void setConfirmed(Date confirmed) {
    data.confirmed = confirmed;
  }

  public void setConfirmedText(String s) {
    data.confirmed = CommonUtils.parseDate(s);
  }

  public Date getConfirmed() {
    return data.confirmed;
  }

  public void setReservation(Date res) {
    data.reservationTime = res;
    // The reservation flag follows the date: a null date clears it.
    data.isReserved = res != null;
  }

  public void setReservationText(String s) {
    // Unlike setReservation, the flag is set to true whatever parseDate returns for the string.
    data.reservationTime = CommonUtils.parseDate(s);
    data.isReserved = true;
  }

  public void setReservationFlag(boolean reservation) {
    data.isReserved = reservation;
  }

  public Date getReservation() {
    return data.reservationTime;
  }

  public boolean hasReservation() {
    return data.isReserved != null && data.isReserved;
  }

  protected String formatDate(Date date) {
    if (date == null)
      return "";

    // Today's dates show the time only, and other dates add day and month. A null date gives an
    // empty string.
    if (DateUtils.isToday(date.getTime())) {
      return new SimpleDateFormat("HH:mm", Locale.GERMAN).format(date);
    } else {
      return new SimpleDateFormat("dd.MM HH:mm", Locale.GERMAN).format(date);
    }
  }

  public String getRegisteredText() {
    return formatDate(getRegistered());
  }

  public void setRegisteredText(String s) {
    data.registered = CommonUtils.parseDate(s);
  }

  public String getReservationText() {
    return formatDate(getReservation());
  }

  @Override
  public boolean equals(Object o) {
    // Equality is by server id only; an order without an id equals only itself.
    return o == this || ((o instanceof Order) && getId() != null && getId().equals(((Order) o).getId()));
  }

  @Override
  public int hashCode() {
    // Every order without an id hashes to 0, which matches equals treating id-less orders as
    // distinct.
    return getId() != null ? getId().hashCode() : 0;
  }

  @Override
  public String toString() {
    return getClass().getName() + "Order #" + (data != null ? (data.id != null ? data.id : "null") : "null");
  }

  public void setTariff(Rate tariff) {
    // Null removes the tariff, and getTariff then returns null.
    data.tariff = tariff != null ? tariff.data : null;
  }

  public Rate getTariff() {
    return hasTariff() ? new Rate(data.tariff) : null;
  }

  public void setTariffId(Integer tariffId) {
    // Replaces the whole tariff with a new record holding only the id, so fare, minimum price and
    // other tariff fields from before are dropped.
    data.tariff = new RateData();
    data.tariff.id = tariffId;
  }

  public boolean hasTariff() {
    return data.tariff != null;
  }

  public void parseTariffString(String s) {
    // Reads a tariff id with an optional "+markup" and "-discount" suffix, where a trailing "%"
    // marks a percent. Both values default to zero and not-percent when absent. For example,
    // "5+10%" sets markup 10 in percent, and "5-3" sets a fixed discount of 3.
    BigDecimal markup = BigDecimal.ZERO;
    boolean markupInPercent = false;

    BigDecimal discount = BigDecimal.ZERO;
    boolean discountInPercent = false;

    if (s.contains("+")) {
      String[] parts = s.split("\\+");
      // Only the text before "+" is kept for the discount search. A "-" after the "+" therefore
      // does not set a discount.
      s = parts[0];
      if (parts[1] != null) {
        String sharge = parts[1];
        if (sharge.endsWith("%")) {
          sharge = sharge.substring(0, sharge.length() - 1);
          markupInPercent = true;
        }
        // A suffix that is not a number makes BigDecimal throw NumberFormatException, which is not
        // a JSONException, so callers' JSON catch blocks do not catch it.
        markup = new BigDecimal(sharge);
      }
    }

    setMarkup(markup);
    setMarkupInPercent(markupInPercent);

    if (s.contains("-")) {
      String[] parts = s.split("-");
      if (parts[1] != null) {
        String sharge = parts[1];
        if (sharge.endsWith("%")) {
          sharge = sharge.substring(0, sharge.length() - 1);
          discountInPercent = true;
        }
        discount = new BigDecimal(sharge);
      }
    }

    setDiscountInPercent(discountInPercent);
    setDiscount(discount);
  }

  public boolean hasService() {
    return data.service != null;
  }

  public Service getService() {
    // Unlike the other nested getters, this does not check hasService and wraps data.service even
    // when it is null.
    return new Service(data.service);
  }

  public void setService(Service service) {
    data.service = service.serviceData;
  }

  public boolean hasPriority() {
    return data.priority != null;
  }

  public void setPriorityLevel(PriorityLevel priorityLevel) {
    data.priority = priorityLevel.data;
  }

  public PriorityLevel getPriority() {
    return hasPriority() ? new PriorityLevel(data.priority) : null;
  }

  public boolean hasOperatorMarkup() {
    // Requires a non-null operator markup. A zero markup counts as absent, so its percent flag is
    // ignored in both sums and not written by toJson.
    return data.operatorMarkup.signum() != 0;
  }

  public void setBindMinutes(Integer bind_minutes) {
    data.bindMinutes = bind_minutes;
  }

  public Integer getBindMinutes() {
    return data.bindMinutes;
  }

  public void setDelayMinutes(int delay) {
    data.delayMinutes = delay;
  }

  public void setWaitMinutes(int wait) {
    data.waitMinutes = wait;
  }

  public void setDeliveryReported(Date dt5_delivery_reported) {
    data.deliveryReported = dt5_delivery_reported;
  }

  public Date getDeliveryReported() {
    return data.deliveryReported;
  }

  public void setDeliveryReportedText(String s) {
    data.deliveryReported = CommonUtils.parseDate(s);
  }

  public Date getDelivered() {
    return data.delivered;
  }

  public void setDelivered(Date dt5_delivered) {
    data.delivered = dt5_delivered;
  }

  public void setDeliveredText(String s) {
    data.delivered = CommonUtils.parseDate(s);
  }

  public boolean isNoncash() {
    return data.noncashPayment != null && data.noncashPayment;
  }

  public void setNoncashPayment(boolean noncash_payment) {
    data.noncashPayment = noncash_payment;
  }

  public void parseWaypoints(String s) {
    // An empty string keeps any existing waypoints. Any other input replaces the list with
    // whatever parses.
    if (s != null && s.isEmpty())
      return;

    data.waypoints = new ArrayList<>();

    // On malformed JSON the exception is printed and the list keeps only the points read before
    // the failure.
    try {
      JSONArray json = new JSONArray(s);

      for (int i = 0; i < json.length(); i++) {
        CrashlyticsLogger.logDebug("skat", "Читаем точку " + i);
        JSONObject jsonWaypoint = json.getJSONObject(i);
        Place wp = new Place();
        wp.fromJson(jsonWaypoint);
        data.waypoints.add(wp.data);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public boolean hasWaypoints() {
    return data.waypoints != null && data.waypoints.size() > 0;
  }

  public List<Place> getWaypoints() {
    if (data.waypoints == null)
      return null;

    List<Place> result = new ArrayList<>();

    for (PlaceData placeData : data.waypoints)
      result.add(new Place(placeData));

    return result;
  }

  @Override
  public JSONObject toJson() {
    // Writes id and localId at the top level and everything else under "attributes", with
    // timestamps grouped under "attributes.time". This mirrors the keys fromJson reads.
    JSONObject json = new JSONObject();
    try {
      json.put("id", getId());
      json.put("localId", getLocalId());
      JSONObject attributes = new JSONObject();
      if (data.tariffChangeDisabled != null)
        attributes.put("disableTariffChange", isTariffChangeDisabled());
      if (data.extrasChangeDisabled != null)
        attributes.put("disableExtrasChange", isExtrasChangeDisabled());
      attributes.put("queue_id", getQueueId());
      attributes.put("region_id", getRegionId());
      if (data.hasChat != null)
        attributes.put("has_chat", hasChat());
      if (data.active != null)
        attributes.put("isActive", isActive());
      if (data.assigned != null)
        attributes.put("isAssigned", isAssigned());
      if (hasOperatorMarkup()) {
        attributes.put("operatorMarkup", getOperatorMarkup());
        attributes.put("isOperatorMarkupInPercent", isOperatorMarkupInPercent());
      }
      // Requires a non-null discount. Discount and its percent flag are written only when the
      // discount is nonzero.
      if (getDiscount().compareTo(BigDecimal.ZERO) != 0) {
        attributes.put("discount", getDiscount());
        attributes.put("isDiscountInPercent", isDiscountInPercent());
      }
      if (getTotalFare() != null)
        attributes.put("totalFare", getTotalFare());
      if (hasFrom())
        attributes.put("from", getFrom().toJson());
      if (hasTo())
        attributes.put("to", getTo().toJson());
      attributes.put("note", getNote());
      attributes.put("queue_id", getQueueId());
      attributes.put("status", getStatus());

      if (hasTariff())
        attributes.put("tariff", getTariff().toJson());

      if (hasPriority())
        attributes.put("priority", getPriority().toJson());

      if (isNoncash())
        attributes.put("noncashPayment", isNoncash());

      if (hasClient())
        attributes.put("client", getClient().toJson());

      if (hasService())
        attributes.put("service", getService().toJson());

      Rate rate = getTariff();
      // The fare is written only for a fixed-fare tariff with a positive fare. fromJson reads it
      // back into a fresh Rate.
      if (rate != null && rate.hasFixedFare() && rate.getFare().signum() > 0)
        attributes.put("fare", rate.getFare());

      List<OrderExtra> extras = getExtras();
      if (extras != null) {
        JSONArray jsonExtras = new JSONArray();
        for (OrderExtra extra : extras) {
          jsonExtras.put(extra.toJson());
        }
        attributes.put("extras", jsonExtras);
      }

      // The waypoints array is written only when the list is non-null. An empty non-null list is
      // written as [].
      List<Place> waypoints = getWaypoints();
      JSONArray jsonWaypoints = new JSONArray();
      if (waypoints != null) {
        for (Place p : waypoints)
          jsonWaypoints.put(p.toJson());
        attributes.put("waypoints", jsonWaypoints);
      }

      JSONObject time = new JSONObject();
      // Dates go through CommonUtils.formatDate, the counterpart of the CommonUtils.parseDate
      // calls in the text setters that fromJson uses.
      time.put("registered", CommonUtils.formatDate(getRegistered()));
      time.put("arrived", CommonUtils.formatDate(getArrived()));
      time.put("confirmed", CommonUtils.formatDate(getConfirmed()));
      time.put("bindMinutes", getBindMinutes());
      time.put("deliveryReported", CommonUtils.formatDate(getDeliveryReported()));
      time.put("delivered", CommonUtils.formatDate(getDelivered()));
      time.put("reservation", CommonUtils.formatDate(getReservation()));
      attributes.put("time", time);

      json.put("attributes", attributes);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public void fromJson(JSONObject json) {
    try {
      // A non-null "orderId" takes precedence over "id".
      if (json.has("orderId") && !json.isNull("orderId"))
        setId(json.getInt("orderId"));
      else if (json.has("id"))
        setId(json.getInt("id"));

      if (json.has("localId") && !json.isNull("localId"))
        setLocalId(json.getInt("localId"));

      // A missing "attributes" object throws here, leaving only the ids set. The same outer catch
      // means any later JSONException also stops parsing at that field and keeps what was set
      // before it.
      JSONObject attributes = json.getJSONObject("attributes");

      if (attributes.has("isActive") && !attributes.isNull("isActive"))
        setActive(attributes.getBoolean("isActive"));

      if (attributes.has("isAssigned") && !attributes.isNull("isAssigned"))
        setAssigned(attributes.getBoolean("isAssigned"));

      if (attributes.has("has_chat") && !attributes.isNull("has_chat"))
        setHasChat(attributes.getBoolean("has_chat"));

      if (attributes.has("queue_id") && !attributes.isNull("queue_id"))
        setQueueId(attributes.getInt("queue_id"));

      if (attributes.has("region_id") && !attributes.isNull("region_id"))
        setRegionId(attributes.getInt("region_id"));

      if (attributes.has("disableTariffChange") && !attributes.isNull("disableTariffChange"))
        setTariffChangeDisabled(attributes.getBoolean("disableTariffChange"));

      if (attributes.has("disableExtrasChange") && !attributes.isNull("disableExtrasChange"))
        setExtrasChangeDisabled(attributes.getBoolean("disableExtrasChange"));

      if (attributes.has("queue_id") && !attributes.isNull("queue_id"))
        setQueueId(attributes.getInt("queue_id"));

      if (attributes.has("client_priority") && !attributes.isNull("client_priority"))
        setClientPriority(attributes.getDouble("client_priority"));

      if (attributes.has("note") && !attributes.isNull("note"))
        setNote(attributes.getString("note"));

      if (attributes.has("status") && !attributes.isNull("status"))
        setStatus(attributes.getInt("status"));

      // A top-level fare creates a new Rate holding only that fare. The "tariff" block below
      // reuses it instead of replacing it.
      if (attributes.has("fare") && !attributes.isNull("fare")) {
        Rate rate = new Rate();
        rate.setFare(new BigDecimal(attributes.getString("fare")));
        setTariff(rate);
      }

      if (attributes.has("totalFare") && !attributes.isNull("totalFare"))
        setTotalFare(new BigDecimal(attributes.getString("totalFare")));

      if (attributes.has("noncashPayment") && !attributes.isNull("noncashPayment"))
        setNoncashPayment(attributes.getBoolean("noncashPayment"));

      if (attributes.has("from") && !attributes.isNull("from")) {
        Place from = new Place();

        // When "from" is not a JSON object, getJSONObject throws and the raw string value is
        // stored as the street. The same applies to "to".
        try {
          from.fromJson(attributes.getJSONObject("from"));
        } catch (JSONException e) {
          from.setStreet(attributes.getString("from"));
        }

        setFrom(from);
      } else {
        // An absent or null "from" clears any previous pickup place, so repeated parsing does not
        // keep stale places. The same applies to "to" below.
        setFrom(null);
      }

      if (attributes.has("to") && !attributes.isNull("to")) {
        Place to = new Place();

        try {
          to.fromJson(attributes.getJSONObject("to"));
        } catch (JSONException e) {
          to.setStreet(attributes.getString("to"));
        }

        setTo(to);
      } else {
        setTo(null);
      }

      if (attributes.has("client") && !attributes.isNull("client")) {
        Client client = new Client();
        client.fromJson(attributes.getJSONObject("client"));
        setClient(client);
      }

      if (attributes.has("priority") && !attributes.isNull("priority")) {
        PriorityLevel priorityLevel = new PriorityLevel();
        priorityLevel.fromJson(attributes.getJSONObject("priority"));

        // An empty priority level is not stored, but its value is still copied into the client
        // priority.
        if (!priorityLevel.isEmpty())
          setPriorityLevel(priorityLevel);

        setClientPriority(priorityLevel.getValue());
      }

      if (attributes.has("service") && !attributes.isNull("service"))
        setService(new Service(attributes.getJSONObject("service")));

      if (attributes.has("operatorMarkup") && !attributes.isNull("operatorMarkup"))
        setOperatorMarkup(new BigDecimal(attributes.getString("operatorMarkup")));

      if (attributes.has("isOperatorMarkupInPercent"))
        setOperatorMarkupInPercent(attributes.getBoolean("isOperatorMarkupInPercent"));

      if (attributes.has("discount") && !attributes.isNull("discount")) {
        setDiscount(new BigDecimal(attributes.getString("discount")));
        // When "discount" is present, "isDiscountInPercent" must be too, or getBoolean throws and
        // the rest of the parsing stops.
        setDiscountInPercent(attributes.getBoolean("isDiscountInPercent"));
      }

      if (attributes.has("tariff") && !attributes.isNull("tariff")) {
        if (getTariff() == null)
          setTariff(new Rate());

        JSONObject tariff = attributes.getJSONObject("tariff");

        // A tariff id with "_", "+" or "-" is decoded first. The explicit markup, discount, bonus
        // and operator keys below run later and override those values.
        if (tariff.has("id")) {
          String id = tariff.getString("id");
          if (id.contains("_") || id.contains("+") || id.contains("-"))
            parseTariffString(id);
        }

        getTariff().fromJson(tariff);

        if (tariff.has("markup"))
          setMarkup(new BigDecimal(tariff.getString("markup")));

        if (tariff.has("isMarkupInPercent"))
          setMarkupInPercent(tariff.getBoolean("isMarkupInPercent"));

        if (tariff.has("discount")) {
          setDiscount(new BigDecimal(tariff.getString("discount")));
          setDiscountInPercent(tariff.getBoolean("isDiscountInPercent"));
        }

        // A "bonus" key overrides any discount read just before and needs "isBonusInPercent" to be
        // present.
        if (tariff.has("bonus")) {
          setDiscount(new BigDecimal(tariff.getString("bonus")));
          setDiscountInPercent(tariff.getBoolean("isBonusInPercent"));
        }

        if (tariff.has("operatorMarkup") && !tariff.isNull("operatorMarkup"))
          setOperatorMarkup(new BigDecimal(tariff.getString("operatorMarkup")));

        if (tariff.has("isOperatorMarkupInPercent"))
          setOperatorMarkupInPercent(tariff.getBoolean("isOperatorMarkupInPercent"));
      }

      if (attributes.has("time") && !attributes.isNull("time")) {
        JSONObject time = attributes.getJSONObject("time");

        if (time.has("confirmed"))
          setConfirmedText(time.getString("confirmed"));

        if (time.has("bindMinutes"))
          setBindMinutes(time.getInt("bindMinutes"));

        if (time.has("registered"))
          setRegisteredText(time.getString("registered"));

        if (time.has("arrived"))
          setArrived(time.getString("arrived"));

        if (time.has("deliveryReported"))
          setDeliveryReportedText(time.getString("deliveryReported"));

        if (time.has("delivered"))
          setDeliveredText(time.getString("delivered"));

        if (time.has("reservation")) {
          setReservationText(time.getString("reservation"));
          setReservationFlag(true);
        }

        // Read after "reservation", so "reservationLocal" wins when both keys are present.
        if (time.has("reservationLocal")) {
          setReservationText(time.getString("reservationLocal"));
          setReservationFlag(true);
        }
      }

      // Clears existing extras so that parsing into a reused order replaces the list instead of
      // appending to it.
      setExtras(null);
      // extras
      if (attributes.has("extras") && !attributes.isNull("extras")) {
        JSONArray extras = attributes.getJSONArray("extras");

        for (int i = 0; i < extras.length(); i++)
          addExtra(new OrderExtra(extras.getJSONObject(i)));
      }
      // waypoints
      if (attributes.has("waypoints") && !attributes.isNull("waypoints"))
        parseWaypoints(attributes.getJSONArray("waypoints").toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
