/*
 * Renders free orders as rows of an Android list. setOrders copies the incoming list and may sort
 * it, and getView hands each order to bindOrderView. bindOrderView reuses or inflates a row,
 * caches its child views in a ViewHolder, then sets text and visibility, then colors, then text
 * sizes. The display options (showing distance, sorting by distance, hiding the price, text size)
 * are read from preferences once in the constructor, so a preference change only takes effect in a
 * new adapter. Extra-feature icons are looked up by name in a map loaded from a bundled JSON
 * asset.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.freeOrders;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.util.JsonUtils;
import su.zenlebex.client258_XanDriver.ui.widgets.icons.Icon;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ColorUtils;
import su.zenlebex.client258_XanDriver.util.ThemeUtils;

public class FreeOrderAdapter extends BaseAdapter {

    /**
     * Backing list owned by the adapter. setOrders replaces its contents but keeps the same list
     * object, so this reference is never null.
     */
    private ArrayList<FreeOrder> orders;
    /**
     * Only its currency string is used, appended after the price.
     */
    private AppConfig currency;
    /**
     * Maps an icon name to glyph text and is filled by loadIcons. It stays empty if the asset
     * cannot be read or parsed, and lookups then return null.
     */
    private Map<String, String> icons;
    /**
     * Each of these flags is true when its preference holds "1". Each preference defaults to "1"
     * when unset, so all three are on by default.
     */
    private boolean sortByDistance = false;
    private boolean showDistance = false;
    private boolean hidePrice = false;
    private OrderDistanceComparator distanceComparator;
    Context context;
    /**
     * User-chosen size from loadTextSize. Most rows use it directly, while the source and
     * destination lines scale it up.
     */
    private float textSize;
    private final float baseFontSize, increasedFontSize, largeFontSize;
    /**
     * Ratios of the theme's large and increased font sizes to its base size, so the chosen text
     * size keeps the theme's proportions; with base 14 and large 21 the ratio is 1.5.
     */
    private final float largeFontScale;
    private final float increasedFontScale;

    public FreeOrderAdapter(Context ctx) {
        context = ctx;
        orders = new ArrayList<>();
        distanceComparator = new OrderDistanceComparator();
        currency = AppConfig.getInstance(ctx);

        SharedPreferences prefs = App.getPreferences();
        showDistance = Objects.equals(prefs.getString("new_fo_showdist", "1"), "1");
        sortByDistance = Objects.equals(prefs.getString("new_fo_distsort", "1"), "1");

        hidePrice = Objects.equals(prefs.getString("hide_price", "1"), "1");

        loadIcons();

        baseFontSize = ThemeUtils.getDimension(ctx, R.attr.baseFontSize, true);
        increasedFontSize = ThemeUtils.getDimension(ctx, R.attr.increasedFontSize, true);
        largeFontSize = ThemeUtils.getDimension(ctx, R.attr.largeFontSize, true);

        // The scales need the three theme sizes read above. loadTextSize falls back to
        // baseFontSize, so it must run after them.
        largeFontScale = largeFontSize / baseFontSize;
        increasedFontScale = increasedFontSize / baseFontSize;

        this.textSize = loadTextSize();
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
        // Positions double as ids, so an id only holds until the next setOrders.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FreeOrder order = (FreeOrder)getItem(position);
        return bindOrderView(order, convertView, parent);
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById. bindOrderView stores it in
     * the row's tag.
     */
    static class ViewHolder {
        TextView source;
        TextView destination;
        Icon counterPartyIcon;
        Icon abandonedIcon;
        TextView name;
        TextView service;
        LinearLayout extras;
        TextView amount;
        TextView distance;
        TextView regTime;
        TextView comment;
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.source = convertView.findViewById(R.id.freeOrderItemSrc);
        holder.destination = convertView.findViewById(R.id.freeOrderItemDst);
        holder.counterPartyIcon = convertView.findViewById(R.id.freeOrderItemCounterPartyIcon);
        holder.abandonedIcon = convertView.findViewById(R.id.freeOrderItemAbandonedIcon);
        holder.name = convertView.findViewById(R.id.freeOrderItemName);
        holder.service = convertView.findViewById(R.id.freeOrderItemService);
        holder.extras = convertView.findViewById(R.id.freeOrderItemExtras);
        holder.amount = convertView.findViewById(R.id.freeOrderItemAmount);
        holder.distance = convertView.findViewById(R.id.freeOrderItemDistance);
        holder.regTime = convertView.findViewById(R.id.freeOrderItemRegtime);
        holder.comment = convertView.findViewById(R.id.freeOrderItemComment);
        return holder;
    }

    /**
     * Chooses colors for one order. The order's foreground color replaces both the text and the
     * comment theme colors, and its background color replaces the theme's button background. Every
     * call sets every color, so a recycled row never keeps the previous order's colors.
     */
    public void applyColors(ViewHolder holder, View view, FreeOrder order) {

        int commentColor = ThemeUtils.getThemeColor(context, R.attr.noteFontColor);
        int textColor = ThemeUtils.getThemeColor(context, R.attr.baseFontColor);

        if (order.getForegroundColor() != null) {
            commentColor = order.getForegroundColor();
            textColor = commentColor;
        }

        int defBackColor = ThemeUtils.getThemeColor(context, R.attr.defaultButtonBackground);

        if (order.getBackgroundColor() != null) {
            defBackColor = order.getBackgroundColor();
        }

        view.setBackgroundColor(defBackColor);

        String theme = App.getPreferences().getString("theme", "dark");

        // The source line is set apart from the rest. It is darkened by 0.2 on any theme other
        // than "dark" and lightened on "dark", which is also the default when the preference is
        // unset.
        if (theme != null && !theme.equals("dark")) {
            holder.source.setTextColor(ColorUtils.darken(textColor, 0.2));
        } else {
            holder.source.setTextColor(ColorUtils.lighten(textColor, 0.2));
        }

        holder.destination.setTextColor(textColor);
        holder.name.setTextColor(textColor);
        holder.service.setTextColor(textColor);
        holder.amount.setTextColor(textColor);
        holder.regTime.setTextColor(textColor);
        holder.distance.setTextColor(textColor);

        // Without an order color, the icon gets a color state list resource, so its color can
        // follow the view's state.
        if (order.getForegroundColor() != null) {
            holder.counterPartyIcon.setTextColor(textColor);
        } else {
            holder.counterPartyIcon.setTextColor(ContextCompat.getColorStateList(context, R.drawable.icon_states));
        }

        holder.comment.setTextColor(commentColor);
    }

    /**
     * Sets the text and visibility of every field on every call, because a recycled row still
     * holds the previous order's values.
     */
    public void bindOrder(ViewHolder holder, FreeOrder order) {

        // A missing source address falls back to a fixed string, so the source line is never
        // hidden.
        holder.source.setText(!CommonUtils.isEmpty(order.getSrc()) ? order.getSrc()
                : context.getResources().getString(R.string.point_has_coordinates_only));
        holder.destination.setText(order.getDst());
        holder.destination.setVisibility(CommonUtils.isEmpty(order.getDst()) ? View.GONE : View.VISIBLE);
        holder.name.setText(order.getName());
        // The name row stays visible when only a counterparty is present, because the counterparty
        // branch below writes into it.
        holder.name.setVisibility(CommonUtils.isEmpty(order.getName())
                && CommonUtils.isEmpty(order.getCounterparty()) ? View.GONE : View.VISIBLE);
        holder.service.setText(order.getService());
        holder.service.setVisibility(CommonUtils.isEmpty(order.getService()) ? View.GONE : View.VISIBLE);
        holder.distance.setText(String.valueOf(order.getDist()));

        // Distance is shown only when it is non-zero and enabled. The value is divided by 1000 and
        // shown with two decimals, so 1534 becomes "1.53km". Locale.US keeps the dot as the
        // decimal separator.
        if (order.getDist() != 0 && showDistance) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(String.format(Locale.US, "%.2fkm", order.getDist() / 1000f));
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        holder.regTime.setText(order.getRegtime());
        holder.regTime.setVisibility(CommonUtils.isEmpty(order.getRegtime()) ? View.GONE : View.VISIBLE);
        holder.comment.setText(order.getComment());
        holder.comment.setVisibility(CommonUtils.isEmpty(order.getComment()) ? View.GONE : View.VISIBLE);

        // The price text joins amount, discount and margin without doing any arithmetic. Amount
        // "300", discount "50" and margin "20" give "300-50+20", and when the price is shown the
        // currency follows after a space.
        String amount = order.getAmount();

        if (!CommonUtils.isEmpty(order.discount)) {
            amount += String.format("-%s", order.discount);
        }

        if (!CommonUtils.isEmpty(order.margin)) {
            amount += String.format("+%s", order.margin);
        }

        holder.amount.setText(amount);

        // The price row is hidden when the hide-price preference is on or when the joined text is
        // empty.
        if (!hidePrice && !CommonUtils.isEmpty(amount)) {
            holder.amount.setText(String.format("%s %s", amount, currency != null ? currency.currency : ""));
            holder.amount.setVisibility(View.VISIBLE);
        } else {
            holder.amount.setVisibility(View.GONE);
        }

        // Cleared first so that icons from a recycled row don't pile up.
        holder.extras.removeAllViews();

        if (!order.extras.isEmpty()) {
            for (GlobalExtra extra: order.extras) {
                // Extras without an icon name get no icon. The glyph comes from the map filled by
                // loadIcons, and the icon color is parsed from the extra's color string.
                if (extra.getIconName() == null) continue;
                TextView icon = new Icon(context);
                icon.setText(icons.get(extra.getIconName()));
                icon.setTextColor(Color.parseColor(extra.getIconColor()));
                holder.extras.addView(icon);
            }
        }

        // With a counterparty, the name row shows the counterparty alone, or with the order's own
        // name in brackets when that exists: counterparty X and name Y give "X (Y)".
        if (!CommonUtils.isEmpty(order.getCounterparty())) {
            holder.counterPartyIcon.setVisibility(View.VISIBLE);

            if (CommonUtils.isEmpty(order.getName())) {
                holder.name.setText(order.getCounterparty());
            } else {
                holder.name.setText(String.format("%s (%s)", order.getCounterparty(), order.name));
            }
        } else {
            holder.counterPartyIcon.setVisibility(View.GONE);
        }

        holder.abandonedIcon.setVisibility((order.isAbandoned()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the "foTextSize" preference to a size: micro 10, small 14, big 20 and large 26.
     * "normal", a null value or any other value keep the theme's base font size.
     */
    public float loadTextSize() {

        String sizeValue = App.getPreferences().getString("foTextSize", "normal");
        float size = baseFontSize;

        if (sizeValue == null) {
            return size;
        }

        switch (sizeValue) {
            case "micro": size = 10; break;
            case "small": size = 14; break;
            case "big": size = 20; break;
            case "large": size = 26; break;
        }

        return size;
    }

    /**
     * Standard row recycling. A null convertView inflates a new row and stores its ViewHolder as
     * the tag; otherwise the tag is reused. Passing null always builds a fresh standalone row.
     * Binding is skipped for a recycled view that has no holder in its tag.
     */
    public View bindOrderView(FreeOrder order, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_free_order, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        if (holder != null) {
            bindOrder(holder, order);
            applyColors(holder, convertView, order);
            applyTextSizes(holder);
        }

        return convertView;
    }

    /**
     * Reads the whole asset into one buffer sized by available() and parses it as UTF-8 JSON. On
     * an I/O or JSON error, the empty map assigned first is kept, so icons is never null.
     */
    public void loadIcons() {

        this.icons = new HashMap<>();

        try {
            InputStream is = context.getAssets().open("fonts/fontawesome.json");
            byte[] buffer = new byte[is.available()];
            int read = is.read(buffer);
            is.close();

            if (read > -1) {
                JSONObject data = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
                this.icons = (Map<String, String>) (Map) JsonUtils.toTemplateData(data);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the contents and notifies the list. A null argument still clears and notifies, so
     * the list shows as empty. Sorting works on the adapter's own copy and leaves the caller's
     * list in its original order.
     */
    public void setOrders(List<FreeOrder> orders) {

        this.orders.clear();

        if (orders == null) {
            notifyDataSetChanged();
            return;
        }

        this.orders.addAll(orders);

        if (sortByDistance) {
            Collections.sort(this.orders, distanceComparator);
        }

        notifyDataSetChanged();
    }

    public static class OrderDistanceComparator implements Comparator<FreeOrder> {

        // Orders without a known distance go last.
        @Override
        public int compare(FreeOrder a, FreeOrder b) {
            // Distances are rounded to whole units, and zero is swapped for a large value.
            // Distances 120.4, 0 and 500 therefore sort as 120, then 500, then the order with
            // distance 0.
            int ad = Math.round(a.dist), bd = Math.round(b.dist);

            ad = (ad == 0) ? (999999999) : ad;
            bd = (bd == 0) ? (999999999) : bd;

            return ad - bd;
        }
    }

    /**
     * Only the text rows are sized; the icons keep their own size. textSize 20 with a large scale
     * of 1.5 gives a source line of 30.
     */
    public void applyTextSizes(ViewHolder holder) {
        holder.source.setTextSize(this.textSize * largeFontScale);
        holder.destination.setTextSize(this.textSize * increasedFontScale);
        holder.distance.setTextSize(this.textSize);
        holder.comment.setTextSize(this.textSize);
        holder.name.setTextSize(this.textSize);
        holder.service.setTextSize(this.textSize);
        holder.amount.setTextSize(this.textSize);
        holder.regTime.setTextSize(this.textSize);
    }
}
