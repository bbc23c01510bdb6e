package su.zenlebex.client258_XanDriver.service;
import android.Manifest;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.notification.SkatServiceNotifier;
import su.zenlebex.client258_XanDriver.common.StatusChecks;
import su.zenlebex.client258_XanDriver.push.FCMessagingService;
import su.zenlebex.client258_XanDriver.push.PushManager;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.service.connection.SkatException;
import su.zenlebex.client258_XanDriver.taxometr.Taxometer;
import su.zenlebex.client258_XanDriver.util.Callbacks;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.MessageSender;

/**
 * Android service that owns the server connection, the active order, the taximeter, location and
 * the driver profiles. Listeners in fixListeners are notified of state and login changes.
 */
public class SkatService extends Service implements LocationListener, GpsStatus.Listener, Callbacks.ChangeListener {

    public AppDatabase database;

    public SharedPreferences preferences;

    public OrderStateController orderState;

    protected boolean active;
    private Toast toast;
    private String cachedAddress;
    private Double cachedDistance;
    private JSONObject cachedJson;
    private LocationAddressTask geocodeTask;

    protected boolean bound;

    public ChatManager chatManager;

    protected Integer activeOrderStatus;

    private Thread commandThread;
    public ConnectionInterface connection;

    private GnssStatus.Callback gnssCallback;
    private LocationManager locationManager;
    public Location lastLocation;
    private Location previousLocation;

    public int connectionState = 1;
    public final CallbackBroadcaster<SkatStatusCallback> fixListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatChatCallback> chatCallbacks = new CallbackBroadcaster<>();
    public Taxometer taximeter;
    public EventManager eventBus;
    public SoundPlayer soundPlayer;
    public List<String> pendingMessages = new ArrayList<>();
    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();
    public boolean offline = false;
    protected int retryCount = 0;
    private AtomicBoolean connecting = new AtomicBoolean(false);
    public AtomicBoolean reconnectEnabled = new AtomicBoolean(false);
    public boolean orderAccepted = false;

    private String appVersion = "0";

    public Integer lastOrderId = null;
    public Integer currentRegionId = null;
    public Integer lastStatus = null;
    public int arrivalMinutes = 10;
    private int gpsIntervalSeconds = 60;
    public User currentUser = null;
    private Map<String, String> banInfo = new HashMap<>();
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
    private boolean banActive = false;
    boolean debugMode = false;

    /**
     * Only one connection thread runs at a time. The thread clears commandThread in its finally
     * block, so connect() can be called again after a failed attempt.
     */
    public void connect() throws RemoteException {
        if (commandThread != null) {
            CrashlyticsLogger.logDebug("skat", "Поток подключения уже запущен!");
            return;
        }
        // This is set before the thread starts, so reconnect logic sees it enabled while the first
        // attempt is still running.
        reconnectEnabled.set(true);
        commandThread = new Thread() {
            @Override
            public void run() {
                CrashlyticsLogger.logDebug("skat", "run connection thread");
                try {
                    if (!connection.tryConnect()) {
                        postConnectionFailure("Inconsistency in Skatable.doConnect()");
                    }
                } catch (SkatException e) {
                    String message = e.getLocalizedMessage();
                    if (e.getCause() != null)
                        message += "\n" + e.getCause().getLocalizedMessage();
                    postConnectionFailure(message);
                    logInfo("SkatException in doConnect():");
                    e.printStackTrace();
                } catch (Exception e) {
                    logInfo("SkatException in doConnect(): " + e.getLocalizedMessage());
                    postConnectionFailure(e.getLocalizedMessage());
                } finally {
                    // Clearing this here lets a later connect() start a fresh thread instead of
                    // returning at the guard above.
                    commandThread = null;
                }
            }
        };
        commandThread.start();
        setState(1);
    }


    public void acceptOrder(Order order) throws RemoteException {
        this.processOrder(order, false);
    }

    public void disconnect() {
        CrashlyticsLogger.logDebug("skat", "doDisconnect");

        // This is disabled first, so nothing reconnects while the thread is being stopped and the
        // connection released.
        reconnectEnabled.set(false);

        if (commandThread != null) {
            try {
                commandThread.interrupt();
                // Blocks until the connection thread exits, so its finally block has run before
                // connection is nulled below.
                commandThread.join();
            } catch (InterruptedException e) {
                logInfo("doDisconnect: failed catching connecting thread");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                commandThread = null;
            }
        }
        // Listeners are released before the reference is dropped, so the old connection cannot
        // call back into the service.
        if (connection != null) {
            connection.releaseListeners();
        }
        CrashlyticsLogger.logDebug("skat", "skat disconnect success");
        connection = null;
        SkatServiceNotifier.hideForegroundNotification(this);
        stopForeground(true);
    }

    /**
     * A null order only clears the active order. When noReceipt is true, the "$RCV" receipt is not
     * sent, but a rejection still is.
     */
    public void processOrder(Order order, boolean noReceipt) throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Установка активного заказа");

        if (order == null) {
            orderState.clearActiveOrder();
            return;
        }
        // The timeout is stored as a string preference. A value that is not a number throws
        // NumberFormatException here.
        int timeout = Integer.parseInt(preferences.getString("timeselect_timeout", "15"));

        if (!order.isAssigned()) {
            order.setStatus(5);
            finishOrder(order);
        }
        Integer orderId = order.getId5();
        Integer orderStatus = order.getStatus();
        Rate tariff = order.getTariff();
        orderAccepted = false;

        // While the taximeter runs, a different order is rejected as busy. Resending the current
        // order is ignored without a reply.
        if (taximeter.isRunning()) {
            CrashlyticsLogger.logDebug("skat", "Запущен таксометр, игнорируем заказ");
            if (!orderId.equals(orderState.getOrderId())) {
                CrashlyticsLogger.logDebug("skat", "Отклоняем заказ [C]");
                if (!noReceipt) {
                    // The receipt goes out before the rejection, matching the order used in the
                    // normal path.
                    sendToServer("$RCV;" + orderId);
                }
                sendToServer(String.format("$RJCT;%s;BUSY_SAO", orderId));

                // The warning is shown only when an active order with a positive id exists.
                if (orderState.activeOrder.hasPositiveId()) {
                    showNotification(
                            100,
                            String.format(getString(R.string.already_on_order), order.getId5(), orderState.activeOrder.getId5())
                    );

                    CrashlyticsLogger.logWarning(
                            "SkatService",
                            String.format(
                                    Locale.US,
                                    "Reject booking #%d. Because #%d already active",
                                    order.getId5(),
                                    orderState.activeOrder.getId5()
                            )
                    );

                    CrashlyticsLogger.logError(
                            "SkatService",
                            "Reject booking, because has active booking"
                    );
                }
            }
            return;
        }

        // Status and region from the previous order must not carry over to the new one.
        lastStatus = null;
        currentRegionId = null;
        // All order-state changes for the new order happen under the orderState lock.
        synchronized (orderState) {
            orderState.resetOrder();
            orderState.setActiveOrder(order);

            if (order.isAssigned()) {
                CrashlyticsLogger.logDebug("skat", "Заказ уже подтвержден, таймер не запускаем");
                // Already assigned orders with no status, or with status 5 or 1, are moved to
                // state 2.
                if ((orderState.activeOrder.getStatus() == null)
                        || (orderState.activeOrder.getStatus() == 5)
                        || (orderState.activeOrder.getStatus() == 1)) {
                    applyOrderState(2);
                }

                if (orderState.activeOrder.getStatus() != null) {
                    // Statuses 3 and 11 mean the driver is already at the pickup point.
                    if (orderState.activeOrder.getStatus() == 3
                            || orderState.activeOrder.getStatus() == 11) {
                        orderState.setOnPlace();
                    }
                }
            } else {
                // An unassigned order gets an acceptance countdown of the preference timeout.
                orderState.autoStartExpired = false;
                orderState.startOrderTimer(timeout);
                orderState.restartTimer();
                orderState.leavePlace();
            }
            // State is persisted before the receipt is sent.
            orderState.saveState();

            if (!noReceipt) {
                sendToServer("$RCV;" + orderId);
            }

            if (order.getWaypoints() != null) {
                JSONArray waypoints = new JSONArray();
                for (Place point : order.getWaypoints()) {
                    waypoints.put(point.toJson());
                }
            }

            // If tariff is null, applyRate leaves the taximeter unchanged, and the order then
            // takes the taximeter's previous tariff.
            applyRate(tariff);
            order.setTariff(taximeter.getCurrentTariff());
            finishOrder(order);

            loadOrderExtras(order);
            // The order is offered and the sound played only when
            // StatusChecks.isNotOneOrFive(orderStatus) is false.
            if (!StatusChecks.isNotOneOrFive(orderStatus)) {
                offerOrder(order);
                soundPlayer.playSound("orderSound");
            }
            // The timer branches below compare unboxed statuses, so a null status must return here
            // first.
            if (orderState.activeOrder.getStatus() == null) return;

            if (orderState.activeOrder.getStatus() == 10
                    || orderState.activeOrder.getStatus() == 11) {

                DateTime now = DateTime.now();

                if (orderState.activeOrder.getStatus() == 11) {
                    int alreadyWaited = Seconds.secondsBetween(
                            new DateTime(orderState.activeOrder.getDelivered()),
                            now
                    ).getSeconds();

                    // This is the remaining pickup wait in seconds and can go negative. For
                    // example, with arrivalMinutes 10 and delivery 4 minutes ago, 600 - 240 = 360.
                    orderState.startOrderTimer(arrivalMinutes * 60 - alreadyWaited);
                    orderState.setOnPlace();
                }

                if (orderState.activeOrder.getStatus() == 10) {
                    int waitTime = Seconds.secondsBetween(
                            new DateTime(orderState.activeOrder.getDeliveryReported()),
                            now
                    ).getSeconds();

                    if (orderState.activeOrder.getBindMinutes() != null) {
                        // For example, bindMinutes 15 reported 5 minutes ago gives 900 - 300 = 600
                        // seconds.
                        orderState.startOrderTimer(orderState.activeOrder.getBindMinutes() * 60 - waitTime);
                    } else {
                        // Without bindMinutes the timer starts at minus the elapsed time. For
                        // example, 90 seconds ago gives -90.
                        orderState.startOrderTimer(-waitTime);
                    }
                }
                orderState.restartTimer();
                soundPlayer.playSound("sound:order:confirmed");
            }

            // Status 60 needs both a confirmation time and bindMinutes. Otherwise no timer is
            // started.
            if (orderState.activeOrder.getStatus() == 60
                    && orderState.activeOrder.getConfirmed() != null
                    && orderState.activeOrder.getBindMinutes() != null) {

                int waitTime = Seconds.secondsBetween(
                        new DateTime(orderState.activeOrder.getConfirmed()),
                        DateTime.now()
                ).getSeconds();

                orderState.startOrderTimer(orderState.activeOrder.getBindMinutes() * 60 - waitTime);
                orderState.restartTimer();
                soundPlayer.playSound("sound:order:confirmed");
            }
        }
    }

    public void broadcastState() {
        // Switching profile is offered only when more than one profile exists.
        boolean profileChangeEnabled = this.profiles.size() > 1;
        String cityName = null;
        // cityName stays null when no profile is active or the id is not in profilesById.
        if (this.activeProfileId > 0) {
            Profile profile = this.profilesById.get(this.activeProfileId, null);
            if (profile != null) {
                cityName = profile.getCityName();
            }
        }
        Bundle serviceState = new Bundle();
        serviceState.putString("profileName", cityName);
        serviceState.putBoolean("profileChangeEnabled", profileChangeEnabled);
        eventBus.emitEvent("SkatServiceState", 3, serviceState, true);
        // A profile is proposed only when no ban is active and profiles exist.
        if (this.banActive == false && this.profiles.size() > 0) {
            this.proposeProfile();
        }
    }

    public void setProfile(final int profileId) {
        this.connection.sendNumber("SETPROFILE", profileId, new MessageSender() {
            @Override
            public void sendWithRecipients(String command, String errorString, List<String> errorArgs) {
                // activeProfileId changes only after the server accepts the request. On error it
                // keeps its old value.
                if (errorString == null) {
                    SkatService.this.activeProfileId = profileId;
                    SkatService.this.broadcastState();
                } else {
                    CrashlyticsLogger.logError("skat", String.format("%s %s", errorString, errorArgs));
                    String toastText = SkatService.this.getString(R.string.profile_change_error);
                    switch (errorString) {
                        case "ProfileException":
                            // For ProfileException the server's first argument replaces the
                            // default toast text.
                            if (errorArgs.size() > 0) {
                                toastText = errorArgs.get(0);
                            }
                            break;
                    }
                    SkatService.this.showToast(toastText, false);
                }
            }
        });
    }

    public Order getActiveOrder() {
        Integer orderStatus;
        if (orderState.activeOrder == null) return null;
        if (orderState.activeOrder.getStatus() != null) {
            orderStatus = orderState.activeOrder.getStatus();
        } else {
            // A null status is treated as 0, so such an order counts as active.
            orderStatus = 0;
        }
        // Orders with status 5 or 1 are not reported as active.
        if (orderStatus == 5
                || orderStatus == 1) {
            return null;
        }
        return orderState.activeOrder;
    }


    public void applyRate(Rate tariff) {
        if (tariff == null) {
            CrashlyticsLogger.logError("skat", "Тариф отсутсвует");
            return;
        }
        // The reset happens before the new rate is set. arrivalMinutes then follows the rate's
        // minutes.
        taximeter.reset();
        taximeter.setRate(tariff);
        arrivalMinutes = taximeter.getMinutes();
    }

    public int activeOrderCount() {
        return getActiveOrder() != null ? 1 : 0;
    }

    public void storeSettings(String name, JSONObject settings) {
        // banInfo is cleared first, so null or empty settings leave no stale entries.
        banInfo.clear();
        if (settings == null || settings.length() == 0) {
            SkatServiceNotifier.updateForegroundNotification(this);
            return;
        }
        try {
            Iterator<String> iterator = settings.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // JSON nulls are stored as Java null values.
                String value = settings.isNull(key) ? null : settings.getString(key);
                banInfo.put(key, value);
            }
        } catch (JSONException jsonError) {
            // Ignore failing to parse banInfo
        }

        SkatServiceNotifier.updateForegroundNotification(this);
        String notificationText = CommonUtils.join(getStatusList(true), "\n");
        showNotification(101, name + "\n" + notificationText);

    }

    public int totalOrderCount() {
        // Counts 0 or 1 active orders plus every entry in userStorage.
        return activeOrderCount() + database.userStorage.getAll().size();
    }

    public void setState(int value) {
        connectionState = value;
        SkatServiceNotifier.updateForegroundNotification(this);
        // Each listener's exception is caught so the rest are still notified. finishBroadcast must
        // follow every getBroadcastItems call.
        for (SkatStatusCallback listener : fixListeners.getBroadcastItems()) {
            try {
                listener.onStateChanged(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fixListeners.finishBroadcast();
    }

    public List<Profile> getNearbyProfiles() {
        // Location is taken from lastLocation, then previousLocation, then the GPS last-known fix,
        // then the network one.
        Location lastLocation = this.lastLocation != null ? this.lastLocation : this.previousLocation;
        // getLastKnownLocation requires a location permission, so it is queried only when one is
        // granted.
        if ((lastLocation == null)
                && ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            lastLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if ((lastLocation == null)
                && ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            lastLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (lastLocation == null) {
            CrashlyticsLogger.logDebug("skat", "Location unknown");
        } else {
            CrashlyticsLogger.logDebug("skat", "Location: " + lastLocation.toString());
        }
        // The list is a copy, but the Profile objects are shared, so setDistance also updates the
        // entries in profiles.
        List<Profile> result = new ArrayList<>(this.profiles);
        for (Profile profile : result) {
            Location location = new Location("");
            location.setLatitude(profile.getLatitude());
            location.setLongitude(profile.getLongitude());
            if (lastLocation != null) {
                // Distance is in meters from Location.distanceTo. It is null when the position is
                // unknown.
                profile.setDistance(Double.valueOf(lastLocation.distanceTo(location)));
            } else {
                profile.setDistance(null);
            }
        }
        // Profiles without a distance sort first, then the rest from nearest to farthest.
        Collections.sort(result, new Comparator<Profile>() {
            @Override
            public int compare(Profile profile, Profile otherProfile) {
                if (profile.getDistance() == null && otherProfile.getDistance() == null) {
                    return 0;
                } else if (profile.getDistance() == null && otherProfile.getDistance() != null) {
                    return -1;
                } else if (profile.getDistance() != null && otherProfile.getDistance() == null) {
                    return 1;
                } else {
                    return profile.getDistance().compareTo(otherProfile.getDistance());
                }
            }
        });
        return result;
    }

    public void setUser(User user) {
        User oldUser = this.getUser();
        // Each old tag is removed before the new one is set. When both ids are equal, the tag
        // therefore ends up set.
        if (oldUser != null && oldUser.getCityId() != null) {
            PushManager.removeTag("city", oldUser.getCityId().toString());
        }
        if (user != null && user.getCityId() != null) {
            PushManager.setTag("city", user.getCityId().toString());
        }
        if (oldUser != null && oldUser.getServiceId() != null) {
            PushManager.removeTag("service", oldUser.getServiceId().toString());
        }
        if (user != null && user.getServiceId() != null) {
            PushManager.setTag("service", user.getServiceId().toString());
        }
        if (oldUser != null && oldUser.getQueueId() != null) {
            PushManager.removeTag("queue", oldUser.getQueueId().toString());
        }
        if (user != null && user.getQueueId() != null) {
            PushManager.setTag("queue", user.getQueueId().toString());
        }

        // Merging into the existing instance keeps references to currentUser valid.
        if (user != null && oldUser != null) {
            oldUser.fromJson(user.toJson());
            this.currentUser = oldUser;
        } else {
            this.currentUser = user;
        }

        String userJson = (this.currentUser != null) ? this.currentUser.toJson().toString() : null;
        // The preference is written only when the JSON differs from what is stored, or when there
        // is no user.
        if (userJson == null || !userJson.equals(preferences.getString("user", ""))) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user", userJson);
                editor.apply();
            } catch (Exception e) {
                CrashlyticsLogger.logDebug("SkatService", "Ошибка установки пользователя: " + e.getLocalizedMessage());
            }
        }

        for (SkatStatusCallback listener : fixListeners.getBroadcastItems()) {
            try {
                listener.onDriverLogin(this.currentUser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fixListeners.finishBroadcast();
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", this.currentUser);
        eventBus.emitEvent("SkatServiceState", 9, bundle, true);
        try {
            FCMessagingService.sendPushToken();
        } catch (NullPointerException e) {
            CrashlyticsLogger.logError("SkatService", "Fcm push token is not sent");
        }

    }

    public List<String> listNames() {
        return getStatusList(true);
    }

    public synchronized void loadExtras(String tariffs) {
        // Settings are cleared first. If parsing fails, only the extras read before the error
        // remain.
        database.settings.clear();
        try {
            JSONArray jsonTariffs = new JSONArray(tariffs);
            for (int i = 0; i < jsonTariffs.length(); i++) {
                GlobalExtra extra = new GlobalExtra(jsonTariffs.getJSONObject(i));
                if (extra.getRateId() != null) {
                    // The rate is looked up in the taximeter, so rates must be loaded before
                    // extras.
                    extra.setRate(taximeter.findRate(extra.getRateId()));
                }
                database.settings.add(extra.data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
