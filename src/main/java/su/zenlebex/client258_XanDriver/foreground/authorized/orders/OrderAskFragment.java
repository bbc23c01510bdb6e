/*
 * Shows an offered order to the driver with a countdown and buttons to choose an arrival time,
 * accept a pre-order or reject. Each answer calls the bound service and then locks the inputs
 * through setInputEnabled(true). Order updates arrive through a service callback and are posted to
 * the main thread. There they either move to the order screen, go back, or unlock the inputs
 * again. Leaving by the navigation listener, the reject button or the timeout all pass through
 * releaseOrder, which gives the order up unless the inputs are locked.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.OrderDetailsFragment;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.PriorityLevel;
import su.zenlebex.client258_XanDriver.service.SkatOrderCallback;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CountdownTimer;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;
import su.zenlebex.client258_XanDriver.util.navigation.NavigatorLauncher;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

public class OrderAskFragment extends BaseFragment implements CountdownTimer.TickListener {

    static final SimpleDateFormat dateFmt = new SimpleDateFormat("HH:mm");

    /**
     * Mode rules: 1 and 2 call rejectOrder on release and 4 calls declineReservedOrder. 3 shows the accept
     * button and 4 shows the confirm button. 2 sends confirmChainedOrder and never opens the order screen.
     */
    int mode = 0;
    /**
     * Read from the cfrmTime preference in onCreate; when true, a chosen time must be confirmed in
     * a dialog before confirmOrder is sent.
     */
    boolean confirmArrival = false;

    /**
     * Absolute wall-clock time in milliseconds at which onTick triggers onTimeout.
     */
    long deadlineMillis;

    CountdownTimer timeoutTimer = new CountdownTimer(this);

    /**
     * The order on offer; releaseOrder sets it to null after telling the service, and
     * onOrderUpdated ignores updates once it is null or when the ids differ.
     */
    Order order;

    OrderDetailsFragment orderDetailsFragment;

    View rootView;
    List<Button> timeButtons;

    SkatOrderCallback.Stub orderCallback;
    Handler mainHandler;

    /**
     * Fires on every destination change while the fragment is started (added in onStart, removed
     * in onStop); any destination other than this screen releases the order, so leaving by back
     * navigation also gives it up.
     */
    NavController.OnDestinationChangedListener navListener = new NavController.OnDestinationChangedListener() {
        @Override
        public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            if (destination.getId() != R.id.orderAskFragment) {
                releaseOrder();
            }
        }
    };

    /**
     * True while the inputs are disabled, which happens after the driver has answered; while it is
     * set, releaseOrder and the answer methods do nothing, so a later departure does not give up
     * an order already answered.
     */
    boolean locked;
    /**
     * Makes sure repeated updates navigate to the order screen only once.
     */
    boolean navigated = false;

    /**
     * Pulls the current state of the order from the service and runs it through the same handling
     * as a pushed update; a RemoteException is ignored.
     */
    private void reloadOrder() {
        try {
            if (order != null && service != null) {
                onOrderUpdated(service.getOrder(order.getId()));
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Gives up the order by the mode rules above, then clears order so a second call has nothing
     * to release. The inputs are locked first, so later calls return at once: rejectOrder calls
     * this and then pops the back stack, and the navigation listener's own releaseOrder call then
     * finds locked set. If the service call throws, order stays set.
     */
    public void releaseOrder() {
        if (locked) return;

        setInputEnabled(true);

        if (service != null && order != null) {
            try {
                switch (mode) {
                    case 1:
                    case 2:
                        service.rejectOrder(order.getId());
                        break;
                    case 3:
                        break;
                    case 4:
                        service.declineReservedOrder(order.getId());
                        break;
                }
                order = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void createOrderListener() {
        // The service may call this stub off the main thread, so updates are posted to mainHandler
        // before they touch views; onOrderStatus is ignored here.
        orderCallback = new SkatOrderCallback.Stub() {
            @Override
            public void onOrderStatus(int id, int status) {
            }

            @Override
            public void onOrderUpdated(Order order) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OrderAskFragment.this.onOrderUpdated(order);
                    }
                });
            }
        };
    }

    /**
     * Handles a tap on one of the six time buttons; the button's label is the number of minutes,
     * as set by bindOrder from preferences.
     */
    public void onTimeChosen(View view) {
        if (order == null || locked) return;
        if (!checkServiceAvailable()) return;

        Button button = (Button) view;
        // A button labelled "10" sends 10 minutes.
        int minutes = Integer.parseInt(button.getText().toString());

        // Chained orders are confirmed by id and skip the arrival confirmation dialog.
        if (mode == 2) {
            try {
                service.confirmChainedOrder(order.getId(), minutes);
                setInputEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if (!confirmArrival) {
            try {
                service.confirmOrder(minutes);
                setInputEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // The dialog's positive button checks the service again, since time passes while the
            // dialog is open.
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(getString(R.string.arrival_confirmation) + minutes + getString(R.string.minutes_with_question_mark))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!checkServiceAvailable()) return;
                            try {
                                service.confirmOrder(minutes);
                                setInputEnabled(true);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    /**
     * Sends the pre-order acceptance as a raw packet built from the order id, locks the inputs and
     * goes back; locking before popBackStack keeps the navigation listener's releaseOrder from
     * declining the order.
     */
    public void acceptPreOrder() {
        if (order == null || locked) return;
        if (!checkServiceAvailable()) return;

        try {
            service.sendPacket("$RESORD;" + order.getId().toString());
            setInputEnabled(true);
            navController.popBackStack();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * releaseOrder must run before popBackStack: it informs the service and sets locked, so the
     * listener triggered by the pop does not release a second time.
     */
    public void rejectOrder() {
        releaseOrder();
        navController.popBackStack();
    }

    /**
     * Opens an external navigator from the driver's current location, as reported by the service,
     * to the order's pickup point.
     */
    public void startNavigator() {
        if (order == null) return;
        if (!checkServiceAvailable()) return;

        try {
            NavigatorLauncher.navigateTo(
                    requireActivity(),
                    service.getLocation(), order.getFrom());
        } catch (RemoteException e) {
            Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles an order pushed by the service or reloaded on resume; updates for other orders, or
     * arriving after order was cleared, are dropped. A null status only unlocks the inputs.
     * Outside mode 2, a status accepted by StatusChecks.isTenOrTwo moves to the order screen once,
     * with the order id. Status 60, and statuses accepted by isAboveNinetyNot100, go back, the
     * latter with a cancelled notice. Any other status unlocks the inputs so the driver can answer
     * again.
     */
    protected void onOrderUpdated(Order updatedOrder) {
        if (order == null || updatedOrder == null
                || !updatedOrder.getId().equals(order.getId())) {
            return;
        }

        if (updatedOrder.getStatus() == null) {
            setInputEnabled(false);
            return;
        }

        if (mode != 2 && StatusChecks.isTenOrTwo(updatedOrder.getStatus())
                && !navigated) {
            navigated = true;

            Bundle bundle = new Bundle();
            bundle.putInt("orderId", updatedOrder.getId());
            try {
                // Any IllegalStateException from navigation is swallowed, leaving the screen as it
                // is.
                navController.navigate(
                        R.id.orderFragment,
                        bundle,
                        NavOptionsHelper.optionsFor(navController)
                        );
            } catch (IllegalStateException e) {
            }
            return;
        }

        if (updatedOrder.getStatus() == 60) {
            try {
                navController.popBackStack();
            } catch (IllegalStateException e) {
            }
            return;
        }

        // Order cancelled
        if (StatusChecks.isAboveNinetyNot100(updatedOrder.getStatus())) {
            try {
                Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
                navController.popBackStack();
            } catch (IllegalStateException e) {
            }
            return;
        }

        setInputEnabled(false);
    }

    /**
     * Shows exactly one control group for the mode: the pre-order button for 3, the confirm button
     * for 4, and the time buttons for every other mode.
     */
    public void updateButtonVisibility() {
        if (rootView == null) return;

        View preOrderButton = rootView.findViewById(R.id.acceptPreOrderButton);
        View preOrderConfirmButton = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        View timeButtonsContainer = rootView.findViewById(R.id.orderAskTimeButtonsContainer);

        if (mode == 3) { // Pre-order
            preOrderConfirmButton.setVisibility(View.GONE);
            preOrderButton.setVisibility(View.VISIBLE);
            timeButtonsContainer.setVisibility(View.GONE);
        } else if (mode == 4) {
            preOrderConfirmButton.setVisibility(View.VISIBLE);
            preOrderButton.setVisibility(View.GONE);
            timeButtonsContainer.setVisibility(View.GONE);
        } else {
            preOrderConfirmButton.setVisibility(View.GONE);
            preOrderButton.setVisibility(View.GONE);
            timeButtonsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The argument is the locked state, not the enabled state. True sets locked and disables the
     * time buttons, the reject button and both pre-order buttons; false clears locked and enables
     * them. Before onCreateView the views are skipped, but locked is still set.
     */
    protected void setInputEnabled(boolean enabled) {
        this.locked = enabled;

        if (rootView == null) return;
        for (int i = 0; i < timeButtons.size(); i++) {
            TextView btn = timeButtons.get(i);
            if (btn != null) {
                btn.setEnabled(!enabled);
            }
        }

        Button btnReject = rootView.findViewById(R.id.rejectButton);
        if (btnReject != null) {
            btnReject.setEnabled(!enabled);
        }

        Button btnPreOrderAccept = rootView.findViewById(R.id.acceptPreOrderButton);
        if (btnPreOrderAccept != null) {
            btnPreOrderAccept.setEnabled(!enabled);
        }

        Button btnPreOrderConfirm = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        if (btnPreOrderConfirm != null) {
            btnPreOrderConfirm.setEnabled(!enabled);
        }
    }

    @SuppressLint("SetTextI18n")
    protected void bindOrder(Order order) {
        if (rootView == null || order == null) return;

        SharedPreferences prefs = App.getPreferences(requireContext());

        // Priority
        LinearLayout priorityView = rootView.findViewById(R.id.priorityLevel);
        PriorityLevel priority = order.getPriority();
        if (priority != null) {
            priorityView.setBackgroundColor(Color.parseColor(order.getPriority().getBgColor()));
            priorityView.setVisibility(View.VISIBLE);
        } else {
            priorityView.setVisibility(View.GONE);
        }

        // Time choice buttons
        String str = prefs.getString("orderTimeChoose", "");
        if (!CommonUtils.isEmpty(str)) {
            String[] values = str.split(",");
            for (int i = 0; i < timeButtons.size(); i++) {
                TextView btn = timeButtons.get(i);
                if (btn != null) {
                    if (values.length <= i) break;
                    btn.setText(values[i]);
                }
            }
        }

        // Reserved orders show their reservation text in the timer view instead of a countdown,
        // and onResume does not start the timer for them.
        if (order.hasReservation()) {
            TextView timerView = rootView.findViewById(R.id.orderAskTimer);
            timerView.setText(order.getReservationText());
        }
    }

    /**
     * Stops the timer first so no later tick calls onTimeout again, then releases the order and
     * goes back.
     */
    protected void onTimeout() {
        timeoutTimer.stop();
        releaseOrder();
        navController.popBackStack();
    }

    /**
     * Shows the straight-line distance from the driver's current location to the pickup point in
     * kilometres; for example, 1534 m gives "1.53km". The view is hidden for orders without a
     * pickup point that has coordinates.
     */
    protected void updateDistance() {
        if (rootView == null) return;
        TextView distanceView = rootView.findViewById(R.id.orderAskDistance);
        Order order = this.order;
        if (order == null || !order.hasFrom() || !order.getFrom().hasCoordinates()) {
            distanceView.setVisibility(View.GONE);
            return;
        }

        Location location = null;
        try {
            location = service.getLocation();
            Location fromPoint = new Location("");
            fromPoint.setLatitude(order.getFrom().getLatitude());
            fromPoint.setLongitude(order.getFrom().getLongitude());

            distanceView.setText(String.format(Locale.US, "%.2fkm",
                    location.distanceTo(fromPoint) / 1000.0)
            );
        } catch (NullPointerException | RemoteException e) {
            distanceView.setVisibility(View.GONE);
        }
    }

    /**
     * Called by timeoutTimer and once from onCreate. Remaining time is rounded to whole seconds
     * and shown as mm:ss, with a minus sign once the deadline has passed: 75400 ms gives "01:15"
     * and -5000 ms gives "-00:05".
     */
    @Override
    public void onTick() {
        long nowMillis = System.currentTimeMillis();
        long nowSeconds = Math.round((deadlineMillis - nowMillis) / (double) 1000);
        long seconds = Math.abs(nowSeconds) % 60;
        long minutes = Math.abs(nowSeconds) / 60;
        String signPrefix = nowSeconds >= 0 ? "" : "-";

        if (rootView != null) {
            TextView textView = rootView.findViewById(R.id.orderAskTimer);
            textView.setText(String.format(Locale.ENGLISH, "%s%02d:%02d", signPrefix, minutes, seconds));
        }

        // Zero or fewer remaining seconds means the deadline is reached, so the order is released
        // and the screen closed.
        if (nowSeconds <= 0) {
            CrashlyticsLogger.logDebug("OrderAskFragment",
                    "Timeout order #" + order.getId() + " reached: " + nowSeconds + " sec = " + deadlineMillis + " vs " + nowMillis);
            onTimeout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and the callback are built before anything else, so they are in place when
        // onServiceReady registers the callback and when updates are posted.
        mainHandler = new Handler(requireContext().getMainLooper());
        createOrderListener();
        super.onCreate(savedInstanceState);

        confirmArrival = prefs.getBoolean("cfrmTime", false);

        // The timeout preference holds seconds as a string with default "15", which puts the
        // deadline 15000 ms from now; a positive timeoutTimestamp argument below replaces it.
        int defaultTimeout = Integer.parseInt(Objects.requireNonNull(prefs.getString("timeselect_timeout", "15")));
        deadlineMillis = System.currentTimeMillis() + Math.round(defaultTimeout * 1000);
        onTick();

        this.mode = getArguments().getInt("mode");

        long deadlineArg =
                getArguments().getLong("timeoutTimestamp", -1);
        if (deadlineArg > 0) {
            deadlineMillis = deadlineArg;
        }

        order = getArguments().getParcelable("order");
        // Without an order nothing here can work, so a notice is shown and the screen goes back.
        if (order == null) {
            Toast.makeText(requireContext(), "Order to show is not specified", Toast.LENGTH_SHORT)
                    .show();
            navController.popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_ask, container, false);

        // The details child is looked up by tag first, so a recreated view reuses the existing one
        // instead of adding a second.
        if (rootView.findViewById(R.id.orderDetails) != null) {
            orderDetailsFragment = (OrderDetailsFragment)
                    getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
            if (orderDetailsFragment == null) {
                orderDetailsFragment = OrderDetailsFragment.newInstance(order);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.orderDetails, orderDetailsFragment, "OrderDetailsFragment")
                        .commit();
            }
        }

        // Holds the six time buttons in order, matching the order of the values in
        // orderTimeChoose.
        timeButtons = new ArrayList<Button>() {{
            add((Button) rootView.findViewById(R.id.timeButton1));
            add((Button) rootView.findViewById(R.id.timeButton2));
            add((Button) rootView.findViewById(R.id.timeButton3));
            add((Button) rootView.findViewById(R.id.timeButton4));
            add((Button) rootView.findViewById(R.id.timeButton5));
            add((Button) rootView.findViewById(R.id.timeButton6));
        }};
        for (Button btn : timeButtons) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTimeChosen(view);
                }
            });
        }
        // Inputs start unlocked so the driver can answer.
        setInputEnabled(false);

        // Other buttons
        Button navigatorButton = rootView.findViewById(R.id.startNavigatorButton);
        navigatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNavigator();
            }
        });

        Button preOrderButton = rootView.findViewById(R.id.acceptPreOrderButton);
        if (preOrderButton != null) {
            preOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    acceptPreOrder();
                }
            });
        }

        Button rejectButton = rootView.findViewById(R.id.rejectButton);
        if (rejectButton != null) {
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rejectOrder();
                }
            });
        }

        Button preOrderRelieveButton = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        if (preOrderRelieveButton != null) {
            preOrderRelieveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    acceptPreOrder();
                }
            });
        }

        // Visibility depends on mode, which onCreate has already read from the arguments.
        updateButtonVisibility();

        bindOrder(order);

        return rootView;
    }

    @Override
    public void onPause() {
        timeoutTimer.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        CrashlyticsLogger.logDebug("OrderAskFragment",
                "onResume: " + (order != null ? order.toString() : "null")
        );

        // The countdown runs only while the screen is resumed, since onPause stops it; reserved
        // orders and a deadline of 0 or less get no countdown.
        if (order != null && !order.hasReservation() && deadlineMillis > 0) {
            timeoutTimer.start(true);
        }

        // Refreshes the order from the service each time the screen is resumed.
        runOnActivity(() -> reloadOrder());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that onCreate reads from the arguments.
        outState.putInt("mode", mode);
        outState.putLong("timeoutTimestamp", deadlineMillis);
        outState.putParcelable("order", order);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        navController.addOnDestinationChangedListener(navListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        navController.removeOnDestinationChangedListener(navListener);
        super.onStop();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            service.registerOrderListener(orderCallback);

            if (order != null && order.getId() != null) {
                service.removePendingOrder(order.getId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        updateDistance();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        // Unregistering needs a service reference; without one the method stops.
        if (service == null) return;

        try {
            service.unregisterOrderListener(orderCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
