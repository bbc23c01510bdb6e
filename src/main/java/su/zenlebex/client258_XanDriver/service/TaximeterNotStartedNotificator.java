/*
 * Prompts the driver when the vehicle exceeds a speed limit during an order in certain statuses.
 * It plays a looping sound and emits event 11 with "showAskDialog". Three receivers on the
 * "SkatServiceState" event bus share state on the main looper: events 4 and 10 keep currentOrder
 * up to date, and event 7 carries speed and decides whether to show the prompt. Any order change,
 * or a speed at or below the limit, hides the prompt. stop() must be called to close the prompt
 * and remove all three subscriptions.
 */
package su.zenlebex.client258_XanDriver.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

// Класс проверяет, если не запущен таксометр
public class TaximeterNotStartedNotificator {

    /**
     * Tracks whether the prompt is up, so the sound and event fire only once per show and once per
     * hide.
     */
    boolean askShown = false;
    /**
     * Set by pause(). It blocks the prompt until a speed event at or below the limit clears it.
     */
    boolean paused = false;
    Order currentOrder;

    // Pref
    SharedPreferences preferences;

    // Speed
    ResultReceiver speedReceiver;
    long speedToken;

    // Active order
    ResultReceiver activeOrderReceiver;
    long activeOrderToken;

    // Order updates
    ResultReceiver orderReceiver;
    long orderToken;
    EventManager eventBus;

    SoundPlayer soundNotifier;

    public TaximeterNotStartedNotificator(SkatService service, EventManager eventBus, SoundPlayer soundNotifier) {
        this.eventBus = eventBus;
        this.soundNotifier = soundNotifier;
        preferences = App.getPreferences(service);

        // The limit is the tariff's speed limit, or 10 when the order has no tariff, and a speed
        // equal to the limit does not count as exceeding it. Example: with a limit of 20, a speed
        // of 25 shows the prompt, and a speed of 15 clears paused and hides it. Speed events are
        // ignored with no current order or when the status check fails.
        speedReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle speedData) {
                if (currentOrder != null) {
                    if (StatusChecks.isThreeElevenOrSeven(currentOrder.getStatus())) {
                        double speed = speedData.getDouble("speed");
                        Rate rate = currentOrder.getTariff();
                        if (!(rate == null ? speed > 10 : speed > rate.getSpeedLimit())) {
                            paused = false;
                            refreshAsk();
                        } else {
                            showStartAsk();
                        }
                    }
                }
            }
        };
        speedToken = eventBus.listen("SkatServiceState", 7, speedReceiver);

        // An empty bundle means there is no active order; otherwise the order comes from
        // "activeOrder". The class loader must be set so Order can be unparceled. Any change hides
        // the prompt, and the next speed event shows it again if it is still needed.
        activeOrderReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            public void onReceiveResult(int resultCode, Bundle orderData) {
                orderData.setClassLoader(Order.class.getClassLoader());
                currentOrder = orderData.isEmpty() ? null : orderData.getParcelable("activeOrder");
                refreshAsk();
            }
        };
        activeOrderToken = eventBus.listen("SkatServiceState", 4, activeOrderReceiver);


        // Applies an update only to the current order's id. Updates for other ids, or any update
        // while there is no current order, are dropped.
        orderReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            public void onReceiveResult(int resultCode, Bundle orderData) {
                if(currentOrder == null){
                    return;
                }
                orderData.setClassLoader(Order.class.getClassLoader());
                int orderId = orderData.getInt("orderId");
                if(orderId != currentOrder.getId()){
                    return;
                }
                currentOrder = orderData.getParcelable("order");
                refreshAsk();
            }
        };
        orderToken = eventBus.listen("SkatServiceState", 10, orderReceiver);
    }

    /**
     * The "cfrmNotStartedTaximeter" preference defaults to true, so the prompt is on unless it is
     * turned off. askShown keeps repeated over-limit speed events from restarting the sound.
     */
    private void showStartAsk() {
        if (!preferences.getBoolean("cfrmNotStartedTaximeter", true)) {
            return;
        }
        if (paused || askShown) {
            return;
        }
        askShown = true;
        soundNotifier.playLoopingSound("sound:taximeter:start_ask");
        Bundle extras = new Bundle();
        extras.putBoolean("showAskDialog", true);
        eventBus.emit("SkatServiceState", 11, extras);
    }


    private void refreshAsk() {
        hideAsk(false);
    }

    /**
     * With force set, the prompt is hidden even when askShown is false. stop() relies on this so
     * the dialog closes and the sound stops in every case.
     */
    private void hideAsk(boolean force) {
        if(!force && !askShown){
            return;
        }
        askShown = false;
        soundNotifier.stopLoopingSound();
        Bundle extras = new Bundle();
        extras.putBoolean("showAskDialog", false);
        eventBus.emit("SkatServiceState", 11, extras);
    }


    /**
     * Hides any prompt and suppresses new ones until speed drops to the limit or below.
     */
    public void pause() {
        paused = true;
        refreshAsk();
    }


    /**
     * Each unlisten uses the token that the matching listen returned in the constructor, so no
     * receiver runs after this.
     */
    public void stop() {
        hideAsk(true);
        eventBus.unlisten("SkatServiceState", 7, speedToken);
        eventBus.unlisten("SkatServiceState", 4, activeOrderToken);
        eventBus.unlisten("SkatServiceState", 10, orderToken);
    }
}
