/*
 * Shows a dialog with the fare breakdown of an order, built from a JSON string passed as a
 * fragment argument. newInstance stores the string, onCreate parses it into orderData, and
 * onCreateView fills the inflated layout. It sets the total, shows optional rows only when their
 * amount is not zero, then adds one section per counter and per extras counter, and finally one
 * row for each order extra that no extras counter already billed. buildCounterSection turns a
 * TaxCounter into a header row with nested small rows for its non-zero amounts. A JSONException
 * stops the filling at that point, and the partly filled view is still returned.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.h;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseDialogFragment;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client258_XanDriver.taxometr.counters.TaxCounter;

public class OrderBillingFragment extends BaseDialogFragment {
    /**
     * Parsed order JSON; stays null if the arguments are missing or the string is not valid JSON,
     * and onCreateView reads it without a null check.
     */
    private JSONObject orderData;
    private View dialogView;

    public OrderBillingFragment() {
        super();
        // Lets the back button or a touch outside the dialog dismiss it.
        setCancelable(true);
    }

    /**
     * The JSON goes into the argument bundle under "data", so a recreated fragment can read it
     * again in onCreate.
     */
    public static OrderBillingFragment newInstance(String data) {
        OrderBillingFragment fragment = new OrderBillingFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        String dataStr = args.getString("data");
        try {
            // On a parse failure the exception is only printed and orderData keeps its previous
            // value.
            orderData = new JSONObject(dataStr);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.fragment_order_billing_dialog, container, false);
        Button okBtn = dialogView.findViewById(R.id.okButton);
        okBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderBillingFragment.this.dismiss();
            }
        });

        try {
            TextView priceView = dialogView.findViewById(R.id.totalPrice);
            priceView.setText(orderData.getString("fare"));

            LinearLayout roundPriceLayout = dialogView.findViewById(R.id.roundPriceLayout);
            // compareTo is used instead of equals because equals also compares scale: new
            // BigDecimal("0.00").equals(ZERO) is false, while compareTo returns 0, so "0", "0.0"
            // and "0.00" all hide the row.
            if ( new BigDecimal(orderData.getString("roundTo")).compareTo(BigDecimal.ZERO) == 0) {
                roundPriceLayout.setVisibility(View.GONE);
            } else {
                roundPriceLayout.setVisibility(View.VISIBLE);
                TextView roundPriceView = dialogView.findViewById(R.id.roundPrice);
                roundPriceView.setText( orderData.getString("roundTo") );
            }

            LinearLayout minPriceLayout = dialogView.findViewById(R.id.minimumPriceLayout);
            if ( new BigDecimal(orderData.getString("minFare")).compareTo(BigDecimal.ZERO) == 0 ) {
                minPriceLayout.setVisibility(View.GONE);
            } else {
                minPriceLayout.setVisibility(View.VISIBLE);
                TextView priceMinView = dialogView.findViewById(R.id.minimumPrice);
                priceMinView.setText( orderData.getString("minFare") );
            }

            LinearLayout seatPriceLayout = dialogView.findViewById(R.id.seatPriceLayout);
            if ( new BigDecimal(orderData.getString("seatPrice")).compareTo(BigDecimal.ZERO) == 0) {
                seatPriceLayout.setVisibility(View.GONE);
            } else {
                seatPriceLayout.setVisibility(View.VISIBLE);
                TextView seatPriceView = dialogView.findViewById(R.id.seatPrice);
                seatPriceView.setText( orderData.getString("seatPrice") );
            }

            LinearLayout waitingPriceLayout = dialogView.findViewById(R.id.waitingPriceLayout);
            // Visibility depends only on waitingPrice; waitingTime is shown beside it but never
            // tested.
            if ( new BigDecimal(orderData.getString("waitingPrice")).compareTo(BigDecimal.ZERO) == 0 ) {
                waitingPriceLayout.setVisibility(View.GONE);
            } else {
                waitingPriceLayout.setVisibility(View.VISIBLE);
                TextView waitingTimeView = dialogView.findViewById(R.id.waitingTime);
                waitingTimeView.setText( orderData.getString("waitingTime") );
                TextView waitingPriceView = dialogView.findViewById(R.id.waitingPrice);
                waitingPriceView.setText( orderData.getString("waitingPrice") );
            }

            LinearLayout discountLayout = dialogView.findViewById( R.id.discountLayout);
            if ( new BigDecimal(orderData.getString("discount")).compareTo(BigDecimal.ZERO) == 0) {
                discountLayout.setVisibility(View.GONE);
            } else {
                discountLayout.setVisibility(View.VISIBLE);
                TextView discountView = dialogView.findViewById(R.id.discount);
                discountView.setText( orderData.getString("discount") );
            }

            LinearLayout countersLayout = dialogView.findViewById(R.id.countersLayout);
            // Clears rows left from an earlier onCreateView so that recreating the view does not
            // add every section twice.
            countersLayout.removeAllViews();
            JSONObject countersObject = orderData.getJSONObject("counters");
            String key;
            // Sections appear in the order that keys() returns; the key strings themselves are not
            // shown.
            for ( Iterator<String> t = countersObject.keys(); t.hasNext(); ) {
                key = t.next();
                TaxCounter counter = new TaxCounter(countersObject.getJSONObject(key));
                countersLayout.addView(buildCounterSection(inflater, container, counter));
            }

            // Extras already billed by their own counters are not listed again below
            List<Integer> extraCounters = new ArrayList<>();
            JSONObject extraCountersObject = orderData.getJSONObject("extrasCounters");
            for ( Iterator<String> t = extraCountersObject.keys(); t.hasNext(); ) {
                key = t.next();
                ExtraTaxCounter counter = new ExtraTaxCounter(extraCountersObject.getJSONObject(key));
                // Remembers the extra's id so that the extras loop below skips it; contains
                // compares boxed Integers by value.
                extraCounters.add((Integer) counter.getGlobalExtra().getId());
                countersLayout.addView(buildCounterSection(inflater, container, counter));
            }

            JSONArray extras = orderData.getJSONArray("extras");
            for ( int t = 0; t < extras.length(); t++ ) {
                OrderExtra extra = new OrderExtra(extras.getJSONObject(t));
                if ( extraCounters.contains(extra.getExtraId()) == false ) {
                    String extraCount = null;
                    // A count suffix appears only above one: a count of 3 gives "x3", while a
                    // count of 1 leaves the value column empty. Locale.US keeps the digits ASCII.
                    if ( extra.getCount() > 1 ) {
                        extraCount = String.format(Locale.US, "x%d", extra.getCount());
                    }
                    // The price is shown with toPlainString, so an amount such as 1E+2 prints as
                    // "100" rather than in exponent form.
                    countersLayout.addView(createBillingItem(inflater, container,
                            extra.getName(), extraCount, extra.getPrice().toPlainString()));
                }
            }
        } catch ( JSONException e) {
            e.printStackTrace();
        }

        return dialogView;
    }

    /**
     * Inflates a full-size row; container supplies only layout parameters because attachToRoot is
     * false, so the caller must add the returned view itself.
     */
    private View createBillingItem(LayoutInflater inflater, ViewGroup container,
                                   String name, String value, String price) {
        View item = inflater.inflate(R.layout.item_order_billing, container, false);

        TextView nameView = item.findViewById(R.id.name);
        nameView.setText( name );

        TextView valueView = item.findViewById(R.id.value);
        valueView.setText( value );

        TextView priceView = item.findViewById(R.id.price);
        priceView.setText( price );

        return item;
    }

    /**
     * Same as createBillingItem but with the smaller layout, used for the nested rows inside a
     * counter section.
     */
    private View createSmallBillingItem(LayoutInflater inflater, ViewGroup container,
                                   String name, String value, String price) {
        View item = inflater.inflate(R.layout.item_order_billing_small, container, false);

        TextView nameView = item.findViewById(R.id.name);
        nameView.setText( name );

        TextView valueView = item.findViewById(R.id.value);
        valueView.setText( value );

        TextView priceView = item.findViewById(R.id.price);
        priceView.setText( price );

        return item;
    }

    /**
     * Builds a header row showing the counter's total, and below it nested rows for its wait,
     * distance, travel time and stand amounts, each added only when its amount is not zero.
     */
    private View buildCounterSection( LayoutInflater inflater, ViewGroup container, TaxCounter counter) {
        String name = counter.getRateName();
        // An extras counter is labelled with the name of its global extra instead of the rate
        // name.
        if ( counter instanceof ExtraTaxCounter ) {
            name = ((ExtraTaxCounter) counter).getGlobalExtra().getName();
        }

        // A null value leaves the header's middle column empty; only the name and total show.
        View counterView = createBillingItem(inflater, container, name, null,
                counter.getTotal().toPlainString());
        // The nested container comes from the header row's own layout, so the small rows sit
        // inside this section.
        LinearLayout billingContainer = counterView.findViewById(R.id.items);

        BigDecimal sbill = counter.getWaitAmount();
        if ( sbill.compareTo(BigDecimal.ZERO) != 0 ) {
            billingContainer.addView(createSmallBillingItem(inflater, billingContainer,
                    getString(R.string.wait_time), counter.getWaitTimeText(), sbill.toPlainString()));
        }

        BigDecimal dbill = counter.getDistanceAmount();
        if ( dbill.compareTo(BigDecimal.ZERO) != 0 ) {
            // The distance is printed with two decimals and Locale.ENGLISH forces a dot separator,
            // so 7.5 becomes "7.50".
            double dist = counter.distance;
            String kms = String.format( Locale.ENGLISH, "%.2f", dist);
            billingContainer.addView(createSmallBillingItem( inflater, billingContainer, getString(R.string.distance),
                    kms, dbill.toPlainString()));
        }

        BigDecimal tbill = counter.getTimeAmount();
        if ( tbill.compareTo(BigDecimal.ZERO) != 0 ) {
            billingContainer.addView(createSmallBillingItem(inflater, billingContainer,
                    getString(R.string.travel_time), counter.getTotalTimeText(), tbill.toPlainString()));
        }

        BigDecimal stand = counter.getStandAmount();
        if ( stand.compareTo(BigDecimal.ZERO) != 0 ) {
            billingContainer.addView( createSmallBillingItem(inflater, billingContainer,
                    getString(R.string.stand), counter.getStandTimeText(), stand.toPlainString()));
        }

        int itemsCount = billingContainer.getChildCount();
        // Hides the nested container when all four amounts were zero, leaving only the header row.
        billingContainer.setVisibility( itemsCount > 0 ? View.VISIBLE : View.GONE);

        return counterView;
    }
}
