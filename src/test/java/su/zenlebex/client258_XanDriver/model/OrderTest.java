/*
 * Robolectric tests of the Order model built from the server's order JSON. They cover markup,
 * minimum-price and discount arithmetic, copying through a Parcel, a null operatorMarkup, and
 * reservation parsing. They also cover a FreeOrder built from a pipe-separated line plus a list of
 * extras. ORDER is the shared sample, and money() fixes the scale so that BigDecimal assertions
 * compare values.
 */
package su.zenlebex.client258_XanDriver.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An order from the server's order JSON, its price rules, and its trip through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Sample order with a money markup of 50 at the pickup and one extra counted twice, at 20
     * money and 5 percent. It also has a priority value of 3 and a tariff with string id 7-5%+10
     * and minPrice 500.
     */
    private static final String ORDER = "{\"orderId\":101,\"attributes\":{\"status\":2,"
            + "\"from\":{\"street\":\"Main st\",\"markup\":\"50\",\"isMarkupInPercent\":false},"
            + "\"client\":{\"name\":\"Ann\",\"phone\":\"+700\"},"
            + "\"priority\":{\"name\":\"VIP\",\"value\":3,\"bgcolor\":\"#ff0000\"},"
            + "\"extras\":[{\"extra_id\":4,\"count\":2,\"price\":\"20\",\"price_percent\":\"5\","
            + "\"globalExtra\":{\"id\":4,\"short_name\":\"Dog\",\"icon_name\":\"paw\",\"icon_color\":\"#00ff00\"}}],"
            + "\"tariff\":{\"id\":\"7-5%+10\",\"minPrice\":\"500\"}}}";

    /**
     * BigDecimal.equals also compares scale, so both sides of each price assertion are set to
     * scale 2. setScale(2) with no rounding mode throws if rounding would be needed.
     */
    private static BigDecimal money(String value) {
        return new BigDecimal(value).setScale(2);
    }

    @Test
    public void markupDiscountAndMinimumPriceFollowTheOrderJson() {
        Order order = new Order(ORDER);

        assertEquals(101, (int) order.getId());
        // percent markups: the extra's 5% twice; money markups: pickup 50 and the extra's 20 twice
        assertEquals(new BigDecimal(10), order.getRelativeMarkup());
        // The percent markup is applied first: 1000 × 1.10 = 1100, then 1100 + 50 + 2 × 20 = 1190.
        // Adding the money first would give 1199. For 100, the same steps give 200, which is
        // raised to the 500 minimum.
        assertEquals(money("1190"), order.applyMarkup(new BigDecimal(1000)).setScale(2));
        // the tariff minimum applies after the markup
        assertEquals(money("500"), order.applyMarkup(new BigDecimal(100)).setScale(2));
        // the tariff id "7-5%+10" carries a 5% discount
        assertEquals(money("950"), order.applyDiscount(new BigDecimal(1000)).setScale(2));
        // The same string id 7-5%+10 also yields the integer tariff id 7.
        assertEquals(7, (int) order.getTariff().getId());
    }

    @Test
    public void orderSurvivesParcelWithItsFields() {
        Order order = new Order(ORDER);
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // The read position must go back to 0 after writing, or createFromParcel would start
        // reading at the end of the data.
        parcel.setDataPosition(0);
        Order copy = Order.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(101, (int) copy.getId());
        assertEquals("+700", copy.getClient().getPhone());
        assertEquals(3.0, copy.getPriority().getValue(), 0);
        assertEquals("paw", copy.getExtras().get(0).getGlobalExtra().getIconName());
        assertEquals("#00ff00", copy.getExtras().get(0).getGlobalExtra().getIconColor());
        // A copy that still prices 1000 at 1190 shows that the pickup markup, the extras and their
        // counts all came through the parcel.
        assertEquals(money("1190"), copy.applyMarkup(new BigDecimal(1000)).setScale(2));
    }

    @Test
    public void nullOperatorMarkupLeavesTheRestOfTheOrder() {
        // operatorMarkup set to JSON null must not stop the fields after it from being parsed.
        // Here the tariff id is a plain number.
        Order order = new Order("{\"orderId\":5,\"attributes\":{\"operatorMarkup\":null,\"tariff\":{\"id\":7}}}");

        assertEquals(7, (int) order.getTariff().getId());
    }

    @Test
    public void reservationWithDateFallsInTheCurrentYear() {
        Order order = new Order();
        // The day-month-time string has no year, and the assertion below expects the parsed date
        // to take the current year.
        order.parseReservationTime("15.06 14:30");
        Calendar reservation = Calendar.getInstance();
        reservation.setTime(order.getReservation());

        assertEquals(Calendar.getInstance().get(Calendar.YEAR), reservation.get(Calendar.YEAR));
    }

    @Test
    public void freeOrderSurvivesParcelWithItsExtras() {
        GlobalExtra dog = new GlobalExtra();
        dog.setId(3);
        dog.setShortName("Dog");
        // The extras list holds one GlobalExtra with id 3, the id that also starts the last field
        // 3x2. The copy must keep exactly that one extra with its short name.
        FreeOrder order = new FreeOrder("501|1|300|Lenina 1|Mira 2|note|Ann|0|0|||0.5|||3x2", true, List.of(dog));
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FreeOrder copy = FreeOrder.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(1, copy.extras.size());
        assertEquals("Dog", copy.extras.get(0).getShortName());
    }
}
