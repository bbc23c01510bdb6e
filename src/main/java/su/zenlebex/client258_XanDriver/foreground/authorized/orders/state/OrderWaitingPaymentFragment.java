/*
 * After a ride ends, shows the fare and a cash-accepted button whose label counts down
 * timeoutSeconds, which defaults to 60. When the count reaches zero, the button is enabled with
 * its plain label. Pressing it calls payOrder: a positive next order id opens the order screen for
 * that id, while zero, a remote error or an unavailable service leads to the districts screen. The
 * countdown runs on a PeriodicTask holding a weak reference to the fragment; it starts in
 * onCreate, stops in onPause, restarts in onResume, and the remaining seconds survive through the
 * saved state.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.state;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.BaseOrderFragment;
import su.zenlebex.client258_XanDriver.taxometr.f.PeriodicTask;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;

public class OrderWaitingPaymentFragment extends BaseOrderFragment {

    /**
     * Created in onCreate and started by its own constructor; onPause and onResume stop and
     * restart it.
     */
    private PaymentCountdownTimer paymentTimer;

    /**
     * Lowered by one on each tick that finds the view: starting from 3, the labels show 3, 2 and
     * 1, and the fourth tick enables the button.
     */
    private int timeoutSeconds = 60;

    public void showNextOrder() {
        if (!checkServiceAvailable()) {
            navigateTo(R.id.action_orderFragment_to_districtsFragment);
            return;
        }

        try {
            // payOrder returns the next order's id; only a value above zero counts as a next
            // order.
            int nextOrderId = service.payOrder(order.getId());
            if (nextOrderId > 0) {
                CrashlyticsLogger.logDebug("WaitingPaymentViewFragment", "Show order #" + nextOrderId);
                Bundle extra = new Bundle();
                extra.putInt("orderId", nextOrderId);
                navigateTo(R.id.orderFragment, extra, NavOptionsHelper.optionsFor(navController));
            } else {
                navigateTo(R.id.action_orderFragment_to_districtsFragment);
            }
        } catch (RemoteException e) {
            // A failed remote call still leaves this screen for the districts list.
            navigateTo(R.id.action_orderFragment_to_districtsFragment);
        }
    }

    /**
     * Asks the service to refresh the order's status; this returns nothing here, and errors are
     * only logged.
     */
    public void requestPaymentStatus() {
        if (!checkServiceAvailable()) {
            return;
        }

        try {
            service.requestOrderStatus(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from tickCountdown after its rootView check; it enables the button and drops the
     * seconds from the label.
     */
    public void enableCashButton() {
        Button btnCashAccepted = rootView.findViewById(R.id.cashAcceptedButton);
        if (btnCashAccepted == null) {
            return;
        }

        btnCashAccepted.setEnabled(true);
        btnCashAccepted.setText(getString(R.string.cash_accepted));
    }

    public void tickCountdown() {
        // Ticks before the view exists return early without lowering timeoutSeconds, so the
        // countdown starts with the view.
        if (null == rootView) return;

        Button btnCashAccepted = rootView.findViewById(R.id.cashAcceptedButton);
        if (btnCashAccepted == null) return;

        // At zero the button is enabled and the timer stops, so no further ticks change the label.
        if (timeoutSeconds == 0) {
            enableCashButton();
            if (null != paymentTimer) paymentTimer.stop();
            return;
        }

        btnCashAccepted.setText(String.format(Locale.ENGLISH, "%s (%d)", getString(R.string.cash_accepted), timeoutSeconds));
        timeoutSeconds--;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_waiting_payment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentTimer = new PaymentCountdownTimer(this);
        if (savedInstanceState == null) {
            return;
        }
        // Restores the remaining seconds under "timeout", defaulting to 60 when the key is absent.
        timeoutSeconds = savedInstanceState.getInt("timeout", 60);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (null != view) {
            final Button btnCashAccepted = view.findViewById(R.id.cashAcceptedButton);
            btnCashAccepted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNextOrder();
                }
            });

            final Button btnOnline = view.findViewById(R.id.request_payment_status_button);
            btnOnline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPaymentStatus();
                }
            });

            final TextView orderPrice = view.findViewById(R.id.orderPrice);
            if (orderPrice != null) {
                // Shows the fare as the BigDecimal's own string, or "0" when the order has no
                // fare.
                orderPrice.setText(order.getTotalFare() != null ? order.getTotalFare().toString() : "0");
            }

            final TextView priceCurrency = view.findViewById(R.id.priceCurrency);
            if (null != priceCurrency) {
                priceCurrency.setText(AppConfig.getInstance(App.getAppContext()).currency);
            }

        }

        return view;
    }

    @Override
    public void onPause() {
        // Stopping while the fragment is paused freezes the countdown until onResume restarts it.
        if (null != paymentTimer) {
            paymentTimer.stop();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != paymentTimer) {
            paymentTimer.start(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the remaining seconds so a re-created fragment continues the countdown instead of
        // starting again at 60.
        outState.putInt("timeout", timeoutSeconds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the fragment weakly so the running task does not keep it alive; once the fragment is
     * collected, the next tick stops the task.
     */
    public static class PaymentCountdownTimer extends PeriodicTask {
        private final WeakReference<OrderWaitingPaymentFragment> fragmentRef;

        public PaymentCountdownTimer(OrderWaitingPaymentFragment fragment) {
            super(false, 1000L);
            fragmentRef = new WeakReference<>(fragment);
            // Starts as soon as it is built, so creating it in onCreate begins ticking before the
            // view exists.
            start(true);
        }

        @Override
        public void onTick() {
            OrderWaitingPaymentFragment fragment = fragmentRef.get();
            if (fragment == null) {
                stop();
                return;
            }
            fragment.tickCountdown();
        }
    }


}
