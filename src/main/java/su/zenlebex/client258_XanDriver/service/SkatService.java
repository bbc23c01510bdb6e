package su.zenlebex.client258_XanDriver.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.notification.SkatServiceNotifier;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.RegionPolygon;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.notifications.NotificationCenter;
import su.zenlebex.client258_XanDriver.service.binder.ServiceBinder;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionManager;
import su.zenlebex.client258_XanDriver.service.overlay.OverlayManager;
import su.zenlebex.client258_XanDriver.taxometr.Taxometer;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.NetworkStateReceiver;

public class SkatService extends Service implements LocationListener,
        GpsStatus.Listener,
        NetworkStateReceiver.ChangeListener {

    public static class ConnectionState {
        public boolean active = false;
        public int attempts = 0;
        public int delayMs = 0;

        public ConnectionState(boolean active, int attempts, int delayMs) {
            this.active = active;
            this.attempts = attempts;
            this.delayMs = delayMs;
        }

    };

    public static String serviceTag;

    public AppDatabase database;
    public SharedPreferences preferences;
    public OrderStateController orderState;
    public String authToken;
    public OnTheRunManager orderEventListener;
    protected boolean reconnectScheduled;
    protected boolean active;
    private Toast toast;
    private String cachedAddress;
    private Double cachedDistance;
    protected boolean initialized;
    private JSONObject cachedJson;
    private LocationTask locationTask;
    public ChatManager chatManager;
    protected Integer currentStatus;
    private Thread commandThread;
    public ConnectionInterface connection;
    private ServiceBinder binder;
    private GnssStatus.Callback gnssCallback;
    private LocationManager locationManager;
    public com.github.zafarkhaja.semver.c_2 serverVersion;
    public Location lastLocation;
    private Timer gpsTimer;
    private Location previousLocation;
    public boolean debugMode;
    private long lastLocationTime;
    public boolean authStatus;
    private PowerManager.WakeLock wakeLock;
    public Taxometer taximeter;
    public OverlayManager overlayManager;
    public NotificationCenter notificationCenter;
    public EventManager eventBus;
    public SoundPlayer soundPlayer;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public CompleteOrders exchangeManager;
    public boolean gpsWaiting;
    public boolean busy;
    private String deviceUuid;

    public int connectionState = 1;
    public ConnectionState connectionState2 = new ConnectionState(false, 0, 0);

    // Broadcast event subscribers
    public final CallbackBroadcaster<SkatStatusCallback> fixListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatLocationCallback> dataListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<RegionsCallback> regionCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<RegionCarsCallback> balanceListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatOrdersCallback> freeOrderCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatOrderCallback> orderListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatTaximeterCallback> orderListeners2 = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<ArticlesCallback> articleListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<PromisedPaymentsCallback> promisedPaymentCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatChatCallback> chatCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatFiscalCallback> errorListeners = new CallbackBroadcaster<>();

    public Handler handler = new Handler();
    public boolean autoRegistering = false;
    protected boolean ratesSubscribed = false;
    public List<String> pendingMessages = new ArrayList<>();
    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();
    public boolean offline = false;
    protected int retryCount = 0;
    /**
     * Atomic because the delayed reconnect task reads it at a later time than the failure handler
     * that clears it.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    public AtomicBoolean reconnectEnabled = new AtomicBoolean(false);
    /**
     * The reconnect delay in seconds. It starts at 5 and is doubled by each connection failure up
     * to 600.
     */
    private int pollIntervalSec = 5;
    public int errorCount = 0;
    public String lastMessage = "";
    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();
    private SequenceGenerator deviceStateTracker = new SequenceGenerator();
    public boolean orderAccepted = false;
    public int adsCount = 0;
    public String balance = "0";
    public int orderCounter = 0;
    private String appVersion = "0";
    public List<String> banReasonKeys = new ArrayList<>();
    public Integer lastOrderId = null;
    public long lastUpdateTime = 0L;
    /**
     * Linked so that regions keep the order of the file. Reloads lock on this map.
     */
    public final Map<Integer, NamedCounter> regionsById = new LinkedHashMap<>();
    public Integer currentRegionId = null;
    public Integer lastStatus = null;
    public int arrivalMinutes = 10;
    public Integer confirmMinutes = 1;

    private String[] pendingPreferenceKeys = {"cfrmStartStop",
            "cfrmTime",
            "cfrmOnplace",
            "reserv_dontsend",
            "order_sendregtime"
    };

    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    private Date lastDate = null;
    private int gpsIntervalSeconds = 60;
    public User currentUser = null;
    private Map<String, String> banInfo = new HashMap<>();
    public boolean autoRegistered = false;
    public List<Intent> pendingIntents = new ArrayList<>();
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
    private boolean taxoInformer = false;
    boolean taxoActive = false;

    /**
     * In button mode autoregistration has to be turned on by hand each time, so a stored activated
     * flag is cleared here. The mode flag is read as a string and only "1" enables it. apply()
     * writes in the background.
     */
    private void disableAutoregButtonMode() {

        // In the button mode, autoregistration must not stay activated
        boolean autoregButtonMode = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean autoregActivated = preferences.getBoolean("autoreg_activated", false);
        if (autoregButtonMode && autoregActivated) {

            CrashlyticsLogger.logDebug("skat", "Autoreg button mode is activated - disable autoregistry");

            preferences.edit()
                    .putBoolean("autoreg_activated", false)
                    .apply();

        }

    }

    /**
     * Marks the link as down and, if reconnecting is enabled, schedules one reconnect attempt
     * after pollIntervalSec, then doubles that delay for the next failure. With the starting value
     * of 5 the successive delays are 5, 10, 20, 40, 80, 160, 320, then 600 seconds for every
     * failure after that. This method only grows the delay and never lowers it. When reconnecting
     * is disabled, no attempt is scheduled and the foreground notification is hidden instead.
     */
    private void handleConnectionFailure(String errorText) throws RemoteException {
        logStatus("connectionFailed: " + errorText);

        connected.set(false);

        // update connection state
        setState(1);

        if (reconnectEnabled.get()) {
            SkatServiceNotifier.updateForegroundNotification(this);
            if (reconnectEnabled.get()) {
                logStatus("connectionFailed(): registering reconnect in " + pollIntervalSec + "s");
            } else {
                logStatus("connectionFailed(): reconnection is not needed");
            }

            // Register reconnect callback
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flags are checked again when the delayed task fires, because
                    // reconnecting may have been switched off or a connection may have come up
                    // during the wait. Without these checks a stale task would reconnect anyway.
                    if (!reconnectEnabled.get()) {
                        return;
                    }

                    if (connected.get()) {
                        logInfo("Reconnect attempt aborted: we are connected again!");
                        return;
                    }

                    try {
                        connect();
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
            }, pollIntervalSec * 1000);

            // increase reconnect interval with every attempt
            pollIntervalSec *= 2;
            // max interval is 10 minutes
            if (pollIntervalSec > 10 * 60) {
                // Caps the delay at 600 seconds, so doubling can never overflow or push the retry
                // out indefinitely.
                pollIntervalSec = 10 * 60;
            }
        } else {
            // reconnection is disabled: hide the foreground notification
            SkatServiceNotifier.hideForegroundNotification(this);
        }
    }

    /**
     * If construction throws NullPointerException, the error is only logged and connection keeps
     * its previous value.
     */
    private void initConnection() {
        try {

            this.connection = new ConnectionManager(SkatService.this);

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    private void initStateController() {
        this.binder = new SkatServiceBinder(this);
    }


    /**
     * Returns true if at least one listener accepted the offer without throwing. One listener's
     * exception is logged and does not stop the others. finishBroadcast must always follow
     * beginBroadcast.
     */
    private boolean notifyOrderOffered(Order order, long timeout) {
        boolean delivered = false;
        for (SkatStatusCallback listener : this.fixListeners.beginBroadcast()) {
            try {
                listener.onOrderOffered(order, timeout);
                delivered = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.fixListeners.finishBroadcast();
        return delivered;
    }

    /**
     * Same delivery rule as notifyOrderOffered. The next-order sound plays only for a non-null
     * order that reached at least one listener, so a null order clears the next order silently.
     */
    private boolean notifyOrderNext(Order order, long timeout) {
        boolean notified = false;
        for (SkatStatusCallback listener : this.fixListeners.beginBroadcast()) {
            try {
                listener.onNextOrder(order, timeout);
                notified = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.fixListeners.finishBroadcast();
        if (order != null && notified) {
            this.soundPlayer.playSound("sound:order:next");
        }
        return notified;
    }

    /**
     * One Toast is created lazily and reused, so repeated syncs show the same toast again rather
     * than queueing new ones.
     */
    private void showDataSyncedToast() {
        if (this.toast == null) {
            this.toast = Toast.makeText(this.getBaseContext(),
                    R.string.data_synced,
                    Toast.LENGTH_SHORT);

        }
        this.toast.show();
    }

    /**
     * Rebuilds regionsById from the private file "regions", which holds one "id,name" line per
     * region, with any further fields ignored. The map is cleared first, so a missing file leaves
     * it empty. A bad line stops the loop and keeps only the entries read before it. Returns true
     * only when the whole file was read and closed without error.
     */
    private boolean loadRegions() {
        synchronized (this.regionsById) {
            BufferedReader bufferedReader = null;
            this.regionsById.clear();
            boolean loaded = false;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(this.openFileInput("regions"), "UTF-8"));
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    final String[] split = line.split(",");
                    // A non-numeric id throws NumberFormatException, and a line without a comma
                    // throws ArrayIndexOutOfBoundsException. Both land in the generic catch, so
                    // loading ends there and the method returns false.
                    this.regionsById.put(Integer.parseInt(split[0]), new NamedCounter(split[1]));
                }
                loaded = true;
            } catch (FileNotFoundException ex2) {
                CrashlyticsLogger.logError("skat", "\u041d\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043d\u044b\u0445 \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
            } catch (Exception ex3) {
                ex3.printStackTrace();
                CrashlyticsLogger.logError("skat", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex4) {
                        ex4.printStackTrace();
                        CrashlyticsLogger.logError("skat", "\u041e\u0448\u0431\u0438\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u0438 \u0444\u0430\u0439\u043b\u0430 \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                        // This return inside finally overrides the result, so a failed close
                        // reports false even after every line was read.
                        return false;
                    }
                }
            }
            return loaded;
        }
    }


    private void logInfo(String message) {
        CrashlyticsLogger.logDebug("skat", message);
    }

    private void logStatus(String text) {
        CrashlyticsLogger.logDebug("skat", text);
    }

    // Run handleConnectionFailure on the handler's thread.
    private void postConnectionFailure(final String errorText) {
        // Posting puts the failure handling on the handler's thread, so it runs after whatever
        // that thread is currently doing and in order with the reconnect tasks it schedules.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    handleConnectionFailure(errorText);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

}
