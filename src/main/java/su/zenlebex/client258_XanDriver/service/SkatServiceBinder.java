/*
 * Exposes the running SkatService to app screens through the Android Binder interface
 * ISkatService.Stub. Each method reads or changes the shared SkatService fields (order state,
 * taximeter, database, preferences, callback lists), sends a text packet to the dispatch server
 * through the current connection, or does both. Many methods that change the active order hold the
 * orderState monitor, so the order, its timer and its saved state change together, and some of
 * them call other binder methods while holding it. Listener registration removes the callback
 * before adding it, so registering twice leaves one entry, and some registrations push the current
 * state at once. Packets start with "$", separate fields with ";", and are formatted with
 * Locale.ENGLISH so decimals use a dot.
 */
package su.zenlebex.client258_XanDriver.service;

import android.location.Location;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.Region;
import su.zenlebex.client258_XanDriver.model.Server;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.model.data.ArticleData;
import su.zenlebex.client258_XanDriver.model.data.ChannelInfo;
import su.zenlebex.client258_XanDriver.model.data.ExtraRecord;
import su.zenlebex.client258_XanDriver.model.data.OrderData;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.taxometr.TaxometrResult;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.MessageSender;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

/**
 * Calls can arrive on Binder pool threads, so code that touches the active order synchronizes on
 * skatService.orderState instead of relying on a single caller thread.
 */
public class SkatServiceBinder extends ISkatService.Stub {
    /**
     * The service every method reads and changes. It is set in the constructor and not reassigned
     * anywhere in this class.
     */
    SkatService skatService;

    public SkatServiceBinder(SkatService skatService) {
        this.skatService = skatService;
    }

    @Override
    public PendingOrder removePendingOrder(int id) {
        // Delegates to the service, which decides what to remove and returns the removed pending
        // order, or whatever it yields when none matches.
        return skatService.removePendingOrder(id);
    }

    @Override
    public void registerOrdersListener(SkatOrdersCallback callback) throws RemoteException {
        // A null callback is ignored. Unregistering first means a callback registered twice is
        // held once, and the finally block still registers it if the unregister call throws.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register orders callback");
        try {
            skatService.freeOrderCallbacks.callbacks.unregister(callback);
        } finally {
            skatService.freeOrderCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void unregisterRegionCarsListener(RegionCarsCallback callback) throws RemoteException {
        // Exceptions from unregistering are swallowed, so removing a callback that was never
        // added, or removing one twice, reports nothing to the caller.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister region cars callback");
        try {
            skatService.regionCarsCallbacks.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public void registerRegionsListener(RegionsCallback callback) throws RemoteException {
        // Same unregister-then-register pattern. After that the new listener is brought up to date
        // at once, and RemoteExceptions from these direct calls propagate to the caller.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register regions callback");
        try {
            skatService.regionCallbacks.callbacks.unregister(callback);
        } finally {
            skatService.regionCallbacks.callbacks.register(callback);
        }
        // The current region is reported first (with the last status), or a cleared notice if none
        // is chosen. Only then is the list delivered, and it is null when regions have not been
        // loaded yet.
        Integer regionId = skatService.currentRegionId;
        if (regionId != null) {
            callback.onRegionSelected(regionId, skatService.lastStatus);
        } else {
            callback.onRegionsCleared();
        }

        callback.onRegionsLoaded(getRegions());
    }

    @Override
    public void clearLocationCache() {
        // Clears the service's stored location data; clearRoute makes the same call.
        skatService.clearLocationCache();
    }

    @Override
    public void rejectOrder(int id) throws RemoteException {
        // Prefix inserted after "$". With orderAccepted the packet becomes
        // "$EXCHANGEORDERRJCT;12;MANUAL", otherwise "$RJCT;12;MANUAL" for id 12.
        String a = "";
        if (skatService.orderAccepted) {
            a = "EXCHANGEORDER";
        }
        CrashlyticsLogger.logDebug("RJCT", "Отклоняем заказ [B]");
        // An on-the-run order with the same id is cancelled through onTheRunManager and the method
        // returns without sending any packet or touching stored orders. equals is called with the
        // boxed id.
        if (skatService.onTheRunManager.isOnTheRun() && skatService.onTheRunManager.getCurrentOrder().getId().equals(id)) {
            skatService.onTheRunManager.cancelOnTheRun();
            return;
        }
        Integer orderId;
        // The reject packet is sent for any id, whether or not that order is the active one.
        sendPacket(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", a, id));

        Order activeOrder = skatService.orderState.activeOrder;
        if (activeOrder != null) {
            orderId = activeOrder.getId();
        } else {
            orderId = null;
        }
        // Without the "cmd.rjct.response" server feature, the client clears the matching active
        // order itself right away. With the feature, no local cleanup happens in this method.
        if (orderId != null && id == orderId && !hasServerFeature("cmd.rjct.response")) {
            skatService.orderState.clearActiveOrder();
            skatService.orderState.stopTimer();
            // Screen and page go back to 1 before saveState, so the saved state already holds the
            // reset values when it is written.
            skatService.screenNumber = 1;
            skatService.orderState.currentPage = 1;
            skatService.orderState.saveState();
            // A null distance is passed to finish, the same value completeTrip passes when it gets
            // no positive distance.
            skatService.taximeter.finish(null);
        }
        if (!hasServerFeature("cmd.rjct.response")) {
            // The stored order is deleted even when it was not the active one, unless the server
            // announces the reject-response feature.
            skatService.database.orders.delete(id);
        }
    }

    @Override
    public void registerTaximeterListener(SkatTaximeterCallback callback) throws RemoteException {
        // Registers a taximeter listener with the unregister-then-register pattern. Unlike the
        // regions listener, no current state is pushed.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register taximeter callback");
        try {
            skatService.taximeterCallbacks.callbacks.unregister(callback);
        } finally {
            skatService.taximeterCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public String getStatusText(boolean receiption) throws RemoteException {
        // The flag is passed unchanged to the taximeter, which builds the text.
        return skatService.taximeter.buildStatusText(receiption);
    }

    @Override
    public void unregisterArticlesListener(ArticlesCallback callback) throws RemoteException {
        // Removes an articles listener and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister articles callback");
        try {
            skatService.articleListeners.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public void registerArticlesListener(ArticlesCallback callback) throws RemoteException {
        // After registration, the stored articles are read on a new thread, so this binder call
        // returns before the callback receives the list.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register articles callback");
        try {
            skatService.articleListeners.callbacks.unregister(callback);
        } finally {
            skatService.articleListeners.callbacks.register(callback);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Article> articles = new ArrayList<Article>();
                // Each database record is wrapped in an Article. An empty table delivers an empty
                // list, not null.
                for (ArticleData article : skatService.database.articles.getAll()) {
                    articles.add(new Article(article));
                }
                try {
                    callback.onArticlesReceived(articles);
                } catch (RemoteException e) {
                    // A failed delivery is only printed; the listener stays registered.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void pauseNotStartedReminder() {
        // Pauses the not-started reminder held by the service.
        skatService.notStartedNotificator.pause();
    }

    @Override
    public void clearBusy() throws RemoteException {
        // Only the local flag is cleared and no packet is sent. setBusy, by contrast, sends a
        // packet and leaves this flag alone.
        skatService.busy = false;
    }

    @Override
    public void registerCommandListener(SkatCommandCallback callback) throws RemoteException {
        // Command listeners live directly in remoteCallbacks, not in a wrapper's callbacks field.
        // An unregister failure is printed and registration still goes ahead.
        if (callback != null) {
            CrashlyticsLogger.logDebug("skat", "Регистрируем command callback");
            try {
                skatService.remoteCallbacks.unregister(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            skatService.remoteCallbacks.register(callback);
        }
    }

    @Override
    public void activateNextOrder() throws RemoteException {
        // Takes the next confirmed order from the database. The taximeter is reset before
        // processOrder so readings from a previous trip do not carry over. With no such order, the
        // service proposes a profile instead.
        Order o = skatService.database.orders.getNextConfirmedOrder();
        if (o != null) {
            skatService.taximeter.reset();
            skatService.processOrder(o, true);
        } else {
            skatService.proposeProfile();
        }
    }

    @Override
    public String getActiveOrderAddresses() throws RemoteException {
        Order order = skatService.orderState.activeOrder;
        // Returns "pickupAddress;destination;note". An empty string comes back when there is no
        // active order or when it has no pickup place.
        if (order == null) {
            return "";
        }
        String toAddress;
        CrashlyticsLogger.logDebug("skat", "Текущий заказ: " + order.getId());
        Place place = order.getFrom();
        if (place == null) {
            return "";
        }
        Place to = order.getTo();
        if (to != null) {
            // Street and house are joined with ", " and nulls are skipped, so street "Lenina" with
            // a null house gives "Lenina". A missing destination leaves the middle field empty.
            toAddress = Joiner.on(", ").skipNulls().join(to.getStreet(), to.getHouse());
        } else {
            toAddress = "";
        }
        // String.format prints a null note as "null", so the third field reads "null" when the
        // order has no note.
        return String.format("%s;%s;%s", place.formatAddress(skatService), toAddress, order.getNote());
    }

    @Override
    public List<Rate> getRates() throws RemoteException {
        List<Rate> rv = new ArrayList<Rate>();
        // Hidden rates are left out. The active order's own tariff is then appended through its
        // original Rate, if it is available and not already in the list by equals.
        for (Rate r : skatService.taximeter.getRates()) {
            if (!r.isHidden()) {
                rv.add(r);
            }
        }
        // getCurrentOrder also refreshes the active order's total fare when the taximeter is
        // running.
        Order order = getCurrentOrder();
        if (order != null) {
            Rate rate = order.getTariff();
            if (rate != null) {
                if (rate.isAvailable() && !rv.contains(rate.getOriginal())) {
                    // Adding current tariff only if it's available
                    rv.add(rate.getOriginal());
                }
            }
        }

        return rv;
    }

    @Override
    public int getScreenNumber() throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Запрошен номер экрана " + skatService.screenNumber);
        // Returns the screen index that the reject paths reset to 1.
        return skatService.screenNumber; // номер экрана
    }

    @Override
    public void registerInRegion(int id) throws RemoteException {
        // Without a last location both coordinates stay 0.0.
        double latitude = 0.0D;
        double longitude = 0.0D;
        if (skatService.lastLocation != null) {
            longitude = skatService.lastLocation.getLongitude();
            latitude = skatService.lastLocation.getLatitude();
        }
        // Latitude comes before longitude with six decimals, e.g. "$REG;7;55.750000;37.620000".
        // $ALERT uses the opposite order.
        sendPacket(String.format(Locale.ENGLISH, "$REG;%d;%f;%f", id, latitude, longitude));
    }

    @Override
    public void finishOrder(int id) throws RemoteException {
        // When the id is the active order, the order goes through completeTrip with distance 0
        // (the taximeter's own reading), voice playback on, and no interrupt.
        if (skatService.hasActiveOrder()) {
            if (skatService.orderState.activeOrder.getId() == id) {
                completeTrip(0, false, false);
                return;
            }
        }
        // Any other id is loaded from the database and handed to finishOrderWithSave.
        Order order = skatService.database.orders.getOrderById(id);
        skatService.finishOrderWithSave(order, false);
    }

    @Override
    public void requestOrderStatus(int orderId) {
        // Asks the server for one order's status, e.g. "$GETORDSTATUS;15". The answer is handled
        // elsewhere in the service.
        sendPacket("$GETORDSTATUS;" + orderId);
    }

    @Override
    public void changeRate(int mode) throws RemoteException {
        // Ignored without an active order. The rate is found by mode and applied, and the id the
        // taximeter actually holds is stored, saved and sent as "$CHRATE;orderId;rateId".
        synchronized (skatService.orderState) {
            if (!skatService.hasActiveOrder()) {
                return;
            }
            skatService.taximeter.setRate(skatService.taximeter.findRate(mode));
            skatService.orderState.setOrderValue(skatService.taximeter.getRateId());
            skatService.orderState.saveState();
            sendPacket(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", skatService.orderState.activeOrder.getId(), skatService.taximeter.getRateId()));
        }
    }

    @Override
    public void cancelOrder(int orderId) throws RemoteException {
        // Without an active order nothing is sent. The argument is sent as the second field after
        // the active order's id, e.g. active 12 with argument 3 gives "$CMPLT;12;3".
        synchronized (skatService.orderState) {
            if (!skatService.hasActiveOrder()) {
                return;
            }
            Order o = skatService.orderState.activeOrder;
            // A tagged order with a negative id only exists locally, so the method returns with no
            // packet and no state change.
            if (o.isTagged() && o.getId() < 0) {
                CrashlyticsLogger.logDebug("skat", "Заказ прямой, еще не имеет идентификатора, не отправляем CMPLT");
                return;
            }
            sendPacket(String.format(Locale.ENGLISH, "$CMPLT;%s;%d", o.getId(), orderId));
            // For non-cash orders the packet is sent but local order state is kept. Cash orders
            // are reset and saved.
            if (skatService.orderState.activeOrder.isNoncash()) {
                return;
            }
            skatService.orderState.resetOrder();
            skatService.orderState.saveState();
        }
    }

    @Override
    public Order reportPreorderOnPlace(int orderId) throws RemoteException {
        // Activates the preorder and marks it on place, all under the orderState lock. The
        // $ONPLACE packet goes out after the lock is released.
        Order order;
        Integer id;
        synchronized (skatService.orderState) {
            // lastOrderId is cleared before activation. If no order is active afterwards, null
            // is returned and $ONPLACE is not sent.
            skatService.lastOrderId = null;
            skatService.activatePreorder(orderId);
            if (!skatService.hasActiveReservedOrder()) {
                return null;
            }
            order = getCurrentOrder();
            id = order.getId();
            // Status is set to 3 and saved before setOnPlace and the timer change. A second
            // saveState at the end persists the reset, waiting taximeter.
            order.setStatus(3);
            skatService.orderState.saveState();
            skatService.orderState.setOnPlace();
            // Arrival minutes become seconds for the timer; 5 minutes gives 300.
            skatService.orderState.startOrderTimer(skatService.taximeter.getArrivalMinutes() * 60);
            skatService.taximeter.reset();
            skatService.taximeter.startWaiting();
            skatService.orderState.saveState();
        }
        sendPacket(String.format(Locale.ENGLISH, "$ONPLACE;%s", id));
        return order;
    }

    @Override
    public void requestRegions() throws RemoteException {
        CrashlyticsLogger.logInfo("skat", "принят запрос на загрузку районов");
        // autoRegistering is set before the request. The packet is dropped silently by sendPacket
        // when there is no connection.
        skatService.autoRegistering = true;
        sendPacket("$GETRGNS");
    }

    @Override
    public void syncOrder() throws RemoteException {
        // First re-finishes the order chosen through setCurrentOrderId (or found below). Then,
        // under the lock, the active order is saved, completed with a tariff if it lacks one, and
        // passed to finishOrder.
        CrashlyticsLogger.logDebug("skat", "orderSyncRequest");
        // With protocol "0" and no chosen id, the first active stored order becomes
        // lastOrderId. An empty list leaves it null.
        if (skatService.preferences.getString("new_resord_protocol", "0").equals("0")) {
            if (skatService.lastOrderId == null) {
                List<OrderData> orderDatas = skatService.database.orders.getActiveOrders();
                skatService.lastOrderId = orderDatas.size() > 0 ? orderDatas.get(0).getId() : null;
            }
        }
        if (skatService.lastOrderId != null) {
            // A missing database record is skipped without error.
            OrderData orderData = skatService.database.orders.get(skatService.lastOrderId);
            if (orderData != null) {
                Order order = new Order(orderData);
                skatService.finishOrder(order);
            }
        }

        Order order;
        synchronized (skatService.orderState) {
            order = skatService.orderState.activeOrder;
            CrashlyticsLogger.logDebug("skat", "Запрос синхронизации заказа с activity");
            // Returns early when no order is active. The lastOrderId step above has already run by
            // then.
            if (order == null) {
                CrashlyticsLogger.logDebug("skat", "Активного заказа нет, синхронизацию не выполняем");
                return;
            }
            if (order.hasPositiveId()) {
                CrashlyticsLogger.logDebug("skat", "Сихронизируем заказ с активити. Номер " + skatService.orderState.activeOrder.getId());
            }
            CrashlyticsLogger.logDebug("skat", "Детали отправлены, анализируем тариф");
            skatService.orderState.saveState();
            // This copy of the arrival minutes is what reportActiveOrderOnPlace later multiplies
            // by 60 for its timer.
            skatService.arrivalMinutes = skatService.taximeter.getArrivalMinutes();
            Order o = skatService.orderState.activeOrder;
            if (o != null) {
                o.getStatus();
            }
            // An order with no tariff takes the taximeter's current one before it is passed on.
            if (!order.hasTariff()) {
                order.setTariff(skatService.taximeter.getCurrentTariff());
            }
            skatService.finishOrder(order);
        }
    }

    @Override
    public List<Order> getFinishedOrders() throws RemoteException {
        // Wraps each finished order record from the database in an Order. An empty history gives
        // an empty list.
        List<OrderData> history = skatService.database.orders.getFinishedOrders();
        List<Order> orders = new ArrayList<Order>();
        for (OrderData orderData : history) {
            orders.add(new Order(orderData));
        }
        return orders;
    }

    @Override
    public void requestReceipt(int id) {
        // Goes through sendToServer rather than sendPacket, e.g. "$ORDERCHECK;15". The
        // two-argument overload also adds a cash flag.
        skatService.sendToServer(String.format(Locale.ENGLISH, "$ORDERCHECK;%d", id));
    }

    @Override
    public void reportOnPlace(int orderId) throws RemoteException {
        Order order = null;
        // Acts only when no order is active or the active order has this id. A different active
        // order makes the call do nothing.
        if (skatService.hasActiveOrder()) {
            order = skatService.orderState.activeOrder;
        }
        if (order == null || order.getId().equals(orderId)) {
            if (order == null) {
                // With nothing active, the order is looked up in the database, and an unknown id
                // ends the call.
                order = skatService.database.orders.getOrderById(orderId);
                if (order == null) {
                    return;
                }
            }
            // Reserved orders take the on-place path of reportPreorderOnPlace. Others are made active if
            // nothing is, then marked on place through reportActiveOrderOnPlace.
            if (order.hasReservation()) {
                reportPreorderOnPlace(orderId);
            } else {
                // A non-reserved order is activated here, with a fresh taximeter, only if nothing
                // became active in between.
                if (!skatService.hasActiveOrder()) {
                    skatService.taximeter.reset();
                    skatService.processOrder(order, true);
                }
                reportActiveOrderOnPlace();
            }
        }
    }

    @Override
    public void checkLoginPrompt() throws RemoteException {
        // Logs both conditions, e.g. "true && true" when a prompt is due.
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Запрос логина " + skatService.preferences.getBoolean("asklogin", false) + " && " + !skatService.authStatus);
        // The prompt fires only when the "asklogin" preference is on and setCredentials has not
        // yet set authStatus.
        if (skatService.preferences.getBoolean("asklogin", false) && !skatService.authStatus) {
            CrashlyticsLogger.logDebug("SkatServiceBinder", "Запрос логина");
            // Every listener is notified and an exception from one does not stop the loop; the
            // broadcast is finished afterwards.
            for (SkatStatusCallback callback : skatService.statusCallbacks.getBroadcastItems()) {
                try {
                    callback.onLoginRequired();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            skatService.statusCallbacks.finishBroadcast();
        }
    }

    @Override
    public List<GlobalExtra> getGlobalExtras() {
        // Returns the service's list of global extras without filtering.
        return skatService.getGlobalExtras();
    }

    @Override
    public void activateOrder(Order order) throws RemoteException {
        CrashlyticsLogger.logInfo("skat", "Устанавливаем активный заказ");
        // Unlike activateNextOrder, the taximeter is not reset before processOrder.
        skatService.processOrder(order, true);
    }

    @Override
    public void registerPromisedPaymentsListener(PromisedPaymentsCallback callback) {
        // Registers the listener with the usual pattern and then asks the server whether promised
        // payments are allowed. The reply reaches the listener through other service code.
        if (callback == null) {
            return;
        }
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register PromisedPayments callback");
        try {
            skatService.promisedPaymentCallbacks.callbacks.unregister(callback);
        } finally {
            skatService.promisedPaymentCallbacks.callbacks.register(callback);
        }
        skatService.sendToServer("$PROMISEDPAYMENTALLOWED");
    }

    @Override
    public boolean isServerVersionAtLeast(String version) {
        // version must be a semantic-version string such as "2.1.0", which is compared with the
        // server's version; equal versions count as at least.
        com.github.zafarkhaja.semver.Version ver = com.github.zafarkhaja.semver.Version.valueOf(version);
        return skatService.serverVersion.greaterThanOrEqualTo(ver);
    }

    @Override
    public String sendCommand(String service, String argument) throws RemoteException {
        // Passes service name and argument to the service and returns its reply string.
        return skatService.sendCommand(service, argument);
    }

    @Override
    public void takeFreeOrder(int id) {
        // While an active order has any status other than 4, notification 100 is shown and the
        // free order is not requested.
        Order order = skatService.getActiveOrder();
        if (order != null) {
            if (order.getStatus() != 4) {
                skatService.showNotification(100, skatService.getString(R.string.next_order_only_on_process));
                return;
            }
        }
        // Requests the free order, e.g. "$FORD;42".
        skatService.sendToServer("$FORD;" + id);
    }

    @Override
    public void requestSmsTemplates() throws RemoteException {
        CrashlyticsLogger.logInfo("skat", "принят запрос на загрузку шаблонов сообщений");
        // The request flag is set even when disconnected. The packet itself is sent only while
        // connected.
        skatService.smsTemplatesRequested = true;
        if (skatService.connected.get()) {
            sendPacket("$GETSMSTMPLTS");
        }
    }

    /**
     * send $ALERT with current (or zero) location
     */
    @Override
    public void sendAlert() throws RemoteException {

        // With no location the alert carries "0;0".
        if (skatService.lastLocation == null) {
            sendPacket("$ALERT;0;0");
        } else {
            // Longitude comes first here, e.g. "$ALERT;37.620000;55.750000", the reverse of $REG.
            sendPacket(String.format(Locale.ENGLISH, "$ALERT;%f;%f", skatService.lastLocation.getLongitude(), skatService.lastLocation.getLatitude()));
        }
    }

    @Override
    public boolean isAutoAccept() {
        // Reads the atomic flag that setAutoAccept writes.
        return skatService.autoAccept.get();
    }

    @Override
    public List<OrderExtra> updateExtras(List<OrderExtra> extras) throws RemoteException {
        // Returns null without an active order. Otherwise each extra is enriched from its stored
        // record, applied to the order, sent if the server knows the order, and the order is
        // re-finished.
        Order order = skatService.orderState.activeOrder;
        if (order == null) {
            return null;
        }
        CrashlyticsLogger.logDebug("skat", "Текущий заказ: " + order.getId());
        for (OrderExtra extra : extras) {
            int extraId = extra.getExtraId();
            ExtraRecord extraRecord = skatService.database.extras.get(extraId);
            // Extras with no stored record are kept in the list but get no global extra or rate.
            if (extraRecord == null) continue;

            extra.setGlobalExtra(new GlobalExtra(extraRecord));

            // A record with no rate id keeps its global extra but gets no Rate, and a rate id the
            // taximeter cannot find leaves the rate unset.
            Integer rateId = extraRecord.rateId;
            if (rateId == null) {
                continue;
            }

            Rate rate = skatService.taximeter.findRate(rateId);
            if (rate != null) {
                extra.setRate(rate);
            }
        }
        // When the taximeter is running on this same order, its applyExtras result is stored
        // instead of the raw list, so the returned extras may differ from the input.
        if (skatService.taximeter.isRunning() && skatService.orderState.activeOrder.getId().equals(order.getId())) {
            order.setExtras(skatService.taximeter.applyExtras(extras));
        } else {
            order.setExtras(extras);
        }
        JSONArray json = new JSONArray();
        for (OrderExtra extra : extras) {
            json.put(extra.toJson());
        }
        // Only orders with a positive id get "$SETEXTRAS;id;[...]". Local orders with negative ids
        // keep the extras on the device only.
        if (order.hasPositiveId()) {
            sendPacket(String.format(Locale.ENGLISH, "$SETEXTRAS;%s;%s", order.getId(), json.toString()));
        }
        skatService.finishOrder(order);
        return order.getExtras();
    }

    @Override
    public void setAutoAccept(boolean autoAccept) {
        // Stores the flag in the service's atomic field.
        skatService.autoAccept.set(autoAccept);
    }

    @Override
    public void requestRegionCars(int id) {
        // Requests the car list for a region, e.g. "$CARLS;7". Results go to region-cars listeners
        // elsewhere.
        skatService.sendToServer(String.format(Locale.ENGLISH, "$CARLS;%d", id));
    }

    @Override
    public int getConnectionState() throws RemoteException {
        // Returns the raw connection state; several methods here treat values below 2 as not ready
        // for server requests.
        return skatService.connectionState;
    }

    @Override
    public Article getArticleByCode(String code) {
        // Looks up by push id rather than article id and returns null when nothing matches.
        ArticleData articleData = skatService.database.articles.findByPushId(code);
        if (articleData != null) {
            return new Article(articleData);
        }
        return null;
    }

    @Override
    public void resumeTaximeter() throws RemoteException {
        // Resumes the taximeter with no check on the active order.
        skatService.taximeter.resume();
    }

    @Override
    public void rejectActiveOrder() throws RemoteException {
        Integer rejectedId;
        synchronized (skatService.orderState) {
            if (!skatService.hasActiveOrder()) {
                return;
            }
            String a = "";
            rejectedId = skatService.orderState.activeOrder.getId();
            if (skatService.orderAccepted) {
                a = "EXCHANGEORDER";
            }
            CrashlyticsLogger.logDebug("RJCT", "Отклоняем заказ [A]");
            // The EXCHANGEORDER prefix again depends on orderAccepted, e.g.
            // "$EXCHANGEORDERRJCT;12;MANUAL".
            sendPacket(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", a, rejectedId));
            if (!hasServerFeature("cmd.rjct.response")) {
                skatService.orderState.clearActiveOrder();
                skatService.orderState.stopTimer();
                skatService.screenNumber = 1;
                skatService.orderState.currentPage = 1;
                skatService.orderState.saveState();
                skatService.taximeter.finish(null);
            }
        }
        // rejectedId was read under the lock, so the removal targets the rejected order even if another
        // order has become active since.
        if (!hasServerFeature("cmd.rjct.response")) {
            skatService.database.orders.delete(rejectedId);
        }
    }

    @Override
    public List<Order> getActiveOrders() throws RemoteException {
        // Wraps each active order record from the database. syncOrder and the status listener read
        // the same query.
        List<OrderData> orderDatas = skatService.database.orders.getActiveOrders();
        List<Order> orders = new ArrayList<Order>();
        for (OrderData data : orderDatas) {
            orders.add(new Order(data));
        }
        return orders;
    }

    @Override
    public void registerLocationListener(SkatLocationCallback callback) throws RemoteException {
        // After registration the last fix is pushed at once, but only while GPS reports a fix and
        // a location exists.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register extras callback");
        try {
            skatService.locationCallbacks.callbacks.unregister(callback);
        } finally {
            skatService.locationCallbacks.callbacks.register(callback);
        }
        if (skatService.gpsState.fixed && skatService.lastLocation != null) {
            // A location with no bearing is reported with bearing -1.
            callback.onLocationChanged(
                    skatService.lastLocation.getLatitude(),
                    skatService.lastLocation.getLongitude(),
                    skatService.lastLocation.hasBearing() ? skatService.lastLocation.getBearing() : -1,
                    skatService.lastLocation.getSpeed(),
                    skatService.lastLocation.getAccuracy());
        }
    }

    @Override
    public List<Profile> getProfiles() {
        // Returns the service's nearby profiles.
        return skatService.getNearbyProfiles();
    }

    @Override
    public String getSmsLog() throws RemoteException {
        // Returns the log that sendSms builds, one "phone > text" entry per line.
        return skatService.smsLog;
    }

    @Override
    public void startTrip() throws RemoteException {
        // Ignored without an active order. Playback depends on "play_hello", which defaults to
        // "1".
        synchronized (skatService.orderState) {
            if (!skatService.hasActiveOrder()) {
                return;
            }
            if (skatService.preferences.getString("play_hello", "1").equals("1")) {
                skatService.soundPlayer.playForced(skatService.soundPlayer.speaker.getHelloId());
            }

            // State is saved before the timer stops and the taximeter starts on the active order.
            // The order is then put into state 4 and listeners are updated.
            skatService.orderState.saveState();
            skatService.orderState.stopTimer();

            skatService.taximeter.startOrder(skatService.orderState.activeOrder, false);

            skatService.applyOrderStateInternal(4, true);
            skatService.dispatchOrderUpdate(skatService.orderState.activeOrder);
            if (skatService.connection != null) {
                // $ORDST carries activeOrderStatus. Tracking starts only with both a connection and
                // a location.
                sendPacket(String.format(Locale.ENGLISH, "$ORDST;%s;%s", skatService.orderState.activeOrder.getId(), skatService.activeOrderStatus));
                if (skatService.lastLocation != null) {
                    skatService.trackCurrentOrder();
                }
            }
        }
    }

    @Override
    public List<Region> getRegions() {
        // null means regions have not been loaded yet. Every region starts unhighlighted.
        if (skatService.regionsById == null) {
            // Returns null, not an empty list, when regions have not been loaded.
            return null;
        }
        List<Region> regions = new ArrayList<>(skatService.regionsById.size());
        for (Map.Entry<Integer, NamedCounter> entry : skatService.regionsById.entrySet()) {
            int id = entry.getKey();
            NamedCounter counter = entry.getValue();
            Region r = new Region();
            r.id = id;
            r.name = counter.getName();
            // The counter values are copied as they stand into cars and freeOrders.
            r.cars = counter.getAttempts();
            r.freeOrders = counter.getRetries();
            r.highlighted = false;
            regions.add(r);
        }
        return regions;
    }

    @Override
    public void callClient(int orderId) throws RemoteException {
        // A call within 10000 ms of the previous accepted one is dropped; a call 4 s after it
        // returns without sending.
        long now = new Date().getTime();
        if (now - skatService.lastUpdateTime < 10000) {
            CrashlyticsLogger.logDebug("SkatServiceBinder", "Звоним слишком часто");
            return;
        }
        // The timestamp moves only when a call passes the check, so dropped calls do not extend
        // the wait.
        skatService.lastUpdateTime = now;
        synchronized (skatService.orderState) {
            // Sends "$CLIENTCALL;15" for order 15 while holding the orderState lock.
            sendPacket(String.format(Locale.ENGLISH, "$CLIENTCALL;%s", orderId));
        }
    }

    @Override
    public PendingOrder getPendingOrder() {
        // Delegates to the service's poll of its pending order.
        return skatService.pollPendingOrder();
    }

    @Override
    public void registerFiscalListener(SkatFiscalCallback callback) throws RemoteException {
        // Registers into fiscalListeners with the unregister-then-register pattern.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register fiscal callback");
        try {
            skatService.fiscalListeners.callbacks.unregister(callback);
        } finally {
            skatService.fiscalListeners.callbacks.register(callback);
        }
    }

    @Override
    public Order getOrder(int id) throws RemoteException {
        // The taximeter's live order is returned directly when it has this id and its status is
        // not above ninety per StatusChecks. Otherwise the stored copy is used.
        Order o = skatService.taximeter.getOrder();
        if (o != null && !StatusChecks.isAboveNinety(o.getStatus()) && o.getId() != null) {
            if (o.getId() == id) {
                return o;
            }
        }
        // Returns null for an unknown id.
        Order toSend = skatService.database.orders.getOrderById(id);
        if (toSend == null) {
            return null;
        }
        // restore missing extra info
        if (toSend.hasExtras()) {
            // Extras with a non-zero id and no global extra get it filled in from the service.
            for (OrderExtra extra : toSend.getExtras()) {
                if (extra.getExtraId() != 0 && extra.getGlobalExtra() == null) {
                    extra.setGlobalExtra(skatService.getGlobalExtra(extra.getExtraId()));
                }
            }
        }
        // Only the order the running taximeter is metering gets its total fare refreshed from it.
        if (skatService.taximeter.isRunning() && skatService.orderState.activeOrder.getId().equals(toSend.getId())) {
            // currently calculated order
            toSend.setTotalFare(skatService.taximeter.getTotalFare());
        }
        return toSend;
    }

    @Override
    public boolean hasServerFeature(String code) {
        // Exact, case-sensitive match against the feature codes the server announced.
        return skatService.serverFeatures.contains(code);
    }

    @Override
    public String getTaximeterSummary() throws RemoteException {
        // Returns the taximeter's summary text unchanged.
        return skatService.taximeter.getSummary();
    }

    @Override
    public void requestAssignedOrders() throws RemoteException {
        // Below connection state 2, orders are reloaded from the device only. When connected, the
        // request type depends on whether the server offers "rq.reservlists".
        if (skatService.connectionState < 2) {
            skatService.reloadOrders();
        } else {
            if (!skatService.hasServerFeature("rq.reservlists")) {
                sendPacket("$GETRESORDS2");
            } else {
                skatService.sendCommand("GETATTACHED", "");
            }
        }
    }

    @Override
    public Article getArticle(int articleId) {
        // Returns the stored copy, or null, and always asks the server for a fresh copy with
        // "$ADSITEM;id". The answer is not awaited here.
        ArticleData articleData = skatService.database.articles.get(articleId);
        Article article = null;
        if (articleData != null) {
            article = new Article(articleData);
        }
        skatService.sendToServer(String.format("$ADSITEM;%s", articleId));
        return article;
    }

    @Override
    public void confirmReservedOrder(int id) throws RemoteException {
        // Flag 1 confirms, e.g. "$CFRMRESORD;15;1". declineReservedOrder sends 0.
        sendPacket(String.format(Locale.ENGLISH, "$CFRMRESORD;%d;1", id));
    }

    @Override
    public int getTimerSeconds() throws RemoteException {
        // Reads the remaining timer seconds from order state.
        return skatService.orderState.getTimerSeconds();
    }

    @Override
    public void unregisterStatusListener(SkatStatusCallback callback) throws RemoteException {
        // Removes a status listener and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister status callback");
        try {
            skatService.statusCallbacks.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public void flushChannel(final ChatChannel channel) {
        // The chat manager runs on a new thread, so the call returns before flushing finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                skatService.chatManager.flushChannel(channel);
            }
        }).start();
    }

    @Override
    public void clearArticles() {
        // Deletes every stored article.
        skatService.database.articles.clear();
    }

    @Override
    public void confirmChainedOrder(int orderId, int minutes) throws RemoteException {
        // Confirms the on-the-run order with the given minutes and sets autoRegistering.
        CrashlyticsLogger.logInfo("skat", "Привязываем заказ вдогонку");
        skatService.onTheRunManager.confirmOnTheRun(minutes);
        skatService.database.orders.getNextConfirmedOrder();
        skatService.autoRegistering = true;
    }

    @Override
    public List<Order> getReadyOrders() {
        // Wraps each ready order record from the database.
        List<OrderData> orderDatas = skatService.database.orders.getReadyOrders();
        List<Order> orders = new ArrayList<Order>();
        for (OrderData data : orderDatas) {
            orders.add(new Order(data));
        }
        return orders;
    }

    @Override
    public void refreshState() throws RemoteException {
        // Asks the service to broadcast its state to listeners.
        skatService.broadcastState();
    }

    @Override
    public void unregisterLocationListener(SkatLocationCallback callback) throws RemoteException {
        // Removes a location listener and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister extras callback");
        try {
            skatService.locationCallbacks.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public void hidePreorderInMessage() throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Отключаем показ предварительного заказа в сообщении");
        // Sets the flag to false and sends nothing to the server.
        skatService.showPreorderInMessage = false;
    }

    @Override
    public Order getCurrentOrder() {
        // When the taximeter is running, the active order's fare is refreshed before the service's
        // active order is returned.
        if (skatService.taximeter.isRunning()) {
            Order activeOrder = skatService.orderState.activeOrder;
            if (activeOrder != null) {
                activeOrder.setTotalFare(skatService.taximeter.getTotalFare());
            }
        }
        return skatService.getActiveOrder();
    }

    @Override
    public void setCurrentOrderId(int id) throws RemoteException {
        // Stored for syncOrder, which re-finishes this order on its next run. clearCurrentOrderId
        // sets it back to null.
        skatService.lastOrderId = id;
    }

    @Override
    public void requestRates() throws RemoteException {
        CrashlyticsLogger.logInfo("skat", "принят запрос на загрузку тарифов");
        // The subscription flag is set even when disconnected; "$GETRTS" goes out only while
        // connected.
        skatService.ratesSubscribed = true;
        if (skatService.connected.get()) {
            sendPacket("$GETRTS");
        }
    }

    @Override
    public List<String> getCredentials() throws RemoteException {
        // Returns the credentials the current connection holds.
        return skatService.connection.getCredentials();
    }

    @Override
    public void unregisterRegionsListener(RegionsCallback callback) {
        // Removes a regions listener and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister regions callback");
        try {
            skatService.regionCallbacks.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public void requestReceipt(int orderId, boolean isCash) {
        // isCash true sends "0" and false sends "1", e.g. "$ORDERCHECK;5;0".
        skatService.sendToServer(String.format(Locale.ENGLISH, "$ORDERCHECK;%d;%s", orderId, isCash ? "0" : "1"));
        // Every fiscal callback receives the order id, and the broadcast is finished afterwards.
        for (SkatFiscalCallback callback : skatService.fiscalCallbacks.getBroadcastItems()) {
            try {
                callback.onFiscalCode(orderId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        skatService.fiscalCallbacks.finishBroadcast();
    }

    /**
     * Removes a subscription using the id that subscribeEvent returned.
     */
    @Override
    public void unsubscribeEvent(String eventName, int eventCode, long subscriptionId) {
        skatService.eventBus.unlisten(eventName, eventCode, subscriptionId);
    }

    @Override
    public void sendPacket(String s) {
        // A null packet or a missing connection drops the packet silently. The connection is read
        // once into a local, so the null check and the send use the same object.
        if (s != null) {
            ConnectionInterface connection = skatService.connection;
            if (connection != null) {
                connection.sendPacket(s);
            }
        }
    }

    @Override
    public void cancelNotification(int id) {
        // Delegates cancellation of the notification id to the service.
        skatService.cancelNotification(id);
    }

    @Override
    public void sendPacketWithArgs(final String name, final String[] args) {
        // As with sendPacket, nothing is sent without a name or a connection.
        if (name != null) {
            ConnectionInterface connection = skatService.connection;
            if (connection != null) {
                connection.sendPacketWithArgs(name, args);
            }
        }
    }

    @Override
    public void setBusy(boolean busy) throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Запрашиваем смену статуса busy=" + busy);
        // true sends state 3 and false sends state 0. The local busy flag is not changed here.
        if (busy) {
            sendPacket("$SETBUSYSTATE;3");
        } else {
            sendPacket("$SETBUSYSTATE;0");
        }
    }

    @Override
    public void startTrip(int orderId) throws RemoteException {
        // Only one active order is allowed. A different active id makes the call throw
        // RemoteException, while the same id goes straight to startTrip.
        if (skatService.hasActiveOrder()) {
            if (skatService.orderState.activeOrder.getId() != orderId) {
                throw new RemoteException("One active order supported only");
            }
        } else {
            // With nothing active, the order is loaded from the database and activated with a
            // fresh taximeter before the shared startTrip runs.
            skatService.taximeter.reset();
            Order order = skatService.database.orders.getOrderById(orderId);
            skatService.processOrder(order, true);
        }
        startTrip();
    }

    @Override
    public void clearOrders() throws RemoteException {
        // Deletes every stored order.
        skatService.database.orders.clear();
    }

    @Override
    public double completeTrip(double distanceKm, boolean silent, boolean interrupt) throws RemoteException {
        // A positive distance overrides the measured one. 0 or less passes null, e.g. 12.5 is used
        // as 12.5 and 0 leaves the taximeter's reading.
        Double kilometers = null;
        if (distanceKm > 0) {
            kilometers = distanceKm;
        }
        TaxometrResult result = skatService.taximeter.finish(kilometers);
        // Every path returns this payable amount as a double, including when no order is active.
        BigDecimal calculatedPrice = result.getPayableAmount();
        // Unless silent, a playlist is built: a price phrase plus amount phrases when "play_price"
        // is on and the amount is above zero, then a thank-you when "play_thank" is on.
        if (!silent) {
            List<Integer> phrases = new ArrayList<>();
            if (skatService.preferences.getString("play_price", "1").equals("1")) {
                if (calculatedPrice.signum() > 0) {
                    skatService.preferences.getString("currency", "rur");
                    phrases.add(skatService.soundPlayer.speaker.getPriceId());
                    phrases.addAll(skatService.soundPlayer.speaker.getAmountIds(calculatedPrice.doubleValue()));
                }
            }
            if (skatService.preferences.getString("play_thank", "1").equals("1")) {
                phrases.add(skatService.soundPlayer.speaker.getThankId());
            }
            skatService.soundPlayer.playPlaylist(phrases);
        }
        // interrupt skips all order changes and only the taximeter is finished. Otherwise the
        // active order gets status 100 and the computed fare under the lock.
        if (skatService.hasActiveOrder() && !interrupt) {
            synchronized (skatService.orderState) {
                Order order = skatService.orderState.activeOrder;
                order.setStatus(100);
                order.setTotalFare(calculatedPrice);
                if (skatService.connection != null && skatService.lastLocation != null) {
                    skatService.trackCurrentOrder();
                }
                // A tagged order that is not flagged is local. It gets its minutes and fare stored
                // in its tariff (a new Rate if it has none) and is cleared and finished without
                // any packet.
                if (order.isTagged() && !order.isFlagged()) {
                    CrashlyticsLogger.logDebug("skat", "заказ был самостоятельным и не зарегистрированным на сервере");
                    order.setAssigned(true);
                    order.setDelayMinutes(skatService.taximeter.getDelayMinutes());
                    order.setWaitMinutes(skatService.taximeter.getWaitMinutes());
                    if (order.hasTariff()) {
                        order.getTariff().setFare(calculatedPrice);
                    } else {
                        Rate rate = new Rate();
                        rate.setFare(calculatedPrice);
                        order.setTariff(rate);
                    }
                    skatService.orderState.saveState();
                    skatService.orderState.clearActiveOrder();
                    skatService.finishOrder(order);
                    return calculatedPrice.doubleValue();
                } else {
                    CrashlyticsLogger.logDebug("skat", "Мониторинг самостоятельного заказа не осуществляется");
                    // Server orders are reported with the marked-up price. If formatting the
                    // details throws, the exception goes to Crashlytics and the details field is
                    // empty.
                    BigDecimal withTax = result.getPriceWithMarkup();
                    String deltaStr = "";
                    try {
                        deltaStr = skatService.taximeter.formatDetails(result.price);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Field order: id, price, delay, wait, trip minutes, distance, details, e.g.
                    // "$CMPLT;12;350;2;5;18;7;" when details are empty.
                    sendPacket(String.format(Locale.ENGLISH, "$CMPLT;%s;%s;%d;%d;%d;%d;%s", order.getId(), withTax.toPlainString(),
                            skatService.taximeter.getDelayMinutes(), skatService.taximeter.getWaitMinutes(),
                            skatService.taximeter.getTripMinutes(), skatService.taximeter.getTripDistance(),
                            deltaStr));
                    // The same values are recorded in completeOrders; payOrder removes the entry
                    // by order id.
                    skatService.completeOrders.addCompleteOrder(order.getId().toString(), withTax,
                            skatService.taximeter.getDelayMinutes(), skatService.taximeter.getWaitMinutes(),
                            skatService.taximeter.getTripMinutes(), skatService.taximeter.getTripDistance(), deltaStr);
                    // Non-cash orders stay active after completion. payOrder can later close them
                    // through closeOrder.
                    if (!order.isNoncash()) {
                        skatService.orderState.saveState();
                        // lastOrderId is cleared only when the completed order is a reserved one.
                        if (skatService.hasActiveReservedOrder()) {
                            skatService.lastOrderId = null;
                        }
                        skatService.orderState.clearActiveOrder();
                    }
                    skatService.finishOrder(order);
                }
            }
            return calculatedPrice.doubleValue();
        } else {
            CrashlyticsLogger.logDebug("skat", "!!! Текущий заказ пуст. делать дальше нечего");
            return calculatedPrice.doubleValue();
        }
    }

    @Override
    public void confirmOrder(int minutes) throws RemoteException {
        // Ignored without an active order. Minutes, confirmation time and bind minutes are written
        // to the order and database before anything is sent.
        synchronized (skatService.orderState) {
            if (!skatService.hasActiveOrder()) {
                return;
            }
            skatService.confirmMinutes = minutes;
            skatService.orderState.activeOrder.setConfirmed(new Date());
            skatService.orderState.activeOrder.setBindMinutes(minutes);
            skatService.database.orders.updateOrder(skatService.orderState.activeOrder);
            String a = "";
            if (skatService.orderAccepted)
                a = "EXCHANGEORDER";
            // Without the "cmd.cfrm.response" feature, status 2, the flag and the timer are
            // applied locally at once. With it, only the packet goes out.
            if (!hasServerFeature("cmd.cfrm.response")) {
                skatService.orderState.setOrderStatus(2);
                skatService.orderState.setOrderFlag(true);
                // minutes is in minutes and the timer takes seconds; e.g. 7 gives 420.
                skatService.orderState.startOrderTimer(minutes * 60);
                skatService.orderState.autoStartExpired = false;
                skatService.orderState.saveState();
            }
            // E.g. "$CFRM;12;7", or "$EXCHANGEORDERCFRM;12;7" when orderAccepted is set.
            sendPacket(String.format(Locale.ENGLISH, "$%sCFRM;%s;%d", a, skatService.orderState.activeOrder.getId(), minutes));
        }
    }

    @Override
    public void sendSms(String phone, String text) throws RemoteException {
        // keeps a log of sent messages, one per line
        if (skatService.smsLog.length() != 0) {
            // smsLog holds one "phone > text" entry per line, with no newline before the
            // first. For example, two sends give "111 > hi\n222 > ok".
            skatService.smsLog = skatService.smsLog + "\n" + phone + " > " + text;
        } else {
            // First entry: the log is empty, so no leading newline is added.
            skatService.smsLog = skatService.smsLog + phone + " > " + text;
        }
        // Phone and text go as separate arguments rather than being formatted into one string.
        sendPacketWithArgs("SMS", new String[]{phone, text});
    }

    @Override
    public void registerStatusListener(final SkatStatusCallback callback) {
        // After registration, a new thread gathers counts and the next order's address, then
        // pushes balance, connection, GPS, prepaid time, preorder count, tariff info and user in
        // that order.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register status callback");
        try {
            skatService.statusCallbacks.callbacks.unregister(callback);
        } finally {
            skatService.statusCallbacks.callbacks.register(callback);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int pendingCount = skatService.activeOrderCount();
                int totalCount = skatService.totalOrderCount();
                int activeCount = skatService.database.orders.getActiveOrders().size();
                Order order = skatService.database.orders.getNextConfirmedOrder();
                Place place;
                String address;
                // The address is given only for a next confirmed order that differs from the
                // current one and has a pickup place; otherwise it is null.
                if (order != null && !order.getId().equals(skatService.orderState.getOrderId()) && (place = order.getFrom()) != null) {
                    address = place.formatAddress(skatService);
                } else {
                    address = null;
                }
                try {
                    String serverMessage = skatService.balance;
                    // Balance is skipped while unknown, and so is the driver login while there is
                    // no current user.
                    if (serverMessage != null) {
                        callback.onBalance(serverMessage);
                    }
                    callback.onStateChanged(skatService.connectionState);
                    SkatService.GpsState status = skatService.gpsState;
                    callback.onGpsStatus(status.fixed, status.satellitesUsed, status.satellitesInView);
                    callback.onPrepaidTime(skatService.prepaidTime);
                    callback.onPreOrdersCount(skatService.preOrdersCount);
                    // The pending flag is true when activeOrderCount is above zero.
                    callback.onTariffApplied(totalCount, activeCount, pendingCount > 0, address);
                    User user = skatService.currentUser;
                    if (user != null) {
                        callback.onDriverLogin(user);
                    }
                } catch (RemoteException e) {
                    // A failed push is only printed; later pushes in the block are skipped.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void setCredentials(String login, String password) throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Устанавливаем логин и пароль: " + login);
        // authStatus is set before connecting, so checkLoginPrompt no longer asks for a login
        // after this call.
        skatService.authStatus = true;
        ConnectionInterface connection = skatService.connection;
        // Credentials are handed to an existing connection before connect. Without a connection,
        // connect still runs.
        if (connection != null) {
            connection.setCredentials(login, password);
        }
        skatService.connect();
    }

    @Override
    public void requestArticleList() throws RemoteException {
        // Requests the article list, "$ADSLIST".
        sendPacket("$ADSLIST");
    }

    @Override
    public void setArticleSortOrder(int order) {
        // Stores the sort order in the articles table.
        skatService.database.articles.setSortOrder(order);
    }

    @Override
    public void unregisterChatListener(SkatChatCallback callback) {
        // Removes a chat listener and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister chat callback");
        try {
            skatService.chatCallbacks.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isConnected() {
        // Reads the atomic connected flag that the request methods check.
        return skatService.connected.get();
    }

    @Override
    public Server getServer() throws RemoteException {
        // Returns the server of the current connection.
        return skatService.connection.getServer();
    }

    @Override
    public void pauseTaximeter(int orderId) throws RemoteException {
        // Pauses only when the given id is the active order; the overload with no argument pauses
        // unconditionally.
        if (skatService.hasActiveOrder() && skatService.orderState.activeOrder.getId() == orderId) {
            skatService.taximeter.pause();
        }
    }

    @Override
    public void unregisterCommandListener(SkatCommandCallback callback) {
        // Removes the listener from remoteCallbacks directly.
        skatService.remoteCallbacks.unregister(callback);
    }

    @Override
    public int[] getOrderTimeChoices() throws RemoteException {
        // The preference is a comma list, e.g. "5,10,15" gives [5, 10, 15], and an empty string
        // gives an empty array.
        String pref = skatService.preferences.getString("orderTimeChoose", "");
        if (pref.isEmpty()) {
            return new int[0];
        }
        String[] parts = pref.split(",");
        int[] times = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part must be a plain integer with no spaces, otherwise parseInt throws
            // NumberFormatException.
            times[i] = Integer.parseInt(parts[i]);
        }
        return times;
    }

    @Override
    public void markArticleRead(Article article) {
        // Marks the stored article with this id as read.
        skatService.database.articles.markRead(article.getId());
    }

    @Override
    public void unregisterTaximeterListener(SkatTaximeterCallback callback) throws RemoteException {
        // Removes a taximeter listener and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister taximeter callback");
        try {
            skatService.taximeterCallbacks.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public void unregisterFiscalListener(SkatFiscalCallback callback) throws RemoteException {
        // Removes a fiscal listener from fiscalListeners and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister fiscal callback");
        try {
            skatService.fiscalListeners.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean startOwnOrder(int rateId) throws RemoteException {
        synchronized (skatService.orderState) {
            // With "block_offline_taxometr" set to "1", an own order is refused while the
            // connection state is below 2 or the service is auto-registered.
            if (skatService.preferences.getString("block_offline_taxometr", "0").equals("1")) {
                if (skatService.connectionState < 2) {
                    return false;
                }
                if (skatService.autoRegistered) {
                    return false;
                }
            }
            Order order;
            // An active order is reused. Only when none exists is a new local order built and made
            // active.
            if (skatService.hasActiveOrder()) {
                order = skatService.orderState.activeOrder;
            } else {
                // local order not yet known to the server gets a negative id
                order = new Order();
                // The id lies from 0 down to -999, e.g. 421 becomes -421. Other code treats
                // negative ids as not yet known to the server.
                order.setId(new Random().nextInt(1000) * -1);
                order.setOriginalId(order.getId());
                order.setTagged(Boolean.TRUE);
                order.setStarted(Boolean.TRUE);
                order.setAssigned(true);
                User user = skatService.currentUser;
                if (user != null) {
                    order.setDriverId(user.getId());
                }
                order.setRegistered(new Date());
                if (skatService.currentUser != null) {
                    List<GlobalExtra> globalExtras = skatService.getGlobalExtras();
                    if (globalExtras != null && globalExtras.size() > 0) {
                        List<OrderExtra> extras = new ArrayList<>();
                        for (GlobalExtra globalExtra : globalExtras) {
                            // Only default extras available for the user's queue are copied, each
                            // given its rate and global extra when these are missing.
                            if (globalExtra.isDefault() && globalExtra.isAvailableForQueue(skatService.currentUser.getQueueId())) {
                                OrderExtra extra = globalExtra.toOrderExtra();
                                if (extra.getRateId() != null && extra.getRate() == null) {
                                    extra.setRate(skatService.taximeter.findRate(extra.getRateId()));
                                }
                                if (extra.getExtraId() > 0) {
                                    extra.setGlobalExtra(skatService.getGlobalExtra(extra.getExtraId()));
                                }
                                extras.add(extra);
                            }
                        }
                        order.setExtras(extras);
                    }
                }
                skatService.orderState.setActiveOrder(order);
            }
            // The taximeter is reset before the chosen rate is applied, and the order takes that
            // rate as its tariff.
            skatService.taximeter.reset();
            skatService.taximeter.setRate(skatService.taximeter.findRate(rateId));
            order.setTariff(skatService.taximeter.getCurrentTariff());
            if (skatService.preferences.getString("play_hello", "1").equals("1")) {
                skatService.soundPlayer.playForced(skatService.soundPlayer.speaker.getHelloId());
            }
            order.setStarted(Boolean.TRUE);
            order.setReservationFlag(Boolean.FALSE);
            // The order is stored before "$DORD" announces the trip, e.g.
            // "$DORD;{"attributes":{"tariff":{"id":5}}}" for rate 5.
            skatService.database.orders.save(order.data);
            sendPacket("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", skatService.taximeter.getRateId()));
            skatService.taximeter.attachOrder(order, false, true);
            // Status 4 is set after the taximeter is attached; listeners are updated and state is
            // saved. The call returns true whether the order is new or reused.
            skatService.orderState.setOrderStatus(4);
            skatService.dispatchOrderUpdate(skatService.orderState.activeOrder);
            skatService.orderState.saveState();
            if (skatService.connection != null && skatService.lastLocation != null) {
                skatService.trackCurrentOrder();
            }
            return true;
        }
    }

    @Override
    public void requestReservedOrders() {
        // Without "rq.reservlists" the old request is sent and the local list is synced with an
        // empty list at once.
        if (!skatService.hasServerFeature("rq.reservlists")) {
            sendPacket("$GETRESORDS2");
            skatService.syncOrders(new ArrayList<>());
            return;
        }
        // Below connection state 2, listeners receive an empty list.
        if (skatService.connectionState < 2) {
            skatService.dispatchOrders(new ArrayList<>());
            return;
        }
        // The reply is parsed as a JSON array, and each order gets status 50 and the reservation
        // flag.
        skatService.sendRequest("GETFREERES", "", new MessageSender() {
            @Override
            public void sendWithRecipients(String data, String command, List<String> args) {
                List<Order> orders = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        Order order = new Order(array.getJSONObject(i));
                        order.setStatus(50);
                        order.setReservationFlag(true);
                        orders.add(order);
                    }
                } catch (JSONException | NullPointerException e) {
                }
                skatService.dispatchOrders(orders);
            }
        });
    }

    @Override
    public Order startPreorderTrip(int id) throws RemoteException {
        // Activates the preorder and starts its trip under the lock. Nothing is sent when
        // activation leaves no reserved order active.
        synchronized (skatService.orderState) {
            // lastOrderId is cleared before the preorder is activated. If no order is active
            // afterwards, null is returned and nothing is sent.
            skatService.lastOrderId = null;
            skatService.activatePreorder(id);
            if (!skatService.hasActiveReservedOrder()) {
                return null;
            }
            // The stored copy of the order is used from here on, not the object held by order
            // state.
            Order order = skatService.database.orders.getOrderById(id);

            skatService.orderState.stopTimer();
            if (skatService.preferences.getString("play_hello", "1").equals("1")) {
                skatService.soundPlayer.playOneShotResource(skatService.soundPlayer.speaker.getHelloId());
            }
            // Status 4 is sent at once, e.g. "$ORDST;15;4". Tracking starts only when a location
            // exists.
            sendPacket(String.format(Locale.ENGLISH, "$ORDST;%s;4", order.getId()));
            if (skatService.lastLocation != null) {
                skatService.trackCurrentOrder();
            }

            skatService.taximeter.reset();

            // The reset taximeter takes the order's tariff directly when it is available,
            // otherwise it is looked up by the tariff's id.
            if (order.hasTariff() && !skatService.taximeter.isRunning()) {
                Rate rate = order.getTariff();
                if (rate.isAvailable()) {
                    skatService.taximeter.setRate(rate);
                } else {
                    skatService.taximeter.setRateById(rate.getId());
                }
            }
            skatService.taximeter.attachOrder(order, false, true);
            // After attaching, state 4 is applied and listeners are updated before the final save.
            skatService.applyOrderState(4);

            skatService.dispatchOrderUpdate(order);

            skatService.orderState.saveState();
            return order;
        }
    }

    @Override
    public Order getLastOrder() {
        // Returns the last order kept in order state.
        return skatService.orderState.lastOrder;
    }

    @Override
    public void declineReservedOrder(int id) throws RemoteException {
        // Declines with flag 0, where confirmReservedOrder sends 1. The packet goes out before the active
        // order and the stored record are removed.
        sendPacket(String.format(Locale.ENGLISH, "$CFRMRESORD;%s;0", id));
        // The active order is cleared under the lock only when its id matches. The stored record
        // is deleted after that in every case.
        synchronized (skatService.orderState) {
            Order order = skatService.orderState.activeOrder;
            if (order != null) {
                if (order.getId().equals(id)) {
                    skatService.orderState.clearActiveOrder();
                }
            }
        }
        skatService.database.orders.delete(id);
    }

    @Override
    public void registerOrderListener(SkatOrderCallback callback) throws RemoteException {
        // Registers an order listener with the unregister-then-register pattern.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register order callback");
        try {
            skatService.orderListeners.callbacks.unregister(callback);
        } finally {
            skatService.orderListeners.callbacks.register(callback);
        }
    }

    @Override
    public void reportActiveOrderOnPlace() throws RemoteException {
        // Ignored without an active order. "$ONPLACE;id" is sent before state 3 and the on-place
        // timer are applied and saved.
        synchronized (skatService.orderState) {
            if (!skatService.hasActiveOrder()) {
                return;
            }

            sendPacket(String.format(Locale.ENGLISH, "$ONPLACE;%s", skatService.orderState.activeOrder.getId()));
            skatService.applyOrderState(3);
            skatService.orderState.setOnPlace();
            // arrivalMinutes is the value copied from the taximeter in syncOrder; e.g. 4 starts a
            // 240-second timer.
            skatService.orderState.startOrderTimer(skatService.arrivalMinutes * 60);
            skatService.orderState.saveState();
        }
    }

    @Override
    public int payOrder(int orderId) throws RemoteException {
        synchronized (skatService.orderState) {
            // With "noncash.ordpay" the payment packet is "$ORDPAY;15", otherwise "$ORDST;15;100".
            if (hasServerFeature("noncash.ordpay")) {
                sendPacket(String.format(Locale.ENGLISH, "$ORDPAY;%s", orderId));
            } else {
                sendPacket(String.format(Locale.ENGLISH, "$ORDST;%s;100", orderId));
            }
            // The completeOrders entry recorded by completeTrip is dropped by its string id.
            skatService.completeOrders.removeCompleteOrder(String.valueOf(orderId));
            if (skatService.hasActiveOrder() && orderId == skatService.orderState.activeOrder.getId()) {
                // closeOrder takes the same monitor again while it is held here; Java monitors
                // are reentrant, so this does not block. The result is the next order id, or 0.
                return closeOrder(orderId);
            }
            // 0 when the paid order is not the active one.
            return 0;
        }
    }

    @Override
    public long subscribeEvent(String eventName, int eventCode, ResultReceiver receiver) {
        // Returns the subscription id needed by unsubscribeEvent.
        return skatService.eventBus.listen(eventName, eventCode, receiver);
    }

    @Override
    public List<Article> getArticles() {
        List<Article> articles = new ArrayList<Article>();
        List<ArticleData> list = skatService.database.articles.getAll();
        // A null list from the database becomes an empty list.
        if (list == null) {
            return articles;
        }
        for (ArticleData articleData : list) {
            articles.add(new Article(articleData));
        }
        return articles;
    }

    @Override
    public void clearRoute() {
        // Same call as clearLocationCache.
        skatService.clearLocationCache();
    }

    @Override
    public int getPendingCount() {
        // Returns activeOrderCount, the value the status listener reports as pending.
        return skatService.activeOrderCount();
    }

    @Override
    public void sendChatMessage(ChatChannel channel, ChatMessage message, boolean replace) {
        // Sending runs on a new thread, so the call returns before the message is delivered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                skatService.chatManager.sendMessage(channel, message, replace);
            }
        }).start();
    }

    @Override
    public void setProfile(int id) {
        // Delegates the profile choice to the service.
        skatService.setProfile(id);
    }

    @Override
    public void requestAds() throws RemoteException {
        // Requests ads, "$GETADS".
        sendPacket("$GETADS");
    }

    @Override
    public int closeOrder(int id) throws RemoteException {
        // Closing the active order requires a stored record whose status is above ninety per
        // StatusChecks; otherwise RemoteException is thrown and nothing changes.
        synchronized (skatService.orderState) {
            if (skatService.hasActiveOrder() && skatService.orderState.activeOrder.getId().equals(id)) {
                OrderData data = skatService.database.orders.get(skatService.orderState.activeOrder.getId());
                if (data == null) {
                    throw new RemoteException("Can not close active order");
                }
                if (!StatusChecks.isAboveNinety(data.status)) {
                    throw new RemoteException("Can not close active order");
                }
                skatService.orderState.clearActiveOrder();
                skatService.orderState.stopTimer();
                skatService.orderState.resetOrder();
                skatService.orderState.saveState();
            }
        }
        // unbindOrder runs for any id, active or not.
        skatService.unbindOrder(id);
        // If a different order is still active, its id is returned and no other order is
        // activated.
        if (skatService.hasActiveOrder() && !skatService.orderState.activeOrder.getId().equals(id)) {
            return skatService.orderState.activeOrder.getId();
        }
        // Move to active order
        Order order = skatService.database.orders.getNextConfirmedOrder();
        // Otherwise the next confirmed order is activated with a fresh taximeter, and its id is
        // returned; 0 means none is waiting.
        if (order != null) {
            if (!skatService.hasActiveOrder()) {
                skatService.taximeter.reset();
                skatService.processOrder(order, true);
            }
            return order.getId();
        }
        return 0;
    }

    @Override
    public void checkRegionEntry(boolean force) throws RemoteException {
        // Passes the force flag to the service's region check.
        skatService.checkRegionEntry(force);
    }

    @Override
    public void requestRateRegions() throws RemoteException {
        CrashlyticsLogger.logInfo("skat", "принят запрос на загрузку регионов тарифов");
        // The flag is set even when disconnected; "$GETRATEREGIONS" goes out only while connected.
        skatService.rateRegionsEnabled = true;
        if (skatService.connected.get()) {
            sendPacket("$GETRATEREGIONS");
        }
    }

    @Override
    public void registerChatListener(SkatChatCallback callback) {
        // Registers a chat listener with the unregister-then-register pattern.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register chat callback");
        try {
            skatService.chatCallbacks.callbacks.unregister(callback);
        } finally {
            skatService.chatCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void unregisterOrdersListener(SkatOrdersCallback callback) throws RemoteException {
        // Removes an orders listener and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister orders callback");
        try {
            skatService.freeOrderCallbacks.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public List<ChatMessage> getChatMessages(ChatChannel channel) {
        // The "global" group reads only the channel's messages, and any other group reads all of
        // its channel messages.
        if ("global".equals(channel.getGroup())) {
            return skatService.database.messages.getChannelMessages(channel);
        } else {
            return skatService.database.messages.getAllChannelMessages(channel);
        }
    }

    @Override
    public Location getLocation() throws RemoteException {
        // Returns null without a GPS fix, even when a last location is stored.
        if (!skatService.gpsState.fixed) {
            return null;
        }
        return skatService.lastLocation;
    }

    @Override
    public void unregisterOrderListener(SkatOrderCallback callback) throws RemoteException {
        // Removes an order listener and swallows any failure.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister order callback");
        try {
            skatService.orderListeners.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public void shutdown() {
        // Delegates shutdown to the service.
        skatService.shutdown();
    }

    @Override
    public ChatChannel getChannelByName(String name) {
        // Returns null for an unknown channel name.
        ChannelInfo repositoryState = skatService.database.channels.get(name);
        if (repositoryState == null) {
            return null;
        }
        return new ChatChannel(repositoryState);
    }

    @Override
    public List<String> getTariffNames() throws RemoteException {
        // Returns null while tariffs are not loaded.
        List<String> out = skatService.taximeter.tariffNames;
        if (out == null) {
            CrashlyticsLogger.logInfo("SKAT", "Тарифы не загружены");
            return null;
        }
        return out;
    }

    @Override
    public void registerRegionCarsListener(RegionCarsCallback callback) throws RemoteException {
        // Registers a region-cars listener with the unregister-then-register pattern.
        if (callback == null) return;
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Register region cars callback");
        try {
            skatService.regionCarsCallbacks.callbacks.unregister(callback);
        } finally {
            skatService.regionCarsCallbacks.callbacks.register(callback);
        }
    }

    @Override
    public void startClientWaiting() throws RemoteException {
        // Returns without changes when no order is active, the status is null, or the taximeter is
        // already running.
        synchronized (skatService.orderState) {
            if (!skatService.hasActiveOrder()) {
                return;
            }
            CrashlyticsLogger.logDebug("skat", "Клиент не выходит. Заказ: " + skatService.orderState.activeOrder.getId() + " status: " + skatService.activeOrderStatus);
            if (skatService.activeOrderStatus == null) {
                return;
            }
            if (skatService.taximeter.isRunning()) {
                CrashlyticsLogger.logDebug("skat", "Таксометр уже запущен, игнорируем");
                return;
            }
            if (skatService.activeOrderStatus.intValue() != 4
                    && skatService.activeOrderStatus.intValue() != 10
                    && skatService.activeOrderStatus.intValue() == 11) {
                CrashlyticsLogger.logDebug("skat", "Запускаем режим ожидания");
                // Status 7 is applied and saved to the database before the $ORDST packet, which
                // carries activeOrderStatus. The taximeter is attached to the order after state is
                // saved.
                skatService.applyOrderState(7);
                skatService.orderState.activeOrder.setStatus(7);
                skatService.database.orders.save(skatService.orderState.activeOrder.data);
                if (skatService.connection != null) {
                    sendPacket(String.format(Locale.ENGLISH, "$ORDST;%s;%s", skatService.orderState.activeOrder.getId(), skatService.activeOrderStatus));
                }
                skatService.orderState.autoStartExpired = false;
                skatService.orderState.saveState();

                skatService.taximeter.attachOrder(skatService.orderState.activeOrder, true, true);
                skatService.dispatchOrderUpdate(skatService.orderState.activeOrder);
            }
        }
    }

    @Override
    public void clearCurrentOrderId() throws RemoteException {
        // syncOrder will no longer re-finish a chosen order, though with protocol "0" it may pick
        // the first active one again.
        skatService.lastOrderId = null;
    }

    @Override
    public void pauseTaximeter() throws RemoteException {
        // Pauses the taximeter whatever order is active.
        skatService.taximeter.pause();
    }

    @Override
    public void requestOrderTimes() throws RemoteException {
        CrashlyticsLogger.logInfo("skat", "принят запрос на загрузку времени подъезда");
        // The flag is set first. An exception from checking or sending is swallowed.
        skatService.orderTimesRequested = true;
        try {
            if (skatService.connected.get()) {
                sendPacket("$GETORDERTIMES");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setAppInForeground(boolean enabled) {
        // State is broadcast before the notification and overlay modes switch.
        skatService.broadcastState();
        skatService.notificationCenter.setInAppMode(enabled);
        skatService.overlayManager.setAppInForeground(enabled);
    }

    @Override
    public List<String> getSmsTemplates() {
        // Returns the templates the service holds.
        return skatService.smsTemplates;
    }

    @Override
    public int getOrderTotal() {
        // Returns the service's total order count, also reported to status listeners.
        return skatService.totalOrderCount();
    }

    @Override
    public void rejectChainedOrder() throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Отклоняем заказ вдогонку");
        // Cancels only while an on-the-run order exists; otherwise the call does nothing.
        if (skatService.onTheRunManager.isOnTheRun()) {
            skatService.onTheRunManager.cancelOnTheRun();
        }
    }

    @Override
    public void unregisterPromisedPaymentsListener(PromisedPaymentsCallback callback) {
        if (callback == null) return;
        // Removes a promised-payments listener and swallows any failure.
        CrashlyticsLogger.logDebug("SkatServiceBinder", "Unregister articles callback");
        try {
            skatService.promisedPaymentCallbacks.callbacks.unregister(callback);
        } catch (Exception e) {
        }
    }

    @Override
    public double completeTrip(double distanceKm, boolean silent) throws RemoteException {
        // Same as the three-argument form with interrupt false.
        return completeTrip(distanceKm, silent, false);
    }

    /** The finish screen's typed price: the order is finished with it in place of the metered one. */
    @Override
    public double finishCurrentOrder(double price, boolean silent) throws RemoteException {
        // The price is entered before completeTrip calls finish. Distance 0 keeps the taximeter's
        // own reading.
        skatService.taximeter.enterPrice(BigDecimal.valueOf(price));
        return completeTrip(0, silent, false);
    }

    /**
     * Not used any more
     */
    @Override
    @Deprecated
    public void startUpdates() throws RemoteException {
    }

    @Override
    public void selectOrder(int orderId) throws RemoteException {
    }

    @Override
    @Deprecated
    public void stopUpdates() throws RemoteException {
    }
}
