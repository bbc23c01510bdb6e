/*
 * List adapter that shows orders as rows built from the item_order layout. setOrders sorts the
 * incoming list with OrderComparator, copies it into the adapter's own list and notifies the view.
 * getView inflates or reuses a row, keeping an OrderViewHolder in the row's tag; bindOrder then
 * fills texts and visibility, and bindColors applies priority and theme colors. The constructor
 * reads the show_discount preference, which selects the fare text, and loads from a JSON asset a
 * map that gives extras their icon glyphs.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.util.JsonUtils;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.model.PriorityLevel;
import su.zenlebex.client258_XanDriver.ui.widgets.OrderItemLayout;
import su.zenlebex.client258_XanDriver.ui.widgets.icons.Icon;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ColorUtils;
import su.zenlebex.client258_XanDriver.util.ThemeUtils;

class OrderListAdapter extends BaseAdapter {
    /**
     * The adapter's own list; setOrders replaces its contents but never the reference.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    Context context;
    private Location location = null;
    private OrderComparator comparator;
    /**
     * Maps an icon name to its glyph text, loaded from fonts/fontawesome.json. It stays empty if
     * loading fails, and lookups then return null.
     */
    private Map<String, String> iconNames;
    /**
     * App configuration whose currency field is appended after the fare text.
     */
    final AppConfig currency = AppConfig.getInstance(App.getAppContext());
    /**
     * True only when the show_discount preference is exactly "1"; it is passed to getFareText.
     */
    private boolean showDiscount = false;

    /**
     * Holds each row's views, found once per inflated row, so rebinding a reused row does no view
     * lookups.
     */
    static class OrderViewHolder {
        OrderItemLayout itemLayout;
        TextView statusView;
        TextView sourceView;
        TextView routeView;
        TextView nameView;
        LinearLayout counterPartyLayout;
        TextView counterPartyName;
        TextView serviceView;
        LinearLayout extrasLayout;
        TextView amountView;
        TextView distanceView;
        TextView timeView;
        TextView commentView;
    }

    /**
     * Orders with a reservation come first, by reservation time. Then orders go by status, with
     * null counted as 0. Then by confirmed time when both orders have one, and finally by
     * getId().
     */
    public static class OrderComparator implements Comparator<Order> {
        @Override
        public int compare(Order lhs, Order rhs) {
            // Both orders are reserved, so the earlier reservation comes first. The millisecond
            // difference is rounded to whole seconds: a left order 1700 ms later gives 1.7, which
            // rounds to 2, and sorts after. Times less than half a second apart compare equal, and
            // no later key is consulted.
            if (lhs.hasReservation() && lhs.hasReservation() == rhs.hasReservation()) {
                long dtReserve = lhs.getReservation().getTime() - rhs.getReservation().getTime();
                return toSign((int) Math.round(dtReserve / 1_000.0));
            }
            // Exactly one order is reserved, and that one sorts first.
            if (lhs.hasReservation() != rhs.hasReservation()) {
                return lhs.hasReservation() ? -1 : 1;
            }
            // A lower status sorts first; for example, statuses 2 and 5 give toSign(-3) = -1.
            int lS = lhs.getStatus() != null ? lhs.getStatus() : 0;
            int rS = rhs.getStatus() != null ? rhs.getStatus() : 0;
            if (lS != rS) {
                return toSign(lS - rS);
            }
            // An earlier confirmed time sorts first, rounded to seconds as above; if only one
            // order has a confirmed time, this step is skipped and the ids decide.
            if (lhs.getConfirmed() != null && rhs.getConfirmed() != null) {
                long dtConf = lhs.getConfirmed().getTime() - rhs.getConfirmed().getTime();
                return toSign((int) Math.round(dtConf / 1_000.0));
            }
            // A lower id sorts first.
            return toSign(lhs.getId() - rhs.getId());
        }

        /**
         * Collapses any int to -1, 0 or 1.
         */
        private int toSign(int result) {
            if (result == 0) {
                return result;
            }
            return result > 0 ? 1 : -1;
        }
    }

    /**
     * The preference and the icons are read only here, so later preference changes need a new
     * adapter.
     */
    public OrderListAdapter(Context context) {
        this.context = context;
        this.comparator = new OrderComparator();
        showDiscount = Objects.equals(App.getPreferences().getString("show_discount", "0"), "1");

        // Runs after context is set, because the assets come from it.
        loadIcons();
    }

    /**
     * Finds every row view once; getView stores the holder as the row's tag.
     */
    private OrderViewHolder createHolder(View v) {
        OrderViewHolder holder = new OrderViewHolder();
        holder.itemLayout = v.findViewById(R.id.orderItemLayout);
        holder.statusView      = v.findViewById(R.id.orderItemStatus);
        holder.sourceView      = v.findViewById(R.id.orderItemSrc);
        holder.routeView       = v.findViewById(R.id.orderItemRoute);
        holder.nameView        = v.findViewById(R.id.orderItemName);
        holder.counterPartyLayout = v.findViewById(R.id.orderItemCounterPartyLayout);
        holder.counterPartyName = v.findViewById(R.id.orderItemCounterPartyName);
        holder.serviceView     = v.findViewById(R.id.orderItemService);
        holder.extrasLayout    = v.findViewById(R.id.orderItemExtras);
        holder.amountView      = v.findViewById(R.id.orderItemAmount);
        holder.distanceView    = v.findViewById(R.id.orderItemDistance);
        holder.timeView        = v.findViewById(R.id.orderItemTime);
        holder.commentView     = v.findViewById(R.id.orderItemComment);
        return holder;
    }

    /**
     * Theme colors are the defaults. A priority foreground color replaces both the note and common
     * font colors, and a priority background color replaces the row background. The color strings
     * go to Color.parseColor, which takes forms such as #RRGGBB.
     */
    public void bindColors(OrderViewHolder holder, View convertView, Order order) {
        holder.itemLayout.setActive(order.isActive());

        PriorityLevel prioLevel = order.getPriority();
        // With no priority level, the default colors below are applied.

        //  default colors
        int noteFontColor = ThemeUtils.getThemeColor(context,
                R.attr.noteFontColor);
        int commonFontColor = ThemeUtils.getThemeColor(context,
                R.attr.baseFontColor);
        int bgColor = ThemeUtils.getThemeColor(context,
                R.attr.defaultButtonBackground);

        if (prioLevel != null && prioLevel.getFgColor() != null) {
            noteFontColor = Color.parseColor(prioLevel.getFgColor());
            commonFontColor = noteFontColor;
        }
        if (prioLevel != null && prioLevel.getBgColor() != null) {
            bgColor = Color.parseColor(prioLevel.getBgColor());
        }

        // Without a priority level the layout's background comes back, so the active row still
        // stands out.
        if (prioLevel == null) {
            convertView.setBackgroundResource(R.drawable.bg_order_item);
        } else {
            // With a priority level the row gets a flat color, which is the theme default when the
            // level has no background color.
            convertView.setBackgroundColor(bgColor);
        }
        // A missing or "dark" theme lightens the source text by 0.2, and any other theme darkens
        // it, so the from line stands apart from the other texts.
        String theme = App.getPreferences().getString("theme", "dark");
        if(theme == null || theme.equals("dark")) {
            holder.sourceView.setTextColor(ColorUtils.lighten(commonFontColor, 0.2));
        } else {
            holder.sourceView.setTextColor(ColorUtils.darken(commonFontColor, 0.2));
        }
        holder.routeView.setTextColor(commonFontColor);
        holder.nameView.setTextColor(commonFontColor);
        holder.serviceView.setTextColor(commonFontColor);
        holder.amountView.setTextColor(commonFontColor);
        holder.timeView.setTextColor(commonFontColor);
        holder.distanceView.setTextColor(commonFontColor);
        // Only the comment uses noteFontColor; when the priority level has a foreground color it
        // equals the common color.
        holder.commentView.setTextColor(noteFontColor);
    }

    public void bindOrder(OrderViewHolder holder, Order order) {
        // Every view's text and visibility are set on each bind, because reused rows would
        // otherwise keep the previous order's state.
        holder.statusView.setText(order.getStatusText(context));
        holder.statusView.setVisibility(CommonUtils.isBlank(holder.statusView.getText()) ? View.GONE : View.VISIBLE);

        // Without a from place the placeholder text is set, but the next line hides the view
        // anyway.
        holder.sourceView.setText(
            order.getFrom() != null ?
                order.getFrom().formatAddress(context) :
                context.getResources().getString(R.string.point_has_coordinates_only));
        holder.sourceView.setVisibility(order.getFrom() != null ? View.VISIBLE : View.GONE);

        // The route lists the waypoints in order, then the destination, and skips empty addresses;
        // two waypoints and a destination give three lines joined by newlines.
        List<String> dst = new ArrayList<>();
        if (order.hasWaypoints()) {
            for (Place waypoint: order.getWaypoints()) {
                String address = waypoint.formatAddress(context);
                if (!CommonUtils.isEmpty(address)) {
                    dst.add(address);
                }
            }
        }
        if (order.getTo() != null) {
            String address = order.getTo().formatAddress(context);
            if (!CommonUtils.isEmpty(address)) {
                dst.add(address);
            }
        }

        holder.routeView.setText(CommonUtils.join(dst, "\n"));
        holder.routeView.setVisibility(!CommonUtils.isBlank(holder.routeView.getText()) ? View.VISIBLE : View.GONE);

        holder.nameView.setText(      order.hasClient()  ? order.getClient().getName() : "");
        holder.nameView.setVisibility(order.hasClient()  ? View.VISIBLE : View.GONE);
        // The counterparty row appears only for a client marked as a counterparty.
        holder.counterPartyLayout.setVisibility(order.hasClient() && order.getClient().isCounterparty()
                ? View.VISIBLE : View.GONE);
        if (order.hasClient() && order.getClient().isCounterparty()) {
            holder.counterPartyName.setText(     order.getClient().getCounterpartyName());
            holder.counterPartyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.counterPartyLayout.setVisibility(View.GONE);
        }
        holder.serviceView.setText(   order.hasService() ? order.getService().getName() : "");
        holder.serviceView.setVisibility(CommonUtils.isBlank(holder.serviceView.getText()) ? View.GONE : View.VISIBLE);

        // The layout is cleared before icons are added, since a reused row still holds the
        // previous order's icons; extras with no global extra are skipped.
        holder.extrasLayout.setVisibility(order.hasExtras() ? View.VISIBLE :View.GONE);
        holder.extrasLayout.removeAllViews();
        if (order.hasExtras()) {
            for (OrderExtra extra: order.getExtras()) {
                GlobalExtra globalExtra = extra.getGlobalExtra();
                if (globalExtra == null) { continue; }
                Icon icon = new Icon(context);
                // The glyph text is looked up by the global extra's name; an unknown name gives
                // null text.
                icon.setText(iconNames.get(globalExtra.getName()));
                icon.setTextColor(Color.parseColor(globalExtra.getIconColor()));
                holder.extrasLayout.addView(icon);
            }
        }

        // A fare text of exactly "0" hides the amount; any other fare text is shown with the
        // configured currency after a space.
        String fareText = order.getFareText(showDiscount);
        holder.amountView.setText(String.format("%s %s", fareText,
                currency != null ? currency.currency : ""));
        holder.amountView.setVisibility(fareText.equals("0") ? View.GONE : View.VISIBLE);
        // Distance is shown only for a reserved order with a known location and a from place whose
        // latitude and longitude are both nonzero. The value is the raw float from
        // Location.distanceTo, in meters.
        if (!order.hasReservation() || location == null || !order.hasFrom()
                || order.getFrom().getLatitude() == 0 || order.getFrom().getLongitude() == 0) {
            holder.distanceView.setVisibility(View.GONE);
        } else {
            Location orderLocation = new Location("gps");
            orderLocation.setLongitude(order.getFrom().getLongitude());
            orderLocation.setLatitude( order.getFrom().getLatitude());
            float distance = location.distanceTo(orderLocation);
            holder.distanceView.setText(String.valueOf(distance));
            holder.distanceView.setVisibility(View.VISIBLE);
        }

        // Reserved orders show their reservation time and others their registration time; blank
        // text hides the view.
        if (order.hasReservation()) {
            holder.timeView.setText(order.getReservation() != null ? order.getReservationText() : "");
        } else {
            holder.timeView.setText(order.getRegistered() != null ? order.getRegisteredText() : "");
        }
        holder.timeView.setVisibility(CommonUtils.isBlank(holder.timeView.getText()) ? View.GONE : View.VISIBLE);

        // The note is shown only when it is non-empty.
        holder.commentView.setText(   order.getNote());
        holder.commentView.setVisibility(!CommonUtils.isEmpty(order.getNote()) ? View.VISIBLE : View.GONE);

    }

    /**
     * Reads the asset with a single read sized by available(), then turns the JSON object into a
     * map through JsonUtils.toTemplateData; the unchecked cast assumes string values. On
     * IOException or JSONException the map stays empty.
     */
    private void loadIcons() {
        iconNames = new HashMap<>();
        try {
            InputStream fontStream = context.getAssets().open("fonts/fontawesome.json");
            byte[] content = new byte[fontStream.available()];
            int bytesRead = fontStream.read(content);
            fontStream.close();
            if (bytesRead > -1) {
                iconNames = (Map<String, String>) (Map) JsonUtils.toTemplateData(
                        new JSONObject(new String(content, StandardCharsets.UTF_8)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the caller's list in place before copying it; null clears the adapter. In both cases
     * the view is notified.
     */
    public void setOrders(List<Order> orders) {
        this.orders.clear();
        if (orders != null) {
            Collections.sort(orders, comparator);
            this.orders.addAll(orders);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the position, so ids shift whenever the list is re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Order order = (Order) getItem(position);
        OrderViewHolder holder;
        // A new row gets a fresh holder stored in its tag; a reused row brings its holder back
        // from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_order, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        // A recycled view without a holder tag is returned unbound.
        if (holder != null) {
            bindOrder(holder, order);
            bindColors(holder, convertView, order);
        }

        return convertView;
    }
}
