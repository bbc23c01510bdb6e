/*
 * A ResultReceiver that records the event name and code it subscribes to and forwards each
 * delivered result to a replaceable EventCallback, on the Handler passed to the constructor.
 * RemoteEventClient hands it to the service's subscribeEvent and uses it as a map key.
 */
package su.zenlebex.client258_XanDriver.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class EventReceiver extends ResultReceiver {

    private String eventName;
    private int eventCode;

    private EventCallback listener;

    public interface EventCallback {
        void onResult(int resultCode, Bundle resultData);
    }

    public EventReceiver(Handler handler) {
        super(handler);
    }

    public int getEventCode() {
        return eventCode;
    }

    public EventCallback getListener() {
        return listener;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    public void setListener(EventCallback listener) {
        this.listener = listener;
    }

    /**
     * Two receivers are equal only when name, code and callback all match. The callback is
     * compared by identity, so two distinct callback objects never make receivers equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof EventReceiver) {
            EventReceiver other = (EventReceiver) obj;
            if(!eventName.equals(other.eventName)) {
                return false;
            }
            if(eventCode != other.eventCode) {
                return false;
            }
            return getListener() == other.getListener();
        }
        return false;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * ResultReceiver calls this through the constructor's Handler; with no callback set, the
     * result is dropped.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if(listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }
}
