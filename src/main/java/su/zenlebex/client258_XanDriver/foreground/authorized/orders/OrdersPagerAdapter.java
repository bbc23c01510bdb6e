/*
 * Pager adapter with two fixed pages of order lists: position 0 for assigned orders and position 1
 * for pre-orders. Lists are kept per position in ordersByMode, so a page that getItem creates
 * later starts with the latest list. setOrdersForMode also pushes the list into the page's
 * fragment when one exists. Existing page fragments are found through the tag that
 * FragmentPagerAdapter gives them, built from the container id and the item id.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Order;

public class OrdersPagerAdapter extends FragmentPagerAdapter {
    Map<Integer, List<Order>> ordersByMode = new HashMap<>();

    Context context;
    FragmentManager fragmentManager;
    ViewGroup container;

    public OrdersPagerAdapter(Context context, FragmentManager fragmentManager, ViewGroup container) {
        // Only the visible page's fragment is resumed.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.container = container;
    }

    private static String makeSwitcherTag(int viewId, long id) {
        // Follows the tag format FragmentPagerAdapter uses; container id 7 and item id 1 give
        // android:switcher:7:1.
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.assigned_orders);
            case 1:
                return context.getString(R.string.assigned_pre_orders);
        }
        // Any other position falls back to the assigned-orders title.
        return context.getString(R.string.assigned_orders);
    }

    @Override
    public OrdersListFragment getItem(int position) {
        OrdersListFragment fragment = OrdersListFragment.newInstance();
        // A position with no stored list passes null, which the adapter treats as empty.
        fragment.setOrders(ordersByMode.get(position));
        return fragment;
    }

    public OrdersListFragment findFragment(int position) {

        // The default getItemId returns the position itself.
        long id = getItemId(position);
        String switcherTag = makeSwitcherTag(container.getId(), id);
        return (OrdersListFragment) this.fragmentManager.findFragmentByTag(switcherTag);
    }

    public void setAssignedOrders(List<Order> orders) {
        setOrdersForMode(orders, 0);
    }

    public void setPreOrders(List<Order> orders) {
        setOrdersForMode(orders, 1);
    }

    public void setOrdersForMode(List<Order> orders, int position) {
        ordersByMode.put(position, orders);
        OrdersListFragment fragment = findFragment(position);
        // A page not yet created picks up the list from ordersByMode when getItem builds it.
        if (fragment == null) { return; }
        fragment.setOrders(orders);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
