/*
 * Runs the driver app's long-lived background service. It keeps one server connection, tracks the
 * device location and routes server commands into order, region, profile, chat and payment state
 * that many listeners observe. onCreate builds its helpers in a fixed order: preferences, sound
 * and notifications, location updates, database, taximeter, the saved order state, then the
 * connection and the GPS timer. The first onStart registers the command and connection listeners
 * and then connects. Location callbacks, a Timer thread, the connecting thread and the command
 * listener all read and write shared fields such as lastLocation, gpsState, orderState and
 * pendingOrders. Most order changes end in finishOrder or reloadOrders, which persist the order
 * and notify the registered CallbackBroadcaster lists and the event bus.
 */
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
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionManager;
import su.zenlebex.client258_XanDriver.service.overlay.OverlayManager;
import su.zenlebex.client258_XanDriver.taxometr.Taxometer;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.BufferedOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMember;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.Client;
import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.model.PriorityLevel;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.SkatCommand;
import su.zenlebex.client258_XanDriver.model.data.ChatMessageData;
import su.zenlebex.client258_XanDriver.model.data.ArticleData;
import su.zenlebex.client258_XanDriver.model.data.ExtraRecord;
import su.zenlebex.client258_XanDriver.model.data.OrderData;
import su.zenlebex.client258_XanDriver.notification.ChatNotifier;
import su.zenlebex.client258_XanDriver.service.connection.SkatException;
import su.zenlebex.client258_XanDriver.util.Callbacks;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CryptoUtils;
import su.zenlebex.client258_XanDriver.util.DateTimeUtils;
import su.zenlebex.client258_XanDriver.common.StatusChecks;
import java.util.concurrent.TimeUnit;
import su.zenlebex.client258_XanDriver.notification.OrderNotifier;
import su.zenlebex.client258_XanDriver.util.MessageSender;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import java.util.Collections;
import java.util.Comparator;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.push.FCMessagingService;
import su.zenlebex.client258_XanDriver.push.PushManager;
import java.util.Objects;
import su.zenlebex.client258_XanDriver.notification.PowerSaveNotifier;
import su.zenlebex.client258_XanDriver.notification.PreOrderNotifier;
import su.zenlebex.client258_XanDriver.notification.ArticleNotifier;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Geocoder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import com.google.firebase.FirebaseApp;
import java.math.RoundingMode;
import java.util.UUID;
import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.model.GpsSatellite;
import su.zenlebex.client258_XanDriver.model.TaximeterData;
import su.zenlebex.client258_XanDriver.taxometr.TaxometrResult;
import su.zenlebex.client258_XanDriver.util.LocaleManager;
import android.location.Address;
import android.os.AsyncTask;
import java.util.Calendar;
import java.util.TimerTask;
import su.zenlebex.client258_XanDriver.notification.NotificationHelper;
import su.zenlebex.client258_XanDriver.util.LocationFilter;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionStateListener;

/**
 * Receives GPS and network fixes as a LocationListener, legacy satellite events as a
 * GpsStatus.Listener (used only below API 24), and power-save changes as a
 * Callbacks.ChangeListener. onCreate registers all three and onDestroy removes them, so the
 * service must not be created without those hooks.
 */
public class SkatService extends Service implements LocationListener,
        GpsStatus.Listener,
        Callbacks.ChangeListener {

    /**
     * A mutable snapshot shared by the GNSS callback, the legacy onGpsStatusChanged,
     * onLocationChanged and the GPS timer task. Each writer overwrites the fields in place, and
     * the timer task and broadcasts read whatever values are current at the time.
     */
    public static class GpsState {
        public boolean fixed = false;
        public int satellitesUsed = 0;
        public int satellitesInView = 0;

        public GpsState(boolean fixed, int satellitesUsed, int satellitesInView) {
            this.fixed = fixed;
            this.satellitesUsed = satellitesUsed;
            this.satellitesInView = satellitesInView;
        }

    };

    /**
     * Raw text of the last known tariffs. onCreate copies it from the taximeter after a successful
     * load, and the RTS command replaces it with its first parameter before writing the rates
     * file.
     */
    public static String lastRates;

    public AppDatabase database;
    public SharedPreferences preferences;
    /**
     * Holds the active order and its timers. Code that replaces or inspects the active order
     * synchronizes on this object, so nested calls such as processOrder from a command handler
     * take the same lock again.
     */
    public OrderStateController orderState;
    /**
     * Despite its name, it holds the raw JSON array text that arrives with the EXTRAS command;
     * loadExtras parses the same string into the extras table.
     */
    public String authToken;
    public OnTheRunManager onTheRunManager;
    protected boolean reconnectScheduled;
    protected boolean active;
    private Toast toast;
    /**
     * cachedAddress, cachedDistance and cachedJson are filled together by REQUEST_SESSION_INIT,
     * read by sendProfileData and cleared together by clearLocationCache.
     */
    private String cachedAddress;
    private Double cachedDistance;
    protected boolean initialized;
    private JSONObject cachedJson;
    /**
     * An AsyncTask instance can execute only once. onLocationChanged starts it only while its
     * status is PENDING, so reverse geocoding runs for the first accepted GPS fix of each service
     * instance and never again.
     */
    private LocationAddressTask geocodeTask;
    public ChatManager chatManager;
    /**
     * Status last applied through applyOrderStateInternal; the ORDST and ORDSTATUS handlers also
     * reload it from the stored or active order before comparing it with the server's new status.
     */
    protected Integer activeOrderStatus;
    /**
     * Non-null while a connection attempt is running. connect refuses to start a second thread
     * until the running one clears this field in its finally block.
     */
    private Thread commandThread;
    public ConnectionInterface connection;
    private SkatServiceBinder binder;
    private GnssStatus.Callback gnssStatusCallback;
    private SharedPreferences.OnSharedPreferenceChangeListener preferencesListener;
    private LocationManager locationManager;
    public Version serverVersion;
    /**
     * Last GPS fix that passed LocationFilter; network-provider fixes never land here, they go to
     * previousLocation instead.
     */
    public Location lastLocation;
    private Timer gpsTimer;
    /**
     * Last network-provider fix, used by the GPS timer and getNearbyProfiles as a fallback when no
     * accepted GPS fix exists.
     */
    private Location previousLocation;
    /**
     * Serves as a run-once flag for onStart: the first call sets it and every later call returns
     * at once.
     */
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
    public CompleteOrders completeOrders;
    public boolean gpsWaiting;
    public boolean busy;
    public String deviceUuid;

    /**
     * Connection phase published through setState: 1 while connecting, 2 or 3 after SID depending
     * on connection.isSecondary(), and 0 after a disconnect or an error. onStartCommand handles
     * intents only at 2 or higher.
     */
    public int connectionState = 1;
    public GpsState gpsState = new GpsState(false, 0, 0);

    // Broadcast event subscribers
    public final CallbackBroadcaster<SkatStatusCallback> statusCallbacks = new CallbackBroadcaster<>();
    /**
     * hasRegisteredCallbacks on this list decides whether the GNSS callback builds the
     * per-satellite list at all.
     */
    public final CallbackBroadcaster<SkatLocationCallback> locationCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<RegionsCallback> regionCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<RegionCarsCallback> regionCarsCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatOrdersCallback> freeOrderCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatOrderCallback> orderListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatTaximeterCallback> taximeterCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<ArticlesCallback> articleListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<PromisedPaymentsCallback> promisedPaymentCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatChatCallback> chatCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatFiscalCallback> fiscalListeners = new CallbackBroadcaster<>();
    /** The receipt requests' own listeners; the screens register theirs in fiscalListeners, which gets the ORDERCHECK result. */
    public final CallbackBroadcaster<SkatFiscalCallback> fiscalCallbacks = new CallbackBroadcaster<>();

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service, which Android makes the main thread. Reconnects, toasts and
     * connection failures are posted here.
     */
    public Handler handler = new Handler();
    /**
     * When true, the SID handler also requests the region list with $GETRGNS.
     */
    public boolean autoRegistering = false;
    /**
     * Set in onCreate when the stored tariffs cannot be loaded, so the next SID asks the server
     * for rates with $GETRTS.
     */
    protected boolean ratesSubscribed = false;
    public List<String> smsTemplates = new ArrayList<>();
    /**
     * Offers still waiting for the driver's answer, keyed by order id. It is a HashMap, so
     * pollPendingOrder takes entries in no defined order; access is synchronized on the map,
     * except for the quick isEmpty checks.
     */
    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();
    public boolean offline = false;
    protected int screenNumber = 0;
    /**
     * Becomes true only after a SID reply, and false again in handleConnectionFailure. Delayed
     * reconnect runnables check it to avoid reconnecting an already connected session.
     */
    public AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Set by connect and cleared by disconnect; reconnect runnables, KICK and onDisconnected test
     * it before connecting again.
     */
    public AtomicBoolean reconnectEnabled = new AtomicBoolean(false);
    /**
     * Reconnect delay in seconds. Each failure doubles it up to a 600 s ceiling, so the delays run
     * 5, 10, 20, 40, 80, 160, 320, 600, 600; a successful SID resets it to 5.
     */
    private int pollIntervalSec = 5;
    public int preOrdersCount = 0;
    public String smsLog = "";
    /**
     * After the command handler runs, each server command is also forwarded to these remote
     * listeners, unless a handler has returned early.
     */
    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();
    /**
     * Supplies the per-command sequence values that sendCommandInternal puts in front of a
     * command.
     */
    private SequenceGenerator deviceStateTracker = new SequenceGenerator();
    public boolean orderAccepted = false;
    public int adsCount = 0;
    public String balance = "0";
    public int orderCounter = 0;
    /**
     * versionName read from the package manager in onCreate. getCurrentStatus returns it, and it
     * stays "0" when the package lookup fails.
     */
    private String appVersion = "0";
    public List<String> serverFeatures = new ArrayList<>();
    /**
     * Compared with incoming ids in removeOrderAndNotify and CMPLTOK to decide whether the
     * finished order was the last one; it is cleared once that order is removed as finished.
     */
    public Integer lastOrderId = null;
    public long lastUpdateTime = 0L;
    /**
     * Region counters keyed by region id. It is a LinkedHashMap, so the order of the "regions"
     * file is kept, and all access locks the map itself because command handlers and loadRegions
     * may run on different threads.
     */
    public final Map<Integer, NamedCounter> regionsById = new LinkedHashMap<>();
    /**
     * Region the server last reported through POS. checkRegionEntry skips a polygon with this id,
     * so $AUTOREG is sent only on entering a different region; UNREG, DORD, processOrder and
     * connection loss clear it.
     */
    public Integer currentRegionId = null;
    public Integer lastStatus = null;
    /**
     * Minutes the driver waits at the pickup point. The status 11 timer starts from arrivalMinutes
     * * 60, for example 10 * 60 = 600 s; the value comes from the free_timeout preference at start
     * and is later replaced by the taximeter's tariff value.
     */
    public int arrivalMinutes = 10;
    /**
     * Minutes sent with a confirmation. A CFRM with a second parameter replaces it, and ORDSTATUS
     * resends it when the server has lost a confirmation.
     */
    public Integer confirmMinutes = 1;

    /**
     * SETTINGS values whose keys appear here are stored as booleans, true only for "1"; every
     * other key is stored as a string.
     */
    private String[] pendingPreferenceKeys = {"cfrmStartStop",
            "cfrmTime",
            "cfrmOnplace",
            "reserv_dontsend",
            "order_sendregtime"
    };

    /**
     * Region shapes received with POLYGONS. checkRegionEntry reads them and both sides lock the
     * list itself.
     */
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    /**
     * Time of the last region-entry check, used to throttle checks to one per gpsIntervalSeconds
     * unless a check is forced.
     */
    private Date lastDate = null;
    private int gpsIntervalSeconds = 60;
    public User currentUser = null;
    /**
     * Ban reasons from the server, mapping a reason key to optional detail text; storeSettings
     * fills it and getBanReasons turns it into display lines.
     */
    private Map<String, String> banInfo = new HashMap<>();
    public boolean autoRegistered = false;
    /**
     * Intents that arrived before the connection reached state 2; the SID handler replays and
     * clears them.
     */
    public List<Intent> pendingIntents = new ArrayList<>();
    /**
     * Set from the "active" field of PROFILESTATUS, or -1 when that field is missing.
     * broadcastState looks the profile up only for values above 0.
     */
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
    /**
     * Once set, broadcastState and SID stop calling proposeProfile, so at most one proposal round
     * happens unless something clears it.
     */
    private boolean banActive = false;
    boolean taxoActive = false;

    /**
     * Set when the tariff regions fail to load in onCreate, so SID requests them with
     * $GETRATEREGIONS.
     */
    protected boolean rateRegionsEnabled;
    public int prepaidTime = 0;
    private String previousBalance = "0";
    boolean stopping = false;
	public String sessionId;
	public boolean reauthorize;
    public boolean serviceRunning;
    public int refreshIntervalSec = 10;
    public boolean gpsEnabled;
    protected boolean waiting;
    /**
     * Each accepted GPS fix resets it. Both satellite callbacks treat the receiver as fixed only
     * within 5000 ms of this time; before the first fix it is 0, so elapsedRealtime minus 0 is far
     * above 5000 and the fix reads as lost.
     */
    private long gpsStartTime; // Время последнего появления данных GPS
    // Flags the binder keeps on the service
    public boolean smsTemplatesRequested;
    public boolean orderTimesRequested;
    public boolean showPreorderInMessage;
    public AtomicBoolean autoAccept = new AtomicBoolean(false);

    /**
     * Shares id 101 with the ban, unban and photo-report messages, so showNotification routes all
     * of them to channel "1000".
     */
    private static final int NOTIF_ID_ORDER_CANCEL = 101;

    /**
     * Actions that handleIntent recognises on intents delivered through onStartCommand.
     */
    private static final String ACTION_CHAT_REPLY = "chat.reply";
    private static final String ACTION_NOTIFY_HIDE = "notify.hide";
    private static final String ACTION_ORDER_DISMISS = "order.dismiss";

    private static final String EXTRA_NOTIFY_ID = "notify.id";
    private static final String EXTRA_ORDER_ID = "order.order_id";

    /**
     * Called from the POS handler. Once the server confirms a position in button mode, the
     * activation flag is cleared, so checkRegionEntry stops sending $AUTOREG unless
     * autoreg_required is set or the driver presses the button again.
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
     * Runs on the handler thread through postConnectionFailure. It marks the link down and sets
     * state 1, then either schedules one delayed connect and doubles the delay, or hides the
     * foreground notification when reconnecting is off.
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
                pollIntervalSec = 10 * 60;
            }
        } else {
            // reconnection is disabled: hide the foreground notification
            SkatServiceNotifier.hideForegroundNotification(this);
        }
    }

    /**
     * The connection is created once here; if construction throws NullPointerException the field
     * stays null, and sendToServer, checkRegionEntry and sendCommandInternal then skip their work.
     */
    private void initConnection() {
        try {

            this.connection = new ConnectionManager(SkatService.this);

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The binder must exist before onBind is called and before a SID reply arrives, since the SID
     * handler calls binder.requestAssignedOrders.
     */
    private void initStateController() {
        this.binder = new SkatServiceBinder(this);
    }


    /**
     * Returns true if at least one listener accepted the offer without throwing. One listener's
     * exception is logged and does not stop the others. finishBroadcast must always follow
     * getBroadcastItems.
     */
    private boolean notifyOrderOffered(Order order, long timeout) {
        boolean delivered = false;
        for (SkatStatusCallback listener : this.statusCallbacks.getBroadcastItems()) {
            try {
                listener.onOrderOffered(order, timeout);
                delivered = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.statusCallbacks.finishBroadcast();
        return delivered;
    }

    /**
     * Returns whether any status listener accepted the next-order call. sendEvent shows a system
     * notification when it returns false. A null order is used to clear a pending "next" offer,
     * and no sound is played for it.
     */
    private boolean notifyOrderNext(Order order, long timeout) {
        boolean notified = false;
        for (SkatStatusCallback listener : this.statusCallbacks.getBroadcastItems()) {
            try {
                listener.onNextOrder(order, timeout);
                notified = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.statusCallbacks.finishBroadcast();
        if (order != null && notified) {
            this.soundPlayer.playSound("sound:order:next");
        }
        return notified;
    }

    /**
     * One Toast instance is reused so repeated syncs do not stack messages. RTS and RATEREGIONS
     * post this call to the handler because Toast needs a looper thread.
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
     * Rebuilds regionsById from the private "regions" file written by RGNSLST, one "id,name" line
     * per region; for example "3,Center" maps key 3 to NamedCounter("Center"). The map is cleared
     * first, so a read error midway leaves only the lines read so far.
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
                    // A line without a comma makes split[1] throw; the broad catch below logs it,
                    // the method returns false and earlier lines stay in the map.
                    final String[] split = line.split(",");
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
                        // A failed close returns false from the finally block even when every line
                        // was read, which overrides the value computed above.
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


    /**
     * Passes the taximeter's result for an order to every taximeter listener. A RemoteException
     * from one listener is swallowed so the rest still receive it.
     */
    public void notifyOrderProcessed(Order order, TaxometrResult result, int quitMode) throws RemoteException {
        for (SkatTaximeterCallback callback : taximeterCallbacks.getBroadcastItems()) {
            try {
                callback.onResultReady(order, result);
            } catch (RemoteException ignored) {
            }
        }
        taximeterCallbacks.finishBroadcast();
    }

    /**
     * Packs a taximeter update into TaximeterData and sends it to the taximeter listeners and, as
     * event 5, to the event bus. It returns early when the active order exists but has no id.
     */
    public void notifyTaxometrFinished(boolean finished, boolean entrance, float distance, BigDecimal sum, int freeTime, int waitingTime,
                                       String groupCid, float speed, int stopTime, int timeAll, boolean timerEnabled, String grName,
                                       String from, String to) throws RemoteException {
        if (orderState.activeOrder != null) {
            if (orderState.activeOrder.getId() == null) return;
        }

        // Converts the fare to hundredths: 123.456 rounds HALF_DOWN to 123.46 and becomes 12346,
        // while 123.455 rounds down to 123.45 and becomes 12345.
        long costDelta = sum.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue();

        final TaximeterData taximeterData = new TaximeterData(orderState.activeOrder.getId(), timerEnabled, entrance,
                finished, speed, costDelta, distance, freeTime, waitingTime, stopTime, timeAll, from, to, groupCid);

        for (final SkatTaximeterCallback l : taximeterCallbacks.getBroadcastItems()) {
            try {
                l.onTaximeterData(orderState.activeOrder.getId(), taximeterData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        taximeterCallbacks.finishBroadcast();


        Bundle data = new Bundle();
        data.putInt("orderId", orderState.activeOrder.getId());
        data.putParcelable("data", taximeterData);

        // The same data goes out as event 5; sendTaximeterUpdate uses that code too, so bus
        // subscribers cannot tell the two sources apart.
        eventBus.emitEvent("SkatServiceState", 5, data, true);
    }


    /**
     * The usual way to publish an order change: it saves the order and notifies every order
     * observer.
     */
    public void finishOrder(Order order) {
        finishOrderWithSave(order, true);
    }

    /**
     * Resolves missing global extras, optionally writes the order, notifies order listeners, emits
     * event 10, then calls reloadOrders. That rebroadcasts the whole stored list and the counters,
     * so each call costs several database reads. Callers pass useSave false when the record is
     * already written or should not be stored.
     */
    public void finishOrderWithSave(Order order, boolean useSave) {
        loadOrderExtras(order);
        if (useSave) {
            database.orders.updateOrder(order);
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

    /**
     * True for any active order, including one in status 1 or 5; getActiveOrder hides those two
     * statuses.
     */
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
        preferences = App.getPreferences(this);
        LocaleManager.setLanguage(this,
                preferences.getString("locale", LocaleManager.resolveLanguage(this)));
        super.onCreate();
        CrashlyticsLogger.logDebug("SkatService", "SkatService onCreate");
        SkatServiceNotifier.updateForegroundNotification(this);
        FirebaseApp.initializeApp(this);


        // Registered before the connection exists; the listener checks for a null connection
        // before reloading its config.
        registerPreferencesListener();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        soundPlayer = new SoundPlayer(this);
        eventBus = new EventManager();
        notificationCenter = new NotificationCenter(this, eventBus, soundPlayer);
        notStartedNotificator = new TaximeterNotStartedNotificator(this, eventBus, soundPlayer);


        // GnssStatus.Callback exists only from API 24 (N); older devices get the legacy listener,
        // which is this service itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    gpsState.fixed = false;
                }

                @Override
                public void onStopped() {
                    gpsState.fixed = false;
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    // Counts as fixed only if an accepted GPS location arrived within the last
                    // 5000 ms. For example, a first fix reported 8000 ms after the last accepted
                    // location leaves fixed false.
                    gpsState.fixed = (SystemClock.elapsedRealtime() - gpsStartTime) < 5000;
                    for (final SkatStatusCallback l : statusCallbacks.getBroadcastItems()) {
                        try {
                            l.onGpsStatus(gpsState.fixed, gpsState.satellitesUsed, gpsState.satellitesInView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusCallbacks.finishBroadcast();

                    for (final SkatLocationCallback l : locationCallbacks.getBroadcastItems()) {
                        try {
                            l.onGpsStatus(gpsState.fixed, gpsState.satellitesUsed, gpsState.satellitesInView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    locationCallbacks.finishBroadcast();
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // Counts are rebuilt from zero on every status callback; satellitesUsed is
                    // incremented below for each satellite used in the fix.
                    gpsState.satellitesUsed = 0;
                    gpsState.satellitesInView = status.getSatelliteCount();


                    // The per-satellite list is only built when a location listener would receive
                    // it; status listeners get just the counts.
                    boolean needPhoneGPS = locationCallbacks.hasRegisteredCallbacks();
                    List<GpsSatellite> satellites = new ArrayList<>();

                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        if (needPhoneGPS) {
                            GpsSatellite satellite = new GpsSatellite();
                            satellite.setId(status.getSvid(i));
                            satellite.setUsedInFix(status.usedInFix(i));
                            satellite.setSignalToNoiseRatio(status.getCn0DbHz(i));
                            satellites.add(satellite);
                        }

                        if (status.usedInFix(i)) gpsState.satellitesUsed++;
                    }

                    for (final SkatStatusCallback l : statusCallbacks.getBroadcastItems()) {
                        try {
                            l.onGpsStatus(gpsState.fixed, gpsState.satellitesUsed, gpsState.satellitesInView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusCallbacks.finishBroadcast();

                    for (final SkatLocationCallback l : locationCallbacks.getBroadcastItems()) {
                        try {
                            l.onGpsStatus(gpsState.fixed, gpsState.satellitesUsed, gpsState.satellitesInView);
                            l.onSatellitesUpdated(satellites);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    locationCallbacks.finishBroadcast();
                }
            };

        CrashlyticsLogger.logDebug("SkatService", "Request GPS updates");
        try {
            // GPS updates come as often as the provider delivers them; network updates at most
            // every 1000 ms and after 10 m of movement. Both go to onLocationChanged, which tells
            // them apart by provider.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1_000, 10, this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                locationManager.registerGnssStatusCallback(gnssStatusCallback, null);
            else
                locationManager.addGpsStatusListener(this);
        } catch (SecurityException e) {
            CrashlyticsLogger.logWarning("SkatService", "GPS permissions disabled");
            for (final SkatStatusCallback l : statusCallbacks.getBroadcastItems()) {
                try {
                    l.onLocationPermissionDenied();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            statusCallbacks.finishBroadcast();
        } catch (Exception e) {
            CrashlyticsLogger.logWarning("SkatService", "GPS not found");
            Toast.makeText(getApplicationContext(), R.string.gps_detection_problems, Toast.LENGTH_LONG).show();
        }

        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock taken without a timeout keeps the CPU running for the GPS timer
            // and the connection until onDestroy releases it.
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

        // "0" marks a missing id; a random UUID is generated once and persisted, so later starts
        // reuse it.
        deviceUuid = preferences.getString("uuid", "0");
        appVersion = version;

        if (deviceUuid.equals("0")) {
            CrashlyticsLogger.logDebug("skat", "идентификатора устройства нет, создаем");
            deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("uuid", deviceUuid);
            editor.apply();
        }

        // free_timeout must hold an integer string; Integer.valueOf throws on anything else and
        // onCreate would stop here.
        arrivalMinutes = Integer.valueOf(preferences.getString("free_timeout", "10"));
        preferences.getString("new_resord_protocol", "0").equals("1");

        CrashlyticsLogger.logDebug("skat", "Идентификатор устройства UUID " + deviceUuid);
        CrashlyticsLogger.logDebug("skat", "Инициализируем таксометр");
        taximeter = new Taxometer(this);
        // The assignment happens inside the synchronized expression, so the lock taken is the
        // newly created controller. A saved active order restores the screen, the status and the
        // taximeter state, and status 4 restarts the taximeter on that order.
        synchronized (orderState = new OrderStateController(this, database)) {
            if (hasActiveOrder()) {
                CrashlyticsLogger.logDebug("skat", String.format("Был сохранен заказ %s. Статус %d", orderState.activeOrder.getId(), orderState.activeOrder.getStatus()));
                // screenNumber is restored from the controller's currentPage.
                screenNumber = orderState.currentPage;
                activeOrderStatus = orderState.activeOrder.getStatus();
                CrashlyticsLogger.logDebug("skat", "Order is active. Loading Taxometr state");
                taximeter.loadState();

                if (activeOrderStatus != null && activeOrderStatus == 4) {
                    CrashlyticsLogger.logDebug("skat", "Order is IN_PROCESS, starting Taxometr");
                    taximeter.startOrder(orderState.activeOrder, false);
                }
            }
        }

        CrashlyticsLogger.logDebug("skat", "Загружаем стоянки");

        // The return value is not needed: an empty map is refilled when the server sends RGNSLST.
        loadRegions();

        // A failed tariff load sets ratesSubscribed so the next SID requests rates; on success the
        // loaded text becomes lastRates.
        if (!taximeter.loadTariffs()) {
            CrashlyticsLogger.logError("skat", "Загрузить тарифы не удалось");
            ratesSubscribed = true;
        } else {
            CrashlyticsLogger.logError("skat", "тарифы загружены успешно");
            lastRates = taximeter.rates;
        }


        if (!taximeter.tariffRegions.load()) {
            CrashlyticsLogger.logError("skat", "Загрузить районы тарифов не удалось");
            // rateRegionsEnabled is set only when tariff regions fail to load, so SID requests them.
            rateRegionsEnabled = true;
        } else {
            CrashlyticsLogger.logError("skat", "районы тарифов загружены успешно");
        }

        CrashlyticsLogger.logDebug("skat", "Инициализируем службы заказа");

        completeOrders = new CompleteOrders(this);
        onTheRunManager = new OnTheRunManager(this, database);
        initConnection();
        // gps_interval is in seconds and must be an integer string: "30" gives 30000 ms, the first
        // send comes one full period after start, and the SETTINGS handler rebuilds this timer the
        // same way.
        Integer period = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
        gpsTimer = new Timer();
        gpsTimer.schedule(new GpsSendTask(), period, period);

        SkatServiceNotifier.updateForegroundNotification(this);

        overlayManager = new OverlayManager(this);

        // Registration delivers later changes; the direct onNetworkChanged call sets the
        // power-save notice for the current state right away.
        Callbacks.register(this, this);

        onNetworkChanged();
    }

    @Override
    public void onDestroy() {

        Callbacks.unregister(this);
        preferences.unregisterOnSharedPreferenceChangeListener(preferencesListener);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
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
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            CrashlyticsLogger.logDebug("SkatService", "Wake lock cancel error");
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STOPPED:
                gpsState.fixed = false;
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsState.fixed = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                // Same 5000 ms rule as the GNSS path, while GPS_EVENT_FIRST_FIX above sets the
                // flag without checking the time.
                gpsState.fixed = (SystemClock.elapsedRealtime() - gpsStartTime) < 5000;
                break;
            }
        }

        gpsState.satellitesUsed = 0;
        gpsState.satellitesInView = 0;

        // getGpsStatus needs fine location; without it the counts stay 0 and no satellite list is
        // sent.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            List<GpsSatellite> satellites = new ArrayList<>();

            GpsStatus status = locationManager.getGpsStatus(null);
            if (status != null) {
                for (android.location.GpsSatellite satellite : status.getSatellites()) {
                    if (satellite.usedInFix()) {
                        gpsState.satellitesUsed++;
                    }

                    gpsState.satellitesInView++;
                    satellites.add(new GpsSatellite(satellite));
                }
            }

            for (final SkatLocationCallback l : locationCallbacks.getBroadcastItems()) {
                try {
                    l.onSatellitesUpdated(satellites);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            locationCallbacks.finishBroadcast();
        }

        // The taximeter learns the fix state before the listeners hear of it.
        taximeter.setGpsFixed(gpsState.fixed);

        for (final SkatStatusCallback l : statusCallbacks.getBroadcastItems()) {
            try {
                l.onGpsStatus(gpsState.fixed, gpsState.satellitesUsed, gpsState.satellitesInView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusCallbacks.finishBroadcast();

        for (final SkatLocationCallback l : locationCallbacks.getBroadcastItems()) {
            try {
                l.onGpsStatus(gpsState.fixed, gpsState.satellitesUsed, gpsState.satellitesInView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationCallbacks.finishBroadcast();
    }
    
    @Override
    public void onLocationChanged(Location location) {

        if (location.isFromMockProvider()) {
            CrashlyticsLogger.logDebug("SkatService", "Ignoring mock location");
            Toast.makeText(getApplicationContext(), R.string.fake_coord_ignored, Toast.LENGTH_SHORT).show();
            return;
        }

        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            CrashlyticsLogger.logDebug("SkatService", "Network location " + location.getLatitude() + ","
                    + location.getLongitude());

            previousLocation = location;

            return;
        }

        // Compares the new fix with lastLocation and gpsStartTime; a rejected fix leaves every
        // field and listener untouched.
        if (!LocationFilter.isPlausibleGpsFix(lastLocation, gpsStartTime, location)) {
            return;
        }
        
        gpsState.fixed = true;

        lastLocation = location;
        gpsStartTime = SystemClock.elapsedRealtime();

        // Runs only while the task is still PENDING, because one AsyncTask instance cannot be
        // executed twice.
        if (geocodeTask.getStatus() == AsyncTask.Status.PENDING) {
            geocodeTask.execute(lastLocation);
        }

        // Non-forced, so the check runs only when gpsIntervalSeconds have passed since the last
        // one.
        checkRegionEntry(false);

        if(gpsState.fixed) {
            for (SkatLocationCallback c : locationCallbacks.getBroadcastItems()) {
                try {
                    // Bearing is sent as -1 when the fix has none, so listeners can tell "no
                    // bearing" from a bearing of 0.
                    c.onLocationChanged(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.hasBearing() ? lastLocation.getBearing() : -1F, lastLocation.getSpeed(), lastLocation.getAccuracy());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every getBroadcastItems here is paired with finishBroadcast after its loop.
            locationCallbacks.finishBroadcast();

            Bundle b = new Bundle();
            b.putDouble("latitude", lastLocation.getLatitude());
            b.putDouble("longitude", lastLocation.getLongitude());
            b.putDouble("bearing", lastLocation.hasBearing() ? lastLocation.getBearing() : -1.0);
            b.putDouble("speed", lastLocation.getSpeed());

            eventBus.emitEvent("SkatServiceState", 7, b, true);
        }

        taximeter.setGpsFixed(gpsState.fixed);

        // Fixes reach the taximeter only while it is running, so distance is counted only during a
        // trip.
        if(taximeter.isRunning())
            taximeter.processLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        CrashlyticsLogger.logWarning("SkatService", "Location provider disabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        CrashlyticsLogger.logWarning("SkatService", "Location provider enabled: " + provider);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Запуск выполняется только один раз
        if(debugMode) return;
        // Set before any other step, so a second start intent arriving during connection setup
        // returns at the check above.
        debugMode=true;

        super.onStart(intent, startId);
        
        setState(1);
        
        // Both listeners must be set before connect, because the connecting thread can deliver
        // commands and errors right away; both also need the connection created in onCreate.
        registerCommandHandler();
        setupConnectionListener();
                
        if(preferences.contains("mainServer")) {
            FirebaseCrashlytics.getInstance().setCustomKey("server", preferences.getString("mainServer", ""));
            FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", preferences.getString("reservServer", ""));
        }

        // With asklogin set, the listeners are in place but no connection is made; changing a
        // connection preference later triggers connect.
        if(preferences.getBoolean("asklogin", false))
            return;

        if(preferences.contains("mainServer")) {
            try {
                connect(); //Подключение к серверу
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            CrashlyticsLogger.logDebug("skat", "Основной сервер не прописан. Не подключаемся");
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        
        SkatServiceNotifier.updateForegroundNotification(this);
        // Intents that arrive before connectionState reaches 2 are queued in pendingIntents and are not
        // handled here again.
        if(connectionState >= 2)
            handleIntent(intent);
        else
            pendingIntents.add(intent);
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        CrashlyticsLogger.logWarning("SkatService", "Location provider status changed: " + provider + ", status " + status);
    }

    /**
     * Tells listeners about waiting time before the taximeter starts, and skips this when the
     * taximeter is running or auto-starts. The wait is sent negated in the stopTime slot: a wait
     * of 120 becomes -120, with every other field zero or empty. An active order is required,
     * since its id is read.
     */
    public void sendTaximeterUpdate(int wait) {
        if(taximeter.isRunning() || taximeter.getConfig().options.autoStart) return;

        TaximeterData data = new TaximeterData(orderState.activeOrder.getId(),false, false, false, 0f, 0L, 0f,0, 0, -wait, 0, "0", "0", "");

        for (SkatTaximeterCallback c : taximeterCallbacks.getBroadcastItems()) {
            try {c.onTaximeterData(orderState.activeOrder.getId(), data);}
            catch(Exception e) {e.printStackTrace();}
        }
        taximeterCallbacks.finishBroadcast();

        Bundle b = new Bundle();
        b.putInt("orderId", orderState.activeOrder.getId());
        b.putParcelable("data", data);
        
        this.eventBus.emitEvent("SkatServiceState", 5, b, true);
    }

    /// <summary>
    /// Взять заказ из имеющихся в списке ожидания
    /// </summary>
    public PendingOrder pollPendingOrder() {
        if (pendingOrders.isEmpty()) return null;
        PendingOrder order = null;
        synchronized(pendingOrders) {
            long Z = System.currentTimeMillis();
            Iterator<Map.Entry<Integer, PendingOrder>> iterator = pendingOrders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, PendingOrder> entry = iterator.next();
                order = entry.getValue();
                // Removing through the iterator while holding the lock keeps the loop valid as
                // entries disappear.
                iterator.remove();
                OrderNotifier.hideOrderNotification(this, entry.getKey());

                if(order.getMode() == 2)  notifyOrderNext(null, 0);
                // просроченные заказы пропускаем
                if(order.getTimeoutTimestamp() < Z) continue;

                return order;
            }
        }
        return null;
    }

    /**
     * Proposes switching to the nearest profile while no order is active. A proposal goes out only
     * when the nearest profile has a known distance and differs from the active one. banActive is
     * set in both cases, which stops further proposals from broadcastState and SID.
     */
    public void proposeProfile() {
        if(orderState.activeOrder != null) return;

        List<Profile> newprofiles = getNearbyProfiles();

        if(newprofiles.size() > 0) {
            Profile p = newprofiles.get(0);
            // Profiles with no distance sort first, so without any location the first entry has a
            // null distance and only the else branch runs.
            if(p.getDistance() != null && !p.getId().equals(activeProfileId)) {
                CrashlyticsLogger.logDebug("skat", "Propose: " + p.getDistance().toString() + " " + p.getCityName());

                for (SkatStatusCallback c : statusCallbacks.getBroadcastItems()) {
                    try {
                        banActive = true;
                        c.onProfileProposed(p.getCityName(), p.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                statusCallbacks.finishBroadcast();
            } else {
                banActive =               true;
            }
        }
    }

    /**
     * Refreshes the foreground notification, then sends counters to status listeners. orderCount
     * already includes the active order, so hasOrders is true exactly when getActiveOrder returns
     * an order. nextdate carries the formatted pickup address of the next confirmed order that is
     * not the active one.
     */
    public void notifyOrderState() {
        SkatServiceNotifier.updateForegroundNotification(this);

        final int activeOrderCount = activeOrderCount();
        final int orderCount = totalOrderCount();
        final int preorderCount = database.orders.getScheduledOrders().size();

        String nextdate = null;
        if(hasActiveOrder()) {
            Order next = database.orders.getNextConfirmedOrder();
            if(next != null && !next.getId().equals(orderState.getOrderId())) {
                Place from = next.getFrom();
                if(from != null)
                    nextdate = from.formatAddress(this);
            }
        }

        for (SkatStatusCallback c : statusCallbacks.getBroadcastItems()) {
            boolean hasOrders = activeOrderCount > 0 && orderCount > 0;
            try {
                c.onTariffApplied(orderCount, preorderCount,
                        hasOrders,
                        nextdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusCallbacks.finishBroadcast();
    }

    /**
     * Sends a new rating for an order to each taximeter listener; a failing listener does not stop
     * the others.
     */
    public void notifyOrderRated(int orderId, Rate rate) {
        for (SkatTaximeterCallback c : taximeterCallbacks.getBroadcastItems()) {
            try {
                c.onRateUpdated(orderId, rate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        taximeterCallbacks.finishBroadcast();
    }

    /// <summary>
    /// Установка текущего предварительного заказа
    /// </summary>
    public void activatePreorder(int id) throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Устанавливаем текущий предварительный заказ из активити: " + id);
        Order order = database.orders.getOrderById(id);
        if(order != null) {
            taximeter.setRate(order.getTariff());
            orderState.setActiveOrder(order);
        } else {
            CrashlyticsLogger.logDebug("skat", "Предварительный заказ не найден в списке");
        }
    }

    public void cancelNotification(int id) {
        notificationCenter.cancel(id);
    }

    /**
     * Показать сообщение на строке состояния
     *
     * @param id  - id записи выбранного сообщения
     * @param msg - строка сообщения
     */
    public void showNotification(int id, String msg) {
        String channel = (100 == id ? "1002" : "1000");
        int notificationId = NotificationHelper.getNotificationId(channel, id);
        notificationCenter.show(notificationId, NotificationHelper.createAlertNotification(this, notificationId, msg));
    }

    /// <summary>
    /// Убрать заказ с заданным номером из списка ожидания
    /// </summary>
    public PendingOrder removePendingOrder(Integer orderId) {
        if (pendingOrders.isEmpty()) return null;
        synchronized(pendingOrders) {
            for (Map.Entry<Integer, PendingOrder> entry : pendingOrders.entrySet()) {
                PendingOrder order = entry.getValue();
                if (order.getOrder().getId().equals(orderId)) {
                    pendingOrders.remove(entry.getKey());
                    OrderNotifier.hideOrderNotification(this, orderId);

                    if(order.getMode() == 2)  notifyOrderNext(null, 0);

                    return order;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Отправка координат на сервер
    private class GpsSendTask extends TimerTask {
        @Override
        public void run() {
            final Order activeOrder = orderState.activeOrder;
            if (SkatService.this.lastLocation != null && gpsState.fixed) {
                // Longitude comes before latitude, and Locale.ENGLISH keeps a dot as the decimal
                // mark, for example "$GPS;37.500000;55.700000;12.000000;90.000000".
                sendToServer(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f",
                    SkatService.this.lastLocation.getLongitude(),
                    SkatService.this.lastLocation.getLatitude(),
                    SkatService.this.lastLocation.getSpeed(),
                    SkatService.this.lastLocation.getBearing()
                ));

                // Without an active order only the position is reported.
                if(activeOrder == null) return;

                if(taximeter.isRunning())
                    sendTrackUpdate(activeOrder);
            }else {
                CrashlyticsLogger.logDebug("skat", "нет координаты GPS");

                if(previousLocation != null)
                    sendToServer(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f",
                        SkatService.this.previousLocation.getLongitude(),
                        SkatService.this.previousLocation.getLatitude(),
                        SkatService.this.previousLocation.getSpeed(),
                        SkatService.this.previousLocation.getBearing()
                    ));
                else
                    sendToServer("$GPS;0;0");

                // In this branch lastLocation can be non-null only when gpsState.fixed is false,
                // so a track update may still go out from an older fix.
                if (SkatService.this.lastLocation != null && taximeter.isRunning() && activeOrder != null)
                    sendTrackUpdate(activeOrder);
            }
        }
    }
    
    /**
     * Static, so the task holds no reference to the service; it uses the application context and
     * preferences instead. At most once a day it reverse-geocodes the fix into "country code,
     * admin area, locality" and stores that text with a timestamp.
     */
    private static class LocationAddressTask extends AsyncTask<Location, Integer, String> {
        private final Geocoder geocoder;

        public LocationAddressTask() {
            this.geocoder = new Geocoder(App.getAppContext(), Locale.ENGLISH);
        }

        @Override
        protected String doInBackground(Location... params) {
            //ответ - пока не используем

            SharedPreferences appsPref = App.getPreferences();
            Location loc = params[0];
            long last_location_date = appsPref.getLong("last_location_date", 0);
            Date last_location_time =null;
            if(last_location_date != 0) {
                last_location_time=new Date();
                last_location_time.setTime(last_location_date);
            }

            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -1);

            // A stored lookup less than one day old ends the task without geocoding; for example,
            // a lookup stored 20 hours ago is after the cutoff of now minus one day.
            if(last_location_time != null && last_location_time.after(c.getTime())) return "";

            try {
                List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if(addresses.size() > 0) {
                    Address addr = addresses.get(0);
                    String locality = addr.getLocality();
                    String area = addr.getAdminArea();
                    String sep = ", ";
                    // With an admin area the text reads "XX, Area, Town"; without one it reads
                    // "XX, Town".
                    String state  = area != null ? area + sep + locality : locality;
                    StringBuilder address = new StringBuilder();
                    address.append(addr.getCountryCode()).append(sep).append(state);

                    String address_string = address.toString();

                    Date currentTime = new Date();
                    long CURRENT_TIME = currentTime.getTime();

                    String last_location_address=appsPref.getString("location_address", "");

                    // A new or changed address is committed synchronously and the push
                    // registration refreshed; an unchanged address only gets a new timestamp,
                    // applied in the background.
                    if(CommonUtils.isEmpty(last_location_address) || !address_string.equals(last_location_address)) {
                        try {
                            SharedPreferences.Editor edit = appsPref.edit();
                            edit.putString("location_address", address_string);
                            edit.putLong("last_location_date", CURRENT_TIME);
                            edit.commit();

                            FCMessagingService.updateRegistration();
                        } catch (Exception e) {
                            CrashlyticsLogger.logDebug("skat", "Ошибка установки местоположения в настройки: " + e.getLocalizedMessage());
                        }
                    } else {
                        try {
                            SharedPreferences.Editor edit = appsPref.edit();
                            edit.putLong("last_location_date", CURRENT_TIME);
                            edit.apply();
                        } catch (Exception e) {
                            CrashlyticsLogger.logDebug("skat", "Ошибка установки даты местоположения в настройки: " + e.getLocalizedMessage());
                        }
                    }

                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    /**
     * Starts one background thread that calls connection.tryConnect. A false return or any
     * exception is turned into postConnectionFailure, and the finally block clears commandThread
     * so a later connect can run. reconnectEnabled is set first, so failures during this attempt
     * schedule retries.
     */
    public void connect() throws RemoteException {
        if (commandThread != null) {
            CrashlyticsLogger.logDebug("skat", "Поток подключения уже запущен!");
            return;
        }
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
                    // The cause's message is appended on a new line so the logged failure shows
                    // both levels.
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
                    commandThread = null;
                }
            }
        };
        commandThread.start();
        setState(1);
    }


    /**
     * Handles an order with a receipt sent. A null order clears the active order, which is how the
     * "toearly" error resets it.
     */
    public void acceptOrder(Order order) throws RemoteException {
        this.processOrder(order, false);
    }

    /**
     * Clears reconnectEnabled first, so delayed reconnect runnables and onDisconnected stop. It
     * then interrupts and waits for the connecting thread, releases the connection's listeners and
     * drops the foreground notification. Afterwards sendToServer does nothing, because connection
     * is null.
     */
    public void disconnect() {
        CrashlyticsLogger.logDebug("skat", "doDisconnect");

        reconnectEnabled.set(false);

        if (commandThread != null) {
            try {
                commandThread.interrupt();
                commandThread.join();
            } catch (InterruptedException e) {
                logInfo("doDisconnect: failed catching connecting thread");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                commandThread = null;
            }
        }
        if (connection != null) {
            connection.releaseListeners();
        }
        CrashlyticsLogger.logDebug("skat", "skat disconnect success");
        connection = null;
        SkatServiceNotifier.hideForegroundNotification(this);
        stopForeground(true);
    }

    /**
     * Makes an order the active one. It answers with $RCV unless noReceipt is set, applies the
     * tariff, starts the timer for the order's status and offers orders still in status 1 or 5 to
     * the driver. While the taximeter runs, a different order is rejected with "$RJCT;id;BUSY_SAO"
     * and the method returns; the same order is ignored.
     */
    public void processOrder(Order order, boolean noReceipt) throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Установка активного заказа");

        if (order == null) {
            orderState.clearActiveOrder();
            return;
        }
        // The offer window in seconds; it must be an integer string and defaults to "15".
        int timeout = Integer.parseInt(preferences.getString("timeselect_timeout", "15"));

        // An unassigned order is first saved and broadcast with status 5, and orderStatus below
        // reads that 5, so it is offered further down.
        if (!order.isAssigned()) {
            order.setStatus(5);
            finishOrder(order);
        }
        Integer orderId = order.getId();
        Integer orderStatus = order.getStatus();
        Rate tariff = order.getTariff();
        orderAccepted = false;

        if (taximeter.isRunning()) {
            CrashlyticsLogger.logDebug("skat", "Запущен таксометр, игнорируем заказ");
            if (!orderId.equals(orderState.getOrderId())) {
                CrashlyticsLogger.logDebug("skat", "Отклоняем заказ [C]");
                if (!noReceipt) {
                    sendToServer("$RCV;" + orderId);
                }
                sendToServer(String.format("$RJCT;%s;BUSY_SAO", orderId));

                // The driver is told only when the running order has a positive id; for a local
                // order without one the rejection stays silent.
                if (orderState.activeOrder.hasPositiveId()) {
                    showNotification(
                            100,
                            String.format(getString(R.string.already_on_order), order.getId(), orderState.activeOrder.getId())
                    );

                    CrashlyticsLogger.logWarning(
                            "SkatService",
                            String.format(
                                    Locale.US,
                                    "Reject booking #%d. Because #%d already active",
                                    order.getId(),
                                    orderState.activeOrder.getId()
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

        // Region registration is dropped because the driver is taking an order.
        lastStatus = null;
        currentRegionId = null;
        synchronized (orderState) {
            orderState.resetOrder();
            orderState.setActiveOrder(order);

            // An already assigned order in status null, 1 or 5 moves to 2 through applyOrderState,
            // which also saves and broadcasts it; status 3 or 11 means the driver is already at
            // the pickup point.
            if (order.isAssigned()) {
                CrashlyticsLogger.logDebug("skat", "Заказ уже подтвержден, таймер не запускаем");
                if ((orderState.activeOrder.getStatus() == null)
                        || (orderState.activeOrder.getStatus() == 5)
                        || (orderState.activeOrder.getStatus() == 1)) {
                    applyOrderState(2);
                }

                if (orderState.activeOrder.getStatus() != null) {
                    if (orderState.activeOrder.getStatus() == 3
                            || orderState.activeOrder.getStatus() == 11) {
                        orderState.setOnPlace();
                    }
                }
            } else {
                // An unassigned offer counts down the offer timeout, so that countdown starts from
                // a fresh state with auto-start not yet expired.
                orderState.autoStartExpired = false;
                orderState.startOrderTimer(timeout);
                orderState.restartTimer();
                orderState.leavePlace();
            }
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

            // applyRate resets the taximeter and loads the tariff, and the order then keeps the
            // taximeter's resolved tariff object.
            applyRate(tariff);
            order.setTariff(taximeter.getCurrentTariff());
            finishOrder(order);

            loadOrderExtras(order);
            // Uses the status read before any change; for an order that was unassigned that value
            // is 5, so it is always offered.
            if (!StatusChecks.isNotOneOrFive(orderStatus)) {
                offerOrder(order);
                soundPlayer.playSound("orderSound");
            }
            if (orderState.activeOrder.getStatus() == null) return;

            if (orderState.activeOrder.getStatus() == 10
                    || orderState.activeOrder.getStatus() == 11) {

                DateTime now = DateTime.now();

                if (orderState.activeOrder.getStatus() == 11) {
                    // Resumes the arrival wait from when the client was told the car arrived: with
                    // arrivalMinutes 10 and delivery 180 s ago, the timer starts at 600 - 180 =
                    // 420 s.
                    int alreadyWaited = Seconds.secondsBetween(
                            new DateTime(orderState.activeOrder.getDelivered()),
                            now
                    ).getSeconds();

                    orderState.startOrderTimer(arrivalMinutes * 60 - alreadyWaited);
                    orderState.setOnPlace();
                }

                if (orderState.activeOrder.getStatus() == 10) {
                    // With 15 bind minutes and the report 300 s ago the timer starts at 900 - 300
                    // = 600; without bind minutes it is started with -300.
                    int waitTime = Seconds.secondsBetween(
                            new DateTime(orderState.activeOrder.getDeliveryReported()),
                            now
                    ).getSeconds();

                    if (orderState.activeOrder.getBindMinutes() != null) {
                        orderState.startOrderTimer(orderState.activeOrder.getBindMinutes() * 60 - waitTime);
                    } else {
                        orderState.startOrderTimer(-waitTime);
                    }
                }
                orderState.restartTimer();
                soundPlayer.playSound("sound:order:confirmed");
            }

            // A bound order resumes its countdown from the confirmation time: 15 bind minutes
            // confirmed 240 s ago gives 900 - 240 = 660 s.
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

    /**
     * Emits event 3 with the active profile's city name, which is null when unknown, and whether
     * more than one profile exists. It proposes a nearby profile only until banActive is set.
     */
    public void broadcastState() {
        boolean profileChangeEnabled = this.profiles.size() > 1;
        String cityName = null;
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
        if (this.banActive == false && this.profiles.size() > 0) {
            this.proposeProfile();
        }
    }

    /**
     * Asks the server to switch profiles. On success the id is stored and the new state broadcast;
     * on failure a toast shows the server's first argument for ProfileException, or a generic
     * message otherwise.
     */
    public void setProfile(final int profileId) {
        this.connection.sendNumber("SETPROFILE", profileId, new MessageSender() {
            @Override
            public void sendWithRecipients(String command, String errorString, List<String> errorArgs) {
                if (errorString == null) {
                    SkatService.this.activeProfileId = profileId;
                    SkatService.this.broadcastState();
                } else {
                    CrashlyticsLogger.logError("skat", String.format("%s %s", errorString, errorArgs));
                    String toastText = SkatService.this.getString(R.string.profile_change_error);
                    switch (errorString) {
                        case "ProfileException":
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

    /**
     * Orders in status 1 or 5 are still only being offered, so they count as no active order here;
     * a null status is read as 0 and the order is returned.
     */
    public Order getActiveOrder() {
        Integer orderStatus;
        if (orderState.activeOrder == null) return null;
        if (orderState.activeOrder.getStatus() != null) {
            orderStatus = orderState.activeOrder.getStatus();
        } else {
            orderStatus = 0;
        }
        if (orderStatus == 5
                || orderStatus == 1) {
            return null;
        }
        return orderState.activeOrder;
    }


    /**
     * Resets the taximeter before loading the tariff, so no fare from an earlier order carries
     * over; arrivalMinutes then follows the new tariff.
     */
    public void applyRate(Rate tariff) {
        if (tariff == null) {
            CrashlyticsLogger.logError("skat", "Тариф отсутсвует");
            return;
        }
        taximeter.reset();
        taximeter.setRate(tariff);
        arrivalMinutes = taximeter.getArrivalMinutes();
    }

    public int activeOrderCount() {
        return getActiveOrder() != null ? 1 : 0;
    }

    /**
     * Stores ban details and shows them. A null or empty object clears the details and only
     * refreshes the foreground notification, as UNBAN does. Otherwise each key maps to its string
     * value, or to null for JSON null, and notification 101 shows the name followed by one
     * detailed reason per line.
     */
    public void storeSettings(String name, JSONObject settings) {
        banInfo.clear();
        if (settings == null || settings.length() == 0) {
            SkatServiceNotifier.updateForegroundNotification(this);
            return;
        }
        try {
            Iterator<String> iterator = settings.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = settings.isNull(key) ? null : settings.getString(key);
                banInfo.put(key, value);
            }
        } catch (JSONException jsonError) {
            // Ignore failing to parse banInfo
        }

        SkatServiceNotifier.updateForegroundNotification(this);
        String notificationText = CommonUtils.join(getBanReasons(true), "\n");
        showNotification(101, name + "\n" + notificationText);

    }

    public int totalOrderCount() {
        // Counts 0 or 1 active orders plus every entry in orders.
        return activeOrderCount() + database.orders.getAll().size();
    }

    /**
     * Stores the new connection phase, refreshes the foreground notification and tells every
     * status listener. Values used in this class are 0, 1, 2 and 3.
     */
    public void setState(int value) {
        connectionState = value;
        SkatServiceNotifier.updateForegroundNotification(this);
        for (SkatStatusCallback listener : statusCallbacks.getBroadcastItems()) {
            try {
                listener.onStateChanged(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusCallbacks.finishBroadcast();
    }

    /**
     * Picks a reference location in this order: accepted GPS fix, network fix, then the system's
     * last known GPS and network fixes when permission allows. It sets each profile's distance in
     * metres and sorts unknown distances first, then nearest first. The list is a new ArrayList,
     * but its Profile objects are the same ones held in profiles, so their distances change too.
     */
    public List<Profile> getNearbyProfiles() {
        Location lastLocation = this.lastLocation != null ? this.lastLocation : this.previousLocation;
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
        List<Profile> result = new ArrayList<>(this.profiles);
        for (Profile profile : result) {
            Location location = new Location("");
            location.setLatitude(profile.getLatitude());
            location.setLongitude(profile.getLongitude());
            if (lastLocation != null) {
                profile.setDistance(Double.valueOf(lastLocation.distanceTo(location)));
            } else {
                profile.setDistance(null);
            }
        }
        // Distances {null, 1200, 300} sort to [null, 300, 1200].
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

    /**
     * Moves the push tags for city, service and queue from the old user to the new one. When both
     * users exist the old object is updated in place, so holders of that reference see the change.
     * The JSON goes to "user" only when it changed; a null user writes null, which
     * SharedPreferences treats as removing the key.
     */
    public void setUser(User user) {
        User oldUser = this.getDriverUser();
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

        // BONUSACCOUNT passes the current user object itself, so old and new are the same instance
        // and it reloads its own JSON.
        if (user != null && oldUser != null) {
            oldUser.fromJson(user.toJson());
            this.currentUser = oldUser;
        } else {
            this.currentUser = user;
        }

        String userJson = (this.currentUser != null) ? this.currentUser.toJson().toString() : null;
        if (userJson == null || !userJson.equals(preferences.getString("user", ""))) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user", userJson);
                editor.apply();
            } catch (Exception e) {
                CrashlyticsLogger.logDebug("SkatService", "Ошибка установки пользователя: " + e.getLocalizedMessage());
            }
        }

        for (SkatStatusCallback listener : statusCallbacks.getBroadcastItems()) {
            try {
                listener.onDriverLogin(this.currentUser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusCallbacks.finishBroadcast();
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
        return getBanReasons(true);
    }

    /**
     * Replaces the whole extras table, linking each extra to its tariff when it names one. A parse
     * error midway keeps the extras saved so far. It is synchronized with the extras getters on
     * this service.
     */
    public synchronized void loadExtras(String tariffs) {
        database.extras.clear();
        try {
            JSONArray jsonTariffs = new JSONArray(tariffs);
            for (int i = 0; i < jsonTariffs.length(); i++) {
                GlobalExtra extra = new GlobalExtra(jsonTariffs.getJSONObject(i));
                if (extra.getRateId() != null) {
                    extra.setRate(taximeter.findRate(extra.getRateId()));
                }
                database.extras.save(extra.data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds display lines from banInfo. Without details, only keys with a known label are listed.
     * With details, each entry becomes "label: info", "admin" becomes two lines, and a key with no
     * info shows just its label. For example {balance: "-50"} gives "<balance label>: -50", and an
     * unknown key with info "x" gives ": x".
     */
    public List<String> getBanReasons(boolean withDetails) {
        List<String> reasons = new ArrayList<>();

        for (String key : banInfo.keySet()) {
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

            if (!withDetails) {
                if (!CommonUtils.isEmpty(label)) {
                    reasons.add(label);
                }
                continue;
            }

            String info = banInfo.get(key);
            if (!CommonUtils.isEmpty(info)) {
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
    /**
     * Posts to the handler, so connection and timer threads can call it safely; the text is shown
     * on the handler's looper.
     */
    public void showToast(final String message, final boolean showLong) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Type 1 is the standard offer, with sound and status listeners; offerOrderWithType(order, 2)
     * skips them.
     */
    public void offerOrder(Order order) {
        offerOrderWithType(order, 0x1);
    }

    public void offerOrderWithType(Order order, int type) {
        offerOrderWithTimeout(order, type, null);
    }

    /**
     * Turns the offer window into an absolute deadline: 15 s gives now + 15000 ms. For types other
     * than 2, status listeners get the offer first; if none accept it, or for type 2, sendEvent
     * queues it as pending and shows a notification.
     */
    public void offerOrderWithTimeout(Order order, int type, Integer timeoutSec) {
        if (timeoutSec == null) {
            String timeoutVal = preferences.getString("timeselect_timeout", "15");
            timeoutSec = Integer.parseInt(Objects.requireNonNull(timeoutVal));
        }
        long timeout = System.currentTimeMillis() + timeoutSec * 1000;
        CrashlyticsLogger.logDebug("SkatService", "Asking for order #" + order.getId() + ", timeout " + timeoutSec + " sec = " + timeout);
        boolean sound = type != 2;

        if (!(sound && notifyOrderOffered(order, timeout))) {
            sendEvent(order, type, timeout);
        }

    }

    /**
     * The actions are checked one after another rather than as alternatives; an intent with no
     * action, or none of these, is ignored.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }
        if (intentAction.equals(ACTION_CHAT_REPLY)) {
            chatManager.handleReply(intent);
        }
        if (intentAction.equals(ACTION_NOTIFY_HIDE)) {
            int notifyId = intent.getIntExtra(EXTRA_NOTIFY_ID, -1);
            notificationCenter.cancel(notifyId);
        }

        // A dismissed order notification rejects the order through the binder.
        if (intentAction.equals(ACTION_ORDER_DISMISS)) {
            int orderId = intent.getIntExtra(EXTRA_ORDER_ID, -1);
            OrderNotifier.hideOrderNotification(this, orderId);
            // Dismissing clears both the notification and any pending offer. A RemoteException
            // from rejectOrder is ignored.
            removePendingOrder(orderId);
            try {
                binder.rejectOrder(orderId);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Tells the server the driver is leaving and turns off in-app and overlay modes; the
     * connection itself stays open.
     */
    public void shutdown() {
        sendToServer("$EXIT");
        notificationCenter.setInAppMode(false);
        overlayManager.setAppInForeground(false);
        overlayManager.setTaximeterActive(false);
        notStartedNotificator.stop();
        PowerSaveNotifier.hidePowerSaveNotification(this);
    }

    public boolean hasServerFeature(String reason) {
        return serverFeatures.contains(reason);
    }

    /**
     * Sends the cached session data to status listeners. Nothing happens until
     * REQUEST_SESSION_INIT has set an address. A "prepay" profile sends the duration, "postpay"
     * sends the billing time, and anything else, including no profile, sends only the address and
     * distance.
     */
    public void sendProfileData() {
        if (cachedAddress == null) {
            return;
        }

        if (cachedJson != null) {
            try {
                String orderType = cachedJson.getString("type");
                if (Objects.equals(orderType, "prepay")) {
                    int duration = cachedJson.getInt("duration");

                    for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                        try {
                            callback.onDistanceUpdate(cachedAddress, cachedDistance, duration);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (Objects.equals(orderType, "postpay")) {
                    for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                        try {
                            callback.onPaymentDone(cachedAddress, cachedDistance, cachedJson.getString("billing_time"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                        try {
                            callback.onAmountChanged(cachedAddress, cachedDistance);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                // On a parse error it returns before the finishBroadcast call below.
                CrashlyticsLogger.logError("skat", "Unable to retrieve profile data");
                return;
            }
        } else {
            for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                try {
                    callback.onAmountChanged(cachedAddress, cachedDistance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        statusCallbacks.finishBroadcast();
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

    /**
     * Sets the status on the service and the controller, persists and broadcasts the active order,
     * and starts the trip through the binder when the status newly becomes 4 without force. For
     * example, 3 to 4 starts the trip, but 4 to 4 does not. An active order must exist, since
     * finishOrder reads it.
     */
    public void applyOrderStateInternal(Integer orderStatus, boolean force) {
        boolean changed = !force &&
                orderStatus.intValue() == 4 &&
                (activeOrderStatus == null || !activeOrderStatus.equals(orderStatus));

        activeOrderStatus = orderStatus;
        orderState.setOrderStatus(orderStatus);

        finishOrder(orderState.activeOrder);

        if (changed) {
            try {
                binder.startTrip(orderState.activeOrder.getId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds Order objects from every stored record and sends them to onOrdersChanged, then
     * refreshes the counters through notifyOrderState.
     */
    public void reloadOrders() {
        List<OrderData> dbOrders = database.orders.getAll();
        List<Order> orders = new ArrayList<>();
        for (OrderData dbOrder : dbOrders) {
            orders.add(new Order(dbOrder));
        }
        for (SkatOrdersCallback callback : freeOrderCallbacks.getBroadcastItems()) {
            try {
                callback.onOrdersChanged(orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        freeOrderCallbacks.finishBroadcast();
        notifyOrderState();
    }

    /**
     * Merges an incoming article into the stored record when one exists, otherwise stores it and
     * shows a notification for the new article. Locking AppDatabase.class keeps this from
     * interleaving with syncArticles.
     */
    public void updateArticle(Article article) {
        Article updatedArticle = article;
        synchronized (AppDatabase.class) {
            final ArticleData data = database.articles.get(article.getId());
            if (data != null) {
                updatedArticle = new Article(data);
                updatedArticle.fromJson(article.toJson());
            }

            database.articles.save(updatedArticle.data);
            if (data == null) {
                ArticleNotifier.showArticleNotification(this, updatedArticle);
            }
        }

        CrashlyticsLogger.logDebug("SkatService", String.format(Locale.US, "Article #%d updated: %s", updatedArticle.getId(), updatedArticle.toJson().toString()));

        for (ArticlesCallback callback : articleListeners.getBroadcastItems()) {
            try {
                callback.onArticleReceived(updatedArticle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        articleListeners.finishBroadcast();

    }

    /**
     * Sends only the stored active orders to onOrdersCompleted, unlike reloadOrders, which sends
     * every record.
     */
    public void sendAllOrders() {
        List<Order> activeOrders = new ArrayList<>();
        for (OrderData dbOrder : database.orders.getActiveOrders()) {
            Order order = new Order(dbOrder);
            activeOrders.add(order);
        }

        dispatchOrders(activeOrders);
    }


    /**
     * Makes the stored articles match the given list. Listed articles are merged into their stored
     * copies or added, stored ones not listed are deleted, and the result is sorted by
     * Article.priorityComparator before listeners receive it.
     */
    public void syncArticles(List<Article> articles) {
        List<Article> synchronizedList = new ArrayList<>();

        synchronized (AppDatabase.class) {
            List<Integer> removedArticleIds = new ArrayList<>();
            for (ArticleData article : database.articles.getAll()) {
                removedArticleIds.add(article.getId());
            }

            for (Article article : articles) {
                Article mutatedArticle = article;
                removedArticleIds.remove(article.getId());
                final ArticleData data = database.articles.get(article.getId());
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

    /**
     * Loads the user lazily from the "user" preference the first time it is needed; afterwards the
     * cached object is returned even if the preference changes.
     */
    public User getDriverUser() {
        if (currentUser == null) {
            String serialized = preferences.getString("user", null);
            if (!CommonUtils.isEmpty(serialized)) {
                currentUser = new User(serialized);
            }
        }

        return currentUser;
    }

    /**
     * Attaches the global extra only to entries with a non-zero id and none attached yet, so
     * calling it again does not reload anything.
     */
    public void loadOrderExtras(Order order) {
        if (!order.hasExtras()) {
            return;
        }

        for (OrderExtra extra : order.getExtras()) {
            if (extra.getExtraId() != 0 && extra.getGlobalExtra() == null) {
                extra.setGlobalExtra(getGlobalExtra(extra.getExtraId()));
            }
        }
    }


    public synchronized GlobalExtra getGlobalExtra(int id) {
        ExtraRecord dbExtra = database.extras.get(id);
        return dbExtra != null ? new GlobalExtra(dbExtra) : null;
    }


    public synchronized List<GlobalExtra> getGlobalExtras() {
        List<GlobalExtra> extras = new ArrayList<>();
        List<ExtraRecord> dbExtras = database.extras.getAll();

        if (dbExtras == null) {
            return extras;
        }

        for (ExtraRecord dbExtra : dbExtras) {
            GlobalExtra extra = new GlobalExtra(dbExtra);
            extras.add(extra);
        }

        return extras;
    }

    /**
     * Passes notCancelled as false, so no "order cancelled" notification is shown on this path.
     */
    public void updateOrderState(Integer orderId, boolean isCancelled, Integer overrideFlags) throws RemoteException {
        handleOrderCancelled(orderId, isCancelled, overrideFlags, false);
    }

    /**
     * Deletes stored active orders that are missing from the server's list, saves every listed
     * order and sends the saved versions to onOrdersCompleted. Each stored order is compared with
     * each listed one.
     */
    public void syncOrders(List<Order> orders) {
        List<Order> orders1 = new ArrayList<>();

        List<OrderData> allActiveOrders = database.orders.getActiveOrders();

        // Removing stored orders not present in the given list
        for (OrderData activeJavaOrder : allActiveOrders) {
            boolean b = false;
            for (Order order : orders) {
                if (order.getId().equals(activeJavaOrder.id)) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                database.orders.delete(activeJavaOrder.id);
            }
        }

        // Writing actual data to db
        for (Order order : orders) {
            orders1.add(database.orders.updateOrder(order));
        }

        dispatchOrders(orders1);
    }


    /**
     * The cancelled-order notification appears only when notCancelled is true and the order had no
     * pending offer, since an offer's own notification was just hidden. The cancel sound always
     * plays.
     */
    public void handleOrderCancelled(Integer orderId, boolean isFinished, Integer overrideFlags, boolean notCancelled) throws RemoteException {
        PendingOrder ignored = removePendingOrder(orderId);
        if (notCancelled && ignored == null) {
            showNotification(NOTIF_ID_ORDER_CANCEL, getString(R.string.order_cancelled));
        }
        soundPlayer.playSound("sound:order:canceled");
        removeOrder(orderId, isFinished, overrideFlags);
    }

    public void removeOrder(Integer orderId, boolean isFinished, Integer overrideFlags) throws RemoteException {
        removeOrderAndNotify(orderId, isFinished, overrideFlags, false);
    }

    /**
     * Removes an order and, if it was active, clears the controller and resets the taximeter. If
     * the next confirmed order exists, it is made active; otherwise a forced region check runs.
     * Statuses for which StatusChecks.isAboveNinetyNot100 holds delete the record without saving
     * it again; others save it with the new status. skipNotification only prevents the next order
     * from being promoted.
     */
    public void removeOrderAndNotify(Integer orderId, boolean isFinished, Integer overrideFlags, boolean skipNotification) throws RemoteException {
        if (orderId == null) {
            return;
        }
        synchronized (orderState) {
            completeOrders.removeCompleteOrder(orderId.toString());

            boolean active = orderState.activeOrder != null && orderId.equals(orderState.activeOrder.getId());

            if (active) {
                orderState.clearActiveOrder();
                orderState.resetOrder();
                orderState.saveState();
                taximeter.reset();
            }

            Order order = database.orders.getOrderById(orderId);
            if (StatusChecks.isAboveNinetyNot100(overrideFlags)) {
                database.orders.delete(orderId);
            }

            if (taximeter.isRunning() && taximeter.getOrder() != null && orderId.equals(taximeter.getOrder().getId())) {
                taximeter.setOrder(null);
            }

            if (isFinished && lastOrderId != null && lastOrderId.equals(orderId)) {
                lastOrderId = null;
            }

            boolean completed = !StatusChecks.isAboveNinetyNot100(overrideFlags);

            if (order != null) {
                order.setStatus(overrideFlags);
                finishOrderWithSave(order, completed);
            } else {
                // An order that is not stored is broadcast as a placeholder carrying just the id
                // and status, and is never saved.
                order = new Order();
                order.setId(orderId);
                order.setStatus(overrideFlags);
                finishOrderWithSave(order, false);
            }

            if (active && !skipNotification) {
                order = database.orders.getNextConfirmedOrder();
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

        for (SkatTaximeterCallback listener : taximeterCallbacks.getBroadcastItems()) {
            try {
                listener.onOrderUpdate(order);
            } catch (RemoteException ignored) {
            }
        }

        taximeterCallbacks.finishBroadcast();
    }

	/** Обработка событий соединения: сброс состояния и переподключение */
	private void setupConnectionListener(){

		// Connection events arrive on the connection's thread, so every state change is posted to
		// the handler.
		ConnectionStateListener listener = new ConnectionStateListener() {
			@Override
			public void onConnected(){
				CrashlyticsLogger.logDebug("skat", "Переподключение выполнено успешно");
				SkatService.this.handler.post(new Runnable() {
					@Override
					public void run(){}
				});
			}

			@Override
			public void onError(Exception e){
				CrashlyticsLogger.logError(
					"SkatService",
					"Ошибка при подключении: " + e.toString()
				);
				SkatService.this.handler.post(new Runnable() {
					@Override
					public void run(){
						CrashlyticsLogger.logDebug("skat", "Соединение закрыто с ошибкой");
						SkatService service = SkatService.this;
						service.lastStatus = null;
						service.currentRegionId = null;
						service.soundPlayer.playSound("disconnectSound");
						SkatService.this.setState(0);
						CrashlyticsLogger.logDebug(
							"skat",
							"Переподключаемся через " + SkatService.this.pollIntervalSec + " сек"
						);
						SkatService reconnectService = SkatService.this;
						// Unlike onDisconnected, an error always schedules a reconnect, whatever
						// reconnectEnabled holds. With the default pollIntervalSec of 5 the delay is 5
						// * 1000 = 5000 ms.
						reconnectService.handler.postDelayed(new Runnable() {
							@Override
							public void run(){
								try {
									SkatService.this.connect();
								} catch (RemoteException ex){
									ex.printStackTrace();
								}
							}
						}, reconnectService.pollIntervalSec * 1000);
					}
				});
			}

			@Override
			public void onDisconnected(){
				// Region registration and the state are reset even when no reconnect will follow.
				SkatService.this.handler.post(new Runnable() {
					@Override
					public void run(){
						SkatService service = SkatService.this;
						service.lastStatus = null;
						service.currentRegionId = null;
						service.soundPlayer.playSound("disconnectSound");
						SkatService.this.setState(0);
					}
				});

				// The state reset above is posted to the handler, but this check runs at once on
				// the caller's thread. The reset always happens, while a reconnect is scheduled
				// only when reconnectEnabled is set.
				if (!SkatService.this.reconnectEnabled.get()){
					CrashlyticsLogger.logDebug("skat", "No reconnection required");
					return;
				}

				CrashlyticsLogger.logDebug("skat", "Планируем переподключение");
				SkatService service = SkatService.this;
				service.handler.postDelayed(new Runnable() {
					@Override
					public void run(){
						try {
							SkatService.this.connect();
						} catch (RemoteException ex){
							ex.printStackTrace();
						}
					}
				}, service.pollIntervalSec * 1000);
			}
		};

		// Requires the connection created in onCreate.
		this.connection.setErrorListener(listener);
	}

	/** Реакция на изменение настроек подключения, языка и адреса */
	private void registerPreferencesListener(){

		this.preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){

				CrashlyticsLogger.logDebug("SkatService", "Изменена настройка " + key);

				// A change to any connection or login setting discards the session id and the
				// user, then reconnects if the connection accepts the new config; otherwise a
				// toast says data is missing.
				if (key.equals("mainServer") || key.equals("mainPort") || key.equals("reservServer")
						|| key.equals("reservPort") || key.equals("login") || key.equals("password")){

					CrashlyticsLogger.logInfo("SkatService", "Настройки были изменены. Пробуем подключиться");
					// Clearing "sid" forces a fresh login rather than resuming the old session.
					SkatService.this.preferences.edit().putString("sid", "").apply();
					SkatService.this.setUser(null);

					ConnectionInterface currentConnection = SkatService.this.connection;
					if (currentConnection == null){
						return;
					}

					if (currentConnection.reloadConfig()){
						CrashlyticsLogger.logDebug("SkatService", "Введены настройки. Пробуем подключиться");
						try {
							SkatService.this.connect();
						} catch (RemoteException e){
							e.printStackTrace();
						}
					} else {
						CrashlyticsLogger.logDebug("SkatService", "Недостаточно данных для подключения");
						Toast.makeText(
							SkatService.this.getApplicationContext(),
							"Недостаточно данных для подключения",
							Toast.LENGTH_LONG
						).show();
					}
				}

				if (key.equals("locale")){
					LocaleManager.applyLocale(SkatService.this);
				}

				if (key.equals("location_address")){
					String address = SkatService.this.preferences.getString("location_address", null);
					if (address != null){
						PushManager.setAttribute("location", address);
					}
				}
			}
		};
		this.preferences.registerOnSharedPreferenceChangeListener(this.preferencesListener);
	}

	/**
	 * Queues the offer with its deadline, then shows it. Type 2 goes to status listeners as the
	 * next order first and gets a notification only when none accept it; other types always get a
	 * notification.
	 */
	public void sendEvent(Order order, int state, long time){

		synchronized(pendingOrders){
			// Keyed by getId(), so a later event for the same order replaces the earlier pending
			// one.
			this.pendingOrders.put(
				order.getId(),
				new PendingOrder(
					order,
					state,
					time
				)
			);
		}

		if (state == 2){
			if (!this.notifyOrderNext(order, time)){
				OrderNotifier.showOrderNotification(this, order, time, state);
			}
		} else {
			OrderNotifier.showOrderNotification(this, order, time, state);
		}
	}

	/**
	 * Reads the active order under the controller lock, so it does not see an order replaced
	 * halfway.
	 */
	public boolean hasActiveReservedOrder(){
		synchronized(this.orderState){
			return (
				this.orderState.activeOrder != null &&
				this.orderState.activeOrder.hasReservation()
			);
		}
	}

	/**
	 * Silently drops the message when there is no connection, for example after disconnect.
	 */
	public void sendToServer(String message){

		if (this.connection == null){
			return;
		}

		this.connection.sendPacket(message);
	}

	/** Отправка на сервер данных о нахождении водителя в радиусе района */
	public void checkRegionEntry(final boolean forceSend){

		// Needs a connection, no active order, autoreg either required or enabled and activated,
		// and an accepted GPS fix.
		if (this.connection == null || this.orderState.activeOrder != null){
			return;
		}

		boolean required = (
			this.preferences.getString("autoreg_required", "0").equals("1")
		);

		boolean optionalEnabled = (
			this.preferences.getString("autoreg_enable", "0").equals("1") &&
			this.preferences.getBoolean("autoreg_activated", false)
		);

		if (!required && !optionalEnabled){
			return;
		}

		if (this.lastLocation == null){
			CrashlyticsLogger.logDebug(
				"skat",
				"Проверка координат на вхождение в районы не будет произведена: нет координат"
			);
			return;
		}

		Date now = new Date();

		long millisSinceLast = 0;
		if (lastDate != null){
			millisSinceLast = now.getTime() - lastDate.getTime();
		}

		// The check runs when forced, on the first call, or when more than gpsIntervalSeconds
		// seconds have passed. toSeconds truncates, so with 60 a gap of 60.9 s still counts as 60
		// and is skipped.
		if (forceSend || (lastDate == null || TimeUnit.MILLISECONDS.toSeconds(millisSinceLast) > this.gpsIntervalSeconds)){

			CrashlyticsLogger.logDebug("skat", "Проверка координат на вхождение в районы");

			synchronized (this.regionPolygons) {

				if (this.regionPolygons != null) {

					for (RegionPolygon region : this.regionPolygons) {

						if (region.contains(this.lastLocation.getLatitude(), this.lastLocation.getLongitude())) {

							CrashlyticsLogger.logDebug("skat", String.format("Есть вхождение в регион %s", region.getId()));

							Integer id = region.getId();

							// Отправляем данные в случае, если водитель вошёл в новый регион
							if (this.currentRegionId != null && this.currentRegionId.equals(id)) {
								continue;
							}

							// Latitude comes first here, unlike $GPS, for example
							// "$AUTOREG;55.700000;37.500000"; every new region containing the
							// point sends one packet.
							this.connection.sendPacket(String.format(
								Locale.ENGLISH,
								"$AUTOREG;%f;%f",
								this.lastLocation.getLatitude(),
								this.lastLocation.getLongitude()
							));
						}
					}
				}
			}

			lastDate = now;
		}
	}

	/**
	 * Изменение тарифа
	 * @param rate Новый тариф
	 */
	public void changeRate(Integer rate){

		synchronized (this.orderState) {

			if (!hasActiveOrder()){
				return;
			}

			this.orderState.setOrderValue(rate);
			this.orderState.saveState();

			this.sendToServer(String.format(
				Locale.ENGLISH,
				"$CHRATE;%s;%s",
				this.orderState.activeOrder.getId(),
				rate
			));
		}
	}

	/** Очистка кэшированных значений */
	public void clearLocationCache(){
		this.cachedAddress = null;
		this.cachedDistance = null;
		this.cachedJson = null;
	}

	/**
	 * Отправляет произвольную команду на сервер с автоматически сгенерированной последовательностью.
	 *
	 * @param command имя команды
	 * @param params аргументы команды
	 * @return сгенерированный номер последовательности
	 */
	public String sendCommand(String command, String params){
		return this.sendCommandInternal(command, params, true);
	}

	/**
	 * Клиент не выходит: при статусе 11 и незапущенном таксометре
	 * переводит заказ в режим ожидания.
	 */
	public void startClientWaiting(){

		synchronized (this.orderState) {

			if (!hasActiveOrder()){
				return;
			}

			CrashlyticsLogger.logDebug(
				"skat",
				"Клиент не выходит. Заказ: " + this.orderState.activeOrder.getId() + " status: " + this.activeOrderStatus
			);

			if (this.activeOrderStatus == null){
				return;
			}

			if (this.taximeter.isRunning()){
				CrashlyticsLogger.logDebug("skat", "Таксометр уже запущен, игнорируем");
				return;
			}

			if (this.activeOrderStatus.intValue() == 11){

				CrashlyticsLogger.logDebug("skat", "Запускаем режим ожидания");

				// The status is set to 7 both in the controller and on the order itself. The
				// packet below carries activeOrderStatus, which applyOrderState has set to 7.
				this.applyOrderState(7);
				this.orderState.activeOrder.setStatus(7);

				this.sendToServer(String.format(
					Locale.ENGLISH,
					"$ORDST;%s;%s",
					this.orderState.activeOrder.getId(),
					this.activeOrderStatus
				));

				this.orderState.saveState();
				// The taximeter is attached to the order in waiting mode only after the state is
				// saved.
				this.taximeter.attachOrder(this.orderState.activeOrder, true, true);

				try {
					this.dispatchOrderUpdate(this.orderState.activeOrder);
				} catch (RemoteException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Общий метод отправки команды на сервер.
	 *
	 * @param command имя команды
	 * @param params аргументы команды
	 * @param isNewSequence true — сгенерировать новый порядковый номер в рамках команды,
	 *                      false — номер не добавляется
	 * @return сгенерированный номер последовательности, пустая строка, если он не требуется,
	 *         или null, если соединения нет.
	 */
	public String sendCommandInternal(String command, String params, boolean isNewSequence){

		if (this.connection == null){
			return null;
		}

		String sequence = isNewSequence ? this.deviceStateTracker.nextSequenceValue(command) : "";

		List<String> parts = new ArrayList<>();
		parts.add(sequence);
		parts.add(command);
		parts.add(params);

		this.connection.sendPacketWithArgs(
			"",
			parts.toArray(new String[0])
		);

		return sequence;
	}

	/**
	 * Deletes the local record before asking the server, so the order leaves the list even if the
	 * request fails. A success toast appears when the answer is null, and a missing connection
	 * ends in a NullPointerException that is ignored.
	 */
	public void unbindOrder(final int orderId){

		this.database.orders.delete(orderId);

		try {

			this.sendRequest(
				"UNBINDORD",
				String.valueOf(orderId),
				new MessageSender() {
					@Override
					public void sendWithRecipients(
						String message,
						String answer,
						List<String> recipients
					){
						if (answer == null){
							SkatService.this.showToast(SkatService.this.getString(R.string.order_status_completed), true);
						}
					}
				}
			);
		} catch (NullPointerException ignored){}
	}

	/**
	 * Unlike sendToServer, this does not check for a missing connection.
	 */
	public void sendRequest(String command, String params, MessageSender sender){
		this.connection.sendString(command, params, sender);
	}

	public void sendJsonRequest(String command, JSONObject json, MessageSender sender){
		this.connection.sendJson(command, json, sender);
	}


	public void trackCurrentOrder(){
		this.sendTrackUpdate(orderState.activeOrder);
	}

	/**
	 * Fields in order are: order id, longitude, latitude, taximeter distance, speed, bearing,
	 * total fare, waiting time, ride time, idle time and stop count. lastLocation must be
	 * non-null, which the callers check.
	 */
	public void sendTrackUpdate(Order order){

		if (order == null){
			return;
		}

		this.sendToServer(String.format(
			Locale.ENGLISH,
			"$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s",
			order.getId(),
			this.lastLocation.getLongitude(),
			this.lastLocation.getLatitude(),
			this.taximeter.getDistance(),
			this.lastLocation.getSpeed(),
			this.lastLocation.getBearing(),
			this.taximeter.getTotalFare(),
			this.taximeter.getWaitingTime(),
			this.taximeter.getRideTime(),
			this.taximeter.getIdleTime(),
			this.taximeter.getStopCount()
		));
	}

    // Registers the handler that processes the commands received from the server.
    private void registerCommandHandler() {
        // Each server command runs through every "if" below in turn. Any handler that returns
        // early also skips the forwarding to remoteCallbacks at the end, and so does an exception,
        // which onCommand catches and logs.
        SkatCommandListener commandListener = new SkatCommandListener() {
            @SuppressLint({"StringFormatInvalid", "ApplySharedPref"})
            private void handleCommand(SkatCommand command) throws Exception {
                // Version and features are cleared before parsing, so a bad reply leaves no
                // version and no features rather than stale ones.
                if (command.hasName("SERVERINFO")) {
                    serverVersion = null;
                    serverFeatures.clear();
                    try {
                        JSONObject serverInfo = new JSONObject(command.getParams().get(0));
                        String version = serverInfo.getString("version");

                        serverVersion = Version.valueOf(version);
                        FirebaseCrashlytics.getInstance().setCustomKey("server_version", version);

                        JSONArray featureNames = serverInfo.getJSONArray("features");
                        FirebaseCrashlytics.getInstance().setCustomKey("server_features", featureNames.toString());
                        for (int i = 0; i < featureNames.length(); i++) {
                            serverFeatures.add(featureNames.getString(i));
                        }
                    } catch (JSONException ex) {
                        CrashlyticsLogger.logError("skat", "Не удалось прочитать данные о сервере");
                    }
                }

                // Rebuilds the profile list and id index from the "available" array and emits
                // event 3 with the active profile's city name and whether switching is possible.
                if (command.hasName("PROFILESTATUS") || command.hasName("GETPROFILESTATUS")) {
                    String profileStatus = command.getParams().get(0);
                    try {
                        JSONObject info = new JSONObject(profileStatus);

                        activeProfileId = info.optInt("active", -1);
                        JSONArray available = info.getJSONArray("available");
                        List<Profile> profileList = new ArrayList<>();

                        profilesById.clear();
                        for (int i = 0; i < available.length(); i++) {
                            Profile profile = new Profile(available.getJSONObject(i));
                            profileList.add(profile);
                            profilesById.put(profile.getId(), profile);
                        }
                        profiles = profileList;
                        Profile currentProfile = profilesById.get(activeProfileId);
                        String name = activeProfileId != -1 && currentProfile != null ? currentProfile.getCityName() : null;
                        boolean changeEnabled = profiles.size() > 1;

                        Bundle bundle = new Bundle();
                        bundle.putString("profileName", name);
                        bundle.putBoolean("profileChangeEnabled", changeEnabled);
                        eventBus.emitEvent("SkatServiceState", 3, bundle, true);
                    } catch (JSONException e) {
                        CrashlyticsLogger.logError("skat", "Unable to retrieve profile data");
                    }
                }

                // A session is established. The link is reset, the state set to 2 or 3, and the
                // sid stored. A tagged, unflagged active order has its tariff resent, for example
                // "$DORD;{"attributes":{"tariff":{"id":7}}}". Then come the connected flag, the
                // reconnect delay reset, the data requests, retries of unsent completions and
                // unregistered orders, and the replay of queued intents.
                if (command.hasName("SID")) {
                    connection.reset();
                    setState(connection.isSecondary() ? 3 : 2);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("sid", command.getParams().get(0));
                    editor.apply();
                    synchronized (orderState) {
                        if (hasActiveOrder()) {
                            Order order = orderState.activeOrder;
                            if (order.isTagged() && !order.isFlagged()) {
                                sendToServer("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", taximeter.getRateId()));
                            }
                        }
                    }
                    // connected is set only after the session id is stored and the pending tariff is
                    // resent.
                    connected.set(true);
                    pollIntervalSec = 5;
                    Bundle state = new Bundle();
                    state.putString("sessionId", command.getParams().get(0));
                    eventBus.emitEvent("SkatServiceState", 8, state, true);

                    binder.requestAssignedOrders();

                    CrashlyticsLogger.logDebug("skat", "Отсылаем запрос на список шаблонов сообщений");
                    sendToServer("$GETSMSTMPLTS");
                    sendCommand("GETPROFILESTATUS", "");

                    if (autoRegistering) {
                        CrashlyticsLogger.logDebug("skat", "Отсылаем запрос на список районов");
                        sendToServer("$GETRGNS");
                    }

                    if (ratesSubscribed) {
                        CrashlyticsLogger.logDebug("skat", "Отсылаем запрос на тарифы");
                        sendToServer("$GETRTS");
                    }

                    // Order times are requested only until the ORDERTIMES reply has been stored.
                    if (CommonUtils.isEmpty(preferences.getString("orderTimeChoose", ""))) {
                        sendToServer("$GETORDERTIMES");
                    }

                    if (rateRegionsEnabled) {
                        sendToServer("$GETRATEREGIONS");
                    }

                    // An empty ping_timeout means no settings were received yet.
                    if (preferences.getString("ping_timeout", "").equals("")) {
                        sendToServer("$GETSETTINGS");
                    }

                    sendToServer("$RGNS");
                    sendToServer("$BLNC");
                    sendToServer("$GETADS");
                    sendToServer("$BONUSACCOUNT");
                    sendToServer("$GETBUSYSTATE");
                    sendToServer("$GETPREPAIDDATE");
                    sendToServer("$GETEXTRAS");
                    connection.sendPacket("$GETPOLYGONS");

                    completeOrders.sendPendingCompleteMessages();

                    // The server is asked for the active order's status, and the ORDSTATUS handler
                    // settles any difference; a running custom tariff is also resent.
                    Integer activeOrderId = orderState.getOrderId();
                    if (activeOrderId != null) {
                        sendToServer("$GETORDSTATUS;" + activeOrderId);
                        if (taximeter.isRunning() && taximeter.getCurrentTariff() != null
                                && !taximeter.getCurrentTariff().isStandingTariff() && taximeter.getCurrentTariff().isCustom()) {
                            sendToServer(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", activeOrderId, taximeter.getRateId()));
                        }
                    }

                    for (OrderData orderData : database.orders.listAttached()) {
                        sendToServer(String.format("$CHATHISTORY;%s;%s", orderData.id, "order"));
                    }

                    // Unregistered local orders are sent as JSON when the server lists
                    // "cmd.dordsjson". Otherwise they go as "seconds|fare|distance|standing":
                    // registered 1000000000 ms, fare 250.5, distance 12 and standing 3 give
                    // "1000000|250.50|12|3", joined with ';'.
                    List<OrderData> unregOrds = database.orders.listUnregistered();
                    CrashlyticsLogger.logDebug("skat", "Кол-во незарегистрированных самостоятельных заказов: " + unregOrds.size());
                    if (unregOrds.size() > 0) {
                        List<String> jsonArr = new ArrayList<>();
                        if (hasServerFeature("cmd.dordsjson")) {
                            try {
                                JSONArray array = new JSONArray();
                                for (OrderData data : unregOrds) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("fare", data.tariff.fare);
                                    obj.put("distance", data.distance);
                                    if (data.tariff.id != null) {
                                        JSONObject tariff = new JSONObject();
                                        tariff.put("id", data.tariff.id);
                                        obj.put("tariff", tariff);
                                    }
                                    JSONObject time = new JSONObject();
                                    time.put("standing", data.standing);
                                    time.put("registered", CommonUtils.formatDate(data.registered));
                                    obj.put("time", time);
                                    JSONObject value = new JSONObject();
                                    value.put("attributes", obj);
                                    array.put(value);
                                }
                                sendToServer("$DORDSJSON;" + array.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                CrashlyticsLogger.logDebug("skat", "Не удалось сформировать JSON с незарегистрированными заказами");
                            }
                        } else {
                            for (OrderData data : unregOrds) {
                                long timeSec = data.registered.getTime() / 1000L;
                                String pack = String.format(Locale.US, "%s|%.2f|%d|%d", timeSec, data.tariff.fare, data.distance, data.standing);
                                jsonArr.add(pack);
                            }
                            sendToServer("$DORDS;" + Joiner.on(';').join(jsonArr));
                        }
                    }

                    // The nearby profile is proposed only until banActive is set.
                    if (!banActive && profiles.size() > 0) {
                        proposeProfile();
                    }

                    if (pendingIntents != null && pendingIntents.size() > 0) {
                        for (Intent intent : pendingIntents) {
                            handleIntent(intent);
                        }
                        pendingIntents.clear();
                    }
                }

                // Drops the link and reconnects at once on this thread, unless disconnect has
                // turned reconnecting off.
                if (command.hasName("KICK")) {
                    CrashlyticsLogger.logDebug("skat", "Сервер просит переподключиться");
                    connection.disconnect();
                    if (reconnectEnabled.get()) {
                        try {
                            connection.tryConnect();
                        } catch (SkatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        CrashlyticsLogger.logDebug("skat", "Connection is not required");
                    }
                }

                if (command.hasName("PREPAIDTIME")) {
                    prepaidTime = Integer.parseInt(command.getParams().get(0));
                    for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                        try {
                            callback.onPrepaidTime(prepaidTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusCallbacks.finishBroadcast();
                }

                // Address and distance default to "" and 0 when no parameters come; a third
                // parameter holds the profile JSON that selects the shape sendProfileData sends.
                if (command.hasName("REQUEST_SESSION_INIT")) {
                    cachedAddress = "";
                    cachedDistance = 0d;
                    if (command.getParams().size() > 0) {
                        cachedAddress = command.getParams().get(0);
                        cachedDistance = Double.valueOf(command.getParams().get(1));
                    }
                    if (command.getParams().size() > 2) {
                        String profile = command.getParams().get(2);
                        try {
                            cachedJson = new JSONObject(profile);
                        } catch (JSONException e) {
                            CrashlyticsLogger.logError("skat", "Unable to retrieve profile data");
                        }
                    }

                    sendProfileData();
                }

                if (command.hasName("EXTRAS")) {
                    CrashlyticsLogger.logDebug("skat", "Получены доп.услуги");
                    authToken = command.getParams().get(0);
                    loadExtras(authToken);
                }

                // A null parameter returns before any check. The list is cleared only after the
                // array parses, so a malformed reply keeps the old polygons, and a bad item midway
                // leaves those parsed so far.
                if (command.hasName("POLYGONS")) {
                    CrashlyticsLogger.logDebug("skat", "Получены полигоны районов");
                    String polygons = command.getParams().get(0);
                    synchronized (regionPolygons) {
                        if (polygons == null) return;
                        try {
                            JSONArray polyArr = new JSONArray(polygons);
                            regionPolygons.clear();
                            for (int i = 0; i < polyArr.length(); i++) {
                                regionPolygons.add(new RegionPolygon(polyArr.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    checkRegionEntry(false);
                }

                // The server confirmed the binding: the stored order becomes assigned with status
                // 60, is saved by updateOrder, and is broadcast without a second save.
                if (command.hasName("BINDOK")) {
                    CrashlyticsLogger.logDebug("skat", "Привязка заказа подтверждена сервером");
                    int orderId = Integer.parseInt(command.getParams().get(0));

                    Order order = database.orders.getOrderById(orderId);
                    if (order != null) {
                        order.setAssigned(true);
                        order.setStatus(60);
                        Order updatedOrder = database.orders.updateOrder(order);
                        finishOrderWithSave(updatedOrder, false);
                    }
                }

                // System busy means the list holds more than the threshold: with isBusy the list
                // needs 2 entries, without it 1. For example "1" with ["a"] is not system busy,
                // but "0" with ["a"] is.
                if (command.hasName("BUSYSTATE")) {
                    boolean isBusy = !command.getParams().get(0).equals("0");
                    boolean isSystemBusy = false;
                    if (command.getParams().size() > 1) {
                        try {
                            JSONArray array = new JSONArray(command.getParams().get(1));
                            int threshold = isBusy ? 1 : 0;
                            if (array.length() > threshold) {
                                isSystemBusy = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Bundle data = new Bundle();
                    data.putBoolean("isBusy", isBusy);
                    data.putBoolean("isSystemBusy", isSystemBusy);
                    eventBus.emitEvent("SkatServiceState", 1, data, true);
                }

                // Parameters that already contain a comma are written as given; the rest are
                // numbered by position from 1, so ["North","South"] becomes "1,North" and
                // "2,South". The regions and the taximeter's region data then reload from the
                // file.
                if (command.hasName("RGNSLST")) {
                    BufferedOutputStream fos = null;
                    try {
                        fos = new BufferedOutputStream(SkatService.this.openFileOutput("regions", Context.MODE_PRIVATE));
                        for (int i = 0; i < command.getParams().size(); i++) {
                            String line;
                            if (command.getParams().get(i).contains(",")) {
                                line = String.format("%s\n", command.getParams().get(i));
                            } else {
                                line = String.format("%s,%s\n", i + 1, command.getParams().get(i));
                            }
                            CrashlyticsLogger.logDebug("skat", "write line " + line);
                            fos.write(line.getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) fos.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    loadRegions();
                    taximeter.regionsHolder.load();
                }

                if (command.hasName("ORDONRUNJSON")) {
                    CrashlyticsLogger.logDebug("skat", "Поступил заказ вдогонку");
                    try {
                        Order order = new Order(command.getParams().get(0));
                        boolean confirmed = false;
                        if (command.getParams().size() > 1) {
                            // Only "1" marks the on-the-run order as confirmed; a missing second
                            // parameter means unconfirmed.
                            confirmed = command.getParams().get(1).equals("1");
                        }
                        CrashlyticsLogger.logDebug("SkatService", "Пришел заказ вдогонку");
                        // The server's version is stored before the listener starts the order;
                        // confirming and rejecting it find it there.
                        database.orders.save(order.data);
                        onTheRunManager.startOnTheRun(order, confirmed);
                    } catch (Exception ex) {
                        CrashlyticsLogger.logError("skat", "Не Удалось прочитать данные о заказе вдогонку");
                    }
                }

                if (command.hasName("ORDJSON")) {
                    CrashlyticsLogger.logDebug("skat", "Поступил заказ с сервера в JSON");
                    orderAccepted = false;
                    synchronized (orderState) {
                        Order newOrder = new Order(command.getParams().get(0));
                        // For example, with order 42 active, a new 42 is accepted again and
                        // refreshes it, while 43 is answered "$RJCT;43;BUSY". An active order
                        // without a positive id rejects everything.
                        if (hasActiveOrder() && (!orderState.activeOrder.hasPositiveId() || !newOrder.getId().equals(orderState.activeOrder.getId()))) {
                            CrashlyticsLogger.logDebug("skat", "Order is active. Ignoring");
                            sendToServer(String.format("$RJCT;%s;BUSY", newOrder.getId()));
                            if (orderState.activeOrder.hasPositiveId()) {
                                showNotification(100, String.format(getString(R.string.already_on_order), newOrder.getId(), orderState.activeOrder.getId()));
                                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH, "Bookings. Reject %d. Already on %d", newOrder.getId(), orderState.activeOrder.getId())));
                            }
                        } else {
                            // The old state is reset and the server's version stored before
                            // acceptOrder sees the new order.
                            orderState.resetOrder();
                            database.orders.save(newOrder.data);
                            acceptOrder(newOrder);
                        }
                    }
                }

                // Merges server changes into a stored order while keeping local facts: the
                // assigned flag, a status the server omits, or a local status of 4 or one matching
                // isThreeElevenOrSeven, plus bind minutes and delivery times. For the active order
                // the taximeter, rate and extras are updated too. Unknown order ids are ignored.
                if (command.hasName("ORDCH")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    CrashlyticsLogger.logDebug("SkatService", String.format(Locale.US, "Заказ %d изменен на сервере", orderId));
                    Order order = database.orders.getOrderById(orderId);
                    if (order != null) {
                        Order newOrder = new Order(command.getParams().get(1));
                        newOrder.setAssigned(order.isAssigned());

                        if (newOrder.getStatus() == null) {
                            newOrder.setStatus(order.getStatus());
                        } else if (order.getStatus() != null && (order.getStatus() == 4 || StatusChecks.isThreeElevenOrSeven(order.getStatus()))) {
                            newOrder.setStatus(order.getStatus());
                        }

                        if (newOrder.getBindMinutes() == null) {
                            newOrder.setBindMinutes(order.getBindMinutes());
                        }
                        if (newOrder.getDeliveryReported() == null) {
                            newOrder.setDeliveryReported(order.getDeliveryReported());
                        }
                        if (newOrder.getDelivered() == null) {
                            newOrder.setDelivered(order.getDelivered());
                        }

                        // A custom standing tariff is resolved to a known rate by its fare.
                        if (newOrder.hasTariff() && newOrder.getTariff().isCustom() && newOrder.getTariff().isStandingTariff()) {
                            newOrder.getTariff().setStandingTariff(taximeter.findRate(newOrder.getTariff().getFare()));
                        }

                        synchronized (orderState) {
                            if (orderState.activeOrder != null && newOrder.getId().equals(orderState.activeOrder.getId())) {
                                taximeter.applyOrder(newOrder);
                                orderState.setActiveOrder(newOrder);
                                if (newOrder.hasTariff()) {
                                    taximeter.setRate(newOrder.getTariff());
                                }

                                if (newOrder.hasExtras()) {
                                    taximeter.applyExtras(newOrder.getExtras());
                                }

                                soundPlayer.playSound("sound:order:changed");
                            }
                        }

                        finishOrder(newOrder);
                    }
                }

                // Applies exchange details from JSON. The target is the active order when ids
                // match, otherwise the stored one. Details for a different order while one is
                // active are only saved. With no active order, processOrder makes this one active
                // without a receipt. Status 3 or 11 starts the wait timer from the tariff: 5 wait
                // minutes give 300 s.
                if (command.hasName("EXCHANGEORDERDETAILS")) {
                    CrashlyticsLogger.logDebug("skat", "Поступили детали заказа с биржи");
                    if (!completeOrders.hasCompleteOrder(command.getParams().get(0))) {
                        synchronized (orderState) {
                            try {
                                JSONObject jsonObject = new JSONObject(command.getParams().get(0));
                                Order order = null;
                                if (hasActiveOrder() && orderState.activeOrder.getId().equals(jsonObject.getInt("orderId"))) {
                                    order = orderState.activeOrder;
                                }

                                if (order == null) {
                                    order = database.orders.getOrderById(jsonObject.getInt("orderId"));
                                }

                                if (order != null) {
                                    order.fromJson(jsonObject);

                                    if (hasActiveOrder()) {
                                        // Details for another order while one is active update
                                        // that order's stored copy and return. Nothing is
                                        // forwarded to remote callbacks.
                                        if (!orderState.activeOrder.getId().equals(order.getId())) {
                                            database.orders.save(order.data);
                                            return;
                                        }

                                        if (order.getStatus() == 10) {
                                            orderState.restartTimer();
                                        }
                                        if (order.getStatus() == 3 || order.getStatus() == 11) {
                                            orderState.startOrderTimer(order.getTariff().getWaitMinutes() * 60);
                                            if (order.getStatus() == 11) {
                                                orderState.restartTimer();
                                            }
                                        }
                                    } else {
                                        processOrder(order, true);
                                    }

                                    orderState.saveState();

                                    arrivalMinutes = taximeter.getArrivalMinutes();

                                    if (!order.hasTariff()) {
                                        order.setTariff(taximeter.getCurrentTariff());
                                    }

                                    finishOrder(order);
                                } else {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH, "Receiving invalid exchange booking %d", jsonObject.getInt("orderId"))));
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Details arrive as positional parameters: 0 id, 1 tariff, 2-3 pickup street and
                // house, 4-5 destination street and house, 6 client, 7 note, 8-9 and 10-11
                // coordinates, 12 noncash, 13 waypoints, 14 fixed tariff id, 15-16 place names,
                // 17-18 place markups, 19 operator markup, 20 extras, 21 status, 22 minutes.
                // Missing trailing fields keep defaults.
                if (command.hasName("ORDDETAILS")) {
                    CrashlyticsLogger.logDebug("skat", "Поступили детали заказа");
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    if (!completeOrders.hasCompleteOrder(command.getParams().get(0))) {
                        synchronized (orderState) {
                            Order order = null;
                            if (hasActiveOrder() && orderState.activeOrder.getId().equals(orderId)) {
                                order = orderState.activeOrder;
                            }

                            if (order == null) {
                                order = database.orders.getOrderById(orderId);
                            }

                            if (order != null) {
                                CrashlyticsLogger.logDebug("skat", "Длина параметров: " + command.getParams().size());
                                String note = "";
                                String clientName = "";
                                String tariffString = command.getParams().get(1);
                                // A missing name or note overwrites any stored value with an empty
                                // string.
                                if (command.getParams().size() > 6)
                                    clientName = command.getParams().get(6);
                                order.setNote(command.getParams().size() > 7 ? command.getParams().get(7) : note);

                                Client client = order.getClient();
                                if (client == null)
                                    client = new Client();
                                client.setName(clientName);
                                order.setClient(client);

                                Place fromPlace = order.getFrom();
                                if (fromPlace == null)
                                    fromPlace = new Place();
                                fromPlace.setStreet(command.getParams().get(2));
                                fromPlace.setHouse(command.getParams().get(3));
                                Place toPlace = order.getTo();
                                if (toPlace == null)
                                    toPlace = new Place();
                                toPlace.setStreet(command.getParams().get(4));
                                toPlace.setHouse(command.getParams().get(5));

                                // Missing coordinates are set to 0, not left unchanged.
                                if (command.getParams().size() > 8) {
                                    fromPlace.setLatitude(Double.parseDouble(command.getParams().get(8)));
                                    fromPlace.setLongitude(Double.parseDouble(command.getParams().get(9)));
                                } else {
                                    fromPlace.setLatitude(0d);
                                    fromPlace.setLongitude(0d);
                                }
                                if (command.getParams().size() > 10) {
                                    toPlace.setLatitude(Double.parseDouble(command.getParams().get(10)));
                                    toPlace.setLongitude(Double.parseDouble(command.getParams().get(11)));
                                } else {
                                    toPlace.setLatitude(0d);
                                    toPlace.setLongitude(0d);
                                }

                                if (command.getParams().size() > 12) {
                                    order.setNoncashPayment(Boolean.parseBoolean(command.getParams().get(12)));
                                }

                                if (command.getParams().size() > 13) {
                                    order.parseWaypoints(command.getParams().get(13));
                                }

                                if (command.getParams().size() > 15) {
                                    fromPlace.setName(command.getParams().get(15));
                                }
                                if (command.getParams().size() > 16) {
                                    toPlace.setName(command.getParams().get(16));
                                }
                                // A trailing '%' marks a percentage: "15%" stores 15 as a percent,
                                // while "50" stores an absolute markup of 50.
                                if (command.getParams().size() > 17 && !CommonUtils.isEmpty(command.getParams().get(17))) {
                                    if (command.getParams().get(17).endsWith("%")) {
                                        fromPlace.setMarkupInPercent(true);
                                        fromPlace.setMarkup(new BigDecimal(command.getParams().get(17).substring(0, command.getParams().get(17).length() - 1)));
                                    } else {
                                        fromPlace.setMarkupInPercent(false);
                                        fromPlace.setMarkup(new BigDecimal(command.getParams().get(17)));
                                    }
                                }
                                if (command.getParams().size() > 18 && !CommonUtils.isEmpty(command.getParams().get(18))) {
                                    if (command.getParams().get(18).endsWith("%")) {
                                        toPlace.setMarkupInPercent(true);
                                        toPlace.setMarkup(new BigDecimal(command.getParams().get(18).substring(0, command.getParams().get(18).length() - 1)));
                                    } else {
                                        toPlace.setMarkupInPercent(false);
                                        toPlace.setMarkup(new BigDecimal(command.getParams().get(18)));
                                    }
                                }
                                if (command.getParams().size() > 19 && !CommonUtils.isEmpty(command.getParams().get(19))) {
                                    if (command.getParams().get(19).endsWith("%")) {
                                        order.setOperatorMarkupInPercent(true);
                                        order.setOperatorMarkup(new BigDecimal(command.getParams().get(19).substring(0, command.getParams().get(19).length() - 1)));
                                    } else {
                                        order.setOperatorMarkupInPercent(false);
                                        order.setOperatorMarkup(new BigDecimal(command.getParams().get(19)));
                                    }
                                }

                                if (command.getParams().size() > 20 && !CommonUtils.isEmpty(command.getParams().get(20))) {
                                    try {
                                        order.clearExtras();
                                        JSONArray additionalExtras = new JSONArray(command.getParams().get(20));
                                        for (int i = 0; i < additionalExtras.length(); i++) {
                                            JSONObject obj = additionalExtras.getJSONObject(i);
                                            OrderExtra item = new OrderExtra(obj);
                                            if (item.getRateId() != null && item.getRate() == null) {
                                                item.setRate(taximeter.findRate(item.getRateId()));
                                            }
                                            if (item.getExtraId() > 0) {
                                                item.setGlobalExtra(getGlobalExtra(item.getExtraId()));
                                            }
                                            order.addExtra(item);
                                        }
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                order.setFrom(fromPlace);
                                order.setTo(toPlace);

                                // The tariff falls back from the order's own tariff to one found
                                // by the tariff string, then to an empty Rate, and the string is
                                // parsed into whichever is used.
                                Rate tariff = order.getTariff();
                                if (tariff == null)
                                    tariff = taximeter.findRate(tariffString);

                                if (tariff == null)
                                    tariff = new Rate();

                                order.setTariff(tariff);
                                order.parseTariffString(tariffString);

                                CrashlyticsLogger.logDebug("skat", "Отправляем детали в активити");
                                // A server status is adopted only when the order has none; any
                                // status other than 1 or 5 also marks it assigned.
                                if (order.getStatus() == null && command.getParams().size() > 21 && !CommonUtils.isEmpty(command.getParams().get(21))) {
                                    int status = Integer.parseInt(command.getParams().get(21));
                                    order.setStatus(status);
                                    if (status != 1 && status != 5) {
                                        order.setAssigned(true);
                                    }
                                }
                                // Details for an order other than the active one update its stored
                                // copy and return. Nothing is forwarded.
                                if (hasActiveOrder()) {
                                    if (!orderState.activeOrder.getId().equals(orderId)) {
                                        database.orders.save(order.data);
                                        return;
                                    }
                                } else {
                                    // With no active order, status 2 or 10 starts a timer from
                                    // parameter 22 in minutes, so "3" gives 180 s; status 10 also
                                    // restarts it.
                                    if ((order.getStatus() == 2 || order.getStatus() == 10) && command.getParams().size() > 22 && !CommonUtils.isEmpty(command.getParams().get(22))) {
                                        orderState.startOrderTimer(Integer.parseInt(command.getParams().get(22)) * 60);
                                        if (order.getStatus() == 10) {
                                            orderState.restartTimer();
                                        }
                                    }

                                    if (order.getStatus() == 3 || order.getStatus() == 11) {
                                        orderState.startOrderTimer(order.getTariff().getWaitMinutes() * 60);
                                        if (order.getStatus() == 11) {
                                            orderState.restartTimer();
                                        }
                                    }
                                    processOrder(order, true);
                                }

                                CrashlyticsLogger.logDebug("skat", "Детали отправлены, анализируем тариф");

                                // A standing tariff takes the fixed-rate tariff from parameter 14
                                // only while the taximeter is idle. A normal tariff replaces the
                                // price only while idle, and a running taximeter keeps its tariff.
                                if (tariff.isStandingTariff()) {
                                    try {
                                        if (command.getParams().size() > 14) {
                                            int fixedTariffId = Integer.parseInt(command.getParams().get(14));
                                            CrashlyticsLogger.logDebug("skat", "Получен тариф для стояночного счетчика. Загружаем в таксометр");

                                            if (!taximeter.isRunning()) {
                                                Rate fixedTariff = taximeter.findRate(fixedTariffId);
                                                tariff.setStandingTariff(fixedTariff);
                                            }
                                        }
                                    } catch (Exception e) {
                                        CrashlyticsLogger.logError("skat", "Ошибка загрузки тарифа для стоянки");
                                        e.printStackTrace();
                                    }

                                    CrashlyticsLogger.logDebug("skat", "Получена фиксированная стоимость поездки " + tariff.getFixedPrice());

                                    taximeter.setRate(tariff);
                                } else if (!taximeter.isRunning()) {
                                    taximeter.applyPrice(tariff.getFare(), true);
                                } else {
                                    CrashlyticsLogger.logDebug("skat", "Таксометр уже запущен, тариф не меняем");
                                }

                                orderState.saveState();

                                arrivalMinutes = taximeter.getArrivalMinutes();

                                if (!order.hasTariff()) {
                                    order.setTariff(taximeter.getCurrentTariff());
                                }

                                finishOrder(order);
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH, "Receiving invalid booking %d", orderId)));
                            }
                        }
                    }
                }

                // Payment received: the order is marked 100, a toast is posted to the main looper,
                // and it is removed as finished when it has a reservation.
                if (command.hasName("ORDPAY")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    boolean isActiveOrder = orderState.activeOrder != null && orderId.equals(orderState.activeOrder.getId());
                    Order order = isActiveOrder ? orderState.activeOrder : database.orders.getOrderById(orderId);
                    if (order != null) {
                        order.setStatus(100);
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.payment_received), Toast.LENGTH_SHORT).show();
                            }
                        });
                        removeOrder(order.getId(), order.hasReservation(), 100);
                    } else {
                        CrashlyticsLogger.logDebug("SkatService", String.format("Order with id = %s is not found", orderId));
                    }
                }

                // For example "CFRM;55;3" sets confirmMinutes to 3 and starts a 180 s timer;
                // without a second parameter the previous value, initially 1, is used. Status 10
                // is kept; any other status becomes 2.
                if (command.hasName("CFRM")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    if (command.getParams().size() > 1) {
                        confirmMinutes = Integer.valueOf(command.getParams().get(1));
                    }
                    if (hasActiveOrder() && orderId.equals(orderState.activeOrder.getId())) {
                        if (orderState.activeOrder.getStatus() != 10) {
                            orderState.setOrderStatus(2);
                        }
                        orderState.setOrderFlag(true);
                        orderState.startOrderTimer(confirmMinutes * 60);
                        orderState.autoStartExpired = false;
                        if (orderState.activeOrder.getStatus() == 10) {
                            orderState.restartTimer();
                        }
                        orderState.saveState();
                        finishOrder(orderState.activeOrder);
                    }
                }

                // The stored record is preferred over the active one; detached orders are ignored.
                // For the active order, a repeat of the current status is ignored, 10 and 11 are
                // ignored while in progress (status 4), and 11 starts the arrival timer.
                if (command.hasName("ORDST")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    Integer newStatus = Integer.parseInt(command.getParams().get(1));

                    boolean isActiveOrder = orderState.activeOrder != null && orderId.equals(orderState.activeOrder.getId());

                    Order order = database.orders.getOrderById(orderId);
                    if (order == null && isActiveOrder) {
                        order = orderState.activeOrder;
                    }

                    if (order != null && !order.isDetached()) {
                        activeOrderStatus = order.getStatus();

                        synchronized (orderState) {
                            if (hasActiveOrder() && orderId.equals(orderState.activeOrder.getId())) {
                                if (activeOrderStatus != null && activeOrderStatus.equals(newStatus)) {
                                    CrashlyticsLogger.logDebug("skat", "Статус уже установлен. Игнорируем");
                                    return;
                                }

                                CrashlyticsLogger.logDebug("skat", "Updating order status");

                                if (newStatus == 10 || newStatus == 11) {
                                    if (activeOrderStatus != null && activeOrderStatus == 4) {
                                        return;
                                    }

                                    if (newStatus == 11) {
                                        orderState.activeOrder.setDelivered(new Date());

                                        orderState.startOrderTimer(arrivalMinutes * 60);
                                        orderState.setOnPlace();
                                    }

                                    if (newStatus == 10) {
                                        orderState.activeOrder.setDeliveryReported(new Date());
                                    }

                                    orderState.restartTimer();
                                    soundPlayer.playSound("sound:order:confirmed");
                                }

                                applyOrderState(newStatus);

                                // Statuses matching isAboveNinetyNot100 go through the
                                // cancellation path and return; 100 removes the order as finished;
                                // anything else is saved.
                                if (StatusChecks.isAboveNinetyNot100(newStatus)) {
                                    updateOrderState(order.getId(), order.hasReservation(), newStatus);
                                    return;
                                }

                                orderState.saveState();

                                if (newStatus == 100) {
                                    if (orderState.activeOrder.isNoncash()) {
                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), getString(R.string.payment_received), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    removeOrder(order.getId(), order.hasReservation(), newStatus);
                                } else {
                                    database.orders.updateOrder(orderState.activeOrder);
                                }
                                order = orderState.activeOrder;
                            } else {
                                // For an order that is not active, the status and time stamps are
                                // saved, and cancellation statuses also notify and remove it.
                                CrashlyticsLogger.logDebug("skat", "Пришли данные не о текущем заказе");
                                CrashlyticsLogger.logDebug("skat", "Попробуем найти и обновить если есь привязанные заказы");
                                order.setStatus(newStatus);
                                if (newStatus == 10) {
                                    CrashlyticsLogger.logDebug("skat", "Клиент уведомлен о времени подъезда машины, сохраняем отметку о времени уведомления");
                                    order.setDeliveryReported(new Date());
                                }
                                if (newStatus == 11) {
                                    CrashlyticsLogger.logDebug("skat", "Клиент уведомлен о подъеде машины, сохраняем отметку о времени уведомления");
                                    order.setDelivered(new Date());
                                }
                                database.orders.updateOrder(order);
                                if (StatusChecks.isAboveNinetyNot100(newStatus)) {
                                    handleOrderCancelled(order.getId(), order.hasReservation(), newStatus, !isActiveOrder);
                                }
                            }
                        }

                        // finishOrder is skipped for statuses matching StatusChecks.isAboveNinety,
                        // whose orders were already removed above.
                        if (!StatusChecks.isAboveNinety(newStatus)) {
                            finishOrder(order);
                        }
                    } else {
                        CrashlyticsLogger.logDebug("skat", String.format("Order with id = %s not found", orderId));
                    }
                }

                // Settles the server's view of the active order after SID asked for it.
                // Cancellation and 100 remove the order. Otherwise the local status wins in four
                // cases and is resent: 7 against 11, 2 against 1 or 5 (as $CFRM with
                // confirmMinutes), 3 against 10 (as $ONPLACE), and 4 against anything else. Any
                // other difference, or 87, is applied.
                if (command.hasName("ORDSTATUS")) {
                    Integer orderId = Integer.parseInt(command.getParams().get(0));
                    Integer newStatus = Integer.parseInt(command.getParams().get(1));

                    boolean isActiveOrder = orderState.activeOrder != null && orderId.equals(orderState.activeOrder.getId());

                    Order order = database.orders.getOrderById(orderId);
                    if (order == null && isActiveOrder) {
                        order = orderState.activeOrder;
                    }

                    synchronized (orderState) {
                        if (hasActiveOrder() && orderState.activeOrder.getId().equals(orderId) && order != null) {
                            activeOrderStatus = orderState.activeOrder.getStatus();
                            CrashlyticsLogger.logDebug("skat", "Получен статус заказа " + newStatus + " текущий статус " + activeOrderStatus);
                            if (StatusChecks.isAboveNinetyNot100(newStatus)) {
                                updateOrderState(order.getId(), order.hasReservation(), newStatus);
                                return;
                            }

                            if (newStatus == 100) {
                                removeOrder(order.getId(), order.hasReservation(), newStatus);
                                return;
                            }

                            if (activeOrderStatus != null && activeOrderStatus == 7 && newStatus == 11) {
                                CrashlyticsLogger.logDebug("skat", "send 7 status to server");
                                sendToServer("$ORDST;" + orderState.activeOrder.getId() + ";7");
                                return;
                            }

                            if (activeOrderStatus != null && activeOrderStatus == 2 && (newStatus == 1 || newStatus == 5)) {
                                CrashlyticsLogger.logDebug("skat", "Дублируем сообщение подтверждения");
                                sendToServer("$CFRM;" + orderState.activeOrder.getId() + ";" + confirmMinutes);
                                return;
                            }

                            if (activeOrderStatus != null && activeOrderStatus == 3 && newStatus == 10) {
                                CrashlyticsLogger.logDebug("skat", "Дублируем сообщение подъезда на заказ");
                                sendToServer("$ONPLACE;" + orderState.activeOrder.getId());
                                return;
                            }

                            if (activeOrderStatus != null && activeOrderStatus == 4 && newStatus != 4) {
                                CrashlyticsLogger.logDebug("skat", "send 4 status to server");
                                sendToServer("$ORDST;" + orderState.activeOrder.getId() + ";4");
                                return;
                            }

                            if (activeOrderStatus != null && activeOrderStatus == 7 && newStatus == 11) {
                                CrashlyticsLogger.logDebug("skat", "Статус изменился на более ранний. Игнорируем");
                            } else if (!newStatus.equals(activeOrderStatus) || newStatus == 87) {
                                CrashlyticsLogger.logDebug("skat", "Статус изменился за время отсутствия связи");
                                if (!StatusChecks.isAboveNinetyNot100(newStatus)) {
                                    applyOrderState(newStatus);
                                }
                                finishOrder(order);
                            }
                        } else {
                            CrashlyticsLogger.logDebug("skat", "Пришли данные не о текущем заказе");
                            CrashlyticsLogger.logDebug("skat", "Попробуем найти и обновить если есь привязанные заказы");
                            if (order == null) {
                                CrashlyticsLogger.logDebug("skat", "Указанный заказ не найден среди привязанных");
                                return;
                            }
                            order.setStatus(newStatus);
                            if (newStatus == 10) {
                                CrashlyticsLogger.logDebug("skat", "Клиент уведомлен о времени подъезда машины, сохраняем отметку о времени уведомления");
                                order.setDeliveryReported(new Date());
                            }
                            if (newStatus == 11) {
                                CrashlyticsLogger.logDebug("skat", "Клиент уведомлен о подъеде машины, сохраняем отметку о времени уведомления");
                                order.setDelivered(new Date());
                            }
                            // For an order that is not active, the updated copy is stored.
                            database.orders.save(order.data);
                            if (StatusChecks.isAboveNinetyNot100(newStatus)) {
                                handleOrderCancelled(order.getId(), order.hasReservation(), newStatus, true);
                            }

                            // An order completed by the operator is announced and removed only if
                            // its record still exists after the cancellation step.
                            if (newStatus == 100 && database.orders.get(order.getId()) != null) {
                                showNotification(100, String.format("%s: %s", order.getFrom().formatAddress(SkatService.this), getString(R.string.order_completed_by_operator)));
                                removeOrder(order.getId(), order.hasReservation(), newStatus);
                            }
                        }
                    }
                }

                // Confirms a completion the driver sent. The order is removed with status 100 and
                // skipNotification set, so the next confirmed order is not promoted here; it
                // counts as finished when its id equals lastOrderId.
                if (command.hasName("CMPLTOK")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    Order order = database.orders.getOrderById(orderId);
                    if (order == null) {
                        order = new Order();
                        order.setId(orderId);
                        order.setLocalId(orderId.equals(lastOrderId) ? 1 : 0);
                        order.setStatus(100);
                    }
                    removeOrderAndNotify(order.getId(), orderId.equals(lastOrderId), 100, true);
                }

                // Updates both counters of a known region and tells region listeners; an unknown
                // region id returns early, so the command is not forwarded.
                if (command.hasName("RGN")) {
                    try {
                        int regionId = Integer.parseInt(command.getParams().get(0));
                        NamedCounter counter;
                        synchronized (regionsById) {
                            counter = regionsById.get(regionId);
                        }
                        if (counter == null) {
                            CrashlyticsLogger.logDebug("skat", "Такого района нет в списке");
                            return;
                        }
                        counter.setAttempts(Integer.parseInt(command.getParams().get(1)));
                        counter.setRetries(Integer.parseInt(command.getParams().get(2)));

                        for (RegionsCallback callback : regionCallbacks.getBroadcastItems()) {
                            try {
                                callback.onRegionMoved(regionId, counter.getAttempts(), counter.getRetries());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The server reports the driver's region and status. In button mode this also
                // clears the autoreg activation.
                if (command.hasName("POS")) {
                    currentRegionId = Integer.parseInt(command.getParams().get(0));
                    lastStatus = Integer.parseInt(command.getParams().get(1));
                    disableAutoregButtonMode();
                    for (RegionsCallback callback : regionCallbacks.getBroadcastItems()) {
                        try {
                            callback.onRegionSelected(currentRegionId, lastStatus);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    regionCallbacks.finishBroadcast();
                }

                if (command.hasName("UNREG")) {
                    CrashlyticsLogger.logDebug("skat", "Снятие с регистрации");
                    currentRegionId = null;
                    lastStatus = null;
                    for (RegionsCallback callback : regionCallbacks.getBroadcastItems()) {
                        try {
                            callback.onRegionsCleared();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    regionCallbacks.finishBroadcast();
                }

                // Acknowledges with $SMSOK and adds the message to the global chat. An id of "" or
                // "0" means an operator sender; then a "(name) text" prefix supplies the name. For
                // example "(Desk) Hi" gives sender "Desk" and text "Hi", while "(x)" gives sender
                // "x)" and empty text.
                if (command.hasName("SMS")) {
                    sendToServer("$SMSOK");

                    ChatChannel globalChannel = ChatChannel.createGlobal();
                    String id = command.getParams().get(0);
                    String text = command.getParams().get(1);

                    String group = !CommonUtils.isEmpty(id) && !id.equals("0") ? "driver" : "operator";
                    if (CommonUtils.isEmpty(id) || id.equals("0")) {
                        id = null;
                    }

                    if (id == null && text.startsWith("(")) {
                        String[] parts = text.split("\\) ");
                        id = parts[0].substring(1);
                        try {
                            text = parts[1];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            text = "";
                        }
                    }

                    long timestamp = DateTimeUtils.toTimestamp(new Date().getTime());
                    ChatMember member = new ChatMember();
                    member.setName(id);
                    member.setGroup(group);
                    member.setId(member.getName());

                    ChatMessage message = new ChatMessage();
                    message.setTimestamp(timestamp);
                    message.setId(String.valueOf(message.getTimestamp()));
                    message.setChannelId(globalChannel.getId());
                    message.setSender(member);
                    message.setText(text);
                    message.setDeliveryStatus(1);
                    chatManager.notifyListeners(message.getId(), message);
                    List<ChatMessageData> groupChatParticipant = database.messages.getRecentMessages();
                    for (ChatMessageData participant : groupChatParticipant) {
                        chatManager.notifyStatus(globalChannel.getId(), participant.getId());
                    }
                    // In the foreground the text shows as notification 100; otherwise a chat
                    // notification lists the global channel's messages.
                    if (overlayManager.isAppInForeground()) {
                        String toastText = !CommonUtils.isEmpty(member.getName()) ? member.getName() + ": " + text : text;
                        showNotification(100, toastText);
                    } else {
                        ChatNotifier.showChatNotification(SkatService.this, globalChannel, database.messages.getChannelMessages(globalChannel));
                    }
                }

                // Marks the latest global message with delivery status 2 and tells chat listeners.
                if (command.hasName("SMSOK")) {
                    ChatMessage message = database.messages.getLastMessage(ChatChannel.getGlobalChannelId());
                    if (message != null) {
                        message.setDeliveryStatus(2);
                        chatManager.notifyListeners(message.getId(), message);
                        List<ChatMessageData> groupChatParticipant = database.messages.getRecentMessages();
                        for (ChatMessageData participant : groupChatParticipant) {
                            chatManager.notifyStatus(ChatChannel.getGlobalChannelId(), participant.getId());
                        }
                    }
                }

                // The first parameter is an error code. Codes handled before the free-order reset
                // return at once. Any other code clears the free-order lists, then either stores
                // ban details for "youban" or shows the second parameter as notification 100.
                if (command.hasName("ERR")) {
                    if (command.getParams().get(0).equals("badcommand")) {
                        return;
                    }
                    // Parameter 2 is stored as the SSL port and useSsl is set; the new settings
                    // apply only after a restart, which the long toast asks for.
                    if (command.getParams().get(0).equals("needssl")) {
                        CrashlyticsLogger.logDebug("skat", "Сервер просит ssl");

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("sslPort", Integer.parseInt(command.getParams().get(2)));
                        editor.putBoolean("useSsl", true);
                        editor.apply();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Сервер требует шифрование. " +
                                                "Перезапустите приложение для использования защищенного подключения",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    if (command.getParams().get(0).equals("toearly")) {
                        CrashlyticsLogger.logDebug("skat", "Слишком рано");
                        acceptOrder(null);
                        showNotification(100, command.getParams().get(1));
                        return;
                    }
                    if (command.getParams().get(0).equals("notlogin")) {
                        CrashlyticsLogger.logWarning("skat", "нет авторизации");
                        showNotification(100, command.getParams().get(1));
                        return;
                    }
                    // Clears the stored session id and logs in again on the same connection.
                    if (command.getParams().get(0).equals("sessionerror")) {
                        CrashlyticsLogger.logDebug("skat", "Ошибка сессии");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("sid", "");
                        editor.apply();
                        connection.login();
                        return;
                    }
                    if (command.getParams().get(0).equals("nogps")) {
                        CrashlyticsLogger.logDebug("SkatService", "Нет координаты");
                        showToast(CommonUtils.getStringRes(R.string.gps_required), true);
                        return;
                    }
                    if (command.getParams().get(0).equals("outofregion")) {
                        CrashlyticsLogger.logDebug("SkatService", "За пределами района");
                        showToast(CommonUtils.getStringRes(R.string.outside_region), true);
                        return;
                    }
                    if (command.getParams().get(0).equals("regionnotfound")) {
                        CrashlyticsLogger.logDebug("SkatService", "За пределами района");
                        showToast(CommonUtils.getStringRes(R.string.region_not_detected), true);
                        return;
                    }

                    if (command.getParams().get(0).equals("failed")) {
                        showNotification(100, command.getParams().get(1));
                        return;
                    }
                    List<FreeOrder> items = new ArrayList<>();
                    for (SkatOrdersCallback callback : freeOrderCallbacks.getBroadcastItems()) {
                        try {
                            callback.onFreeOrdersChanged(items);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    freeOrderCallbacks.finishBroadcast();

                    // Ban details come as JSON in parameter 2 and are shown through storeSettings;
                    // without valid JSON the details are cleared and only the reason is shown.
                    if (command.getParams().get(0).equals("youban")) {
                        String reason = command.getParams().get(1);
                        autoRegistered = true;
                        if (command.getParams().size() > 2) {
                            try {
                                JSONObject params = new JSONObject(command.getParams().get(2));
                                storeSettings(reason, params);
                            } catch (JSONException ex) {
                                banInfo.clear();
                                showNotification(101, reason);
                            }
                        } else {
                            banInfo.clear();
                            showNotification(101, reason);
                        }

                        return;
                    }

                    if (command.getParams().get(0).equals("schedule")) {
                        showNotification(100, command.getParams().get(1));
                        return;
                    }

                    showNotification(100, command.getParams().get(1));
                }

                // "noreport" and "reject" go to status listeners, with text only for a reject that
                // carries a reason; the other three states show notification 101.
                if (command.hasName("PHOTOREPORT")) {
                    String status = command.getParams().get(0);
                    if (status.equals("noreport") || status.equals("reject")) {
                        String text = null;
                        if (status.equals("reject") && command.getParams().size() > 1) {
                            text = String.format(getString(R.string.photoreport_rejected), command.getParams().get(1));
                        }
                        for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                            try {
                                callback.onNotice(text);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        statusCallbacks.finishBroadcast();
                    }

                    if (status.equals("inprocess")) {
                        showNotification(101, getString(R.string.photoreport_in_process));
                    }

                    if (status.equals("waitcheck")) {
                        showNotification(101, getString(R.string.photoreport_wait_check));
                    }

                    if (status.equals("accept")) {
                        showNotification(101, getString(R.string.photoreport_accepted));
                    }
                }

                // Each non-empty parameter is one free order, with the global extras attached and
                // its distance measured from lastLocation.
                if (command.hasName("NFORDS")) {
                    CrashlyticsLogger.logDebug("SkatService", "FORDS " + command.getParams().toString());
                    List<FreeOrder> orders = new ArrayList<>();
                    if (command.getParams().size() > 0) {
                        for (String s : command.getParams()) {
                            if (s != null && !s.equals("")) {
                                FreeOrder order = new FreeOrder(s, true, getGlobalExtras());
                                order.updateDistance(lastLocation);
                                orders.add(order);
                            }
                        }
                    }
                    for (SkatOrdersCallback callback : freeOrderCallbacks.getBroadcastItems()) {
                        try {
                            callback.onFreeOrdersChanged(orders);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    freeOrderCallbacks.finishBroadcast();
                }

                // Upserts every order from the JSON lists, marking non-1/5 statuses assigned and
                // flagging the running active order. Local attached records not from the server
                // and not in the list are then deleted, which relies on Order.equals, before
                // reloadOrders.
                if (command.hasName("GETATTACHED")) {
                    CrashlyticsLogger.logDebug("SkatService", "GETATTACHED " + command.getParams().toString());
                    List<OrderData> attachedOrders = database.orders.listAttached();
                    List<Order> activeOrders = new ArrayList<>();
                    if (command.getParams().size() > 0) {
                        for (String s : command.getParams()) {
                            if (s != null && !s.equals("")) {
                                try {
                                    JSONArray jsonArray = new JSONArray(s);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Order order = new Order(jsonArray.getJSONObject(i).toString());
                                        if (StatusChecks.isNotOneOrFive(order.getStatus())) {
                                            order.setAssigned(true);
                                        }
                                        if (taximeter.isRunning()) {
                                            if (orderState.activeOrder != null && orderState.activeOrder.getId().equals(order.getId())) {
                                                order.setActive(Boolean.TRUE);
                                            }
                                        }
                                        activeOrders.add(database.orders.updateOrder(order));
                                    }
                                } catch (JSONException e) {
                                    // skip the malformed list
                                }
                            }
                        }
                    }
                    Iterator<OrderData> iterator = attachedOrders.iterator();
                    while (iterator.hasNext()) {
                        OrderData order = iterator.next();
                        if (!order.fromServer && !activeOrders.contains(new Order(order))) {
                            database.orders.delete(order.id);
                        }
                    }
                    reloadOrders();
                }

                // A malformed region id is logged; otherwise every region listener hears that the
                // region was removed.
                if (command.hasName("NO")) {
                    try {
                        int regionId = Integer.parseInt(command.getParams().get(0));
                        for (RegionsCallback callback : regionCallbacks.getBroadcastItems()) {
                            try {
                                callback.onRegionRemoved(regionId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (NumberFormatException e) {
                        CrashlyticsLogger.logException("SkatService", e);
                    }
                }

                // The first parameter is the region; the remaining ones, if any, are the car
                // entries sent to listeners.
                if (command.hasName("CARS")) {
                    int regionId = Integer.parseInt(command.getParams().get(0));
                    List<String> cars;
                    if (command.getParams().size() == 1) {
                        cars = new ArrayList<>();
                    } else {
                        cars = new ArrayList<>(command.getParams().subList(1, command.getParams().size()));
                    }
                    CrashlyticsLogger.logDebug("SkatService", "cars " + cars.toString());

                    for (RegionCarsCallback callback : regionCarsCallbacks.getBroadcastItems()) {
                        try {
                            callback.onRegionCars(regionId, cars);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    regionCarsCallbacks.finishBroadcast();
                }

                if (command.hasName("BLNC")) {
                    balance = command.getParams().get(0);
                    for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                        try {
                            callback.onBalance(balance);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusCallbacks.finishBroadcast();
                }

                if (command.hasName("SMSTMPLTS")) {
                    smsTemplates.clear();
                    smsTemplates.addAll(command.getParams());
                }

                // Stored with commit, so a following SID sees the value and no longer requests
                // order times.
                if (command.hasName("ORDERTIMES")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("orderTimeChoose", command.getParams().get(0));
                    editor.commit();
                }

                // Parameter 1 replaces the region's attempts counter, and listeners receive the
                // new count.
                if (command.hasName("Q")) {
                    int regionId = Integer.parseInt(command.getParams().get(0));
                    int count = Integer.parseInt(command.getParams().get(1));
                    try {
                        NamedCounter counter;
                        synchronized (regionsById) {
                            counter = regionsById.get(regionId);
                        }
                        CrashlyticsLogger.logDebug("skat", "Driver count change: " + count + " rgn: " + counter.getAttempts() +
                                " isTaxometrActive: " + taximeter.isRunning());

                        counter.setAttempts(count);
                        for (RegionsCallback callback : regionCallbacks.getBroadcastItems()) {
                            try {
                                callback.onRegionUpdated(regionId, count);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A rise in the count plays a sound only while no order is active: 2 to 3 plays
                // it, 3 to 2 does not. An unknown region returns early.
                if (command.hasName("F")) {
                    int regionId = Integer.parseInt(command.getParams().get(0));
                    int count = Integer.parseInt(command.getParams().get(1));
                    try {
                        NamedCounter counter;
                        synchronized (regionsById) {
                            counter = regionsById.get(regionId);
                        }
                        if (counter == null) {
                            return;
                        }
                        CrashlyticsLogger.logDebug("skat", "Free order change: " + count + " rgn: " + counter.getRetries() +
                                " isTaxometrActive: " + taximeter.isRunning());

                        if (count > counter.getRetries() && !hasActiveOrder()) {
                            soundPlayer.playSound("foSound");
                        }

                        counter.setRetries(count);
                        for (RegionsCallback callback : regionCallbacks.getBroadcastItems()) {
                            try {
                                callback.onRegionChanged(regionId, count);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Plays a sound only when the count grows, then tells listeners and emits event 6.
                if (command.hasName("RESORDS")) {
                    int newCount = Integer.parseInt(command.getParams().get(0));
                    if (newCount > preOrdersCount) {
                        soundPlayer.playSound("roSound");
                    }

                    preOrdersCount = newCount;
                    for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                        try {
                            callback.onPreOrdersCount(preOrdersCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusCallbacks.finishBroadcast();
                    Bundle data = new Bundle();
                    data.putInt("preOrdersCount", preOrdersCount);
                    eventBus.emitEvent("SkatServiceState", 6, data, true);
                }

                if (command.hasName("ADS")) {
                    adsCount = Integer.parseInt(command.getParams().get(0));
                    CrashlyticsLogger.logDebug("SkatService", "service new ads count " + adsCount);
                    Bundle bundle = new Bundle();
                    bundle.putInt("adsCount", adsCount);
                    eventBus.emitEvent("SkatServiceState", 2, bundle, true);
                }

                // Updates the cached user's bonus balance, then republishes it through setUser;
                // nothing happens before a user is known.
                if (command.hasName("BONUSACCOUNT")) {
                    double sum = Double.parseDouble(command.getParams().get(0));
                    User user = currentUser;
                    if (user != null) {
                        user.setBonusBalance(sum);
                        setUser(currentUser);
                    }
                }

                // Changes the active order only; parameter 0 is used only in the log. Each field
                // is updated only when its index is present: 4 pickup street, 5 client, 6 note,
                // 7-8 pickup coordinates, 9-10 destination coordinates, 11 waypoints, 12
                // destination street, 13-14 place names, 15-17 markups, 18 extras.
                if (command.hasName("UPDRESORD")) {
                    if (!hasActiveOrder()) return;

                    CrashlyticsLogger.logDebug("skat", "получено обновление предварительного заказа " + command.getParams().get(0));
                    busy = true;
                    Order order;
                    synchronized (orderState) {
                        order = orderState.activeOrder;

                        if (command.getParams().size() > 5 && order.hasClient()) {
                            order.getClient().setName(command.getParams().get(5));
                        }

                        if (command.getParams().size() > 6) {
                            order.setNote(command.getParams().get(6));
                        }

                        if (order.hasFrom()) {
                            Place from = order.getFrom();
                            if (command.getParams().size() > 7) {
                                from.setLatitude(Double.parseDouble(command.getParams().get(7)));
                            }
                            if (command.getParams().size() > 8) {
                                from.setLongitude(Double.parseDouble(command.getParams().get(8)));
                            }
                            if (command.getParams().size() > 4) {
                                from.setStreet(command.getParams().get(4));
                            }
                            if (command.getParams().size() > 13) {
                                from.setName(command.getParams().get(13));
                            }
                            if (command.getParams().size() > 15) {
                                if (command.getParams().get(15).endsWith("%")) {
                                    from.setMarkupInPercent(true);
                                    from.setMarkup(new BigDecimal(command.getParams().get(15).substring(0, command.getParams().get(15).length() - 1)));
                                } else {
                                    from.setMarkupInPercent(false);
                                    from.setMarkup(new BigDecimal(command.getParams().get(15)));
                                }
                            }
                        }

                        if (order.hasTo()) {
                            Place to = order.getTo();
                            try {
                                if (command.getParams().size() > 9) {
                                    to.setLatitude(Double.parseDouble(command.getParams().get(9)));
                                }
                                if (command.getParams().size() > 10) {
                                    to.setLongitude(Double.parseDouble(command.getParams().get(10)));
                                }
                            } catch (NumberFormatException ex) {
                                CrashlyticsLogger.logException("SkatService", ex);
                            }

                            if (command.getParams().size() > 12) {
                                to.setStreet(command.getParams().get(12));
                            }
                            if (command.getParams().size() > 14) {
                                to.setName(command.getParams().get(14));
                            }
                            if (command.getParams().size() > 16) {
                                if (command.getParams().get(16).endsWith("%")) {
                                    to.setMarkupInPercent(true);
                                    to.setMarkup(new BigDecimal(command.getParams().get(16).substring(0, command.getParams().get(16).length() - 1)));
                                } else {
                                    to.setMarkupInPercent(false);
                                    to.setMarkup(new BigDecimal(command.getParams().get(16)));
                                }
                            }
                        }

                        if (command.getParams().size() > 11) {
                            order.parseWaypoints(command.getParams().get(11));
                        }

                        if (command.getParams().size() > 17) {
                            if (command.getParams().get(17).endsWith("%")) {
                                order.setOperatorMarkupInPercent(true);
                                order.setOperatorMarkup(new BigDecimal(command.getParams().get(17).substring(0, command.getParams().get(17).length() - 1)));
                            } else {
                                order.setOperatorMarkupInPercent(false);
                                order.setOperatorMarkup(new BigDecimal(command.getParams().get(17)));
                            }
                        }

                        if (command.getParams().size() > 18) {
                            try {
                                JSONArray additionalExtras = new JSONArray(command.getParams().get(18));
                                order.clearExtras();
                                for (int i = 0; i < additionalExtras.length(); i++) {
                                    JSONObject obj = additionalExtras.getJSONObject(i);
                                    OrderExtra item = new OrderExtra(obj);
                                    if (item.getRateId() != null && item.getRate() == null) {
                                        item.setRate(taximeter.findRate(item.getRateId()));
                                    }
                                    order.addExtra(item);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    finishOrder(order);
                }

                if (command.hasName("CFRMRESORD")) {
                    int orderId = Integer.parseInt(command.getParams().get(0));
                    CrashlyticsLogger.logDebug("skat", "получен запрос на подтверждение предварительного заказа " + orderId);
                    Order order = database.orders.getOrderById(orderId);
                    if (order != null) {
                        soundPlayer.playSound("sound:preorder:confirm");
                        // A stored booking is offered for confirmation with type 4. An unknown id is only logged.
                        offerOrderWithType(order, 4);
                    } else {
                        CrashlyticsLogger.logDebug("skat", String.format(Locale.ENGLISH, "No booking %d", orderId));
                    }
                }

                // Builds a local preorder with status 50 from positional fields. Priority colours
                // are read only when exactly 11 parameters arrive; the order is saved and the
                // active orders list resent.
                if (command.hasName("RO")) {
                    Order order = new Order();
                    order.setLocalId(1);
                    order.setStatus(50);

                    String name = "", note = "";
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    String timeStr = command.getParams().get(1);
                    String tariffName = command.getParams().get(3);
                    String streetFrom = command.getParams().get(4);

                    Place place = new Place();
                    place.setStreet(streetFrom);
                    order.setFrom(place);

                    if (command.getParams().size() > 5) {
                        String streetTo = command.getParams().get(5);
                        Place toPlace = new Place();
                        toPlace.setStreet(streetTo);
                        order.setTo(toPlace);
                    }

                    if (command.getParams().size() > 7) {
                        name = command.getParams().get(6);
                        note = command.getParams().get(7);
                    }

                    if (command.getParams().size() == 11) {
                        PriorityLevel priorityLevel = new PriorityLevel();
                        priorityLevel.setValue(Double.parseDouble(command.getParams().get(8)));
                        priorityLevel.setFgColor(command.getParams().get(9));
                        priorityLevel.setBgColor(command.getParams().get(10));
                        order.setPriorityLevel(priorityLevel);
                    }

                    order.setId(orderId);
                    order.setNote(note);
                    order.setTariff(new Rate());
                    order.parseTariffString(tariffName);
                    Client client = new Client();
                    client.setName(name);
                    order.setClient(client);

                    order.parseReservationTime(timeStr);

                    finishOrder(order);

                    sendAllOrders();
                }

                // Builds an assigned preorder with status 53 from positional fields, with missing
                // coordinates left null. A notification appears only when the stored copy with
                // this id is detached.
                if (command.hasName("RESORD")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    OrderData data = database.orders.get(orderId);
                    Order existingOrder = new Order(data);
                    if (!existingOrder.isDetached()) {
                        existingOrder.isAssigned();
                    }

                    Order order = new Order();
                    order.setAssigned(true);
                    order.setLocalId(1);
                    order.setStatus(53);

                    Client client = new Client();
                    Place fromPlace = new Place();
                    Place toPlace = new Place();
                    String name = "", note = "";
                    String timeStr = command.getParams().get(1);
                    String tariffString = command.getParams().get(3);
                    String streetFrom = command.getParams().get(4);
                    if (command.getParams().size() > 5) {
                        name = command.getParams().get(5);
                    }
                    if (command.getParams().size() > 6) {
                        note = command.getParams().get(6);
                    }

                    Double fromLat = null;
                    Double fromLng = null;
                    Double toLat = null;
                    Double toLng = null;

                    try {
                        if (command.getParams().size() > 7) {
                            fromLat = Double.parseDouble(command.getParams().get(7));
                        }
                        if (command.getParams().size() > 8) {
                            fromLng = Double.parseDouble(command.getParams().get(8));
                        }
                    } catch (NumberFormatException ex) {
                        CrashlyticsLogger.logWarning("skat", "Unable to read src coordinates from command");
                    }
                    try {
                        if (command.getParams().size() > 9) {
                            toLat = Double.parseDouble(command.getParams().get(9));
                        }
                        if (command.getParams().size() > 10) {
                            toLng = Double.parseDouble(command.getParams().get(10));
                        }
                    } catch (NumberFormatException ex) {
                        CrashlyticsLogger.logWarning("skat", "Unable to read dst coordinates from command");
                    }

                    order.setId(orderId);
                    order.setNote(note);
                    Rate rate = taximeter.findRate(tariffString);
                    order.setTariff(rate == null ? new Rate() : rate);
                    order.parseTariffString(tariffString);
                    client.setName(name);
                    fromPlace.setStreet(streetFrom);
                    fromPlace.setLatitude(fromLat);
                    fromPlace.setLongitude(fromLng);
                    if (command.getParams().size() > 13) {
                        fromPlace.setName(command.getParams().get(13));
                    }
                    if (command.getParams().size() > 15 && !CommonUtils.isEmpty(command.getParams().get(15))) {
                        if (command.getParams().get(15).endsWith("%")) {
                            fromPlace.setMarkupInPercent(true);
                            fromPlace.setMarkup(new BigDecimal(command.getParams().get(15).substring(0, command.getParams().get(15).length() - 1)));
                        } else {
                            fromPlace.setMarkupInPercent(false);
                            fromPlace.setMarkup(new BigDecimal(command.getParams().get(15)));
                        }
                    }

                    order.setClient(client);
                    order.setFrom(fromPlace);

                    if (command.getParams().size() > 11) {
                        order.parseWaypoints(command.getParams().get(11));
                    }

                    if (command.getParams().size() > 12) {
                        toPlace.setStreet(command.getParams().get(12));
                    }
                    if (command.getParams().size() > 14) {
                        toPlace.setName(command.getParams().get(14));
                    }
                    if (command.getParams().size() > 16 && !CommonUtils.isEmpty(command.getParams().get(16))) {
                        if (command.getParams().get(16).endsWith("%")) {
                            toPlace.setMarkupInPercent(true);
                            toPlace.setMarkup(new BigDecimal(command.getParams().get(16).substring(0, command.getParams().get(16).length() - 1)));
                        } else {
                            toPlace.setMarkupInPercent(false);
                            toPlace.setMarkup(new BigDecimal(command.getParams().get(16)));
                        }
                    }

                    toPlace.setLatitude(toLat);
                    toPlace.setLongitude(toLng);

                    order.setTo(toPlace);

                    if (command.getParams().size() > 17 && !CommonUtils.isEmpty(command.getParams().get(17))) {
                        if (command.getParams().get(17).endsWith("%")) {
                            order.setOperatorMarkupInPercent(true);
                            order.setOperatorMarkup(new BigDecimal(command.getParams().get(17).substring(0, command.getParams().get(17).length() - 1)));
                        } else {
                            order.setOperatorMarkupInPercent(false);
                            order.setOperatorMarkup(new BigDecimal(command.getParams().get(17)));
                        }
                    }

                    if (command.getParams().size() > 18) {
                        try {
                            JSONArray additionalExtras = new JSONArray(command.getParams().get(18));
                            for (int i = 0; i < additionalExtras.length(); i++) {
                                JSONObject obj = additionalExtras.getJSONObject(i);
                                OrderExtra item = new OrderExtra(obj);
                                if (item.getRateId() != null && item.getRate() == null) {
                                    item.setRate(taximeter.findRate(item.getRateId()));
                                }
                                order.addExtra(item);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    order.parseReservationTime(timeStr);

                    CrashlyticsLogger.logDebug("skat", "получен предварительный заказ " + orderId);
                    soundPlayer.playSound("newRoSound");
                    finishOrder(order);
                    if (existingOrder.isDetached()) {
                        PreOrderNotifier.showPreOrderNotification(SkatService.this, orderId, order.getReservationText());
                    }

                    reloadOrders();
                }

                // Parameter 0 becomes lastRates. All parameters are written as lines to the
                // "rates" file through the app cipher, then the taximeter reloads them and a sync
                // toast is posted.
                if (command.hasName("RTS")) {
                    BufferedOutputStream fos = null;
                    try {
                        try {
                            lastRates = command.getParams().get(0);
                        } catch (Exception e) {
                            // the rates are still written below
                        }
                        fos = new BufferedOutputStream(new CipherOutputStream(SkatService.this.openFileOutput("rates", Context.MODE_PRIVATE), CryptoUtils.getInstance().getEncryptCipher()));
                        for (int i = 0; i < command.getParams().size(); i++) {
                            fos.write(String.format("%s\n", command.getParams().get(i)).getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) fos.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    taximeter.reloadRates();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDataSyncedToast();
                        }
                    });
                }

                // A reply with no parameters, or a single empty one, writes a "none" marker. An
                // empty single parameter therefore produces "none" followed by one blank line;
                // otherwise each parameter is one line.
                if (command.hasName("RATEREGIONS")) {
                    CrashlyticsLogger.logDebug("skat", "recive rateregions^ " + command.getParams().size());
                    BufferedOutputStream fos = null;
                    try {
                        fos = new BufferedOutputStream(SkatService.this.openFileOutput("rateregions", Context.MODE_PRIVATE));
                        if (command.getParams().size() == 0) {
                            CrashlyticsLogger.logDebug("skat", "Пишем пустой файл в rateregions");
                            fos.write("none".getBytes("UTF-8"));
                        }
                        if (command.getParams().size() == 1 && command.getParams().get(0).equals("")) {
                            CrashlyticsLogger.logDebug("skat", "Пишем пустой файл в rateregions");
                            fos.write("none".getBytes("UTF-8"));
                        }
                        for (int i = 0; i < command.getParams().size(); i++) {
                            CrashlyticsLogger.logDebug("skat", "rateregion write line '" + command.getParams().get(i) + "'");
                            fos.write(String.format("%s\n", command.getParams().get(i)).getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) fos.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDataSyncedToast();
                        }
                    });
                }

                // Clears the ban details, resets autoRegistered and shows the unblocked message
                // under id 101.
                if (command.hasName("UNBAN")) {
                    storeSettings(null, null);
                    autoRegistered = false;

                    showNotification(101, getString(R.string.unblocked_success));
                }

                // Each "key=value" parameter is stored. cabinet_enabled is removed first, so it
                // stays cleared unless this reply sets it again. For example "cfrmTime=1" stores
                // true, "ping_timeout=30" stores "30", and "a=b=c" stores "b". Committing before
                // the GPS timer is rebuilt lets the new gps_interval take effect.
                if (command.hasName("SETTINGS")) {
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.remove("cabinet_enabled");

                    try {
                        List<String> parameters = command.getParams();

                        for (String param : parameters) {
                            try {
                                String[] pair = param.split("=");
                                CrashlyticsLogger.logDebug("SkatService", String.format("Setting update: %s (%s,%s)", param, pair[0], pair[1]));
                                if (Arrays.asList(pendingPreferenceKeys).contains(pair[0])) {
                                    editor.putBoolean(pair[0], pair[1].equals("1"));
                                } else {
                                    editor.putString(pair[0], pair[1]);
                                }
                            } catch (Exception e) {
                                CrashlyticsLogger.logDebug("SkatService", "Settings parse error " + param + ": " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    editor.commit();

                    initialized = preferences.getString("new_resord_protocol", "0").equals("1");

                    if (gpsTimer != null) {
                        gpsTimer.cancel();
                        gpsTimer.purge();
                    }

                    int timeout = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
                    gpsTimer = new Timer();
                    gpsTimer.schedule(new GpsSendTask(), timeout, timeout);
                    taximeter.applySettings();
                    for (SkatStatusCallback callback : statusCallbacks.getBroadcastItems()) {
                        try {
                            callback.onStart();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusCallbacks.finishBroadcast();
                }

                // The server assigned a real id to the locally started active order. The stored
                // record and the controller both switch to it, and order listeners get the old and
                // new ids. The stored record must exist.
                if (command.hasName("DORD")) {
                    lastStatus = null;
                    currentRegionId = null;
                    synchronized (orderState) {
                        if (hasActiveOrder()) {
                            Integer oldId = orderState.activeOrder.getId();
                            int newOrderId = Integer.parseInt(command.getParams().get(0));
                            Order order = database.orders.getOrderById(oldId);
                            order.setId(newOrderId);

                            orderState.replaceOrderId(newOrderId);
                            orderState.setOrderToggle(true);
                            orderState.saveState();

                            database.orders.updateOrder(order);
                            for (SkatOrderCallback listener : orderListeners.getBroadcastItems()) {
                                try {
                                    listener.onOrderStatus(oldId, newOrderId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            orderListeners.finishBroadcast();
                        }
                    }
                }

                if (command.hasName("DORDSOK")) {
                    CrashlyticsLogger.logDebug("skat", "Самостоятельные заказы успешно зарегистрированы на сервере");
                    database.orders.markRegistered();
                }

                if (command.hasName("USR_JSON")) {
                    String userString = command.getParams().get(0);
                    setUser(new User(userString));
                }

                // A bad number leaves that id and the ones after it null; the user code and the
                // first two raw parameters still go to the crash reporter's keys.
                if (command.hasName("USR_CODE")) {
                    String code = command.getParams().get(0);
                    Integer cityId = null, serviceId = null, terminalId = null;
                    try {
                        cityId = Integer.parseInt(command.getParams().get(1));
                        serviceId = Integer.parseInt(command.getParams().get(2));
                        if (command.getParams().size() > 3) {
                            terminalId = Integer.parseInt(command.getParams().get(3));
                        }
                    } catch (NumberFormatException ex) {
                        CrashlyticsLogger.logException("SkatService", ex);
                    }

                    setUser(new User(code, cityId, serviceId, terminalId));
                    FirebaseCrashlytics.getInstance().setUserId(command.getParams().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("code", command.getParams().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("city_id", command.getParams().get(1));
                    FirebaseCrashlytics.getInstance().setCustomKey("service_id", command.getParams().get(2));
                }

                // Only an "OK" result reaches fiscalListeners, with parameter 2 as the message;
                // any other status shows a failure toast.
                if (command.hasName("ORDERCHECK")) {
                    final int orderId = Integer.parseInt(command.getParams().get(0));
                    final String checkStatus = command.getParams().get(1);
                    final String checkMsg = command.getParams().get(2);
                    if (checkStatus.equals("OK")) {
                        for (SkatFiscalCallback callback : fiscalListeners.getBroadcastItems()) {
                            try {
                                callback.onFiscalMessage(orderId, checkMsg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        fiscalListeners.finishBroadcast();
                    } else {
                        showToast(getString(R.string.check_register_fail), true);
                    }
                }

                // The parameters are joined with ';' before parsing, so JSON split across
                // parameters is read whole. create_date gets "000" appended, turning seconds into
                // milliseconds ("1700" becomes "1700000"), and a null date becomes "0".
                if (command.hasName("ADSLIST")) {
                    List<Article> articles = new ArrayList<>();

                    try {
                        JSONArray jsonArr = new JSONArray(CommonUtils.join(command.getParams(), ";"));
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject obj = jsonArr.getJSONObject(i);
                            String updatedAt = obj.isNull("create_date") ? "0" : obj.getString("create_date") + "000";
                            articles.add(new Article(obj.getInt("id"), obj.getString("title"), updatedAt));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    syncArticles(articles);
                }

                if (command.hasName("ADSITEM")) {
                    String itemStr = CommonUtils.join(command.getParams(), ";");
                    try {
                        JSONObject obj = new JSONObject(itemStr);
                        Integer id = obj.getInt("id");
                        String updatedAt = obj.isNull("create_date") ? "0" : obj.getString("create_date") + "000";
                        Article item = new Article(id, obj.getString("title"), updatedAt);
                        item.setText(obj.getString("content"));

                        updateArticle(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // "FAIL" sends parameter 1 as the reason, "OK" reports success, and other statuses
                // are ignored.
                if (command.hasName("PROMISEDPAYMENT")) {
                    String status = command.getParams().get(0);
                    if ("FAIL".equals(status)) {
                        String message = command.getParams().get(1);
                        for (PromisedPaymentsCallback listener : promisedPaymentCallbacks.getBroadcastItems()) {
                            try {
                                listener.onPromisedPaymentFailed(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        promisedPaymentCallbacks.finishBroadcast();
                    } else if ("OK".equals(status)) {
                        for (PromisedPaymentsCallback listener : promisedPaymentCallbacks.getBroadcastItems()) {
                            try {
                                listener.onPromisedPaymentSuccess();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        promisedPaymentCallbacks.finishBroadcast();
                    }
                }

                // A denial sends parameter 1. An approval reads the minimum from 1 and the maximum
                // from 2, or from 7 when present; partial payment with its limit comes from 3-4,
                // and flags from 5-6. For example ["OK","100","500","False","0","True","False"]
                // gives min 100, max 500, no partial payment.
                if (command.hasName("PROMISEDPAYMENTALLOWED")) {
                    if (!"OK".equals(command.getParams().get(0))) {
                        String data = command.getParams().get(1);
                        for (PromisedPaymentsCallback callback : promisedPaymentCallbacks.getBroadcastItems()) {
                            try {
                                callback.onPromisedPaymentDenied(data);
                            } catch (RemoteException e) {
                                // ignore
                            }
                        }
                    } else {
                        List<String> params = command.getParams();

                        double minPaymentSum = Double.parseDouble(params.get(1));
                        double maxPaymentSum = Double.parseDouble(command.getParams().get(2));
                        boolean canUsePromisedByPartDefault = command.getParams().size() > 7;

                        if (canUsePromisedByPartDefault) {
                            maxPaymentSum = Double.parseDouble(command.getParams().get(7));
                        }

                        boolean canUsePromisedByPart = command.getParams().size() > 3 && "True".equals(command.getParams().get(3));
                        double maxPromisedPartLimitation = canUsePromisedByPart ? Double.parseDouble(command.getParams().get(4)) : 0.0;

                        boolean canCancelFromCurrencyPopup = "True".equals(command.getParams().get(5));
                        boolean priceCanBeChanged = "True".equals(command.getParams().get(6));

                        for (PromisedPaymentsCallback callback : promisedPaymentCallbacks.getBroadcastItems()) {
                            try {
                                callback.onPromisedPaymentAllowed(minPaymentSum, maxPaymentSum, canUsePromisedByPartDefault, canUsePromisedByPart, maxPromisedPartLimitation, canCancelFromCurrencyPopup, priceCanBeChanged);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    promisedPaymentCallbacks.finishBroadcast();
                }

                // RemoteCallbackList allows only one broadcast at a time, so any broadcast left
                // open is closed before beginBroadcast.
                try {
                    remoteCallbacks.finishBroadcast();
                } catch (Exception e) {
                    // no broadcast was in progress
                }
                final int count;
                try {
                    count = remoteCallbacks.beginBroadcast();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                for (int i = 0; i < count; i++) {
                    try {
                        remoteCallbacks.getBroadcastItem(i).onCommand(command);
                    } catch (NullPointerException | RemoteException ex) {
                        logInfo("mCommandCallbacks RemoteException: " + ex.getMessage());
                    }
                }
                try {
                    remoteCallbacks.finishBroadcast();
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onCommand(SkatCommand command) throws RemoteException {
                try {
                    handleCommand(command);
                } catch (Exception ex) {
                    CrashlyticsLogger.logException("SkatService", ex);
                }
            }
        };

        // The connection calls this listener for every command it receives from the server.
        connection.setSettings(commandListener);
    }
}
