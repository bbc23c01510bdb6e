package su.zenlebex.client258_XanDriver.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.google.firebase.FirebaseApp;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.model.GpsSatellite;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.TaximeterData;
import su.zenlebex.client258_XanDriver.notification.SkatServiceNotifier;
import su.zenlebex.client258_XanDriver.notifications.NotificationCenter;
import su.zenlebex.client258_XanDriver.service.binder.SkatServiceBinder;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.service.overlay.OverlayManager;
import su.zenlebex.client258_XanDriver.taxometr.TaxometrResult;
import su.zenlebex.client258_XanDriver.taxometr.Taxometer;
import su.zenlebex.client258_XanDriver.util.Callbacks;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.LocaleManager;

/**
 * Android service that tracks location and GPS status, drives the taximeter and pushes order,
 * status and location updates to registered callbacks.
 */
public class SkatService extends Service implements LocationListener, GpsStatus.Listener, Callbacks.ChangeListener {

    /**
     * Static, so the rates from the last successful tariff load outlive a single service instance
     * within the process.
     */
    public static String lastRates;

    public SharedPreferences preferences;
    public boolean gpsEnabled;
    public String deviceUuid;
    public int connectionState = 1;
    public ConnectionInterface connection;
    public OrderStateController orderState;
    public boolean initialized;
    public SkatServiceNotifier fixNotifier;
    public EventManager eventBus;
    public SoundPlayer soundPlayer;
    public Taxometer taximeter;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public CompleteOrders exchangeManager;
    public AppDatabase database;
    public OverlayManager locationTracker;
    public OnTheRunManager orderEventListener;
    public ChatManager chatManager;
    public String balance = "0";
    public Integer lastOrderId = null;
    public long lastUpdateTime = 0;
    public int arrivalMinutes = 10;
    private SkatServiceBinder binder;
    private Timer gpsTimer;
    private Toast toast;
    private LocationManager locationManager;
    private LocationAddressTask geocodeTask;
    private GnssStatus.Callback gnssStatusCallback;
    private PowerManager.WakeLock wakeLock;
    private long gpsStartTime;
    /**
     * Starts with no fix and zero satellite counts until the first GPS event.
     */
    public ConnectionState connectionState2 = new ConnectionState(false, 0, 0);
    public final CallbackBroadcaster<SkatStatusCallback> fixListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatLocationCallback> dataListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatOrderCallback> orderListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatTaximeterCallback> orderListeners2 = new CallbackBroadcaster<>();
    protected boolean ratesSubscribed = false;
    protected boolean bound;
    protected boolean busy;
    protected boolean waiting;
    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();
    protected int retryCount = 0;
    private AtomicBoolean running = new AtomicBoolean(false);
    public AtomicBoolean processing = new AtomicBoolean(false);
    private StateHolder stateHolder = new StateHolder();
    private String appVersion = "0";
    protected Integer activeOrderStatus;


    /**
     * A RemoteException from one callback is ignored so the remaining callbacks still get the
     * result; every getBroadcastItems is followed by finishBroadcast.
     */
    public void notifyOrderProcessed(Order order, TaxometrResult result, int quitMode) throws RemoteException {
        for (SkatTaximeterCallback callback : orderListeners2.getBroadcastItems()) {
            try {
                callback.onResultReady(order, result);
            } catch (RemoteException ignored) {
            }
        }
        orderListeners2.finishBroadcast();
    }

    public void notifyTaxometrFinished(boolean finished, boolean entrance, float distance, BigDecimal sum, int freeTime, int waitingTime,
                                       String groupCid, float speed, int stopTime, int timeAll, boolean timerEnabled, String grName,
                                       String from, String to) throws RemoteException {
        // Returns early when the active order has no id, because the id keys both the taximeter
        // data and the emitted event.
        if (orderState.activeOrder != null) {
            if (orderState.activeOrder.getId() == null) return;
        }

        // The total is rounded to two decimals with HALF_DOWN and its unscaled digits are kept, so
        // it travels as hundredths in a long: 12.345 becomes 12.34 and then 1234, while 12.346
        // becomes 1235.
        long costDelta = sum.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue();

        final TaximeterData taximeterData = new TaximeterData(orderState.activeOrder.getId(), timerEnabled, entrance,
                finished, speed, costDelta, distance, freeTime, waitingTime, stopTime, timeAll, from, to, groupCid);

        // Each listener is isolated by its own catch, so one failing listener does not block the
        // event emitted below.
        for (final SkatTaximeterCallback l : orderListeners2.getBroadcastItems()) {
            try {
                l.onTaximeterData(orderState.activeOrder.getId(), taximeterData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners2.finishBroadcast();


        Bundle data = new Bundle();
        data.putInt("orderId", orderState.activeOrder.getId());
        data.putParcelable("data", taximeterData);

        eventBus.emitEvent("SkatServiceState", 5, data, true);
    }


    /**
     * Same as finishOrderWithSave with saving enabled.
     */
    public void finishOrder(Order order) {
        finishOrderWithSave(order, true);
    }

    /**
     * Extras are loaded before saving so the stored order and the broadcast copy include them; the
     * order list is reloaded last.
     */
    public void finishOrderWithSave(Order order, boolean useSave) {
        loadOrderExtras(order);
        if (useSave) {
            database.userStorage.saveOrder(order);
        }

        for (final SkatOrderCallback l : orderListeners.getBroadcastItems()) {
            try {
                l.onOrderUpdated(order);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();

        Bundle data = new Bundle();
        data.putInt("orderId", order.getId());
        data.putParcelable("order", order);
        eventBus.emit("SkatServiceState", 10, data);
        reloadOrders();
    }

    public boolean hasActiveOrder() {
        return orderState.activeOrder != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public void onCreate() {
        // The stored language is applied before anything else in onCreate, so the notification and
        // toasts built later use it.
        preferences = App.getPreferences(this);
        LocaleManager.setLanguage(this,
                preferences.getString("locale", LocaleManager.resolveLanguage(this)));
        super.onCreate();
        CrashlyticsLogger.logDebug("SkatService", "SkatService onCreate");
        NotificationCenter.updateForegroundNotification(this);
        FirebaseApp.initializeApp(this);


        registerPreferenceListener();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        soundPlayer = new SoundPlayer(this);
        eventBus = new EventManager();
        fixNotifier = new SkatServiceNotifier(this, eventBus, soundPlayer);
        notStartedNotificator = new TaximeterNotStartedNotificator(this, eventBus, soundPlayer);


        // Below API 24 the callback stays null, and onDestroy checks for that before unregistering
        // it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    connectionState2.active = false;
                }

                @Override
                public void onStopped() {
                    connectionState2.active = false;
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    connectionState2.active = (ttffMillis - gpsStartTime) < 5000;
                    // Listeners are told the fix state as soon as the first fix arrives, before
                    // any satellite update.
                    for (final SkatStatusCallback l : fixListeners.getBroadcastItems()) {
                        try {
                            l.onModeChanged(connectionState2.active, connectionState2.attempts, connectionState2.delayMs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fixListeners.finishBroadcast();

                    for (final SkatLocationCallback l : dataListeners.getBroadcastItems()) {
                        try {
                            l.onGpsStatus(connectionState2.active, connectionState2.attempts, connectionState2.delayMs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dataListeners.finishBroadcast();
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    connectionState2.attempts = 0;
                    // From here on delayMs holds the number of satellites in view and attempts
                    // counts those used in the fix; both are recomputed from zero on every status
                    // update.
                    connectionState2.delayMs = status.getSatelliteCount();


                    // The satellite list is built only when a location callback is registered;
                    // with none, the list stays empty and nothing extra is allocated.
                    boolean needPhoneGPS = dataListeners.hasRegisteredCallbacks();
                    List<GpsSatellite> satellites = new ArrayList<>();

                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        if (needPhoneGPS) {
                            GpsSatellite satellite = new GpsSatellite();
                            satellite.setId(status.getSvid(i));
                            satellite.setUsedInFix(status.usedInFix(i));
                            satellite.setSignalToNoiseRatio(status.getCn0DbHz(i));
                            satellites.add(satellite);
                        }

                        // This count is kept even when no satellite list is built, so status
                        // callbacks always get the used-in-fix number.
                        if (status.usedInFix(i)) connectionState2.attempts++;
                    }

                    for (final SkatStatusCallback l : fixListeners.getBroadcastItems()) {
                        try {
                            l.onModeChanged(connectionState2.active, connectionState2.attempts, connectionState2.delayMs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fixListeners.finishBroadcast();

                    for (final SkatLocationCallback l : dataListeners.getBroadcastItems()) {
                        try {
                            l.onGpsStatus(connectionState2.active, connectionState2.attempts, connectionState2.delayMs);
                            l.onSatellitesUpdated(satellites);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dataListeners.finishBroadcast();
                }
            };

        CrashlyticsLogger.logDebug("SkatService", "Request GPS updates");
        try {
            // GPS delivers every update with no time or distance limit; the network provider is
            // held to at least 1000 ms and 10 m between updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1_000, 10, this);
            // API 24 and later use the GnssStatus callback; older systems use the GpsStatus
            // listener on this service.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                locationManager.registerGnssStatusCallback(gnssStatusCallback, null);
            else
                locationManager.addGpsStatusListener(this);
        } catch (SecurityException e) {
            CrashlyticsLogger.logWarning("SkatService", "GPS permissions disabled");
            for (final SkatStatusCallback l : fixListeners.getBroadcastItems()) {
                try {
                    l.onStop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            fixListeners.finishBroadcast();
        } catch (Exception e) {
            CrashlyticsLogger.logWarning("SkatService", "GPS not found");
            Toast.makeText(getApplicationContext(), R.string.gps_detection_problems, Toast.LENGTH_LONG).show();
        }

        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock is taken without a timeout and is released only in onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skat:gps_service");
            wakeLock.acquire();
        } catch (Exception e) {
            CrashlyticsLogger.logWarning("SkatService", "Wake lock error");
        }

        database = AppDatabase.getInstance(getApplicationContext());
        new Geocoder(getBaseContext(), Locale.ENGLISH);
        geocodeTask = new LocationAddressTask();
        chatManager = new ChatManager(this, database);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        initStateController();

        String version = "0";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        deviceUuid = preferences.getString("uuid", "0");
        appVersion = version;

        // "0" marks a missing device id. A random UUID is made once and persisted with apply,
        // which writes asynchronously.
        if (deviceUuid.equals("0")) {
            CrashlyticsLogger.logDebug("skat", "идентификатора устройства нет, создаем");
            deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("uuid", deviceUuid);
            editor.apply();
        }

        // free_timeout is stored as a string and must parse as an integer, otherwise onCreate
        // stops here.
        arrivalMinutes = Integer.valueOf(preferences.getString("free_timeout", "10"));
        preferences.getString("new_resord_protocol", "0").equals("1");

        CrashlyticsLogger.logDebug("skat", "Идентификатор устройства UUID " + deviceUuid);
        CrashlyticsLogger.logDebug("skat", "Инициализируем таксометр");
        taximeter = new Taxometer(this);
        // The controller is assigned and then locked, so the restore below holds that controller's
        // monitor while it reads the saved order.
        synchronized (orderState = new OrderStateController(this, database)) {
            if (hasActiveOrder()) {
                CrashlyticsLogger.logDebug("skat", String.format("Был сохранен заказ %s. Статус %d", orderState.activeOrder.getId(), orderState.activeOrder.getStatus()));
                // retryCount is restored from the controller's currentPage.
                retryCount = orderState.currentPage;
                activeOrderStatus = orderState.activeOrder.getStatus();
                CrashlyticsLogger.logDebug("skat", "Order is active. Loading Taxometr state");
                taximeter.loadState();

                // Only a saved order in status 4, logged as IN_PROCESS, restarts the taximeter;
                // other statuses only reload its state.
                if (activeOrderStatus != null && activeOrderStatus == 4) {
                    CrashlyticsLogger.logDebug("skat", "Order is IN_PROCESS, starting Taxometr");
                    taximeter.start(orderState.activeOrder, false);
                }
            }
        }

        CrashlyticsLogger.logDebug("skat", "Загружаем стоянки");

        loadRegions();

        // If tariffs fail to load, ratesSubscribed is set and lastRates keeps whatever an earlier
        // load stored.
        if (!taximeter.loadTariffs()) {
            CrashlyticsLogger.logError("skat", "Загрузить тарифы не удалось");
            ratesSubscribed = true;
        } else {
            CrashlyticsLogger.logError("skat", "тарифы загружены успешно");
            lastRates = taximeter.rates;
        }


        if (!taximeter.tariffRegions.load()) {
            CrashlyticsLogger.logError("skat", "Загрузить районы тарифов не удалось");
            // bound is set only when tariff regions fail to load.
            bound = true;
        } else {
            CrashlyticsLogger.logError("skat", "районы тарифов загружены успешно");
        }

        CrashlyticsLogger.logDebug("skat", "Инициализируем службы заказа");

        exchangeManager = new CompleteOrders(this);
        orderEventListener = new OnTheRunManager(this, database);
        initConnection();
        // gps_interval is stored in seconds as a string, so the default 30 gives 30000 ms. The
        // first send waits one full period. A value that is not a number throws here, and a zero
        // value is rejected by Timer.
        Integer period = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
        gpsTimer = new Timer();
        gpsTimer.schedule(new GpsSendTask(), period, period);

        NotificationCenter.updateForegroundNotification(this);

        locationTracker = new OverlayManager(this);

        Callbacks.register(this, this);

        // Runs the network handler once so the current network state applies without waiting for a
        // change.
        onNetworkChanged();
    }

    @Override
    public void onDestroy() {

        // Location updates and status listeners are removed before teardown, so callbacks stop
        // arriving while the taximeter and timers shut down.
        Callbacks.unregister(this);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
        }

        super.onDestroy();

        disconnect();
        gpsTimer.cancel();
        taximeter.destroy();
        orderState.stopTimer();

        try {
            // The wake lock is released only if held; acquire may have failed in onCreate.
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            CrashlyticsLogger.logDebug("SkatService", "Wake lock cancel error");
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STOPPED:
                connectionState2.active = false;
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                connectionState2.active = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                // On the legacy path a satellite update counts as an active fix only within 5000
                // ms of gpsStartTime on the elapsedRealtime clock; STARTED and unknown events
                // leave the flag as it was.
                connectionState2.active = (SystemClock.elapsedRealtime() - gpsStartTime) < 5000;
                break;
            }
        }

        // Counts are reset on every event and refilled only when fine location is granted; without
        // it, listeners get zero satellites.
        connectionState2.attempts = 0;
        connectionState2.delayMs = 0;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            List<GpsSatellite> satellites = new ArrayList<>();

            GpsStatus status = locationManager.getGpsStatus(null);
            if (status != null) {
                for (android.location.GpsSatellite satellite : status.getSatellites()) {
                    if (satellite.usedInFix()) {
                        connectionState2.attempts++;
                    }

                    connectionState2.delayMs++;
                    satellites.add(new GpsSatellite(satellite));
                }
            }

            for (final SkatLocationCallback l : dataListeners.getBroadcastItems()) {
                try {
                    l.onSatellitesUpdated(satellites);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dataListeners.finishBroadcast();
        }

        // The taximeter gets the fix flag before any listener is told about it.
        taximeter.setGpsFix(connectionState2.active);

        for (final SkatStatusCallback l : fixListeners.getBroadcastItems()) {
            try {
                l.onModeChanged(connectionState2.active, connectionState2.attempts, connectionState2.delayMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fixListeners.finishBroadcast();

        for (final SkatLocationCallback l : dataListeners.getBroadcastItems()) {
            try {
                l.onGpsStatus(connectionState2.active, connectionState2.attempts, connectionState2.delayMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dataListeners.finishBroadcast();
    }

    // GPS fix flag, number of satellites used in the fix and number of satellites in view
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
}
