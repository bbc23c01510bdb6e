/*
 * Counts down the client's free waiting time for an order and enables the "client not out" and
 * reject actions once it runs out. The deadline is the order's delivered time plus the free
 * minutes, which come from the tariff or else the "free_timeout" preference. updateViews
 * recomputes the deadline and, for status 11, refreshCountdown turns it into remaining seconds.
 * Service events for the order then call onTimerTick with the negated wait time. Both paths call
 * onTimeout once, which sets timerExpired and redraws the buttons.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.state;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.BaseOrderFragment;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.model.TaximeterData;

public class OrderWaitingClientFragment extends BaseOrderFragment {
    /**
     * Read from "allow_reject_after_free_time"; it shows the reject button only after the timer
     * has expired.
     */
    boolean allowRejectAfterFree;
    /**
     * An absolute deadline in epoch milliseconds; it stays null until an order with a delivered
     * time is seen.
     */
    Long timeoutAt;
    /**
     * Once set, it is never cleared here, so onTimeout runs at most once per fragment instance.
     */
    boolean timerExpired = false;
    long remainingSeconds = 0;
    /**
     * This default applies only until onCreate replaces it with the preference or the tariff
     * value.
     */
    int freeTimeoutMinutes = 5;
    /**
     * Read from "wait_autostart"; when set, the client-not-out button is hidden.
     */
    boolean autoStart;
    boolean allowReject;

    /**
     * Formats the value as minutes and seconds with a leading minus for negative values: 75
     * becomes "01:15" and -125 becomes "-02:05".
     */
    private void updateTimer(long value) {
        if (null == rootView) {
            return;
        }
        final long sec = Math.abs(value) % 60;
        final long min = (long) Math.floor(Math.abs(value) / 60);

        String sign = value >= 0 ? "" : "-";

        TextView timer = rootView.findViewById(R.id.orderTimer);
        timer.setText(String.format(Locale.ENGLISH, "%s%02d:%02d", sign, min, sec));
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_waiting_client;
    }

    @Override
    public void updateViews() {
        Date delivered = order != null ? order.getDelivered() : null;

        if (order == null || delivered == null) {
            // Without a delivered time, the full free period is shown; for example 10 minutes
            // gives "10:00".
            updateTimer(freeTimeoutMinutes * 60);
        } else {
            // With 10 free minutes, timeoutAt is delivered + 600 000 ms.
            timeoutAt = delivered.getTime() + freeTimeoutMinutes * 60 * 1000L;
            // 11 is the waiting-for-client status
            if ((order.getStatus() != null ? order.getStatus() : 0) == 11) {
                refreshCountdown();
            }
        }

        super.updateViews();

        if (null == rootView) {
            return;
        }

        Button btnClientNotOut = rootView.findViewById(R.id.orderClientNotOutButton);
        btnClientNotOut.setVisibility(autoStart ? View.GONE : View.VISIBLE);
        // The client-not-out button is enabled only after the free time has expired.
        btnClientNotOut.setEnabled(timerExpired);

        Button btnReject = rootView.findViewById(R.id.orderRejectButton);
        // The reject button is shown either when rejecting is always allowed or when the free time
        // has expired and rejecting after it is allowed.
        btnReject.setVisibility(allowReject || (timerExpired && allowRejectAfterFree) ? View.VISIBLE : View.GONE);
    }

    public void notifyClientNotOut() {
        if (!checkServiceAvailable()) {
            return;
        }

        try {
            service.startClientWaiting();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores and shows the value, and triggers onTimeout the first time it reaches zero or less.
     */
    public void onTimerTick(long value) {
        remainingSeconds = value;

        updateTimer(remainingSeconds);

        if (remainingSeconds <= 0 && !timerExpired) {
            onTimeout();
        }
    }

    protected void onTimeout() {
        timerExpired = true;
        updateViews();
    }

    public void refreshCountdown() {
        if (null == rootView) {
            return;
        }

        long ms = System.currentTimeMillis();
        // Rounds to the nearest second: 599.6 s left gives 600, and a passed deadline gives a
        // negative value.
        remainingSeconds = Math.round((timeoutAt - ms) / 1000d);

        updateTimer(remainingSeconds);
        if (remainingSeconds <= 0 && !timerExpired) {
            onTimeout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (order == null) {
            // Falls back to the order kept in the saved state when the base class did not set one.
            order = savedInstanceState.getParcelable("order");
        }

        final SharedPreferences prefs = App.getPreferences();
        autoStart = PrefsReader.readFlag(prefs, "wait_autostart");
        allowRejectAfterFree = PrefsReader.readFlag(prefs, "allow_reject_after_free_time");
        allowReject = PrefsReader.readFlag(prefs, "allow_reject");
        // The preference is a string parsed as whole minutes with a default of "10"; a tariff on
        // the order then overrides it.
        freeTimeoutMinutes = Integer.parseInt(Objects.requireNonNull(prefs.getString("free_timeout", "10")));
        if (order != null && order.getTariff() != null) {
            freeTimeoutMinutes = order.getTariff().getFreeTimeoutMinutes();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            final Button btnClientNotOut = view.findViewById(R.id.orderClientNotOutButton);
            btnClientNotOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyClientNotOut();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Subscribes to service state events on each resume and reacts only to events for
                // this order that carry data.
                serviceEvents.listen("SkatServiceState", 5, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        resultData.setClassLoader(TaximeterData.class.getClassLoader());
                        int orderId = resultData.getInt("orderId");

                        if (orderId != order.getId()) {
                            return;
                        }

                        TaximeterData data = resultData.getParcelable("data");
                        if (data == null) {
                            return;
                        }

                        // The price in hundredths becomes the order's total fare, so 450 is stored
                        // as 4.5.
                        order.setTotalFare(BigDecimal.valueOf((double) data.getPrice() / 100d));
                        // The wait time is negated, so 30 s of reported waiting is shown as
                        // "-00:30"; any value at or below zero also triggers the timeout once.
                        onTimerTick(-data.getWaitTime());
                    }
                });
            }
        });
    }
}
