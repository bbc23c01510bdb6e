/*
 * Keeps client-side records of event subscriptions made through the bound ISkatService. listen
 * wraps a callback in an EventReceiver that posts to the main looper, registers it and remembers
 * the id the service returns. disconnect unsubscribes every remembered receiver and forgets them.
 * setService must be given a bound interface first, because while service is null registering and
 * unregistering do nothing.
 */
package su.zenlebex.client258_XanDriver.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client258_XanDriver.service.ISkatService;

public class RemoteEventClient {

    /**
     * Set by the owning activity once the binding connects; null before that.
     */
    ISkatService service;

    /**
     * Maps each receiver to the id returned by subscribeEvent, which unsubscribeEvent needs later.
     */
    HashMap<EventReceiver, Long> subscriptions = new HashMap<>();

    public RemoteEventClient(Context context) {
    }

    private void register(EventReceiver receiver) {
        // Without a service the receiver is not recorded either, so a listen before binding is
        // dropped rather than queued.
        if(service == null) return;
        try {
            long subscriptionId = service.subscribeEvent(receiver.getEventName(), receiver.getEventCode(), receiver);
            subscriptions.put(receiver, subscriptionId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void unregister(String eventName, int eventCode, long subscriptionId) {
        if(service == null) return;
        try {
            // Passes back the event name and code together with the id that subscribeEvent returned.
            service.unsubscribeEvent(eventName, eventCode, subscriptionId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void listen(String eventName, int eventCode, EventReceiver.EventCallback listener) {
        // A main-looper Handler makes callbacks run on the UI thread, whichever binder thread
        // delivered them.
        EventReceiver eventReceiver = new EventReceiver(new Handler(Looper.getMainLooper()));
        eventReceiver.setEventName(eventName);
        eventReceiver.setEventCode(eventCode);
        eventReceiver.setListener(listener);
        register(eventReceiver);
    }

    /**
     * Only sends unsubscribe calls and leaves the map intact; disconnect clears it afterwards.
     */
    public void unregisterAll() {
        if(service == null) return;
        for(Map.Entry<EventReceiver, Long> entry : subscriptions.entrySet()) {
            unregister(entry.getKey().getEventName(), entry.getKey().getEventCode(), entry.getValue());
        }
    }

    public void setService(ISkatService service) {
        this.service = service;
    }

    public void disconnect() {
        // With no service set, the remembered subscriptions are kept rather than cleared.
        if(this.service == null) return;

        unregisterAll();
        subscriptions.clear();
    }
}
