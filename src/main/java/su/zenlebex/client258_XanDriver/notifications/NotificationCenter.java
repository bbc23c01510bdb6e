/*
 * Holds the current notifications by integer id and presents them either in-app, by emitting the
 * whole list as a sticky "NotifyManager" event with code 1, or as system notifications. show
 * replaces any item with the same id, displays it in the current mode and plays an alert sound;
 * cancel removes it, rebroadcasts and cancels the system one. setInAppMode switches mode and
 * schedules a debounced refresh on the main looper that presents every item in the new mode. The
 * notifications list serves as the lock.
 */
package su.zenlebex.client258_XanDriver.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.DelayedRunnables;

public class NotificationCenter {

    /**
     * Starts true, so notifications stay in-app until setInAppMode(false).
     */
    boolean inAppMode = true;
    /**
     * Ordered by most recent show; no id appears twice because show removes the old item before
     * adding.
     */
    final List<NotificationItem> notifications = new ArrayList<>();

    Context context;
    EventManager events;
    SoundPlayer soundPlayer;

    private Handler handler;

    /**
     * Wrapped by DelayedRunnables.debounce with 1000 ms; the wrapped body posts refresh onto the
     * main-looper handler.
     */
    private final Runnable refreshTask = DelayedRunnables.debounce(new Runnable() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }, 1000L);

    public NotificationCenter(Context context, EventManager events, SoundPlayer soundPlayer) {
        this.context = context;
        this.events = events;
        this.soundPlayer = soundPlayer;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Only rebroadcasts the full list; the id is not used.
     */
    private void onNotificationRemoved(int id) {
        broadcastState();
    }

    private void cancelSystemNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * The ids and Notification objects go into two parallel lists in the same order, so index i of
     * one matches index i of the other. Because the event is sticky, a listener registered later
     * still receives the latest list.
     */
    private void broadcastState() {
        synchronized (notifications) {
            final Bundle args = new Bundle();
            ArrayList<Integer> list1 = new ArrayList<>();
            ArrayList<Notification> list2 = new ArrayList<>();

            for (NotificationItem item : notifications) {
                list1.add(item.id);
                list2.add(item.notification);
            }

            args.putIntegerArrayList("notificationsIds", list1);
            args.putParcelableArrayList("notifications", list2);

            events.emitEvent("NotifyManager", 1, args, true);
        }
    }

    private void showInApp(int id, Notification notification) {
        broadcastState();
    }

    private void showSystemNotification(int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    public void cancel(int id) {
        synchronized (notifications) {
            // An id-only probe is enough because NotificationItem.equals compares ids. An unknown
            // id still triggers a rebroadcast and a system cancel.
            notifications.remove(new NotificationItem(id));
            onNotificationRemoved(id);
            cancelSystemNotification(id);
        }
    }

    public void refresh() {
        synchronized(notifications) {
            // In-app mode broadcasts and cancels each system notification; otherwise each item is
            // posted as a system notification and broadcast. The list itself is unchanged, so
            // items remain for the next switch.
            for(NotificationItem item : notifications) {
                if(inAppMode) {
                    showInApp(item.id, item.notification);
                    cancelSystemNotification(item.id);
                } else {
                    showSystemNotification(item.id, item.notification);
                    onNotificationRemoved(item.id);
                }
            }
        }
    }

    public void setInAppMode(boolean mode) {
        inAppMode = mode;
        // A new thread enters the debounced task, which then posts refresh back onto the main
        // looper.
        new Thread(refreshTask).start();
    }

    public int show(int id, Notification notification) {
        synchronized (notifications) {
            CrashlyticsLogger.logInfo("NotifyManager", "show: " + id);
            NotificationItem notificationItem = new NotificationItem(id, notification);
            // Removing before adding moves a re-shown id to the end and replaces its Notification.
            notifications.remove(notificationItem);
            notifications.add(notificationItem);

            if (inAppMode) {
                showInApp(id, notification);
            } else {
                showSystemNotification(id, notification);
            }

            // The alert plays on every show, including re-shows of an id already present.
            soundPlayer.playSound("sound:alert");

            return id;
        }
    }
}
