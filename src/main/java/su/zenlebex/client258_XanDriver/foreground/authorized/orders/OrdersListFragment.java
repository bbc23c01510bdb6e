/*
 * Shows one list of orders with pull-to-refresh. Orders passed to setOrders before onCreate are
 * kept in a field, and onCreate hands them to the adapter it creates; later calls go straight to
 * the adapter and stop the refresh spinner. A refresh asks the parent fragment to act when it is
 * an ActionListener, and tapping a row opens a screen chosen by the order's status.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.util.ActionListener;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;

public class OrdersListFragment extends OrdersBaseFragment
    implements AdapterView.OnItemClickListener {

    OrderListAdapter adapter;
    SwipeRefreshLayout refreshLayout;

    public static OrdersListFragment newInstance() {
        OrdersListFragment fragment = new OrdersListFragment();
        return fragment;
    }

    /**
     * Holds orders set before onCreate; setOrders(null) stores null, which the adapter treats as
     * an empty list.
     */
    private List<Order> orders = new ArrayList<>();

    public void setOrders(List<Order> orders) {
        this.orders = orders;
        // Before onCreate there is no adapter, so the orders are only stored; the spinner is
        // stopped only once onCreateView has found the refresh layout.
        if (adapter == null) {
            return;
        } else {
            adapter.setOrders(orders);
        }
        if (refreshLayout == null) { return; }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, not onCreateView, so the adapter and its sorted list outlive
        // re-creation of the view.
        adapter = new OrderListAdapter(getContext());
        adapter.setOrders(orders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders_list, container, false);
        ListView ordersListView = view.findViewById(R.id.ordersList);
        // The ListView shows this view whenever the adapter has no rows.
        ordersListView.setEmptyView(view.findViewById(R.id.emptyList));
        ordersListView.setOnItemClickListener(this);
        ordersListView.setAdapter(adapter);
        refreshLayout = view.findViewById(R.id.ordersRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh is delegated to the parent, and the spinner keeps spinning until
                // setOrders is called again.
                Fragment parent = getParentFragment();
                if (parent instanceof ActionListener) {
                    ((ActionListener) parent).onAction();
                }
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = (Order) this.adapter.getItem(position);
        // Status 50 opens the ask screen with mode 3 and the whole order; any other status opens
        // the order screen by id.
        if (order.getStatus().intValue() == 50) {
            Bundle args = new Bundle();
            args.putInt("mode", 3);
            args.putParcelable("order", order);
            navigateTo(R.id.orderAskFragment, args, NavOptionsHelper.defaultNavOptions());
        } else {
            Bundle args = new Bundle();
            args.putInt("orderId", order.getId());
            navigateTo(R.id.action_assignedOrdersFragment_to_orderFragment, args);
        }
    }
}
