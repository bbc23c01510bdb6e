/*
 * Abstract base for screens that show one order: a subclass supplies the layout id, and this class
 * inflates it, embeds an order-details child when the layout has a container for it, and wires
 * whichever known buttons the layout contains to calls on the bound service. The order comes from
 * the "order" argument or from saved state in onCreate. setOrder and updateViews push it into the
 * details child and the views, but views are touched only after onCreateView has set rootView.
 * While resumed, position events from the service move the current-position marker on the route
 * widget.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.h.OrderBillingFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.OrderDetailsFragment;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.ui.widgets.route.RouteToggleView;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.navigation.NavigatorLauncher;
import su.zenlebex.client258_XanDriver.util.navigation.NavigatorStartDialog;

public abstract class BaseOrderFragment extends BaseFragment {
    /**
     * Shared by every instance; the pattern gives 24-hour hours and minutes, such as 09:30 or
     * 21:45.
     */
    static SimpleDateFormat orderTimeFormat = new SimpleDateFormat("HH:mm");

    //region fields
    protected View rootView;
    /**
     * Child that renders the order's details; it stays null when the layout has no orderDetails
     * container, which is why updateViews checks it before forwarding the order.
     */
    protected OrderDetailsFragment orderDetailsFragment;
    /**
     * Set from the arguments or saved state in onCreate and replaced by setOrder;
     * onSaveInstanceState writes it back under the same "order" key.
     */
    protected Order order;
    /**
     * Read from the call_enable preference in onCreate; it decides only whether the call-client
     * button is visible, not anything about the order.
     */
    boolean callEnabled = false;
    /**
     * Read from the cfrmStartStop preference with default true; when set, confirmStartOrder asks
     * before starting the trip.
     */
    protected boolean confirmStart;
    //endregion

    public static BaseOrderFragment newInstance(Class<? extends BaseOrderFragment> clazz, Order order) {
        // Stays null if reflection fails, so the caller gets null rather than an exception; the
        // class needs an accessible no-argument constructor.
        BaseOrderFragment fragment = null;
        try {
            fragment = clazz.newInstance();
            Bundle args = new Bundle();
            // Stored under "order", the key onCreate reads first.
            args.putParcelable("order", order);
            fragment.setArguments(args);
        }
        catch (IllegalAccessException | java.lang.InstantiationException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return fragment;
    }

    // overriding this method, derived classes must return resource id of layout file
    public abstract int getLayoutId();

    /**
     * Fetches the taximeter summary from the service and adds the billing fragment by tag only,
     * with no container view. A RemoteException only prints a trace, and nothing is added.
     */
    public void showBillingDialog() {
        try {
            OrderBillingFragment billingFragment = OrderBillingFragment.newInstance(service.getTaximeterSummary());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(billingFragment, "OrderBillingDialogFragment");
            transaction.commit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void callClient() {
        // Returns silently when the service is unavailable; a RemoteException is only logged here,
        // whereas rejectOrder and startOrder also toast it.
        if (!checkServiceAvailable()) { return; }
        try {
            service.callClient(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openChat() {
        Bundle bundle = new Bundle();
        // The chat destination receives the order id as "orderId"; order must be non-null here.
        bundle.putInt("orderId", order.getId());
        navigateTo(R.id.action_orderFragment_to_orderChatChannelFragment, bundle);
    }

    public void rejectOrder() {
        if (!checkServiceAvailable()) { return; }
        try {
            service.rejectOrder(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
            // The exception text is toasted so the driver sees that the reject did not go through.
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public void confirmStartOrder() {
        // With confirmStart set, startOrder runs only from the positive button, and the negative
        // button just closes the dialog; with it cleared, the trip starts at once.
        if(confirmStart) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.start_taximeter_confirm)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startOrder();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            startOrder();
        }
    }

    public void startNavigation() {
        if (order == null) { return; }
        // Status 4 opens the navigator dialog for the whole order. Any other status needs the
        // service, whose current location becomes the start point and the order's from place the
        // destination.
        if (order.getStatus().intValue() == 4) {
            NavigatorStartDialog.show(getChildFragmentManager(), order);
        } else {
            if (!checkServiceAvailable()) { return; }
            try {
                NavigatorLauncher.navigateTo(requireActivity(), service.getLocation(), order.getFrom());
            } catch (RemoteException e) {
                // A RemoteException here is reported to the driver as the service not running.
                Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void startOrder() {
        if (!checkServiceAvailable()) { return; }
        try {
            // Asks the service to start the trip for this order id; the check above returns
            // silently when the service is unavailable.
            service.startTrip(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Update view's values with model values
     */
    public void setOrder(Order order) {
        // May be called before onCreateView; updateViews then only forwards the order to the
        // details child, if one exists.
        this.order = order;
        updateViews();
    }

    /**
     * Update view's fields with model values
     */
    public void updateViews() {
        // The details child is updated even when no view has been inflated yet.
        if (orderDetailsFragment != null) {
            orderDetailsFragment.setOrder(order);
        }
        // Before onCreateView nothing below can be bound, so it returns here.
        if (rootView == null) { return; }
        // Every lookup is null-checked because subclass layouts may omit any of these views.
        // Listeners are reassigned on each call, replacing the earlier ones, and an
        // IllegalStateException thrown anywhere in this block is swallowed, leaving the later
        // views unbound.
        try {
            Button navigatorButton = rootView.findViewById(R.id.startNavigatorButton);
            if (navigatorButton != null) {
                navigatorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startNavigation();
                    }
                });
            }

            Button orderStartButton = rootView.findViewById(R.id.orderStartButton);
            if (orderStartButton != null) {
                orderStartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmStartOrder();
                    }
                });
            }

            Button orderRejectButton = rootView.findViewById(R.id.orderRejectButton);
            if (orderRejectButton != null) {
                orderRejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rejectOrder();
                    }
                });
            }

            Button orderChatButton = rootView.findViewById(R.id.orderChatButton);
            if (orderChatButton != null) {
                // The chat button is shown only when the order has a chat.
                orderChatButton.setVisibility(order.hasChat() ? View.VISIBLE : View.GONE);
                orderChatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openChat();
                    }
                });
            }

            Button callClientButton = rootView.findViewById(R.id.callClientButton);
            if (callClientButton != null) {
                // Visibility follows the preference read in onCreate, not the order.
                callClientButton.setVisibility(callEnabled ? View.VISIBLE : View.GONE);
                callClientButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callClient();
                    }
                });
            }

            TextView orderStatusText = rootView.findViewById(R.id.orderStatusText);
            if (orderStatusText != null ) {
                orderStatusText.setText(order.getStatusText(getContext()));
                // Hidden when the order yields blank status text.
                orderStatusText.setVisibility(
                        CommonUtils.isBlank(orderStatusText.getText()) ? View.GONE : View.VISIBLE);
            }

            RouteToggleView routeToggleView = rootView.findViewById(R.id.orderRoute);
            if (routeToggleView != null) {
                // Source and destination are set only when present, so a missing one leaves
                // whatever the widget showed before; waypoints are passed every time.
                if (order.hasFrom()) {
                    routeToggleView.setSrc(order.getFrom());
                }
                if (order.hasTo()) {
                    routeToggleView.setDst(order.getTo());
                }
                routeToggleView.setWaypoints(order.getWaypoints());
            }
        } catch (IllegalStateException e) {
            // do nothing
        }
    }

    //region overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An order in the arguments wins; saved state is consulted only when the arguments gave
        // none.
        if (getArguments() != null) {
            order = getArguments().getParcelable("order");
        }
        if (order == null) {
            // Reached only when the arguments had no order, so savedInstanceState is expected to
            // be non-null here.
            order = savedInstanceState.getParcelable("order");
        }
        // Both flags are read once per creation, so a preference change takes effect at the next
        // onCreate.
        callEnabled =
                PrefsReader.readFlag(prefs, "call_enable");
        confirmStart = prefs.getBoolean("cfrmStartStop", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment framework attaches the returned view.
        rootView = inflater.inflate(getLayoutId(), container, false);
        // define orderDetails fragment if container available
        if (rootView.findViewById(R.id.orderDetails) != null) {
            // A details child kept by the child manager across re-creation is found by tag and
            // reused; a new one is created only when none exists, so re-creation does not stack
            // duplicates.
            orderDetailsFragment = (OrderDetailsFragment)getChildFragmentManager()
                    .findFragmentByTag("OrderDetailsFragment");
            if (orderDetailsFragment == null) {
                orderDetailsFragment = OrderDetailsFragment.newInstance(order);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.orderDetails, orderDetailsFragment, "OrderDetailsFragment");
                transaction.commit();
            }
        }
        // Binds the views now that rootView exists.
        updateViews();
        return rootView;
    }

    //region Activity lifecycle events
    @Override
    public void onResume() {
        super.onResume();
        // On each resume it listens for "SkatServiceState" events with code 7. Each event carries
        // latitude, longitude and bearing doubles, which place the current-position marker on the
        // route.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // track position updates of the service to move the route marker
                serviceEvents.listen("SkatServiceState",
                        7, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        if (rootView == null) { return; }
                        RouteToggleView routeToggleView = rootView.findViewById(R.id.orderRoute);
                        if (routeToggleView != null) {
                            routeToggleView.setCurrentPosition(
                                    data.getDouble("latitude"),
                                    data.getDouble("longitude"),
                                    data.getDouble("bearing"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Saved so that onCreate can restore the order when the arguments carry none.
        out.putParcelable("order", order);
        super.onSaveInstanceState(out);
    }

    //endregion

    //endregion
}
