/*
 * Backs a list of order extras by merging the global extras catalogue with the extras already on
 * an order. Each extra is shown as a toggle or a counter, and the user's choices are collected in
 * selectedExtras. The constructor or setOrder seeds that list from the order's enabled extras.
 * setExtras supplies the catalogue, and both paths rebuild the sorted visibleExtras that getCount,
 * getItem and getView read. Row click handlers edit selectedExtras directly, and the owner reads
 * it back through getSelectedExtras.
 */
package su.zenlebex.client258_XanDriver.ui.widgets.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class ExtrasAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private Order order;
    /**
     * Full catalogue. Only the subset copied into visibleExtras is displayed.
     */
    private List<GlobalExtra> extras = new ArrayList<>();
    private List<GlobalExtra> visibleExtras = new ArrayList<>();
    /**
     * Current choices. getSelectedExtras hands out this same list object, so later clicks keep
     * changing what a caller holds.
     */
    private List<OrderExtra> selectedExtras = new ArrayList<>();
    private SoundPlayer soundPlayer;
    private SharedPreferences preferences;

    public ExtrasAdapter(Context context, Order order) {
        this.context = context;
        this.soundPlayer = new SoundPlayer(context.getApplicationContext());
        this.inflater = LayoutInflater.from(context);
        this.order = order;
        this.preferences = App.getPreferences();
        // The catalogue is still empty here. Until setExtras runs, the visible list can only hold
        // order extras that have no catalogue id.
        if (order != null && order.hasExtras()) {
            if (order.hasExtras()) {
                for (OrderExtra extra : order.getExtras()) {
                    if (extra.isEnabled()) selectedExtras.add(extra);
                }
            }
            refreshVisibleExtras();
        }
    }

    /**
     * Linear scan that matches a selected extra's data.extraId against the catalogue id.
     */
    private boolean isSelected(GlobalExtra extra) {
        for (OrderExtra selectedExtra : selectedExtras) {
            if (selectedExtra.data.extraId == ((Integer) extra.getId()).intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears first so repeated calls do not pile up entries, and leaves the list empty when there
     * is no order. A catalogue extra is kept if the order's queue allows it or it is already
     * selected. Each order extra with extraId 0 becomes a new GlobalExtra copied from its name,
     * rate and prices.
     */
    private void refreshVisibleExtras() {
        visibleExtras.clear();
        if (order == null) return;
        for (GlobalExtra extra : extras) {
            if (extra.isAvailableForQueue(order.getQueueId()) || isSelected(extra)) {
                visibleExtras.add(extra);
            }
        }
        if (order.hasExtras()) {
            for (OrderExtra orderExtra : order.getExtras()) {
                if (orderExtra.getExtraId() == 0) {
                    GlobalExtra extra = new GlobalExtra();
                    extra.setName(orderExtra.getName());
                    extra.setRate(orderExtra.getRate());
                    extra.setPrice(orderExtra.getPrice());
                    extra.setPricePercent(orderExtra.getPricePercent());
                    extra.setAccess("");
                    visibleExtras.add(extra);
                }
            }
        }
        // Selected extras come first, and each group is ordered by ascending price. For example,
        // selected at 50 and unselected at 30 and 10 gives 50, 10, 30.
        Collections.sort(visibleExtras, new Comparator<GlobalExtra>() {
            @Override
            public int compare(GlobalExtra o1, GlobalExtra o2) {
                boolean selected1 = isSelected(o1);
                if (selected1 != isSelected(o2)) {
                    return selected1 ? -1 : 1;
                } else {
                    return o1.getPrice().compareTo(o2.getPrice());
                }
            }
        });
    }

    public List<OrderExtra> getSelectedExtras() {
        return selectedExtras;
    }

    /**
     * Replaces all three lists with ones stored under "ExtrasAdapter_"-prefixed keys. Nothing in
     * this class writes those keys, so the caller must have saved them under the same names.
     */
    public void restoreState(Bundle savedInstanceState) {
        CrashlyticsLogger.logDebug("ExtrasAdapter", "onRestoreInstanceState");
        this.selectedExtras = savedInstanceState.getParcelableArrayList("ExtrasAdapter_" + "selectedExtras");
        this.extras = savedInstanceState.getParcelableArrayList("ExtrasAdapter_" + "extras");
        this.visibleExtras = savedInstanceState.getParcelableArrayList("ExtrasAdapter_" + "visibleExtras");
    }

    /**
     * Keeps the passed list itself rather than a copy, then rebuilds the visible list from it.
     */
    public void setExtras(List<GlobalExtra> extras) {
        this.extras = extras;
        refreshVisibleExtras();
    }

    @Override
    public int getCount() {
        return visibleExtras.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleExtras.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((Integer) visibleExtras.get(position).getId()).intValue();
    }

    /**
     * Rows are recycled through ViewHolder, so every control's visibility, state and listener is
     * reset on each bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_extras, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GlobalExtra item = (GlobalExtra) getItem(position);
        // The row is read-only when the order disables extra changes, when the "no_extras_change"
        // preference is "1", or when the extra is not available for the order's queue. In that
        // last case it is listed only because it was already selected.
        boolean readonly = order.isExtrasChangeDisabled() || preferences.getString("no_extras_change", "0").equals("1") || !item.isAvailableForQueue(order.getQueueId());
        OrderExtra currentSelectedExtra = null;
        // When the extra is selected, that entry's toString replaces the catalogue price text.
        for (final OrderExtra selectedExtra : selectedExtras) {
            if (selectedExtra.getExtraId() == ((Integer) item.getId()).intValue()) {
                currentSelectedExtra = selectedExtra;
                break;
            }
        }

        holder.nameView.setText(item.getShortName());
        holder.priceView.setText(currentSelectedExtra != null ? currentSelectedExtra.toString() : item.formatPrice(context));
        // Extras that allow multiples get a counter with plus and minus buttons, others get a
        // toggle. Each branch hides the other's controls, because a recycled row may have come
        // from the other kind.
        if (item.isAllowMultiple()) {
            final TextView countView = holder.countView;
            holder.countView.setVisibility(View.VISIBLE);
            holder.increaseButton.setVisibility(View.VISIBLE);
            holder.decreaseButton.setVisibility(View.VISIBLE);
            holder.stateButton.setVisibility(View.GONE);

            holder.countView.setText(currentSelectedExtra != null && currentSelectedExtra.isEnabled() ? String.valueOf(currentSelectedExtra.getCount()) : "0");

            holder.increaseButton.setOnClickListener(null);
            holder.increaseButton.setEnabled(!readonly);
            holder.increaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalExtra extra = (GlobalExtra) getItem(position);
                    final OrderExtra orderExtra = new OrderExtra();
                    orderExtra.setGlobalExtra(extra);
                    orderExtra.setExtraId((Integer) extra.getId());
                    // The count is read back from the displayed text. Empty text gives 1,
                    // otherwise "2" becomes 3. Any equal entry (by OrderExtra.equals) is removed
                    // before the new one is appended.
                    int count = CommonUtils.isEmpty(String.valueOf(countView.getText())) ? 1 : Integer.parseInt(String.valueOf(countView.getText())) + 1;
                    orderExtra.setCount(count);
                    countView.setText(String.valueOf(count));
                    ExtrasAdapter.this.soundPlayer.playSound("sound:extras:checkout");
                    orderExtra.setPrice(extra.getPrice());
                    if (selectedExtras.contains(orderExtra)) selectedExtras.remove(orderExtra);
                    ExtrasAdapter.this.selectedExtras.add(orderExtra);
                }
            });

            holder.decreaseButton.setOnClickListener(null);
            holder.decreaseButton.setEnabled(!readonly);
            holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalExtra extra = (GlobalExtra) getItem(position);
                    final OrderExtra orderExtra = extra.toOrderExtra();
                    // Empty text gives 0, otherwise the shown value minus one, floored at 0. When
                    // the count reaches 0, the old entry is removed and nothing is re-added, which
                    // deselects the extra.
                    int count = CommonUtils.isEmpty(String.valueOf(countView.getText())) ? 0 : Integer.valueOf(String.valueOf(countView.getText())) - 1;
                    if (count < 0) count = 0;
                    orderExtra.setCount(count);
                    countView.setText(String.valueOf(count));

                    if (selectedExtras.contains(orderExtra)) selectedExtras.remove(orderExtra);
                    if (count > 0) ExtrasAdapter.this.selectedExtras.add(orderExtra);
                }
            });
        } else {
            holder.stateButton.setVisibility(View.VISIBLE);
            holder.countView.setVisibility(View.GONE);
            holder.increaseButton.setVisibility(View.GONE);
            holder.decreaseButton.setVisibility(View.GONE);

            // The listener is cleared before setChecked, so binding a recycled row's state does
            // not fire the previous row's listener and change selectedExtras.
            holder.stateButton.setOnCheckedChangeListener(null);
            holder.stateButton.setChecked(currentSelectedExtra != null && currentSelectedExtra.isEnabled());
            holder.stateButton.setEnabled(!readonly);
            holder.stateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    GlobalExtra extra = (GlobalExtra) getItem(position);
                    final OrderExtra orderExtra = extra.toOrderExtra();
                    // Checking replaces any equal entry with a fresh one from toOrderExtra.
                    // Unchecking removes it.
                    if (isChecked) {
                        ExtrasAdapter.this.soundPlayer.playSound("sound:extras:checkout");
                        if (selectedExtras.contains(orderExtra)) selectedExtras.remove(orderExtra);
                        selectedExtras.add(orderExtra);
                    } else {
                        selectedExtras.remove(orderExtra);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Always clears the selection. visibleExtras is rebuilt only when the new order has extras;
     * otherwise the previous list stays.
     */
    public void setOrder(Order order) {
        this.order = order;
        selectedExtras.clear();
        if (order != null && order.hasExtras()) {
            for (OrderExtra extra : order.getExtras()) {
                if (extra.isEnabled()) selectedExtras.add(extra);
            }
            refreshVisibleExtras();
        }
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Caches a row's child views once per inflation. A row uses either stateButton or the count,
     * increase and decrease trio.
     */
    public static class ViewHolder {
        TextView nameView;
        TextView priceView;
        ToggleButton stateButton;
        TextView countView;
        Button increaseButton;
        Button decreaseButton;

        public ViewHolder(View root) {
            this.nameView = (TextView) root.findViewById(R.id.name);
            this.priceView = (TextView) root.findViewById(R.id.price);
            this.stateButton = (ToggleButton) root.findViewById(R.id.stateButton);
            this.countView = (TextView) root.findViewById(R.id.countTextView);
            this.increaseButton = (Button) root.findViewById(R.id.countIncreaseButton);
            this.decreaseButton = (Button) root.findViewById(R.id.countDecreaseButton);
        }
    }
}
