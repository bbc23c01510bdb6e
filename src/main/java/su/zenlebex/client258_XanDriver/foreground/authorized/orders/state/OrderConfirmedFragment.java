/*
 * Shows a confirmed order on the way to pickup, with a countdown to the promised arrival time and
 * buttons to report arrival or reject. updateViews derives the deadline from the reported delivery
 * time plus the bind minutes. It then starts a CountdownTimer whose ticks call refreshCountdown,
 * which keeps remainingSeconds current for the arrival checks. Reporting arrival passes optional
 * gates read from preferences: not too early, close enough to the pickup point, and an optional
 * yes/no confirmation, before the service is told. The timer is stopped in onPause and restarted
 * in onResume.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.state;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.BaseOrderFragment;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.taxometr.f.PeriodicTask;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class OrderConfirmedFragment extends BaseOrderFragment {
    CountdownTimer countdownTimer;
    /**
     * Stays null until updateViews can compute it; the timer is only created once it is non-null,
     * which matters because refreshCountdown unboxes it.
     */
    Long deadlineMillis;
    int maxArrivalInterval;
    int maxArrivalDistance;
    boolean confirmArrival;
    boolean onPlaceRequired;
    boolean allowReject;
    /**
     * Stays 0 until the first tick, so without a running timer the early-arrival check always
     * passes.
     */
    long remainingSeconds = 0;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_confirmed;
    }

    private void updateTimerText(long value) {
        if (rootView == null) { return; }

        // Sign and magnitude are split so negative (overdue) values format correctly: -75 gives 75
        // / 60 = 1 minute and 75 % 60 = 15 seconds, which renders as "-01:15".
        long seconds = Math.abs(value) % 60;
        long minutes = Math.abs(value) / 60;
        String sign = value >= 0 ? "" : "-";
        TextView timerText = rootView.findViewById(R.id.orderTimer);
        timerText.setText(String.format(Locale.ENGLISH, "%s%02d:%02d",
                sign, minutes, seconds
        ));
    }

    @Override
    public void updateViews() {
        Date deliveryReported = order.getDeliveryReported();
        if (order != null && deliveryReported != null && order.getBindMinutes() != null) {
            // Bind minutes become milliseconds; for example, 15 minutes adds 15 * 60 * 1000 =
            // 900000 ms to the reported time.
            deadlineMillis = deliveryReported.getTime() + (order.getBindMinutes() * 60 * 1000);
        }

        int status = (order != null && order.getStatus() != null ? order.getStatus(): 0);
        // The countdown starts only once, and only when the status value is 10. Otherwise the full
        // bind time is shown as a static value, for example 15 minutes becomes 900 seconds and
        // renders as "15:00"; once a timer exists, its next tick overwrites that text.
        if (countdownTimer == null && deadlineMillis != null && status == 10) {
            countdownTimer = new CountdownTimer(this);
            countdownTimer.start(true);
        } else if (order != null && order.getBindMinutes() != null) {
            updateTimerText(order.getBindMinutes() * 60);
        }

        super.updateViews();

        if (rootView == null) { return; }

        Button onPlaceButton = rootView.findViewById(R.id.orderStartButton);
        onPlaceButton.setEnabled(!onPlaceRequired);

        Button rejectButton = rootView.findViewById(R.id.orderRejectButton);
        // Rejection is offered for any order with a reservation, or for every order when the
        // preference allows it.
        rejectButton.setVisibility((order.hasReservation() || allowReject ? View.VISIBLE : View.GONE));

        if (order.hasReservation()) {
            // The reservation text is written into the same view the countdown uses.
            TextView inetText = rootView.findViewById(R.id.orderTimer);
            inetText.setText(order.getReservationText());
        }
    }

    public void onPlaceClicked() {
        // A limit of 0 turns the check off. With a limit of 300 and 420 seconds still remaining,
        // the report is refused; an overdue (negative) remainder always passes.
        if (maxArrivalInterval > 0) {
            CrashlyticsLogger.logDebug("ConfirmedViewFragment", "On place max time interval " + maxArrivalInterval);

            if (remainingSeconds > maxArrivalInterval) {
                Toast.makeText(getContext(), R.string.to_early_arrival, Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (maxArrivalDistance > 0) {
            CrashlyticsLogger.logDebug("ConfirmedViewFragment", "On place max distance " + maxArrivalDistance);
            Location curLocation = null;
            try {
                curLocation = service.getLocation();
            } catch (Exception ex) {
                Toast.makeText(getContext(), R.string.no_gps_signal, Toast.LENGTH_LONG).show();
                return;
            }

            if (curLocation == null) {
                CrashlyticsLogger.logDebug("ConfirmedViewFragment", "No GPS location");
                Toast.makeText(getContext(), R.string.no_gps_signal, Toast.LENGTH_LONG).show();
                return;
            }

            Place src = order.getFrom();
            if (src == null) {
                CrashlyticsLogger.logDebug("ConfirmedViewFragment", "Order has no src");
                Toast.makeText(getContext(), R.string.point_has_no_coordinates, Toast.LENGTH_LONG).show();
                return;
            }

            Double lat = src.getLatitude();
            Double lng = src.getLongitude();
            // A point at exactly 0,0 is treated the same as missing coordinates.
            if (lat == null || lng == null || (lat == 0.0 && lng == 0.0)) {
                CrashlyticsLogger.logDebug("ConfirmedViewFragment", "Order has no src coorinates");
                Toast.makeText(getContext(), R.string.point_has_no_coordinates, Toast.LENGTH_LONG).show();
                return;
            }

            Location targetLocation = new Location(LocationManager.GPS_PROVIDER);
            targetLocation.setLongitude(lng);
            targetLocation.setLatitude(lat);

            // Location.distanceTo returns metres. For example, with a limit of 200 and a distance
            // of 350.5, arrival is refused and the toast shows the distance.
            float dist = curLocation.distanceTo(targetLocation);
            CrashlyticsLogger.logDebug("ConfirmedViewFragment", "Distance to src is " + dist);

            if (dist > maxArrivalDistance) {
                CrashlyticsLogger.logDebug("ConfirmedViewFragment", "Distance is too high");
                Toast.makeText(getContext(),
                        String.format(getString(R.string.to_far_from_client), dist), Toast.LENGTH_LONG
                ).show();
                return;
            }
        }

        // The confirmation defaults to on when the preference is absent; "no" simply closes the
        // dialog without reporting.
        if (confirmArrival) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.have_you_arrived)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            notifyOnPlace();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            notifyOnPlace();
        }

    }

    public void notifyOnPlace() {
        if (!checkServiceAvailable()) { return; }

        try {
            service.reportOnPlace(order.getId());
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public void refreshCountdown() {
        if (rootView == null) { return; }

        long now = System.currentTimeMillis();
        // Rounds to whole seconds; for example, 61499 ms left gives 61.499, which rounds to 61 and
        // shows as "01:01".
        remainingSeconds = Math.round((deadlineMillis - now) / 1e3);

        updateTimerText(remainingSeconds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A missing or non-numeric value makes requireNonNull or parseInt throw, and the catch
            // resets the limit to 0, which disables the check.
            maxArrivalInterval = Integer.parseInt(Objects.requireNonNull(prefs.getString("onplaceMaxInterval", "0")));
        } catch (Exception ex) {
            maxArrivalInterval = 0;
        }

        try {
            maxArrivalDistance = Integer.parseInt(Objects.requireNonNull(prefs.getString("onplaceMaxDist", "0")));
        } catch (Exception ex) {
            maxArrivalDistance = 0;
        }

        confirmArrival = PrefsReader.readFlagWithDefault(prefs, "cfrmOnplace", true);
        onPlaceRequired = PrefsReader.readFlag(prefs, "onplace_is_required");
        allowReject = PrefsReader.readFlag(prefs, "allow_reject");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) { return view; }

        Button onPlaceButton = view.findViewById(R.id.orderOnPlaceButton);
        onPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlaceClicked();
            }
        });

        Button rejectButton = view.findViewById(R.id.orderRejectButton);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectOrder();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // The timer stops while the fragment is paused so it does not keep refreshing in the
        // background; onResume restarts it if one was created.
        if (countdownTimer != null) { countdownTimer.stop(); }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (countdownTimer != null) { countdownTimer.start(true); }
    }

    /**
     * Static, so it does not implicitly capture the fragment; the fragment is held in owner
     * instead.
     */
    public static class CountdownTimer extends PeriodicTask {
        OrderConfirmedFragment owner;

        public CountdownTimer(OrderConfirmedFragment fragment) {
            super(false, 1000);

            // The task is started before owner is assigned.
            this.start(true);

            owner = fragment;
        }

        @Override
        public void onTick() {
            // If a tick arrives while owner is still null, the task stops itself rather than
            // failing.
            if (owner == null) { stop(); return; }

            owner.refreshCountdown();
        }
    }
}
