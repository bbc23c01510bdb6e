/*
 * Shows in-app notifications and an offer card for the next order with a countdown. Notifications
 * come from the "NotifyManager" event with code 1, are rebuilt into the list adapter, and are
 * cancelled through the service on tap. setNextOrder stores the order and an absolute deadline in
 * epoch milliseconds, resets two weight bars and fills the card. A CountdownTimer, started in
 * onResume and stopped in onPause, calls updateTimer every second to move the bars toward the
 * elapsed fraction. The order and deadline are saved with the instance state and restored through
 * setNextOrder.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.statuspanel;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.notifications.NotificationItem;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.taxometr.f.PeriodicTask;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.LayoutWeightHelper;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;

/**
 * Оповещения в приложении.
 */
public class InAppNotificationsFragment extends BaseFragment implements EventReceiver.EventCallback {

    private View rootView;
    private NotificationsAdapter notificationsAdapter;
    /**
     * Main-looper handler made in onAttach; updateTimer posts to it, so the timer's ticks update
     * views on the UI thread.
     */
    private Handler handler;

    /**
     * Layout для следующего заказа
     */
    private LinearLayout nextOrderLayout;

    /**
     * Следующий заказ
     */
    private Order nextOrder;

    /**
     * Время окончания ожидания появления следующего заказа
     */
    private long nextOrderTimeout;

    /**
     * Исходное время
     */
    private long initialSeconds;

    /**
     * Зеленая линия
     */
    private LayoutWeightHelper greenLineHelper;
    /**
     * Moves the green bar's weight toward the elapsed fraction; created in onCreateView and null
     * before it.
     */
    private ObjectAnimator greenAnimator;

    /**
     * Красная линия
     */
    private LayoutWeightHelper redLineHelper;
    /**
     * Moves the red bar toward the remaining fraction, so the two weights always target a sum of
     * 1.
     */
    private ObjectAnimator redAnimator;

    /**
     * Holds this fragment and calls updateTimer on each tick; it runs only between onResume and
     * onPause.
     */
    private final CountdownTimer timer = new CountdownTimer(this);

    /**
     * Перейти к подтверждению
     */
    private void openNextOrder() {

        // The card is hidden first, so it disappears even when there is no order to open.
        if (nextOrderLayout != null) {
            nextOrderLayout.setVisibility(View.GONE);
        }

        if (nextOrder == null) {
            return;
        }

        Bundle args = new Bundle();
        // The ask screen gets the order and the same deadline, so its countdown continues instead
        // of restarting.
        args.putInt("mode", 2);
        args.putParcelable("order", nextOrder);
        args.putLong("timeoutTimestamp", nextOrderTimeout);
        navigateTo(R.id.orderAskFragment, args, NavOptionsHelper.defaultNavOptions());
    }

    /**
     * Отказаться от следующего заказа
     */
    private void dismissNextOrder() {

        if (nextOrderLayout != null) {
            nextOrderLayout.setVisibility(View.GONE);
        }

        if (nextOrder == null) {
            return;
        }

        // Dismissal is sent to SkatService as an intent with action "order.dismiss" and the order
        // id; nothing here waits for a reply.
        Intent intent = new Intent(requireContext(), SkatService.class);
        intent.setAction("order.dismiss");
        intent.putExtra("order.order_id", nextOrder.getId());
        requireContext().startService(intent);
    }

    public static InAppNotificationsFragment newInstance() {
        InAppNotificationsFragment fragment = new InAppNotificationsFragment();
        return fragment;
    }

    /**
     * Backed by a list that starts empty, and filled by setNotifications; getItemId reports the
     * notification's own id, or 0 when there is no item.
     */
    private static class NotificationsAdapter extends ArrayAdapter<NotificationItem> {

        public NotificationsAdapter(@NonNull Context context) {
            super(context, R.layout.item_in_app_notification, new ArrayList<>());
        }


        @Override
        public long getItemId(int position) {
            NotificationItem item = getItem(position);
            return item == null ? 0 : item.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            NotificationItem notificationItem = getItem(position);
            if (notificationItem == null) {
                // A missing item returns the recycled view unchanged, which may be null.
                return convertView;
            }

            // Inflates only when there is no view to reuse; otherwise the recycled row just gets
            // the new text.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_in_app_notification, null);
            }

            TextView text = convertView.findViewById(R.id.text);
            text.setText(notificationItem.getText());

            return convertView;
        }
    }

    /**
     * Таймер для обновления
     */
    public static class CountdownTimer extends PeriodicTask {

        private final InAppNotificationsFragment fragment;

        public CountdownTimer(InAppNotificationsFragment fragment) {
            // Ticks every 1000 ms, which matches the 1000 ms bar animations, so each animation
            // ends as the next tick begins.
            super(false, 1000);
            this.fragment = fragment;
        }

        @Override
        public void onTick() {
            fragment.updateTimer();
        }
    }

    private void showNextOrder() {
        // Before onCreateView there is no card, so this returns; onCreateView calls it again once
        // the views exist.
        if (nextOrderLayout == null) {
            return;
        }

        if (nextOrder == null) {
            // Clearing the deadline makes updateTimer return early, so ticks stop touching the
            // hidden card.
            nextOrderTimeout = 0L;
            nextOrderLayout.setVisibility(View.GONE);
            return;
        }

        nextOrderLayout.setVisibility(View.VISIBLE);

        TextView src = nextOrderLayout.findViewById(R.id.src);
        // A pickup point without text falls back to the "coordinates only" string, while a
        // destination without text is simply hidden.
        if (nextOrder.hasFrom() && !CommonUtils.isEmpty(nextOrder.getFrom().toString())) {
            src.setText(nextOrder.getFrom().toString());
        } else {
            src.setText(requireContext().getString(R.string.point_has_coordinates_only));
        }
        TextView dst = nextOrderLayout.findViewById(R.id.dst);
        if (nextOrder.hasTo() && !CommonUtils.isEmpty(nextOrder.getTo().toString())) {
            dst.setVisibility(View.VISIBLE);
            dst.setText(nextOrder.getTo().toString());
        } else {
            dst.setVisibility(View.GONE);
        }

        updateTimer();
    }

    /**
     * Posted to the main thread because timer ticks may arrive from elsewhere. It needs the card
     * and animators, and does nothing while nextOrderTimeout is 0 or less.
     */
    private void updateTimer() {
        handler.post(new Runnable() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void run() {

                if (nextOrderTimeout <= 0) {
                    return;
                }

                // Rounded seconds left; for example, 20.4 s remaining shows "20".
                long seconds = Math.round((nextOrderTimeout - System.currentTimeMillis()) / 1000.0);

                TextView timeoutText = nextOrderLayout.findViewById(R.id.timer);
                timeoutText.setText(String.valueOf(seconds));

                // Elapsed share of the starting time; with initialSeconds 30 and 20 left, the
                // fraction is (30-20)/30, about 0.33.
                float fraction = (float) (initialSeconds - seconds) / initialSeconds;

                // Each animation starts from the current weight, so the bars move smoothly over
                // one tick instead of jumping.
                greenAnimator.setFloatValues(greenLineHelper.getWeight(), fraction);
                greenAnimator.start();

                redAnimator.setFloatValues(redLineHelper.getWeight(), 1.0f - fraction);
                redAnimator.start();

            }
        });
    }

    /**
     * Задать следующий заказ и время окончания ожидания.
     */
    public void setNextOrder(Order order, long timeout) {
        // initialSeconds is fixed here from the time left at this moment; later fractions are
        // measured against it.
        this.nextOrder = order;
        this.nextOrderTimeout = timeout;
        this.initialSeconds = Math.round((nextOrderTimeout - System.currentTimeMillis()) / 1000.0);

        // Running animations are cancelled and the bars reset to green 0 and red 1, so each new
        // order starts with a full red bar.
        if (greenAnimator != null) {
            greenAnimator.cancel();
        }

        if (greenLineHelper != null) {
            greenLineHelper.setWeight(0f);
        }

        if (redAnimator != null) {
            redAnimator.cancel();
        }

        if (redLineHelper != null) {
            redLineHelper.setWeight(1f);
        }

        showNextOrder();
    }

    public void setNotifications(List<NotificationItem> inAppNotifications) {

        // Locked on the adapter, the same lock onResult holds. Java monitors are reentrant, so the
        // nested call from onResult does not block.
        synchronized (notificationsAdapter) {
            notificationsAdapter.clear();

            // A null list just empties the adapter, and the early return also skips updateTimer.
            if (inAppNotifications == null) {
                return;
            }

            notificationsAdapter.addAll(inAppNotifications);
        }

        updateTimer();
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        synchronized (notificationsAdapter) {
            // Only code 1 is handled; ids and notifications are parallel lists paired by index.
            // For example, ids [7, 9] with items [a, b] give (7, a) and (9, b).
            if (resultCode == 1) {
                List<Integer> ids = resultData.getIntegerArrayList("notificationsIds");
                List<Notification> items = resultData.getParcelableArrayList("notifications");
                // If either list is missing, the update is dropped and the current list stays.
                if (items == null || ids == null) {
                    return;
                }
                CrashlyticsLogger.logInfo("InAppNotificationsFragment", "EVENT_MESSAGES_LIST: " + items.size() + " items");
                List<NotificationItem> inAppNotifications = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {

                    inAppNotifications.add(
                            new NotificationItem(ids.get(i), items.get(i))
                    );
                }

                setNotifications(inAppNotifications);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Created on attach so that onCreate's restore and onCreateView's list setup both find
        // them ready.
        this.handler = new Handler(context.getMainLooper());
        notificationsAdapter = new NotificationsAdapter(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved state there is nothing to restore; otherwise setNextOrder runs before the
        // view exists and only sets fields and timing.
        if (savedInstanceState == null) {
            return;
        }

        setNextOrder(
                (Order) savedInstanceState.getParcelable("nextOrder"),
                savedInstanceState.getLong("nextOrderTimeoutTimestamp")
        );
    }

    @Nullable
    @Override
    @SuppressLint("AnimatorKeep")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_in_app_notifications, container, false);

        ListView listView = rootView.findViewById(R.id.shownListView);
        listView.setAdapter(notificationsAdapter);
        // A tap asks the service to cancel that notification; with no service bound it does
        // nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // представляет отдельное уведомление

                NotificationItem item = notificationsAdapter.getItem(position);
                if (item == null) {
                    return;
                }

                if (service == null) {
                    return;
                }

                try {
                    // Passes the tapped notification's id to service.cancelNotification.
                    service.cancelNotification(item.getId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Обработчики для следующего заказа

        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNextOrder();
            }
        };


        // The whole card and its open button share one listener, so both lead to openNextOrder.
        nextOrderLayout = rootView.findViewById(R.id.nextOrder);
        nextOrderLayout.setOnClickListener(openListener);


        Button openButton = nextOrderLayout.findViewById(R.id.open);
        openButton.setOnClickListener(openListener);

        Button dismissButton = nextOrderLayout.findViewById(R.id.dismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNextOrder();
            }
        });

        // зеленая линия
        {
            LinearLayout layout = nextOrderLayout.findViewById(R.id.greenLine);
            greenLineHelper = new LayoutWeightHelper(layout);
            // ObjectAnimator drives the "weight" property through the helper's getWeight and
            // setWeight methods, starting from the weight the layout already has.
            greenAnimator = ObjectAnimator.ofFloat(greenLineHelper, "weight", greenLineHelper.getWeight());
            greenAnimator.setInterpolator(new LinearInterpolator());
            greenAnimator.setDuration(1000);
        }

        // красная линия
        {
            LinearLayout layout = nextOrderLayout.findViewById(R.id.redLine);
            redLineHelper = new LayoutWeightHelper(layout);
            redAnimator = ObjectAnimator.ofFloat(redLineHelper, "weight", redLineHelper.getWeight());
            redAnimator.setInterpolator(new LinearInterpolator());
            redAnimator.setDuration(1000);
        }

        // Applies any order set before the view existed, such as one restored in onCreate.
        showNextOrder();

        return rootView;
    }


    @Override
    public void onPause() {
        // Stopping the ticks here means updateTimer is not called while the fragment is paused.
        timer.stop();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The timer restarts on each resume.
        timer.start(true);

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Subscribes with this fragment as the callback, so notification lists arrive in
                // onResult.
                serviceEvents.listen("NotifyManager", 1, InAppNotificationsFragment.this);
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The deadline is saved as an absolute time, so after a restore the countdown continues
        // from the real remaining time.
        outState.putParcelable("nextOrder", nextOrder);
        outState.putLong("nextOrderTimeoutTimestamp", nextOrderTimeout);
        super.onSaveInstanceState(outState);
    }

}
