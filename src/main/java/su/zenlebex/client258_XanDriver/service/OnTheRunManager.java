/*
 * Tracks one "on the run" order offer at a time. startOnTheRun stores the order, offers it through
 * the service and schedules a 30-second timeout. confirmOnTheRun stamps the confirmation time and
 * bind minutes in the database and sends "$BINDORD". cancelOnTheRun and rejectOnTheRun send
 * "$RJCT" and delete the order. When the timeout fires first, it rejects with a timeout reason and
 * finishes the order with status 95. Every path removes the pending timeout first.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.Handler;

import java.util.Calendar;
import java.util.Date;

import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class OnTheRunManager {
    /**
     * Lets the anonymous timeout Runnable call back into this manager.
     */
    private OnTheRunManager selfRef = null;
    private AppDatabase orderDatabase = null;
    private SkatService service = null;

    /**
     * True between startOnTheRun and a confirm or reject.
     */
    private boolean onRun = false;
    private Order currentOrder = null;

    private Handler handler;
    private Runnable timeoutTask;

    public OnTheRunManager(SkatService service, AppDatabase database) {
        selfRef = this;
        this.service = service;
        this.orderDatabase = database;
        // A Handler built with no arguments uses the constructing thread's Looper, so the timeout
        // runs on that thread.
        this.handler = new Handler();
    }

    /**
     * Needs a prior startOnTheRun, since a null currentOrder makes getId throw. The order is
     * re-read from the database; if it is missing, currentOrder becomes null and nothing is sent.
     */
    public void confirmOnTheRun(Integer timeToBind) {
        CrashlyticsLogger.logDebug("OrderOnTheRunManager", "Подтвержден заказ вдогонку");
        onRun = false;
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        // найти подтвержденный заказ в базе
        currentOrder = orderDatabase.orders.getOrderById(currentOrder.getId());
        if (currentOrder != null) {
            currentOrder.setConfirmed(new Date());
            currentOrder.setBindMinutes(timeToBind);
            orderDatabase.orders.save(currentOrder.data);
            service.sendToServer( String.format("$BINDORD;%s;%s", currentOrder.getId(), timeToBind));
        } else {
            CrashlyticsLogger.logError("OrderOnTheRunManager", "Подтвержденный заказ не найден в базе");
        }
    }

    public Order getCurrentOrder() {
        return currentOrder;
    }

    /**
     * Cancels any earlier timeout and overwrites currentOrder without sending a reject for the
     * previous order.
     */
    public void startOnTheRun(final Order order, boolean notificationNeeded) {
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        timeoutTask = new Runnable() { @Override public void run() {
            CrashlyticsLogger.logDebug("OrderOnTheRunManager", "Заказ вдогонку отклоняем по времени");
            // This sends the timeout reject and deletes the order from the database before the
            // service is told.
            selfRef.rejectOnTheRun(true);
            try {
                service.removePendingOrder(order.getId());
                CrashlyticsLogger.logDebug("OrderOnTheRunManager", "Оповещаем activity об отмене заказа в догонку");
                // A NullPointerException from the service calls is ignored, so finishOrder is
                // skipped if removePendingOrder throws.
                order.setStatus(95);

                service.finishOrder(order);
            } catch (NullPointerException ignored) {}
        }};

        // now + 30 sec
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 30);
        calendar.getTime();

        // The 30 000 ms delay matches the 30 passed to offerOrderWithTimeout below.
        handler.postDelayed(timeoutTask, 30 * 1000);
        onRun = true;

        currentOrder = order;

        CrashlyticsLogger.logDebug("OrderOnTheRunManager", "Оповещаем activity о заказе в догонку");
        service.offerOrderWithTimeout(order, 2, 30);

    }

    public boolean isOnTheRun() {
        return onRun;
    }

    public void cancelOnTheRun() {
        rejectOnTheRun(false);
    }

    /**
     * onRun is cleared and the timer cancelled even when there is no current order. currentOrder
     * is not cleared, so a repeat call sends another reject.
     */
    public void rejectOnTheRun(boolean isByTimeout) {
        CrashlyticsLogger.logDebug("OrderOnTheRunManager", "Заказ вдогонку отклонен");
        onRun = false;
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (currentOrder == null) {
            return;
        }
        // команда на сервер
        if (isByTimeout) {
            // отправляем информацию о том что сработал таймаут
            service.sendToServer(String.format("$RJCT;%s;ON_RUN_TIMEOUT", currentOrder.getId()));
        } else {
            // отправляем информацию о том что закз отменен водителем
            service.sendToServer(String.format("$RJCT;%s;ON_RUN", currentOrder.getId()));
        }
        // удаление из базы
        orderDatabase.orders.delete(currentOrder.getId());
    }
}
