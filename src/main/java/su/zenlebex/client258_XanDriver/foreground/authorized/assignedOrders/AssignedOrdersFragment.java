/*
 * Shows the driver's assigned orders in a tabbed pager and keeps them current from the bound
 * service. onCreate builds a main-thread Handler and an AIDL callback, and onCreateView builds the
 * pager, its adapter and the tabs. When the service is ready the callback is registered and a
 * fresh list is requested. Each list the service pushes is split by hasReservation() into two
 * lists and handed to the adapter. The listener is unregistered when the service disconnects.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.assignedOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrdersPagerAdapter;
import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.service.SkatOrdersCallback;
import su.zenlebex.client258_XanDriver.ui.widgets.LoadingListView;
import su.zenlebex.client258_XanDriver.util.ActionListener;
import su.zenlebex.client258_XanDriver.util.NoSwipeViewPager;

public class AssignedOrdersFragment extends BaseFragment implements ActionListener {

    View rootView;

    TabLayout tabLayout;
    NoSwipeViewPager viewPager;
    OrdersPagerAdapter adapter;
    /**
     * Created once in onCreate; the same instance is passed to register and unregister, so the
     * service can match the two calls.
     */
    SkatOrdersCallback.Stub ordersListener;
    /**
     * Taken from the "page" argument, falling back to 0, and applied in onCreateView once the
     * pager exists.
     */
    int initialPage = 0;
    Handler handler;

    public void createOrdersListener() {
        ordersListener = new SkatOrdersCallback.Stub() {
            @Override
            public void onOrdersChanged(List<Order> assignedOrders) {
                // Stub callbacks arrive on a binder thread, so the split and the adapter calls are
                // posted to the main looper where views may be touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        List<Order> offline = new ArrayList<>();
                        List<Order> hasReservation = new ArrayList<>();

                        // Every order lands in exactly one list; for example, three orders with
                        // one reservation give two for setAssignedOrders and one for setPreOrders.
                        for (Order order : assignedOrders) {
                            if (order.hasReservation()) {
                                hasReservation.add(order);
                            } else {
                                offline.add(order);
                            }
                        }

                        adapter.setAssignedOrders(offline);
                        adapter.setPreOrders(hasReservation);
                    }
                });
            }

            @Override
            public void onOrdersCompleted(List<Order> completedOrders) {

            }

            @Override
            public void onFreeOrdersChanged(List<FreeOrder> freeOrders) {

            }
        };
    }

    public void setPage(int pageNumber) {
        viewPager.setCurrentItem(pageNumber);
    }

    /**
     * Only asks the service for data. The answer comes back later through onOrdersChanged, and the
     * rest of the method just switches the current page's spinners on.
     */
    public void refreshOrders() {
        if (!checkServiceAvailable()) {
            return;
        }

        try {
            service.requestAssignedOrders();
        } catch (RemoteException e) {
        }

        // The adapter and pager exist only after onCreateView, so a refresh triggered earlier only
        // sends the request.
        if (adapter == null) {
            return;
        }

        // Only the visible page gets the loading state; other pages keep theirs until the new data
        // arrives.
        Fragment currentFragment = adapter.findFragment(viewPager.getCurrentItem());
        if (currentFragment == null) {
            return;
        }

        View view = currentFragment.getView();

        if (view == null) {
            return;
        }

        // Both widgets are looked up by id and may be absent, so each one is updated only if
        // found.
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.ordersRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        LoadingListView listView = view.findViewById(R.id.ordersList);
        if (listView != null) {
            listView.setLoading(true);
        }
    }


    @Override
    public void onAction() {
        // Lets outside callers that hold this as an ActionListener force a reload.
        refreshOrders();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The handler must exist before createOrdersListener, because the callback posts to it.
        // Both are set before super.onCreate so they exist before any base-class setup runs.
        handler = new Handler(requireContext().getMainLooper());

        createOrdersListener();

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            Bundle args = getArguments();
            initialPage = args.getInt("page", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_assigned_orders, container, false);

        viewPager = rootView.findViewById(R.id.assignedOrdersViewPager);
        // Pages are child fragments, so the child fragment manager owns them; findFragment later
        // looks them up by position.
        adapter = new OrdersPagerAdapter(requireContext(), getChildFragmentManager(), viewPager);

        viewPager.setAdapter(adapter);

        tabLayout = rootView.findViewById(R.id.assignedOrdersTabLayout);
        tabLayout.setupWithViewPager(viewPager);

        setPage(initialPage);

        return rootView;
    }


    @Override
    protected void onServiceReady() {
        super.onServiceReady();

        if (service == null) {
            return;
        }

        try {
            service.registerOrdersListener(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Registering first means the answer to this request can reach a listener that is already
        // in place.
        refreshOrders();
    }


    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (service == null) {
            return;
        }

        try {
            service.unregisterOrdersListener(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
