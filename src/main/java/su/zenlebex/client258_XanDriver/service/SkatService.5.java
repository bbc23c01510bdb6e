package su.zenlebex.client258_XanDriver.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.RegionPolygon;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.model.entity.Article2;
import su.zenlebex.client258_XanDriver.model.entity.ExtraRecord;
import su.zenlebex.client258_XanDriver.model.entity.OrderData;
import su.zenlebex.client258_XanDriver.notification.OrderNotifier;
import su.zenlebex.client258_XanDriver.notification.PowerSaveNotifier;
import su.zenlebex.client258_XanDriver.notifications.NotificationCenter;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.service.overlay.OverlayManager;
import su.zenlebex.client258_XanDriver.service.tracking.LocationTracker;
import su.zenlebex.client258_XanDriver.taxometr.Taximeter;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.Callbacks;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

public class SkatService extends Service implements LocationListener, GpsStatus.Listener, Callbacks.ChangeListener {

    private static final int NOTIF_ID_ORDER_CANCEL = 101;

    private static final String ACTION_CHAT_REPLY = "chat.reply";
    private static final String ACTION_NOTIFY_HIDE = "notify.hide";
    private static final String ACTION_ORDER_DISMISS = "order.dismiss";

    private static final String EXTRA_NOTIFY_ID = "notify.id";
    private static final String EXTRA_ORDER_ID = "order.order_id";

    public static String lastRates;

    public AppDatabase database;
    public SharedPreferences preferences;
    public ConnectionInterface connection;
    private JSONObject cachedJson;
    private String cachedAddress;
    private Double cachedDistance;

    protected Integer activeOrderStatus;

    public OrderStateController orderState;

    private Thread workerThread;
    private OverlayManager binder;
    private GnssStatus.Callback gnssCallback;
    public Location lastLocation;
    public boolean serviceRunning;
    public Taximeter taximeter;
    public LocationTracker locationTracker;
    public NotificationCenter fixNotifier;
    public EventManager eventManager;
    public SoundPlayer soundPlayer;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public ExchangeManager exchangeManager;

    // Registered callbacks
    public final CallbackBroadcaster<SkatStatusCallback> fixListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatOrdersCallback> freeOrderCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatTaximeterCallback> orderListeners2 = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<ArticlesCallback> articleListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatFiscalCallback> errorListeners = new CallbackBroadcaster<>();


    public Handler handler = new Handler();

    private AtomicBoolean processing = new AtomicBoolean(false);
    public AtomicBoolean ready = new AtomicBoolean(false);

    private int pollIntervalSec = 5;
    public int errorCount = 0;
    public String lastMessage = "";
    private Timer gpsTimer;

    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();

    public String balance = "0";
    public ChatManager chatManager;

    public int orderCounter = 0;

    public com.github.zafarkhaja.semver.c_2 serverVersion;
    private String appVersion = "0";

    public List<String> banReasonKeys = new ArrayList<>();

    public Integer lastOrderId = null;
    public long lastUpdateTime = 0L;
    public int refreshIntervalSec = 10;
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    private int locationIntervalSec = 60;
    public User currentUser = null;
    private Map<String, String> banInfo = new HashMap<>();
    private boolean initialized = false;


    /**
     * Value holder for connection state: an active flag, an attempt count and a delay in
     * milliseconds.
     */
    public static class ConnectionState {
        public boolean active = false;
        public int attempts = 0;
        public int delayMs = 0;

        public ConnectionState(boolean active, int attempts, int delayMs) {
            this.active = active;
            this.attempts = attempts;
            this.delayMs = delayMs;
        }
    }


    public List<String> getBanReasons(boolean withDetails) {
        List<String> reasons = new ArrayList<>();

        // Iterates a HashMap, so the order of reasons is not defined.
        for (String key : banInfo.keySet()) {
            // Stays empty for keys that the switch does not match.
            String label = "";
            switch (key) {
                case "balance":
                    label = getString(R.string.ban_by_balance);
                    break;
                case "rating":
                    label = getString(R.string.ban_by_rating);
                    break;
                case "order_reject":
                    label = getString(R.string.ban_by_order_reject);
                    break;
                case "reserved_orders_ban":
                    label = getString(R.string.ban_by_reserved_orders_ban);
                    break;
                case "prepaid":
                    label = getString(R.string.ban_by_prepaid);
                    break;
                case "admin":
                    label = getString(R.string.ban_by_admin);
                    break;
                case "work_time":
                    label = getString(R.string.ban_by_work_time);
                    break;
                case "photo_report":
                    label = getString(R.string.ban_by_photo_report);
            }

            // Without details, only known reasons are listed and keys with no label are dropped.
            if (!withDetails) {
                if (!CommonUtils.isEmpty(label)) {
                    reasons.add(label);
                }
                continue;
            }

            // With details, an unknown key still yields an entry, with an empty label.
            String info = banInfo.get(key);
            if (!CommonUtils.isEmpty(info)) {
                // The admin detail goes on its own line after the label.
                if (key.equals("admin")) {
                    reasons.add(label + ":");
                    reasons.add(info);
                } else {
                    reasons.add(label + ": " + info);
                }
            } else {
                reasons.add(label);
            }

        }

        return reasons;
    }

    public String getCurrentStatus() {
        return appVersion;
    }
    public void showToast(final String message, final boolean showLong) {
        // Posted to the handler so the Toast is shown on the handler's thread even when called
        // from a worker thread. Handler() binds to the looper of the thread that created the
        // service.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }



    public void offerOrder(Order order) {
        offerOrderWithType(order, 0x1);
    }

    public void offerOrderWithType(Order order, int type) {
        offerOrderWithTimeout(order, type, null);
    }

    public void offerOrderWithTimeout(Order order, int type, Integer timeoutSec) {
        if (timeoutSec == null) {
            String timeoutVal = preferences.getString("timeselect_timeout", "15");
            // The preference is stored as a string, and a non-numeric value makes parseInt throw
            // NumberFormatException.
            timeoutSec = Integer.parseInt(Objects.requireNonNull(timeoutVal));
        }
        // Absolute deadline in epoch milliseconds. For example, the default 15 gives now + 15000.
        // The product uses int arithmetic, so values above 2147483 seconds overflow before
        // widening.
        long timeout = System.currentTimeMillis() + timeoutSec * 1000;
        CrashlyticsLogger.logDebug("SkatService", "Asking for order #" + order.getOrderId() + ", timeout " + timeoutSec + " sec = " + timeout);
        boolean sound = type != 2;

        // With type 2 the short-circuit means notifyOrderOffered is never called. The event is
        // sent whenever no notification was shown, either for type 2 or when notifyOrderOffered
        // returns false.
        if (!(sound && notifyOrderOffered(order, timeout))) {
            sendOrderEvent(order, type, timeout);
        }

    }

    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }
        // Actions are checked independently, and unknown ones are ignored.
        if (intentAction.equals(ACTION_CHAT_REPLY)) {
            chatManager.handleReply(intent);
        }
        if (intentAction.equals(ACTION_NOTIFY_HIDE)) {
            // A missing extra arrives as -1 and is passed on unchanged.
            int notifyId = intent.getIntExtra(EXTRA_NOTIFY_ID, -1);
            fixNotifier.hideNotification(notifyId);
        }

        if (intentAction.equals(ACTION_ORDER_DISMISS)) {
            int orderId = intent.getIntExtra(EXTRA_ORDER_ID, -1);
            OrderNotifier.hideOrderNotification(this, orderId);
            // Dismissing clears both the notification and any pending offer. A RemoteException
            // from setRegion is ignored.
            takePendingOrder(orderId);
            try {
                binder.setRegion(orderId);
            } catch (RemoteException ignored) {
            }
        }
    }

    public void shutdown() {
        // The exit command goes to the server first; local tracking and notifications are switched
        // off after it.
        sendToServer("$EXIT");
        fixNotifier.setInAppMode(false);
        locationTracker.setAppInForeground(false);
        locationTracker.setTaximeterActive(false);
        notStartedNotificator.stop();
        PowerSaveNotifier.hidePowerSaveNotification(this);
    }

    public boolean isBanned(String reason) {
        return banReasonKeys.contains(reason);
    }

    public void sendProfileData() {
        // Nothing is sent until an address has been cached.
        if (cachedAddress == null) {
            return;
        }

        if (cachedJson != null) {
            // JSONException can only come from reading "type" or "duration", and both happen
            // before any broadcast starts, so the early return leaves no broadcast open.
            try {
                String orderType = cachedJson.getString("type");
                if (Objects.equals(orderType, "prepay")) {
                    int duration = cachedJson.getInt("duration");

                    // Each callback is wrapped so that one failing listener does not stop delivery
                    // to the rest.
                    for (SkatStatusCallback callback : fixListeners.getBroadcastItems()) {
                        try {
                            callback.onPrepayProfile(cachedAddress, cachedDistance, duration);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (Objects.equals(orderType, "postpay")) {
                    for (SkatStatusCallback callback : fixListeners.getBroadcastItems()) {
                        try {
                            callback.onPostpayProfile(cachedAddress, cachedDistance, cachedJson.getString("billing_time"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    for (SkatStatusCallback callback : fixListeners.getBroadcastItems()) {
                        try {
                            callback.onProfile(cachedAddress, cachedDistance);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                CrashlyticsLogger.logError("skat", "Unable to retrieve profile data");
                return;
            }
        } else {
            for (SkatStatusCallback callback : fixListeners.getBroadcastItems()) {
                try {
                    callback.onProfile(cachedAddress, cachedDistance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Closes whichever broadcast the branch above opened; each path opens exactly one.
        fixListeners.finishBroadcast();
    }

    @Override
    public void onNetworkChanged() {
        if (Callbacks.isPowerSaveMode(this)) {
            PowerSaveNotifier.showPowerSaveNotification(this);
        } else {
            PowerSaveNotifier.hidePowerSaveNotification(this);
        }
    }

    public void applyOrderState(Integer orderStatus) {
        applyOrderStateInternal(orderStatus, false);
    }

    public void applyOrderStateInternal(Integer orderStatus, boolean force) {
        // Computed before activeOrderStatus is overwritten below, because it compares against the
        // previous status. It is true only for an unforced switch into status 4: previous 3 and
        // new 4 gives true, a repeated 4 gives false, and force always gives false.
        boolean changed = !force &&
                orderStatus.intValue() == 4 &&
                (activeOrderStatus == null || !activeOrderStatus.equals(orderStatus));

        activeOrderStatus = orderStatus;
        orderState.setOrderStatus(orderStatus);

        // Runs on every call, whether or not the status changed.
        finishOrder(orderState.activeOrder);

        if (changed) {
            try {
                binder.setPayMode(orderState.activeOrder.getOrderId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void reloadOrders() {
        List<OrderData> dbOrders = database.userStorage.getAllOrders();
        List<Order> orders = new ArrayList<>();
        for (OrderData dbOrder : dbOrders) {
            orders.add(new Order(dbOrder));
        }
        // Listeners get every stored order, and order state is sent again afterwards.
        for (SkatOrdersCallback callback : freeOrderCallbacks.getBroadcastItems()) {
            try {
                callback.onOrdersLoaded(orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        freeOrderCallbacks.finishBroadcast();
        notifyOrderState();
    }

    public void updateArticle(Article article) {
        Article updatedArticle = article;
        synchronized (AppDatabase.class) {
            final Article2 data = database.articles.findById(article.getArticleId());
            if (data != null) {
                updatedArticle = new Article(data);
                // The incoming article's JSON is applied onto the stored record rather than
                // replacing it.
                updatedArticle.fromJson(article.toJson());
            }

            database.articles.save(updatedArticle.data);
        }

        CrashlyticsLogger.logDebug("SkatService", String.format(Locale.US, "Article #%d updated: %s", updatedArticle.getArticleId(), updatedArticle.toJson().toString()));

        for (ArticlesCallback callback : articleListeners.getBroadcastItems()) {
            try {
                callback.onArticleReceived(updatedArticle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        articleListeners.finishBroadcast();

    }

    public void sendAllOrders() {
        List<Order> activeOrders = new ArrayList<>();
        for (OrderData dbOrder : database.userStorage.getActiveOrders()) {
            Order order = new Order(dbOrder);
            activeOrders.add(order);
        }

        dispatchOrders(activeOrders);
    }


    public void syncArticles(List<Article> articles) {
        List<Article> synchronizedList = new ArrayList<>();

        // Locks on the AppDatabase class, the same lock updateArticle takes, so a single update
        // cannot interleave with the full resync.
        synchronized (AppDatabase.class) {
            List<Integer> removedArticleIds = new ArrayList<>();
            // Starts from every stored article id, so articles the incoming list no longer
            // contains are removed.
            for (Article2 article : database.articles.getAll()) {
                removedArticleIds.add(article.getId());
            }

            for (Article article : articles) {
                Article mutatedArticle = article;
                // The cast selects remove(Object), so the id value is removed; remove(int) would
                // treat the id as an index. Ids still in the list after this loop are stored but
                // absent from the incoming list, and are deleted below.
                removedArticleIds.remove((Integer) article.getArticleId());
                final Article2 data = database.articles.findById(article.getArticleId());
                if (data != null) {
                    mutatedArticle = new Article(data);
                    mutatedArticle.fromJson(article.toJson());
                }

                database.articles.save(mutatedArticle.data);
                synchronizedList.add(mutatedArticle);
            }

            for (Integer articleId : removedArticleIds) {
                database.articles.delete(articleId);
            }
        }

        // Sort articles
        Collections.sort(synchronizedList, Article.priorityComparator);

        // Sorting happens outside the lock, on the list of saved articles.
        for (ArticlesCallback callback : articleListeners.getBroadcastItems()) {
            try {
                callback.onArticlesReceived(synchronizedList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        articleListeners.finishBroadcast();
    }


    /**
     * Dispatches list of orders to the registered callbacks
     *
     * @param orders orders to send
     */
    public void dispatchOrders(List<Order> orders) {
        for (SkatOrdersCallback callback : freeOrderCallbacks.getBroadcastItems()) {
            try {
                callback.onOrdersCompleted(orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        freeOrderCallbacks.finishBroadcast();
    }


    public SharedPreferences getPreferences() {
        return preferences;
    }

    public User getUser() {
        // Read from preferences once. After the first non-empty read the cached User is returned
        // and later preference changes are not seen. Returns null while "user" is absent or empty.
        if (currentUser == null) {
            String serialized = preferences.getString("user", null);
            if (!CommonUtils.isEmpty(serialized)) {
                currentUser = new User(serialized);
            }
        }

        return currentUser;
    }

    public void loadOrderExtras(Order order) {
        if (!order.hasExtras()) {
            return;
        }

        for (OrderExtra extra : order.getExtras()) {
            // Id 0 is skipped, and extras already resolved are not looked up again. An id with no
            // stored record stays null and is retried on the next call.
            if (extra.getExtraId() != 0 && extra.getGlobalExtra() == null) {
                extra.setGlobalExtra(getGlobalExtra(extra.getExtraId()));
            }
        }
    }


    public synchronized GlobalExtra getGlobalExtra(int id) {
        ExtraRecord dbExtra = database.settings.findById(id);
        return dbExtra != null ? new GlobalExtra(dbExtra) : null;
    }


    public synchronized List<GlobalExtra> getGlobalExtras() {
        List<GlobalExtra> extras = new ArrayList<>();
        List<ExtraRecord> dbExtras = database.settings.getAll();

        // A null result from storage becomes an empty list.
        if (dbExtras == null) {
            return extras;
        }

        for (ExtraRecord dbExtra : dbExtras) {
            GlobalExtra extra = new GlobalExtra(dbExtra);
            extras.add(extra);
        }

        return extras;
    }

    public void updateOrderState(Integer orderId, boolean isCancelled, Integer overrideFlags) throws RemoteException {
        handleOrderCancelled(orderId, isCancelled, overrideFlags, false);
    }

    public void syncOrders(List<Order> orders) {
        List<Order> orders1 = new ArrayList<>();

        List<OrderData> allActiveOrders = database.userStorage.getActiveOrders();

        // Removing stored orders not present in the given list
        for (OrderData activeJavaOrder : allActiveOrders) {
            boolean b = false;
            for (Order order : orders) {
                if (order.getOrderId().equals(activeJavaOrder.orderId)) {
                    b = true;
                    break;
                }
            }
            // Stored active orders whose id is not in the incoming list are deleted. The nested
            // scan costs stored × incoming comparisons.
            if (!b) {
                database.userStorage.deleteOrder(activeJavaOrder.getId());
            }
        }

        // Writing actual data to db
        for (Order order : orders) {
            // The instances returned by saveOrder are dispatched, not the incoming ones.
            orders1.add(database.userStorage.saveOrder(order));
        }

        dispatchOrders(orders1);
    }


    public void handleOrderCancelled(Integer orderId, boolean isFinished, Integer overrideFlags, boolean notCancelled) throws RemoteException {
        // Removes any pending offer for this order before the order itself is removed.
        PendingOrder ignored = takePendingOrder(orderId);
        // The cancel notification is shown only when the caller asks for it and no pending offer
        // for this order was taken.
        if (notCancelled && ignored == null) {
            showNotification(NOTIF_ID_ORDER_CANCEL, getString(R.string.order_cancelled));
        }
        // The sound plays on every call, whether or not a notification was shown.
        soundPlayer.playSound("sound:order:canceled");
        removeOrder(orderId, isFinished, overrideFlags);
    }

    public void removeOrder(Integer orderId, boolean isFinished, Integer overrideFlags) throws RemoteException {
        removeOrderAndNotify(orderId, isFinished, overrideFlags, false);
    }

    public void removeOrderAndNotify(Integer orderId, boolean isFinished, Integer overrideFlags, boolean skipNotification) throws RemoteException {
        // A null id is ignored and no state is touched.
        if (orderId == null) {
            return;
        }
        // Holding the orderState monitor keeps the active-order check, the reset and the hand-over
        // to the next order together.
        synchronized (orderState) {
            exchangeManager.removeCompleteOrder(orderId.toString());

            // Evaluated before clearActiveOrder, which would otherwise make this comparison fail.
            boolean active = orderState.activeOrder != null && orderId.equals(orderState.activeOrder.getOrderId());

            if (active) {
                orderState.clearActiveOrder();
                orderState.resetOrder();
                orderState.saveState();
                taximeter.reset();
            }

            // Read before the possible delete below, so the stored order is still available to
            // finishOrderWithSave.
            Order order = database.userStorage.findOrder(orderId);
            if (StatusChecks.isAboveNinetyNot100(overrideFlags)) {
                database.userStorage.deleteOrder(orderId);
            }

            if (taximeter.isRunning() && taximeter.getOrder() != null && orderId.equals(taximeter.getOrder().getOrderId())) {
                taximeter.setOrder(null);
            }

            if (isFinished && lastOrderId != null && lastOrderId.equals(orderId)) {
                lastOrderId = null;
            }

            // Exactly the inverse of the delete condition above: a deleted order is finished as
            // not completed, a kept one as completed.
            boolean completed = !StatusChecks.isAboveNinetyNot100(overrideFlags);

            if (order != null) {
                order.setStatus(overrideFlags);
                finishOrderWithSave(order, completed);
            } else {
                // With no stored record, a placeholder carrying only id and status is finished,
                // always as not completed.
                order = new Order();
                order.setId(orderId);
                order.setStatus(overrideFlags);
                finishOrderWithSave(order, false);
            }

            // Only when the removed order was the active one does the service move on, to the next
            // stored order or, if there is none, to a region check.
            if (active && !skipNotification) {
                order = database.userStorage.getNextOrder();
                if (order != null) {
                    processOrder(order, true);
                } else {
                    checkRegionEntry(true);
                }
            }
        }
    }

    /**
     * Notifies observers about an order update
     *
     * @throws RemoteException
     */
    public void dispatchOrderUpdate(Order order) throws RemoteException {

        for (SkatTaximeterCallback listener : orderListeners2.getBroadcastItems()) {
            // A RemoteException from one listener is ignored so the rest still receive the update.
            try {
                listener.onOrderChanged(order);
            } catch (RemoteException ignored) {
            }
        }

        orderListeners2.finishBroadcast();
    }

}
