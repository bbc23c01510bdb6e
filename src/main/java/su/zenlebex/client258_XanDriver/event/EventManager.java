/*
 * Dispatches in-process events to ResultReceiver subscribers keyed by a string name plus an
 * integer code. listen adds a Subscription under that pair and returns a fresh numeric id. It also
 * replays at once the last sticky payload stored for the pair. emitEvent delivers to every current
 * subscriber of the pair and, when sticky, stores the payload for later listeners; unlisten
 * removes a subscriber by id. All three methods hold the listeners lock, and a receiver that
 * throws is logged without stopping delivery to the rest.
 */
package su.zenlebex.client258_XanDriver.event;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

/**
 * Listeners are kept by event name and event code; sticky events are
 * replayed to listeners registered later.
 */
public class EventManager {

    /**
     * Id counter, incremented only inside listen under the listeners lock, so ids start at 0 and
     * never repeat within one instance.
     */
    private long nextSubscriptionId = 0;

    /**
     * Name, then code, then subscribers in registration order. listen creates inner maps and lists
     * lazily, and they are never removed, even when unlisten empties them.
     */
    private final HashMap<String, HashMap<Integer, ArrayList<Subscription>>> listeners = new HashMap<>();
    /**
     * Name, then code, then the last sticky payload. One Bundle is held per pair and a later
     * sticky emit overwrites it; a non-sticky emit leaves it untouched. It is only touched while
     * the listeners lock is held.
     */
    private final HashMap<String, HashMap<Integer, Bundle>> stickyEvents = new HashMap<>();

    public EventManager() {}

    /**
     * Non-sticky shortcut: only current subscribers get the event and nothing is kept for later
     * listeners.
     */
    public void emit(String eventName, int eventCode, Bundle args) {
        emitEvent(eventName, eventCode, args, false);
    }

    public void emitEvent(String eventSlot, int eventCode, Bundle args, boolean sticky) {
        synchronized (listeners) {
            CrashlyticsLogger.logInfo("EventManager", "emit '" + eventSlot + ":" + eventCode + "'");

            if (listeners.containsKey(eventSlot)) {
                // A name with no subscribers for this code is skipped, so an emit before anyone
                // listens only affects the sticky store.
                if (listeners.get(eventSlot) != null && listeners.get(eventSlot).containsKey(eventCode) && listeners.get(eventSlot).get(eventCode) != null) {
                    for (Subscription sub : listeners.get(eventSlot).get(eventCode)) {
                        try {
                            // The event code travels as the ResultReceiver result code, so
                            // callbacks get it alongside the Bundle.
                            sub.receiver.send(eventCode, args);
                        } catch (Exception e) {
                            CrashlyticsLogger.logException("EventManager", e);
                        }
                    }
                }
            }
            // The payload is stored after delivery, so current subscribers get the event once and
            // are not replayed it. The map keeps the same Bundle reference that was passed in.
            if (sticky) {
                if (!stickyEvents.containsKey(eventSlot)) {
                    stickyEvents.put(eventSlot, new HashMap<>());
                }
                stickyEvents.get(eventSlot).put(eventCode, args);
            }
        }
    }

    public long listen(String eventName, int eventCode, ResultReceiver receiver) {
        synchronized (listeners) {
            CrashlyticsLogger.logInfo("EventManager", "listen '" + eventName + ":" + eventCode + "'");
            if (!listeners.containsKey(eventName)) {
                listeners.put(eventName, new HashMap<>());
            }

            if (!listeners.get(eventName).containsKey(eventCode)) {
                listeners.get(eventName).put(eventCode, new ArrayList<>());
            }

            // Post-increment: the first subscription gets id 0, the next 1, and so on.
            Subscription sub = new Subscription(nextSubscriptionId++, receiver);
            listeners.get(eventName).get(eventCode).add(sub);

            // A new listener gets the stored sticky payload before listen returns. For example,
            // after emitEvent("NotifyManager", 1, b, true), a later listen("NotifyManager", 1, r)
            // sends b to r with result code 1.
            if (stickyEvents.containsKey(eventName) && stickyEvents.get(eventName).containsKey(eventCode)) {
                try {
                    sub.receiver.send(eventCode, stickyEvents.get(eventName).get(eventCode));
                } catch (Exception e) {
                    CrashlyticsLogger.logException("EventManager", e);
                }
            }

            return sub.subscriptionId;
        }
    }

    public void unlisten(String eventName, int eventCode, long subscriptionId) {
        synchronized (listeners) {
            CrashlyticsLogger.logInfo("EventManager", "stopListen '" + eventName + ":" + eventCode + "'");
            if (!listeners.containsKey(eventName)) return;

            if (!listeners.get(eventName).containsKey(eventCode)) return;

            // The probe carries only the id; removal works because Subscription.equals compares
            // ids alone. An unknown id leaves the list unchanged.
            Subscription sub = new Subscription(subscriptionId);
            listeners.get(eventName).get(eventCode).remove(sub);
        }
    }

    /**
     * Pairs an id with its receiver; the id-only constructor builds lookup probes for unlisten.
     */
    private static class Subscription {
        public Subscription(long subscriptionId) {
            this.subscriptionId = subscriptionId;
        }

        public Subscription(long subscriptionId, ResultReceiver receiver) {
            this.subscriptionId = subscriptionId;
            this.receiver = receiver;
        }

        public long subscriptionId;
        public ResultReceiver receiver;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Subscription) {
                return subscriptionId == ((Subscription) obj).subscriptionId;
            }
            return false;
        }
    }
}
