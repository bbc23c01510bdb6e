/*
 * Keeps the current order and its countdown timer in memory and saves them in two places. The
 * order itself goes to the orders database with an active flag. The page index, timer values and
 * on-place flag go as JSON to the private file "currentorder". The constructor starts a background
 * handler thread for file writes, creates the timer and then restores state through loadState.
 * setActiveOrder and clearActiveOrder save state and then broadcast the active order on the
 * service's event bus, while OrderTimer ticks change the shared timerSec, save it on even values
 * and push it to the taximeter.
 */
package su.zenlebex.client258_XanDriver.service;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.taxometr.f.PeriodicTask;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

/**
 * Класс хранящий состояние текущего заказа
 * Хранит состояние в файле currentorder
 */
public class OrderStateController {
    /**
     * Активный заказ
     */
    public Order activeOrder;

    /**
     * Прошлый активный заказ
     */
    public Order lastOrder;

    /**
     * Owning service, used for file access, preferences, the event bus and the order and taximeter
     * callbacks.
     */
    private SkatService skatService;
    /**
     * Таймер активен
     */
    public boolean timerActive = false;
    /**
     * Current tick source; it is replaced by restartTimer and stopped by stopTimer, so it is never
     * null after construction.
     */
    private PeriodicTask timer;
    public int currentPage = 0;
    /**
     * Оставшиеся секунды таймера
     */
    public int timerSec = 0;
    /**
     * С каких секунд стартовал таймер
     */
    public int timerStartSec;


    /**
     * True while the driver is marked as arrived; only when it is true does the timer reaching
     * zero trigger the waiting logic.
     */
    private boolean onPlace;
    private AppDatabase orderDatabase;
    /**
     * Set when the wait countdown ends on place with automatic paid waiting turned off; saveState
     * does not write it to the file.
     */
    public boolean autoStartExpired;

    /**
     * Bound to stateThread's looper, so posted file writes run one at a time, in posting order,
     * off the caller's thread.
     */
    public Handler stateHandler;
    public HandlerThread stateThread = new HandlerThread("StateController Write Handler");

    public OrderStateController(SkatService skatService, AppDatabase orderDatabase) {
        CrashlyticsLogger.logDebug("skatService", "Создаем контроллер заказа");
        this.skatService = skatService;
        this.orderDatabase = orderDatabase;
        // The thread must be started before getLooper is called, or the handler cannot be built.
        stateThread.start();
        stateHandler = new Handler(stateThread.getLooper());
        // The timer must exist before loadState, because restartTimer stops the current timer
        // before replacing it.
        timer = new OrderTimer();
        if(loadState()){
            CrashlyticsLogger.logDebug("skatService", "Состояние заказа успешно загружено из файла");
        } else {
            CrashlyticsLogger.logDebug("skatService", "Загрузить состояние заказа не удалось");
        }
    }

    /**
     * Задаем активный заказ в текущее состояние
     */
    public synchronized void setActiveOrder(Order order) {
        // A null order, for example from a failed rekey in replaceOrderId, leaves the current
        // state untouched.
        if (order == null){
            return;
        }
        order.setActive(Boolean.TRUE);
        // The active flag is written to the database first, because loadState restores the active
        // order from the database rather than from the file.
        orderDatabase.orders.updateOrder(order);
        this.activeOrder = order;
        saveState();
        broadcastState();
    }

    /**
     *  Отправляем обновление состояния всем интересующимся
     */
    public synchronized void broadcastState() {
        Bundle arg = new Bundle();
        arg.putParcelable("activeOrder", activeOrder);
        // The final true flag and the code 4 are passed through to the event bus as given;
        // listeners get the order, or null when there is none, under "activeOrder".
        skatService.eventBus.emitEvent("SkatServiceState", 4, arg, true);
    }

    /**
     * Needs a non-null activeOrder; the database rekeys the stored row from the old id to the new
     * one, and the returned order becomes active again.
     */
    public synchronized void replaceOrderId(int orderId) {
        Integer oldId = activeOrder.getId();
        CrashlyticsLogger.logDebug("skat", String.format("Замена идентификатора заказа %s -> %s", oldId, orderId));
        setActiveOrder(orderDatabase.orders.rekeyOrder(oldId, orderId));
    }

    public synchronized void clearActiveOrder() {

        if (activeOrder==null)
            return;

        // The finished order is kept in lastOrder and marked inactive before its data is saved, so
        // the database no longer reports it as active.
        lastOrder = activeOrder;
        lastOrder.setActive(Boolean.FALSE);
        orderDatabase.orders.save(activeOrder.data);
        activeOrder = null;
        saveState();
        broadcastState();
    }

    /**
     * Возвращает ID текущего заказа,
     * если такого нет вернет null
     */
    public synchronized Integer getOrderId() {
        // Orders without a positive id are reported as null, the same as having no order.
        if (activeOrder != null && activeOrder.hasPositiveId()) {
            return activeOrder.getId();
        } else {
            return null;
        }
    }

    /**
     * Before the timer runs this gives the configured start, for example 300 after
     * startOrderTimer(300). While it runs it gives the negated remaining seconds, so timerSec 120
     * returns -120.
     */
    public synchronized Integer getTimerSeconds() {
        if (!timerActive) {
            return timerStartSec;
        } else {
            return -timerSec;
        }
    }

    /**
     * Загружает состояние из файла
     */
    public synchronized boolean loadState() {
        CrashlyticsLogger.logDebug("skatService", "Читаем состояние заказа из файла");
        InputStream fileinp;
        String result = "";
        try {
            fileinp = skatService.openFileInput("currentorder");
            if (fileinp != null) {
                InputStreamReader streamReader = new InputStreamReader(fileinp);
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";
                // Lines are joined without separators; this is harmless for the single-line JSON
                // that saveState writes.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                fileinp.close();
                result = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            CrashlyticsLogger.logWarning("skatService","Файл заказа не найден: " + e.toString());
            // A missing file, for example on first launch, returns false; the active order is then
            // not loaded from the database here.
            return false;
        } catch (IOException e) {
            CrashlyticsLogger.logError("skatService","Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().log("Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        try {
            CrashlyticsLogger.logDebug("skatService", result);
            JSONObject jso = new JSONObject(result);
            currentPage = jso.getInt("currentPage");
            timerActive = jso.getBoolean("timer_active");
            timerSec = jso.getInt("timer_sec");
            // A timer that was running when saved resumes from the stored timerSec with a fresh
            // OrderTimer.
            if (timerActive) {
                restartTimer();
            }
            // onplace is read separately so that a file without it still loads, keeping the
            // previous onPlace value.
            try {
                onPlace = jso.getBoolean("onplace");
            } catch (Exception e) {
                CrashlyticsLogger.logDebug("skatService", "onplace не сохранен");
            }
        } catch (JSONException e) {
            CrashlyticsLogger.logError("skatService","Ошибка загрузки json состояния: " + e.toString());
            return false;
        } catch (Exception e) {
            CrashlyticsLogger.logError("skatService","Ошибка парсинга файла состояния: " + e.toString());
            return false;
        }
        // активный заказ хранится в БД
        this.activeOrder = orderDatabase.orders.getActiveOrder();
        broadcastState();
        return true;
    }


    /**
     * Drops the order from memory without saving the file or stopping the timer; with timerActive
     * false, later ticks only reset timerSec to 0.
     */
    public synchronized void resetOrder(){

        if (activeOrder!=null) {
            activeOrder.setActive(Boolean.FALSE);
        }
        activeOrder = null;
        timerActive = false;
        broadcastState();
    }

    public synchronized void leavePlace() {
        CrashlyticsLogger.logDebug("skatService", "Выключаем режим на месте");
        // Unlike setOnPlace, neither this nor setOnPlace saves state, so the change reaches the
        // file only on the next saveState.
        onPlace = false;
    }


    /**
     * Сохраняет состояние в файл
     */
    public void saveState() {
        final JSONObject json = new JSONObject();
        // The order data is saved and the JSON snapshot is built under the lock, so the background
        // write sees one consistent set of values.
        synchronized (OrderStateController.this) {
            CrashlyticsLogger.logVerbose("skatService", "Сохраняем состояние заказа в файл");
            if (this.activeOrder != null)
                orderDatabase.orders.save(activeOrder.data);
            try {
                json.put("currentPage", currentPage);
                json.put("timer_sec", timerSec);
                json.put("timer_active", timerActive);
                json.put("onplace", onPlace);
                CrashlyticsLogger.logVerbose("skatService", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The file write runs on stateThread; callers return before it finishes.
        stateHandler.post(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {                   
                    fos = skatService.openFileOutput("currentorder", Activity.MODE_PRIVATE);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(fos);
                    outputWriter.write(json.toString());
                    outputWriter.flush();
                    // Forces the written bytes to storage before closing, so a crash right after
                    // the write keeps the new state.
                    fos.getChannel().force(false);
                    outputWriter.close();
                } catch (IOException e) {
                    CrashlyticsLogger.logError("skatService","Ошибка записи файла заказа: "+e.toString());
                    FirebaseCrashlytics.getInstance().log("Ошибка записи файла заказа: " + e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                CrashlyticsLogger.logVerbose("skatService", "Состояние заказа сохранено в файл");
            }
        }
        );

    }

    public void setOrderFlag(boolean flag) {
        if(activeOrder!=null)
            activeOrder.setAssigned(flag);
    }

    public synchronized void setOrderValue(int value) {
        if(activeOrder!=null)
            activeOrder.setTariffId(value);
    }

    public synchronized void setOrderToggle(boolean val) {
        if(activeOrder!=null)
            activeOrder.setFlagged(val);
    }

    public synchronized void setOrderStatus(int status) {

        if(activeOrder==null)
            return;

        activeOrder.setStatus(status);

        // Status 4 puts a cleared order back into work before it is handed to the service.
        if (!activeOrder.isActive() && status == 4) {
            // возвращаем заказ в работу, если он был снят
            activeOrder.setActive(Boolean.TRUE);
        }

        // Every status change is passed to finishOrder, whatever its value.
        skatService.finishOrder(activeOrder);
    }


    /**
     * Включаем режим "На месте"
     */
    public synchronized void setOnPlace() {
        CrashlyticsLogger.logDebug("skatService", "Включаем режим на месте");
        onPlace = true;
    }

    /**
     * Запускает новый таймер
     *
     * @param timer_sec секунды таймера
     */
    public synchronized void startOrderTimer(int timer_sec) {
        CrashlyticsLogger.logDebug("skatService", "устанавливаем таймер заказа"+timer_sec);
        // Stopping first sets timerActive false, so the new values wait until restartTimer;
        // counting does not begin here.
        stopTimer();
        this.timerSec = timer_sec;
        this.timerStartSec = timer_sec;

        // A new countdown clears the on-place mode, so reaching zero will not start waiting until
        // setOnPlace is called again.
        onPlace = false;
    }

    /**
     * Перезапускает таймер: останавливает текущий и запускает новый
     */
    public synchronized void restartTimer() {
        // Exceptions from stopping the old timer are swallowed so that a new timer is always
        // created.
        try {
            this.timer.stop();
        } catch (Exception e) {

        }
        // The new OrderTimer starts itself in its constructor, and timerActive lets its ticks
        // count down.
        this.timer = new OrderTimer();
        timerActive = true;
        CrashlyticsLogger.logDebug("skatService", "запускаем таймер заказа"+timerSec);
    }

    /**
     * Останавливает таймер
     */
    public synchronized void stopTimer() {
        timer.stop();
        timerActive = false;
    }


    /**
     * Таймер заказа
     */
    class OrderTimer extends PeriodicTask {

        OrderTimer() {
            // 1000L is passed as the period to PeriodicTask; start(false) is called right away, so
            // creating the timer starts it.
            super(1000L);
            start(false);
        }

        @Override
        public void onTick() {
            if (timerActive) {
                // Counting goes on below zero, since nothing stops the timer at 0; getTimerSeconds
                // then returns positive values.
                timerSec--;
                if (timerSec == 0 && onPlace) {
                    CrashlyticsLogger.logDebug("skatService", "Таймер ожидания истек. wait_autostart"+skatService.preferences.getString("wait_autostart", "0"));
                    // The preference is a string flag: "1" starts paid waiting at once, any other
                    // value or a missing one ("0") only records that the wait ran out.
                    if (skatService.preferences.getString("wait_autostart", "0").equals("1")) {
                        CrashlyticsLogger.logDebug("skatService", "Сработал автоматический таймер платного ожидания");
                        skatService.startClientWaiting();
                    } else {
                        autoStartExpired = true;
                        saveState();
                    }

                }
            } else {
                timerSec = 0;
                return;
            }

            if (timerSec == 0 && activeOrder!=null && !activeOrder.isAssigned()) {
                CrashlyticsLogger.logDebug("skatService", "Таймаут установки времени");
            }

            // Saves on every second tick; in Java -4 % 2 is 0, so saving goes on past zero, for
            // example at 2, 0, -2.
            if (timerSec % 2 == 0)
                saveState();

            // Each active tick sends the new remaining seconds; inactive ticks return earlier and
            // send nothing.
            skatService.sendTaximeterUpdate(timerSec);
        }
    }
}
