/*
 * Hosts the screen for one order in progress, identified by the orderId argument. Once the service
 * is connected it registers a callback and fetches the order. Pushed updates and id changes are
 * posted to the main thread and then shown or fetched again. Each order shown picks a child
 * fragment class from its status; the child is reused when its class already matches, otherwise
 * replaced. A null order, or a status accepted by isAboveNinetyNot100, shows a cancelled notice
 * and goes back.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderCompletedFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderConfirmedFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderInProcessFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderLoadingFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderWaitingClientFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderWaitingPaymentFragment;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.service.SkatOrderCallback;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

public class OrderFragment extends BaseFragment {

    View rootView;

    Handler mainHandler;
    SkatOrderCallback.Stub orderListener;

    Integer orderId;
    Order order = null;

    /**
     * Maps a status to a child screen class; a null status counts as 0, and any status not listed
     * falls to OrderCompletedFragment. For status 4, an active order gets OrderInProcessFragment
     * and an inactive one OrderConfirmedFragment.
     */
    static public Class<? extends BaseOrderFragment> fragmentClassFor(Order order) {
        switch (order.getStatus() != null ? order.getStatus() : 0) {
            case 0:
                return OrderLoadingFragment.class;
            case 3:
            case 7:
            case 11:
                return OrderWaitingClientFragment.class;
            case 2:
            case 10:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 60:
                return OrderConfirmedFragment.class;
            case 4:
                return order.isActive() ? OrderInProcessFragment.class : OrderConfirmedFragment.class;
            case 87:
                return OrderWaitingPaymentFragment.class;
            default:
                return OrderCompletedFragment.class;
        }
    }

    public void initListener() {
        orderListener = new SkatOrderCallback.Stub() {
            // Both callbacks may arrive off the main thread, so they are posted to mainHandler;
            // the second argument of onOrderStatus is used as the order's new id.
            @Override
            public void onOrderStatus(int id, int newId) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrderIdChanged(id, newId);
                    }
                });
            }

            @Override
            public void onOrderUpdated(Order order) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrderFetched(order);
                    }
                });
            }
        };
    }

    /**
     * Does nothing until the service is connected, and onServiceReady calls it then. A
     * RemoteException is logged and leaves the current display unchanged.
     */
    protected void fetchOrder() {
        if (service == null) return;

        CrashlyticsLogger.logDebug("OrderFragment", "Fetching order #" + orderId);
        try {
            // Request order from service and display it
            showOrder(service.getOrder(orderId));
        } catch (RemoteException e) {
            CrashlyticsLogger.logDebug("OrderFragment", "Fetching order #" + orderId + " failed: " + e);
            e.printStackTrace();
        }
    }

    protected void onOrderFetched(Order updatedOrder) {
        // Only updates for the tracked orderId are handled.
        if (updatedOrder == null || !updatedOrder.getId().equals(orderId)) {
            return;
        }

        if (StatusChecks.isAboveNinetyNot100(updatedOrder.getStatus())) {
            Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            navController.popBackStack();
            return;
        }

        showOrder(updatedOrder);
    }

    /**
     * When the service reports that the tracked id became a new one, the fragment follows it and
     * fetches the order under the new id; reports about other ids are ignored.
     */
    protected void onOrderIdChanged(int id, int newId) {
        if (!orderId.equals(id))
            return;
        setOrderId(newId);
    }

    protected void setOrderId(Integer orderId) {
        CrashlyticsLogger.logDebug("OrderFragment", "Order ID " + this.orderId + " -> " + orderId);
        this.orderId = orderId;
        fetchOrder();
    }

    /**
     * Stores the order before any check, so onCreateView can bind it later; while the view does
     * not exist, bindOrderFragment returns at once and onCreateView does the binding.
     */
    protected void showOrder(Order order) {
        this.order = order;

        if (orderId == null) {
            orderId = order != null ? order.getId() : null;
        }

        if (order == null || (order.getStatus() != null && StatusChecks.isAboveNinetyNot100(order.getStatus()))) {
            Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            navController.popBackStack();
            return;
        }

        bindOrderFragment();
    }

    protected void bindOrderFragment() {
        if (rootView == null) {  return; }

        CrashlyticsLogger.logDebug("OrderFragment", "Setting order #" + order.getId());

        try {
            // Update priority
            LinearLayout priorityView = rootView.findViewById(R.id.priorityLevel);
            if (order.getPriority() != null) {
                priorityView.setBackgroundColor(Color.parseColor(order.getPriority().getBgColor()));
                priorityView.setVisibility(View.VISIBLE);
            } else {
                priorityView.setVisibility(View.GONE);
            }

            // Update current order fragment or throw old and add new one
            BaseOrderFragment current = (BaseOrderFragment)
                    getChildFragmentManager().getPrimaryNavigationFragment();
            Class<? extends BaseOrderFragment> fragmentClass = fragmentClassFor(order);
            if (current != null && fragmentClass.isInstance(current)) {
                CrashlyticsLogger.logDebug("OrderFragment", "Updating current order fragment");
                current.setOrder(order);
            } else {
                CrashlyticsLogger.logDebug("OrderFragment", "Creating new order fragment");
                BaseOrderFragment tabFragment = BaseOrderFragment.newInstance(fragmentClass, order);
                if (tabFragment != null) {
                    FragmentTransaction transaction =
                            getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.orderContainer, tabFragment);
                    transaction.setPrimaryNavigationFragment(tabFragment);
                    transaction.commit();
                }
            }
        } catch (IllegalStateException e) {
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mainHandler = new Handler(requireContext().getMainLooper());
        initListener();
        // A missing argument gives id 0.
        orderId = getArguments().getInt("orderId", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        // Binds an order that was fetched before the view existed.
        if (order != null) {
            bindOrderFragment();
        }
        return rootView;
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // Registers for updates and then loads the order now that the service is available.
        try {
            service.registerOrderListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        fetchOrder();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service == null) return;
        try {
            service.unregisterOrderListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
