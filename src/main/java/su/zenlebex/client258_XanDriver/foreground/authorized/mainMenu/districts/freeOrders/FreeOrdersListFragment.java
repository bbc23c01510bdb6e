/*
 * Shows the region's free orders in a pull-to-refresh list backed by FreeOrderAdapter. A swipe
 * calls refresh, which shows the spinner and asks the parent FreeOrdersFragment to request orders.
 * When the new list arrives through updateOrders, the spinner is turned off and the adapter is
 * refilled. Tapping a row asks the service to take that order.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.ui.widgets.LoadingListView;

public class FreeOrdersListFragment extends FreeOrdersBaseFragment implements AdapterView.OnItemClickListener {

    FreeOrderAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    LoadingListView listView;

    @Override
    public void updateOrders(List<FreeOrder> orders) {

        // The spinner is cleared before the adapter check, so it stops even if no adapter exists
        // yet.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        if (adapter == null) {
            return;
        }

        adapter.setOrders(orders);
    }

    /**
     * Only works when nested in a FreeOrdersFragment, because that parent sends the request. The
     * result comes back later through updateOrders.
     */
    public void refresh() {

        Fragment parent = getParentFragment();

        if (!(parent instanceof FreeOrdersFragment)) {
            return;
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        if (listView != null) {
            listView.setLoading(true);
        }

        ((FreeOrdersFragment)parent).requestOrders();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FreeOrderAdapter(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_free_orders_list, container, false);

        refreshLayout = rootView.findViewById(R.id.freeOrdersLayout);
        // Starts in the refreshing state because the parent is still requesting the first list.
        refreshLayout.setRefreshing(true);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        listView = rootView.findViewById(R.id.freeOrdersList);
        listView.setEmptyView(rootView.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            // Pull-to-refresh is only enabled while the list is scrolled to the top.
            @Override
            public void onScroll(AbsListView view, int fvi, int ic, int ti) {
                // The first child's top turns negative once the list is scrolled partway into the
                // first row, so fvi being 0 is not enough on its own. An empty list counts as
                // being at the top.
                int padding = view != null && view.getChildCount() != 0 ? view.getChildAt(0).getTop() : 0;
                refreshLayout.setEnabled(fvi == 0 && padding >= 0);
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The order is read before the service check, and only its id is sent.
        FreeOrder fo = (FreeOrder)adapter.getItem(position);

        if (!checkServiceAvailable()) {
            return;
        }

        try {
            service.takeFreeOrder(fo.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
