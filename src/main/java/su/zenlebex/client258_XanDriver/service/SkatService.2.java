package su.zenlebex.client258_XanDriver.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.features.FeatureManager;
import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMember;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.Client;
import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.model.PriorityLevel;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.RegionPolygon;
import su.zenlebex.client258_XanDriver.model.SkatCommand;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.model.data.ChatMessageData;
import su.zenlebex.client258_XanDriver.model.data.OrderData;
import su.zenlebex.client258_XanDriver.notification.ChatNotifier;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.service.connection.SkatException;
import su.zenlebex.client258_XanDriver.service.navigation.NavigationBinder;
import su.zenlebex.client258_XanDriver.service.tracking.LocationTracker;
import su.zenlebex.client258_XanDriver.taxometr.Taxometer;
import su.zenlebex.client258_XanDriver.util.Callbacks;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.CryptoUtils;
import su.zenlebex.client258_XanDriver.util.DateUtils2;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

/**
 * Foreground service that owns the server connection and the order state. It also receives
 * location and GPS status updates and change notifications. Server commands reach it through the
 * listener built in registerCommandHandler.
 */
public class SkatService extends Service implements
        LocationListener,
        GpsStatus.Listener,
        Callbacks.ChangeListener {

    /**
     * Static, so it outlives the service instance. It holds the first parameter of the last RTS
     * command.
     */
    public static String lastRates;
    public AppDatabase database;
    public SharedPreferences preferences;
    public OrderState orderState;
    public OrderEventListener orderEventListener;
    protected boolean active;
    protected boolean reconnectScheduled;
    private Toast toast;
    private String cachedAddress;
    private Double cachedDistance;
    protected boolean rateRegionsEnabled;
    private JSONObject cachedJson;
    private LocationAddressTask geocodeTask;
    public ChatManager chatManager;
    protected Integer activeOrderStatus;
    private Thread commandThread;
    public ConnectionInterface connection;
    private NavigationBinder binder;
    private GnssStatus.Callback gnssStatusCallback;
    public Version serverVersion;
    public Location lastLocation;
    private Timer gpsTimer;
    private Location previousLocation;
    public boolean offline;
    public boolean busy;
    private PowerManager.WakeLock wakeLock;
    public Taxometer taximeter;
    public LocationTracker locationTracker;
    public FeatureManager featureManager;
    public EventManager eventBus;
    public SoundPlayer soundPlayer;
    public TaximeterNotStartedNotificator taximeterNotStartedNotificator;
    public ExchangeManager exchangeManager;
    public boolean initialized;
    private String authToken;
    /**
     * Starts at 1. A SID command moves it to 2, or to 3 when the connection reports itself as
     * secondary.
     */
    public int connectionState = 1;
    public ConnectionState connectionState2 = new ConnectionState(false, 0, 0);
    /**
     * Each broadcaster is read with getCallbacks() and then closed with finishBroadcast(). Keep
     * that pairing when adding a loop, or the next broadcast on the same list cannot start.
     */
    public final CallbackBroadcaster<SkatStatusCallback> fixListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatLocationCallback> dataListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<RegionsCallback> regionCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<RegionCarsCallback> balanceListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatOrdersCallback> freeOrderCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatOrderCallback> orderListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatTaximeterCallback> orderListeners2 = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<PromisedPaymentsCallback> promisedPaymentCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatChatCallback> chatCallbacks = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatFiscalCallback> errorListeners = new CallbackBroadcaster<>();
    public Handler handler = new Handler();
    public boolean autoRegistering = false;
    protected boolean ratesSubscribed = false;
    /**
     * Holds the message templates. It is replaced as a whole by each SMSTMPLTS command.
     */
    public List<String> pendingMessages = new ArrayList<>();
    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();
    public boolean bound = false;
    private AtomicBoolean connecting = new AtomicBoolean(false);
    public AtomicBoolean reconnectEnabled = new AtomicBoolean(false);
    /**
     * Not used by the command handler. The GPS send interval comes from the "gps_interval"
     * preference in the SETTINGS handler.
     */
    private int pollInterval = 5;
    /**
     * Holds the count from the last RESORDS command. A higher new value plays a sound.
     */
    public int errorCount = 0;
    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();
    private DeviceStateTracker deviceStateTracker = new DeviceStateTracker();
    public boolean orderAccepted = false;
    public int adsCount = 0;
    public String balance = "0";
    public int prepaidTime = 0;
    private String previousBalance = "0";
    /**
     * Refilled from the "features" array of every SERVERINFO command.
     */
    public List<String> banReasonKeys = new ArrayList<>();
    public Integer lastOrderId = null;
    public long lastPingTime = 0L;
    public final Map<Integer, NamedCounter> regionsById = new LinkedHashMap<>();
    public Integer currentRegionId = null;
    public Integer lastStatus = null;
    /**
     * Stays at 10 until order details arrive. After that it is copied from the taximeter. ORDST
     * status 11 uses it as minutes for the order timer.
     */
    public int arrivalMinutes = 10;
    /**
     * Default of 1 minute. A CFRM command with a second parameter changes it for all later
     * commands. ORDSTATUS also resends it when it repeats the confirmation.
     */
    public Integer confirmMinutes = 1;
    /**
     * Server settings with these keys are stored as booleans, true only for the value "1". Every
     * other key is stored as a string.
     */
    private String[] pendingPreferenceKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    private Date lastOrderDate = null;
    private int gpsIntervalSeconds = 60;
    public User currentUser = null;
    private Map<String, String> banInfo = new HashMap<>();
    public boolean autoRegistered = false;
    public List<Intent> pendingIntents = new ArrayList<>();
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
    private boolean banActive = false;
    boolean stopping = false;

    /**
     * Holds a connection flag, an attempt count and a delay in milliseconds. The instance created
     * above starts inactive with zeros.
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

    // Registers the handler that processes the commands received from the server.
    private void registerCommandHandler() {
        // Every block below is a separate if, not an else-if. One command runs every block whose
        // name matches. A return inside a block also skips the forwarding to remoteCallbacks at
        // the end.
        SkatCommandListener commandListener = new SkatCommandListener() {
            @SuppressLint({"StringFormatInvalid", "ApplySharedPref"})
            private void handleCommand(SkatCommand command) throws Exception {
                // serverVersion is cleared before parsing. If the JSON cannot be read, it stays
                // null rather than keeping the previous server's version.
                if (command.hasName("SERVERINFO")) {
                    serverVersion = null;
                    banReasonKeys.clear();
                    try {
                        JSONObject serverInfo = new JSONObject(command.getParams().get(0));
                        String version = serverInfo.getString("version");

                        serverVersion = Version.valueOf(version);
                        FirebaseCrashlytics.getInstance().setCustomKey("server_version", version);

                        // Every entry of the "features" array is stored here. The list was cleared
                        // above, so it holds only the current server's entries.
                        JSONArray featureNames = serverInfo.getJSONArray("features");
                        FirebaseCrashlytics.getInstance().setCustomKey("server_features", featureNames.toString());
                        for (int i = 0; i < featureNames.length(); i++) {
                            banReasonKeys.add(featureNames.getString(i));
                        }
                    } catch (JSONException ex) {
                        CrashlyticsLogger.logError("skat", "Не удалось прочитать данные о сервере");
                    }
                }

                if (command.hasName("PROFILESTATUS") || command.hasName("GETPROFILESTATUS")) {
                    String profileStatus = command.getParams().get(0);
                    try {
                        JSONObject info = new JSONObject(profileStatus);

                        // -1 means the server named no active profile. The profile name sent below
                        // is then null.
                        activeProfileId = info.optInt("active", -1);
                        JSONArray available = info.getJSONArray("available");
                        List<Profile> profileList = new ArrayList<>();

                        // The map is emptied before the rebuild, but the list is swapped only
                        // after the loop. If an entry fails to parse, the map is left partly
                        // filled and profiles keeps its old contents.
                        profilesById.clear();
                        for (int i = 0; i < available.length(); i++) {
                            Profile profile = new Profile(available.getJSONObject(i));
                            profileList.add(profile);
                            profilesById.put(profile.getId(), profile);
                        }
                        profiles = profileList;
                        Profile currentProfile = profilesById.get(activeProfileId);
                        String name = activeProfileId != -1 && currentProfile != null ? currentProfile.getCityName() : null;
                        // Switching profiles is offered only when the server lists at least two.
                        boolean changeEnabled = profiles.size() > 1;

                        Bundle bundle = new Bundle();
                        bundle.putString("profileName", name);
                        bundle.putBoolean("profileChangeEnabled", changeEnabled);
                        eventBus.emitEvent("SkatServiceState", 3, bundle, true);
                    } catch (JSONException e) {
                        CrashlyticsLogger.logError("skat", "Unable to retrieve profile data");
                    }
                }

                // SID starts a session. The connection is reset and the state set before anything
                // is sent. The session id is stored before any request that depends on it.
                if (command.hasName("SID")) {
                    connection.reset();
                    setState(connection.isSecondary() ? 3 : 2);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("sid", command.getParams().get(0));
                    editor.apply();
                    // Runs under the orderState lock, so the active order cannot change between
                    // the check and the tariff resend.
                    synchronized (orderState) {
                        if (hasActiveOrder2()) {
                            Order order = orderState.activeOrder;
                            // Only a tagged order that is not flagged gets its taximeter tariff id
                            // sent again with $DORD.
                            if (order.isTagged() && !order.isFlagged()) {
                                sendToServer("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", taximeter.getTariffId()));
                            }
                        }
                    }
                    // bound is set only after the session id is stored and the pending tariff is
                    // resent.
                    bound = true;
                    Bundle state = new Bundle();
                    state.putString("sessionId", command.getParams().get(0));
                    eventBus.emitEvent("SkatServiceState", 8, state, true);

                    binder.startNavigation();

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

                    // Order times are requested only while nothing is stored. The ORDERTIMES
                    // handler fills the value, so this runs once per empty preference.
                    if (CommonUtils.isEmpty(preferences.getString("orderTimeChoose", ""))) {
                        sendToServer("$GETORDERTIMES");
                    }

                    if (rateRegionsEnabled) {
                        sendToServer("$GETRATEREGIONS");
                    }

                    // Settings are requested only while "ping_timeout" is empty. A SETTINGS reply
                    // that contains that key stops later requests.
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
                    // Goes through connection.sendPacket directly, unlike the requests above.
                    connection.sendPacket("$GETPOLYGONS");

                    // Stored completion messages go out only after the session requests above.
                    exchangeManager.sendPendingCompleteMessages();

                    // After reconnecting, the active order's status is asked for again. That lets
                    // ORDSTATUS reconcile anything that changed while offline.
                    Integer activeOrderId = orderState.getOrderId();
                    if (activeOrderId != null) {
                        sendToServer("$GETORDSTATUS;" + activeOrderId);
                        // A custom rate is resent only if the taximeter is running a custom tariff
                        // that is not a standing tariff.
                        if (taximeter.isActive() && taximeter.getCurrentTariff() != null
                                && !taximeter.getCurrentTariff().isStandingTariff() && taximeter.getCurrentTariff().isCustom()) {
                            sendToServer(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", activeOrderId, taximeter.getTariffId()));
                        }
                    }

                    // Chat history is requested once per attached order, using the "order" channel
                    // type.
                    for (OrderData orderData : database.userStorage.listAttached()) {
                        sendToServer(String.format("$CHATHISTORY;%s;%s", orderData.id, "order"));
                    }

                    // These orders stay unregistered until a DORDSOK reply calls markRegistered().
                    // They are resent on every new session until then.
                    List<OrderData> unregOrds = database.userStorage.listUnregistered();
                    CrashlyticsLogger.logDebug("skat", "Кол-во незарегистрированных самостоятельных заказов: " + unregOrds.size());
                    if (unregOrds.size() > 0) {
                        List<String> jsonArr = new ArrayList<>();
                        // The "cmd.dordsjson" feature from SERVERINFO selects one JSON batch.
                        // Without it, each order is packed into a pipe-separated string.
                        if (hasFeature("cmd.dordsjson")) {
                            try {
                                JSONArray array = new JSONArray();
                                for (OrderData data : unregOrds) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("fare", data.pricing.fare);
                                    obj.put("distance", data.distance);
                                    // The tariff object is added only when the order has a tariff
                                    // id.
                                    if (data.pricing.tariffId != null) {
                                        JSONObject tariff = new JSONObject();
                                        tariff.put("id", data.pricing.tariffId);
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
                                // The registration time goes out in whole seconds. For example,
                                // 1234567 ms becomes 1234.
                                long timeSec = data.registered.getTime() / 1000L;
                                // Distance and standing are formatted with %d, so they must be
                                // integral values. For example, fare 150.5, distance 12 and
                                // standing 3 at 1234 seconds give "1234|150.50|12|3".
                                String pack = String.format("%s|%.2f|%d|%d", timeSec, data.pricing.fare, data.distance, data.standing);
                                jsonArr.add(pack);
                            }
                            // The packs are joined with ';' after the command name, for example
                            // "$DORDS;1234|150.50|12|3;1300|90.00|5|0".
                            sendToServer("$DORDS;" + Joiner.on(';').join(jsonArr));
                        }
                    }

                    // A profile is proposed only when no ban is in effect and the server has
                    // listed profiles.
                    if (!banActive && profiles.size() > 0) {
                        proposeProfile();
                    }

                    // Saved intents are replayed only after all session requests are sent, then
                    // dropped. Each one is handled once.
                    if (pendingIntents != null && pendingIntents.size() > 0) {
                        for (Intent intent : pendingIntents) {
                            handleIntent(intent);
                        }
                        pendingIntents.clear();
                    }
                }

                // The server asks for a reconnect. The link is always closed, but it is reopened
                // only when reconnectEnabled is set. A failed attempt is only printed.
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
                    // A non-numeric value throws. The exception ends this command, and remote
                    // callbacks are not notified.
                    prepaidTime = Integer.parseInt(command.getParams().get(0));
                    for (SkatStatusCallback callback : fixListeners.getCallbacks()) {
                        try {
                            callback.onPrepaidTime(prepaidTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fixListeners.finishBroadcast();
                }

                if (command.hasName("REQUEST_SESSION_INIT")) {
                    // Address and distance are reset on every request, so a request without
                    // parameters sends empty values, not the previous ones.
                    cachedAddress = "";
                    cachedDistance = 0d;
                    // If any parameter is present, the second one must be the distance as a
                    // number.
                    if (command.getParams().size() > 0) {
                        cachedAddress = command.getParams().get(0);
                        cachedDistance = Double.valueOf(command.getParams().get(1));
                    }
                    // The optional third parameter is profile JSON. When it does not parse,
                    // cachedJson keeps its previous value.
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
                    // The token is kept in authToken and used for this loadExtras call.
                    authToken = command.getParams().get(0);
                    loadExtras(authToken);
                }

                if (command.hasName("POLYGONS")) {
                    CrashlyticsLogger.logDebug("skat", "Получены полигоны районов");
                    String polygons = command.getParams().get(0);
                    // Locked on the list so readers never see it half replaced.
                    synchronized (regionPolygons) {
                        // A null parameter returns at once. That skips the region check and the
                        // forwarding to remote callbacks.
                        if (polygons == null) return;
                        try {
                            JSONArray polyArr = new JSONArray(polygons);
                            // The old polygons are dropped only after the array itself parses. A
                            // bad element further on leaves the polygons read before it.
                            regionPolygons.clear();
                            for (int i = 0; i < polyArr.length(); i++) {
                                regionPolygons.add(new RegionPolygon(polyArr.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Region entry is checked again against the new polygons.
                    checkRegionEntry(false);
                }

                if (command.hasName("BINDOK")) {
                    CrashlyticsLogger.logDebug("skat", "Привязка заказа подтверждена сервером");
                    int orderId = Integer.parseInt(command.getParams().get(0));

                    Order order = database.userStorage.findOrder(orderId);
                    if (order != null) {
                        order.setAssigned(true);
                        // A bound order is marked assigned with status 60 and saved. The copy
                        // returned by saveOrder is the one passed on.
                        order.setStatus(60);
                        Order updatedOrder = database.userStorage.saveOrder(order);
                        finishOrderWithSave(updatedOrder, false);
                    }
                }

                if (command.hasName("BUSYSTATE")) {
                    // Any value except "0" means busy.
                    boolean isBusy = !command.getParams().get(0).equals("0");
                    boolean isSystemBusy = false;
                    if (command.getParams().size() > 1) {
                        try {
                            JSONArray array = new JSONArray(command.getParams().get(1));
                            // The second parameter is a JSON array. When busy, the system counts
                            // as busy only with more than one entry, otherwise with at least one.
                            // For example, busy with one entry gives false, and not busy with one
                            // entry gives true.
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

                if (command.hasName("RGNSLST")) {
                    BufferedOutputStream fos = null;
                    try {
                        // The "regions" file is rewritten on every command. openFileOutput in
                        // MODE_PRIVATE truncates it.
                        fos = new BufferedOutputStream(SkatService.this.openFileOutput("regions", Context.MODE_PRIVATE));
                        for (int i = 0; i < command.getParams().size(); i++) {
                            String line;
                            // An entry that already holds a comma is written as is. Otherwise its
                            // 1-based position is added as the id. For example, ["North",
                            // "7,South"] gives "1,North" and "7,South".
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
                    // Regions are reloaded and the taximeter refreshed even when writing failed.
                    // They then read whatever the file holds.
                    loadRegions();
                    taximeter.regionsHolder.refresh();
                }

                if (command.hasName("ORDONRUNJSON")) {
                    CrashlyticsLogger.logDebug("skat", "Поступил заказ вдогонку");
                    try {
                        Order order = new Order(command.getParams().get(0));
                        boolean confirmed = false;
                        if (command.getParams().size() > 1) {
                            // The order counts as confirmed only when the second parameter is
                            // exactly "1".
                            confirmed = command.getParams().get(1).equals("1");
                        }
                        CrashlyticsLogger.logDebug("SkatService", "Пришел заказ вдогонку");
                        // The stored copy with the same dbId is deleted before the listener starts
                        // the order. The listener gets the server's version.
                        database.userStorage.deleteOrder(order.dbId);
                        orderEventListener.startOnTheRun(order, confirmed);
                    } catch (Exception ex) {
                        CrashlyticsLogger.logError("skat", "Не Удалось прочитать данные о заказе вдогонку");
                    }
                }

                if (command.hasName("ORDJSON")) {
                    CrashlyticsLogger.logDebug("skat", "Поступил заказ с сервера в JSON");
                    // Cleared on every new order, before the busy check.
                    orderAccepted = false;
                    synchronized (orderState) {
                        Order newOrder = new Order(command.getParams().get(0));
                        // Another order is refused with BUSY when an active order exists and
                        // either lacks a positive id or has a different id. Only a repeat of the
                        // active order's own id gets through and replaces it.
                        if (hasActiveOrder2() && (!orderState.activeOrder.hasPositiveId() || !newOrder.getId5().equals(orderState.activeOrder.getId5()))) {
                            CrashlyticsLogger.logDebug("skat", "Order is active. Ignoring");
                            sendToServer(String.format("$RJCT;%s;BUSY", newOrder.getId5()));
                            // The driver is notified, and the event recorded, only when the active
                            // order has a positive id.
                            if (orderState.activeOrder.hasPositiveId()) {
                                showNotification(100, String.format(getString(R.string.already_on_order), newOrder.getId5(), orderState.activeOrder.getId5()));
                                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH, "Bookings. Reject %d. Already on %d", newOrder.getId5(), orderState.activeOrder.getId5())));
                            }
                        } else {
                            // The old state is reset and the stored copy removed before
                            // acceptOrder sees the new order.
                            orderState.resetOrder();
                            database.userStorage.deleteOrder(newOrder.dbId);
                            acceptOrder(newOrder);
                        }
                    }
                }

                if (command.hasName("ORDCH")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    CrashlyticsLogger.logDebug("SkatService", String.format(Locale.US, "Заказ %d изменен на сервере", orderId));
                    Order order = database.userStorage.findOrder(orderId);
                    // Only orders already stored are updated. Changes to unknown ids are dropped.
                    if (order != null) {
                        Order newOrder = new Order(command.getParams().get(1));
                        // The local assigned flag always wins over the server copy.
                        newOrder.setAssigned(order.isAssigned());

                        // A missing status is taken from the stored order. The stored status also
                        // wins when it is 4 or when StatusChecks.isThreeElevenOrSeven accepts it.
                        if (newOrder.getStatus() == null) {
                            newOrder.setStatus(order.getStatus());
                        } else if (order.getStatus() != null && (order.getStatus() == 4 || StatusChecks.isThreeElevenOrSeven(order.getStatus()))) {
                            newOrder.setStatus(order.getStatus());
                        }

                        // Fields the update leaves null are copied from the stored order, so a
                        // partial update does not erase them.
                        if (newOrder.getBindMinutes() == null) {
                            newOrder.setBindMinutes(order.getBindMinutes());
                        }
                        if (newOrder.getDeliveryReported() == null) {
                            newOrder.setDeliveryReported(order.getDeliveryReported());
                        }
                        if (newOrder.getDelivered() == null) {
                            newOrder.setDelivered(order.getDelivered());
                        }

                        // For a custom standing tariff, the standing tariff is looked up by its
                        // base price.
                        if (newOrder.hasTariff() && newOrder.getTariff().isCustom() && newOrder.getTariff().isStandingTariff()) {
                            newOrder.getTariff().setStandingTariff(taximeter.findTariff(newOrder.getTariff().getBasePrice()));
                        }

                        synchronized (orderState) {
                            // Only the active order reaches the taximeter. The order is applied
                            // before it becomes active, then its tariff and extras.
                            if (orderState.activeOrder != null && newOrder.getId5().equals(orderState.activeOrder.getId5())) {
                                taximeter.applyOrder(newOrder);
                                orderState.setActiveOrder(newOrder);
                                if (newOrder.hasTariff()) {
                                    taximeter.applyTariff(newOrder.getTariff());
                                }

                                if (newOrder.hasExtras()) {
                                    taximeter.applyExtras(newOrder.getExtras());
                                }

                                soundPlayer.playSound("sound:order:changed");
                            }
                        }

                        // Runs for stored orders that are not active too, so every changed order
                        // is passed on.
                        finishOrder(newOrder);
                    }
                }

                if (command.hasName("EXCHANGEORDERDETAILS")) {
                    CrashlyticsLogger.logDebug("skat", "Поступили детали заказа с биржи");
                    // Skipped when the exchange manager already holds this payload as a complete
                    // order.
                    if (!exchangeManager.hasCompleteOrder(command.getParams().get(0))) {
                        synchronized (orderState) {
                            try {
                                JSONObject jsonObject = new JSONObject(command.getParams().get(0));
                                Order order = null;
                                // The active order object is preferred, so its running state is
                                // updated in place. Otherwise the stored copy is used.
                                if (hasActiveOrder2() && orderState.activeOrder.getId5().equals(jsonObject.getInt("orderId"))) {
                                    order = orderState.activeOrder;
                                }

                                if (order == null) {
                                    order = database.userStorage.findOrder(jsonObject.getInt("orderId"));
                                }

                                if (order != null) {
                                    order.fromJson(jsonObject);

                                    if (hasActiveOrder2()) {
                                        // Details for another order while one is active delete
                                        // that order's stored copy and return. Nothing is
                                        // forwarded to remote callbacks.
                                        if (!orderState.activeOrder.getId5().equals(order.getId5())) {
                                            database.userStorage.deleteOrder(order.dbId);
                                            return;
                                        }

                                        // Status 10 restarts the timer. Statuses 3 and 11 start it
                                        // at the tariff's waiting minutes in seconds, for example
                                        // 5 minutes gives 300. Status 11 restarts it as well.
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
                                        // With no active order, the details go through
                                        // processOrder instead of the timer updates.
                                        processOrder(order, true);
                                    }

                                    orderState.saveState();

                                    arrivalMinutes = taximeter.getArrivalMinutes();

                                    // An order without a tariff takes the taximeter's current
                                    // tariff before it is passed on.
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

                // Parameters are positional. 0 is the id and 1 the tariff string. 2 and 3 are the
                // pickup street and house, and 4 and 5 the destination's. Then come 6 client, 7
                // note, 8 to 11 coordinates, 12 non-cash, 13 waypoints, 14 standing tariff id, 15
                // and 16 place names, 17 to 19 markups, 20 extras, 21 status and 22 minutes. At
                // least six parameters are required.
                if (command.hasName("ORDDETAILS")) {
                    CrashlyticsLogger.logDebug("skat", "Поступили детали заказа");
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    // The check uses the raw id string from the first parameter.
                    if (!exchangeManager.hasCompleteOrder(command.getParams().get(0))) {
                        synchronized (orderState) {
                            Order order = null;
                            if (hasActiveOrder2() && orderState.activeOrder.getId5().equals(orderId)) {
                                order = orderState.activeOrder;
                            }

                            if (order == null) {
                                order = database.userStorage.findOrder(orderId);
                            }

                            if (order != null) {
                                CrashlyticsLogger.logDebug("skat", "Длина параметров: " + command.getParams().size());
                                String note = "";
                                String clientName = "";
                                String tariffString = command.getParams().get(1);
                                if (command.getParams().size() > 6)
                                    clientName = command.getParams().get(6);
                                // A missing note replaces the old one with an empty string. A
                                // missing client name does the same.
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

                                // The coordinates come in pairs. More than 8 parameters means
                                // index 9 must also be present. A missing pair sets the point to
                                // 0, 0.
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
                                // A trailing "%" marks a percentage and is removed before parsing.
                                // For example, "10%" gives 10 with the percent flag, and "25"
                                // gives a fixed 25. Empty values leave the old markup unchanged.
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
                                        // Extras are cleared before the array is parsed. If the
                                        // JSON is malformed, the order is left with no extras.
                                        order.clearExtras();
                                        JSONArray additionalExtras = new JSONArray(command.getParams().get(20));
                                        for (int i = 0; i < additionalExtras.length(); i++) {
                                            JSONObject obj = additionalExtras.getJSONObject(i);
                                            OrderExtra item = new OrderExtra(obj);
                                            // An extra that names a rate id without a rate gets it
                                            // from the taximeter. A positive extra id also links
                                            // the global extra.
                                            if (item.getRateId() != null && item.getRate() == null) {
                                                item.setRate(taximeter.findTariff(item.getRateId()));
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

                                // The tariff is the order's own, else one found by the tariff
                                // string, else an empty Rate. The tariff string is applied to
                                // whichever was chosen.
                                Rate tariff = order.getTariff();
                                if (tariff == null)
                                    tariff = taximeter.findRate(tariffString);

                                if (tariff == null)
                                    tariff = new Rate();

                                order.setTariff(tariff);
                                order.parseTariffString(tariffString);

                                CrashlyticsLogger.logDebug("skat", "Отправляем детали в активити");
                                // The status from parameter 21 is used only when the order has
                                // none. Any value except 1 and 5 marks the order assigned.
                                if (order.getStatus() == null && command.getParams().size() > 21 && !CommonUtils.isEmpty(command.getParams().get(21))) {
                                    int status = Integer.parseInt(command.getParams().get(21));
                                    order.setStatus(status);
                                    if (status != 1 && status != 5) {
                                        order.setAssigned(true);
                                    }
                                }
                                // Details for an order other than the active one delete its stored
                                // copy and return. Nothing is forwarded.
                                if (hasActiveOrder2()) {
                                    if (!orderState.activeOrder.getId5().equals(orderId)) {
                                        database.userStorage.deleteOrder(order.dbId);
                                        return;
                                    }
                                } else {
                                    // Statuses 2 and 10 start the timer from parameter 22, in
                                    // minutes. For example, "7" gives 420 seconds. Status 10 also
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

                                // A standing tariff takes the tariff from parameter 14 only while
                                // the taximeter is stopped. It is always applied. Other tariffs
                                // change only the price, and only while the taximeter is stopped.
                                if (tariff.isStandingTariff()) {
                                    try {
                                        if (command.getParams().size() > 14) {
                                            int fixedTariffId = Integer.parseInt(command.getParams().get(14));
                                            CrashlyticsLogger.logDebug("skat", "Получен тариф для стояночного счетчика. Загружаем в таксометр");

                                            if (!taximeter.isActive()) {
                                                Rate fixedTariff = taximeter.findTariff(fixedTariffId);
                                                tariff.setStandingTariff(fixedTariff);
                                            }
                                        }
                                    } catch (Exception e) {
                                        CrashlyticsLogger.logError("skat", "Ошибка загрузки тарифа для стоянки");
                                        e.printStackTrace();
                                    }

                                    CrashlyticsLogger.logDebug("skat", "Получена фиксированная стоимость поездки " + tariff.getFixedPrice());

                                    taximeter.applyTariff(tariff);
                                } else if (!taximeter.isActive()) {
                                    taximeter.applyPrice(tariff.getBasePrice(), true);
                                } else {
                                    CrashlyticsLogger.logDebug("skat", "Таксометр уже запущен, тариф не меняем");
                                }

                                orderState.saveState();

                                // Refreshed after the tariff has been applied, so ORDST status 11
                                // uses the current arrival time.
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

                if (command.hasName("ORDPAY")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    boolean isActiveOrder = orderState.activeOrder != null && orderId.equals(orderState.activeOrder.getId5());
                    // The active order object is preferred over the stored copy.
                    Order order = isActiveOrder ? orderState.activeOrder : database.userStorage.findOrder(orderId);
                    if (order != null) {
                        order.setStatus(100);
                        // The toast is posted to the main looper, so it does not depend on the
                        // thread that delivers the command.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.payment_received), Toast.LENGTH_SHORT).show();
                            }
                        });
                        // A paid order is removed with status 100.
                        removeOrder(order.getId5(), order.hasReservation(), 100);
                    } else {
                        CrashlyticsLogger.logDebug("SkatService", String.format("Order with id = %s is not found", orderId));
                    }
                }

                if (command.hasName("CFRM")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    if (command.getParams().size() > 1) {
                        // A second parameter replaces confirmMinutes for every later command.
                        confirmMinutes = Integer.valueOf(command.getParams().get(1));
                    }
                    // Only the active order is confirmed. A status of 10 is kept, and any other
                    // status becomes 2.
                    if (hasActiveOrder2() && orderId.equals(orderState.activeOrder.getId5())) {
                        if (orderState.activeOrder.getStatus() != 10) {
                            orderState.setOrderStatus(2);
                        }
                        orderState.setOrderFlag(true);
                        // The timer runs for confirmMinutes in seconds, for example 1 gives 60.
                        orderState.startOrderTimer(confirmMinutes * 60);
                        orderState.autoStartExpired = false;
                        if (orderState.activeOrder.getStatus() == 10) {
                            orderState.restartTimer();
                        }
                        orderState.saveState();
                        finishOrder(orderState.activeOrder);
                    }
                }

                if (command.hasName("ORDST")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    Integer newStatus = Integer.parseInt(command.getParams().get(1));

                    boolean isActiveOrder = orderState.activeOrder != null && orderId.equals(orderState.activeOrder.getId5());

                    // The stored copy is preferred. The active order object is used only when no
                    // copy is stored.
                    Order order = database.userStorage.findOrder(orderId);
                    if (order == null && isActiveOrder) {
                        order = orderState.activeOrder;
                    }

                    // Detached orders are ignored.
                    if (order != null && !order.isDetached()) {
                        // The previous status is read before the lock and compared with the new
                        // one below.
                        activeOrderStatus = order.getStatus();

                        synchronized (orderState) {
                            if (hasActiveOrder2() && orderId.equals(orderState.activeOrder.getId5())) {
                                // A repeated status returns early, so nothing is saved, passed on
                                // or forwarded.
                                if (activeOrderStatus != null && activeOrderStatus.equals(newStatus)) {
                                    CrashlyticsLogger.logDebug("skat", "Статус уже установлен. Игнорируем");
                                    return;
                                }

                                CrashlyticsLogger.logDebug("skat", "Updating order status");

                                if (newStatus == 10 || newStatus == 11) {
                                    // While the status is 4, statuses 10 and 11 are dropped
                                    // without any change.
                                    if (activeOrderStatus == 4) {
                                        return;
                                    }

                                    if (newStatus == 11) {
                                        orderState.activeOrder.setDelivered(new Date());

                                        // Status 11 stamps the delivery time and starts the timer
                                        // at arrivalMinutes in seconds. With the default of 10,
                                        // that is 600.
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

                                // Statuses accepted by StatusChecks.isAboveNinetyNot100 go to
                                // updateOrderState and return before the state is saved.
                                if (StatusChecks.isAboveNinetyNot100(newStatus)) {
                                    updateOrderState(order.getId5(), order.hasReservation(), newStatus);
                                    return;
                                }

                                orderState.saveState();

                                // Status 100 removes the order. Any other status saves the active
                                // order. The non-cash toast is shown only for status 100.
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
                                    removeOrder(order.getId5(), order.hasReservation(), newStatus);
                                } else {
                                    database.userStorage.saveOrder(orderState.activeOrder);
                                }
                                order = orderState.activeOrder;
                            } else {
                                CrashlyticsLogger.logDebug("skat", "Пришли данные не о текущем заказе");
                                CrashlyticsLogger.logDebug("skat", "Попробуем найти и обновить если есь привязанные заказы");
                                // An order that is not active gets the new status and its time
                                // stamps, and is saved.
                                order.setStatus(newStatus);
                                if (newStatus == 10) {
                                    CrashlyticsLogger.logDebug("skat", "Клиент уведомлен о времени подъезда машины, сохраняем отметку о времени уведомления");
                                    order.setDeliveryReported(new Date());
                                }
                                if (newStatus == 11) {
                                    CrashlyticsLogger.logDebug("skat", "Клиент уведомлен о подъеде машины, сохраняем отметку о времени уведомления");
                                    order.setDelivered(new Date());
                                }
                                database.userStorage.saveOrder(order);
                                if (StatusChecks.isAboveNinetyNot100(newStatus)) {
                                    // The last argument is true when this order is not the active
                                    // one.
                                    cancelOrderEvent(order.getId5(), order.hasReservation(), newStatus, !isActiveOrder);
                                }
                            }
                        }

                        // Orders are passed on only when StatusChecks.isAboveNinety rejects the
                        // status.
                        if (!StatusChecks.isAboveNinety(newStatus)) {
                            finishOrder(order);
                        }
                    } else {
                        CrashlyticsLogger.logDebug("skat", String.format("Order with id = %s not found", orderId));
                    }
                }

                // Reconciles the server's status with local state after a gap. Several cases
                // resend the local status and return instead of taking the server's. Their order
                // decides which case wins.
                if (command.hasName("ORDSTATUS")) {
                    Integer orderId = Integer.parseInt(command.getParams().get(0));
                    Integer newStatus = Integer.parseInt(command.getParams().get(1));

                    boolean isActiveOrder = orderState.activeOrder != null && orderId.equals(orderState.activeOrder.getId5());

                    Order order = database.userStorage.findOrder(orderId);
                    if (order == null && isActiveOrder) {
                        order = orderState.activeOrder;
                    }

                    synchronized (orderState) {
                        if (hasActiveOrder2() && orderState.activeOrder.getId5().equals(orderId) && order != null) {
                            activeOrderStatus = orderState.activeOrder.getStatus();
                            CrashlyticsLogger.logDebug("skat", "Получен статус заказа " + newStatus + " текущий статус " + activeOrderStatus);
                            // Statuses accepted by StatusChecks.isAboveNinetyNot100, and 100, are
                            // handled before any resend, so a cancel or completion always wins.
                            if (StatusChecks.isAboveNinetyNot100(newStatus)) {
                                updateOrderState(order.getId5(), order.hasReservation(), newStatus);
                                return;
                            }

                            if (newStatus == 100) {
                                removeOrder(order.getId5(), order.hasReservation(), newStatus);
                                return;
                            }

                            if (activeOrderStatus == 7 && newStatus == 11) {
                                CrashlyticsLogger.logDebug("skat", "send 7 status to server");
                                sendToServer("$ORDST;" + orderState.activeOrder.getId5() + ";7");
                                return;
                            }

                            // Local status 2 against server 1 or 5 repeats the confirmation with
                            // the current confirmMinutes.
                            if (activeOrderStatus == 2 && (newStatus == 1 || newStatus == 5)) {
                                CrashlyticsLogger.logDebug("skat", "Дублируем сообщение подтверждения");
                                sendToServer("$CFRM;" + orderState.activeOrder.getId5() + ";" + confirmMinutes);
                                return;
                            }

                            if (activeOrderStatus == 3 && newStatus == 10) {
                                CrashlyticsLogger.logDebug("skat", "Дублируем сообщение подъезда на заказ");
                                sendToServer("$ONPLACE;" + orderState.activeOrder.getId5());
                                return;
                            }

                            // While local status is 4, any other server status is answered by
                            // sending 4 again.
                            if (activeOrderStatus == 4 && newStatus != 4) {
                                CrashlyticsLogger.logDebug("skat", "send 4 status to server");
                                sendToServer("$ORDST;" + orderState.activeOrder.getId5() + ";4");
                                return;
                            }

                            if (activeOrderStatus == 7 && newStatus == 11) {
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
                            // For an order that is not active, the stored row is deleted after the
                            // in-memory copy is updated.
                            database.userStorage.deleteOrder(order.dbId);
                            if (StatusChecks.isAboveNinetyNot100(newStatus)) {
                                cancelOrderEvent(order.getId5(), order.hasReservation(), newStatus, true);
                            }

                            if (newStatus == 100 && database.userStorage.findData(order.getId5()) != null) {
                                showNotification(100, String.format("%s: %s", order.getFrom().formatAddress(SkatService.this), getString(R.string.order_completed_by_operator)));
                                removeOrder(order.getId5(), order.hasReservation(), newStatus);
                            }
                        }
                    }
                }

                if (command.hasName("CMPLTOK")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    Order order = database.userStorage.findOrder(orderId);
                    if (order == null) {
                        order = new Order();
                        order.setId(orderId);
                        order.setLocalId(orderId.equals(lastOrderId));
                        order.setStatus(100);
                    }
                    removeOrderAndNotify(order.getId5(), orderId.equals(lastOrderId), 100, true);
                }

                if (command.hasName("RGN")) {
                    try {
                        int regionId = Integer.parseInt(command.getParams().get(0));
                        NamedCounter counter;
                        // The lock is held only for the lookup. The counter is updated outside it.
                        synchronized (regionsById) {
                            counter = regionsById.get(regionId);
                        }
                        // Unknown regions return early, so remote callbacks do not get this
                        // command.
                        if (counter == null) {
                            CrashlyticsLogger.logDebug("skat", "Такого района нет в списке");
                            return;
                        }
                        // Parameter 1 is stored as attempts and parameter 2 as retries. Both must
                        // be numbers.
                        counter.setAttempts(Integer.parseInt(command.getParams().get(1)));
                        counter.setRetries(Integer.parseInt(command.getParams().get(2)));

                        for (RegionsCallback callback : regionCallbacks.getCallbacks()) {
                            try {
                                callback.onRegionInfo(regionId, counter.getAttempts(), counter.getRetries());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (command.hasName("POS")) {
                    currentRegionId = Integer.parseInt(command.getParams().get(0));
                    lastStatus = Integer.parseInt(command.getParams().get(1));
                    // The autoregistration button mode is turned off before listeners learn the
                    // new position.
                    disableAutoregButtonMode();
                    for (RegionsCallback callback : regionCallbacks.getCallbacks()) {
                        try {
                            callback.onPositionSet(currentRegionId, lastStatus);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    regionCallbacks.finishBroadcast();
                }

                if (command.hasName("UNREG")) {
                    CrashlyticsLogger.logDebug("skat", "Снятие с регистрации");
                    // Both fields are cleared before listeners hear about the unregistration.
                    currentRegionId = null;
                    lastStatus = null;
                    for (RegionsCallback callback : regionCallbacks.getCallbacks()) {
                        try {
                            callback.onUnregistered();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    regionCallbacks.finishBroadcast();
                }

                if (command.hasName("SMS")) {
                    // Receipt is acknowledged before the message is processed.
                    sendToServer("$SMSOK");

                    ChatChannel globalChannel = ChatChannel.createGlobal();
                    String id = command.getParams().get(0);
                    String text = command.getParams().get(1);

                    // An empty or "0" sender id means the operator group with no id. Any other id
                    // is a driver.
                    String group = !CommonUtils.isEmpty(id) && !id.equals("0") ? "driver" : "operator";
                    if (CommonUtils.isEmpty(id) || id.equals("0")) {
                        id = null;
                    }

                    // With no sender id, text of the form "(name) message" supplies one. For
                    // example, "(42) hello" gives id "42" and text "hello", and "(42" gives id
                    // "42" and empty text.
                    if (id == null && text.startsWith("(")) {
                        String[] parts = text.split("\\) ");
                        id = parts[0].substring(1);
                        try {
                            text = parts[1];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            text = "";
                        }
                    }

                    long timestamp = DateUtils2.toServerTime(new Date().getTime());
                    ChatMember member = new ChatMember();
                    member.setName(id);
                    member.setGroup(group);
                    member.setId(member.getName());

                    ChatMessage message = new ChatMessage();
                    message.setTimestamp(timestamp);
                    // The message id is its timestamp in milliseconds, so two messages in the same
                    // millisecond share an id.
                    message.setId(String.valueOf(message.getTimestamp()));
                    message.setChannelId((String) globalChannel.getId());
                    message.setSender(member);
                    message.setText(text);
                    message.setDeliveryStatus(1);
                    chatManager.notifyListeners((String) message.getId(), message);
                    List<ChatMessageData> groupChatParticipant = database.messages.getParticipants();
                    for (ChatMessageData participant : groupChatParticipant) {
                        chatManager.notifyStatus((String) globalChannel.getId(), participant.getId());
                    }
                    // In the foreground a short notification is shown. Otherwise the chat
                    // notification lists the global channel's messages.
                    if (locationTracker.isAppInForeground()) {
                        String toastText = !CommonUtils.isEmpty(member.getName()) ? member.getName() + ": " + text : text;
                        showNotification(100, toastText);
                    } else {
                        ChatNotifier.showChatNotification(SkatService.this, globalChannel, database.messages.getChannelMessages(globalChannel));
                    }
                }

                if (command.hasName("SMSOK")) {
                    // Only the last message of the global channel is marked as delivered with
                    // status 2.
                    ChatMessage message = database.messages.getLastMessage(ChatChannel.getGlobalChannelId());
                    if (message != null) {
                        message.setDeliveryStatus(2);
                        chatManager.notifyListeners((String) message.getId(), message);
                        List<ChatMessageData> groupChatParticipant = database.messages.getParticipants();
                        for (ChatMessageData participant : groupChatParticipant) {
                            chatManager.notifyStatus(ChatChannel.getGlobalChannelId(), participant.getId());
                        }
                    }
                }

                if (command.hasName("ERR")) {
                    // Each known error code returns, so only unknown codes reach the remote
                    // callbacks.
                    if (command.getParams().get(0).equals("badcommand")) {
                        return;
                    }
                    if (command.getParams().get(0).equals("needssl")) {
                        CrashlyticsLogger.logDebug("skat", "Сервер просит ssl");

                        SharedPreferences.Editor editor = preferences.edit();
                        // Parameter 2 holds the SSL port. The settings take effect only after a
                        // restart, as the toast says.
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
                        // Clears the pending accept before the server's message is shown.
                        acceptOrder(null);
                        showNotification(100, command.getParams().get(1));
                        return;
                    }
                    if (command.getParams().get(0).equals("notlogin")) {
                        CrashlyticsLogger.logWarning("skat", "нет авторизации");
                        showNotification(100, command.getParams().get(1));
                        return;
                    }
                    if (command.getParams().get(0).equals("sessionerror")) {
                        CrashlyticsLogger.logDebug("skat", "Ошибка сессии");
                        // The stored session id is cleared before logging in again. The SID reply
                        // stores the new one.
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
                    // For every code below this point, listeners first get an empty free order
                    // list.
                    List<FreeOrder> items = new ArrayList<>();
                    for (SkatOrdersCallback callback : freeOrderCallbacks.getCallbacks()) {
                        try {
                            callback.onFreeOrders(items);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    freeOrderCallbacks.finishBroadcast();

                    if (command.getParams().get(0).equals("youban")) {
                        String reason = command.getParams().get(1);
                        // A ban sets autoRegistered. Its settings are stored only when parameter 2
                        // is valid JSON, and otherwise the ban info is cleared.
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

                if (command.hasName("PHOTOREPORT")) {
                    String status = command.getParams().get(0);
                    if (status.equals("noreport") || status.equals("reject")) {
                        // The text is null unless a rejection comes with a reason. Listeners get
                        // null for "noreport".
                        String text = null;
                        if (status.equals("reject") && command.getParams().size() > 1) {
                            text = String.format(getString(R.string.photoreport_rejected), command.getParams().get(1));
                        }
                        for (SkatStatusCallback callback : fixListeners.getCallbacks()) {
                            try {
                                callback.onPhotoReport(text);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        fixListeners.finishBroadcast();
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

                if (command.hasName("NFORDS")) {
                    CrashlyticsLogger.logDebug("SkatService", "FORDS " + command.getParams().toString());
                    List<FreeOrder> orders = new ArrayList<>();
                    if (command.getParams().size() > 0) {
                        for (String s : command.getParams()) {
                            // Empty entries are skipped. Each order's distance is measured from
                            // lastLocation.
                            if (s != null && !s.equals("")) {
                                FreeOrder order = new FreeOrder(s, true, getGlobalExtras());
                                order.updateDistance(lastLocation);
                                orders.add(order);
                            }
                        }
                    }
                    for (SkatOrdersCallback callback : freeOrderCallbacks.getCallbacks()) {
                        try {
                            callback.onFreeOrders(orders);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    freeOrderCallbacks.finishBroadcast();
                }

                if (command.hasName("GETATTACHED")) {
                    CrashlyticsLogger.logDebug("SkatService", "GETATTACHED " + command.getParams().toString());
                    List<OrderData> attachedOrders = database.userStorage.listAttached();
                    List<Order> activeOrders = new ArrayList<>();
                    // Every parameter is a JSON array of orders. A malformed array is skipped, and
                    // the others are still read.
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
                                        // An order is flagged active only when the taximeter is
                                        // running and the ids match.
                                        if (taximeter.isActive()) {
                                            if (orderState.activeOrder != null && orderState.activeOrder.getId5().equals(order.getId5())) {
                                                order.setActive(Boolean.TRUE);
                                            }
                                        }
                                        activeOrders.add(database.userStorage.saveOrder(order));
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
                        // Attached orders that did not come from the server and are missing from
                        // the new list are deleted. The match uses Order equality.
                        if (!order.fromServer && !activeOrders.contains(new Order(order))) {
                            database.userStorage.deleteById(order.id);
                        }
                    }
                    reloadOrders();
                }

                if (command.hasName("NO")) {
                    try {
                        int regionId = Integer.parseInt(command.getParams().get(0));
                        for (RegionsCallback callback : regionCallbacks.getCallbacks()) {
                            try {
                                callback.onNoRegistration(regionId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (NumberFormatException e) {
                        CrashlyticsLogger.logException("SkatService", e);
                    }
                }

                if (command.hasName("CARS")) {
                    int regionId = Integer.parseInt(command.getParams().get(0));
                    List<String> cars;
                    // A region with no cars sends an empty list.
                    if (command.getParams().size() == 1) {
                        cars = new ArrayList<>();
                    } else {
                        cars = new ArrayList<>(command.getParams().subList(1, command.getParams().size()));
                    }
                    CrashlyticsLogger.logDebug("SkatService", "cars " + cars.toString());

                    for (RegionCarsCallback callback : balanceListeners.getCallbacks()) {
                        try {
                            callback.onCars(regionId, cars);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    balanceListeners.finishBroadcast();
                }

                if (command.hasName("BLNC")) {
                    // Kept as text, exactly as the server sends it.
                    balance = command.getParams().get(0);
                    for (SkatStatusCallback callback : fixListeners.getCallbacks()) {
                        try {
                            callback.onBalance(balance);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fixListeners.finishBroadcast();
                }

                if (command.hasName("SMSTMPLTS")) {
                    pendingMessages.clear();
                    pendingMessages.addAll(command.getParams());
                }

                if (command.hasName("ORDERTIMES")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("orderTimeChoose", command.getParams().get(0));
                    // commit() writes to disk before returning. The next SID check reads this
                    // value.
                    editor.commit();
                }

                if (command.hasName("Q")) {
                    int regionId = Integer.parseInt(command.getParams().get(0));
                    int count = Integer.parseInt(command.getParams().get(1));
                    try {
                        // The lookup has no null check. An unknown region throws, the error is
                        // printed, and the count is not broadcast.
                        NamedCounter counter;
                        synchronized (regionsById) {
                            counter = regionsById.get(regionId);
                        }
                        CrashlyticsLogger.logDebug("skat", "Driver count change: " + count + " rgn: " + counter.getAttempts() +
                                " isTaxometrActive: " + taximeter.isActive());

                        counter.setAttempts(count);
                        for (RegionsCallback callback : regionCallbacks.getCallbacks()) {
                            try {
                                callback.onDriverCountChanged(regionId, count);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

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
                                " isTaxometrActive: " + taximeter.isActive());

                        // The sound plays only when the free order count rises and no order is
                        // active. The comparison uses the old value before it is replaced.
                        if (count > counter.getRetries() && !hasActiveOrder2()) {
                            soundPlayer.playSound("foSound");
                        }

                        counter.setRetries(count);
                        for (RegionsCallback callback : regionCallbacks.getCallbacks()) {
                            try {
                                callback.onFreeOrderCountChanged(regionId, count);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionCallbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (command.hasName("RESORDS")) {
                    int newCount = Integer.parseInt(command.getParams().get(0));
                    // The sound plays only on an increase. The count is stored before listeners
                    // and the event see it.
                    if (newCount > errorCount) {
                        soundPlayer.playSound("roSound");
                    }

                    errorCount = newCount;
                    for (SkatStatusCallback callback : fixListeners.getCallbacks()) {
                        try {
                            callback.onPreOrdersCount(errorCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fixListeners.finishBroadcast();
                    Bundle data = new Bundle();
                    data.putInt("preOrdersCount", errorCount);
                    eventBus.emitEvent("SkatServiceState", 6, data, true);
                }

                if (command.hasName("ADS")) {
                    adsCount = Integer.parseInt(command.getParams().get(0));
                    CrashlyticsLogger.logDebug("SkatService", "service new ads count " + adsCount);
                    Bundle bundle = new Bundle();
                    bundle.putInt("adsCount", adsCount);
                    eventBus.emitEvent("SkatServiceState", 2, bundle, true);
                }

                if (command.hasName("BONUSACCOUNT")) {
                    double sum = Double.parseDouble(command.getParams().get(0));
                    User user = currentUser;
                    // The bonus balance is dropped while no user is set.
                    if (user != null) {
                        user.setBonusBalance(sum);
                        setUser(currentUser);
                    }
                }

                if (command.hasName("UPDRESORD")) {
                    // Applies only to the active order. The order id in parameter 0 is only
                    // logged.
                    if (!hasActiveOrder2()) return;

                    CrashlyticsLogger.logDebug("skat", "получено обновление предварительного заказа " + command.getParams().get(0));
                    busy = true;
                    Order order;
                    synchronized (orderState) {
                        order = orderState.activeOrder;

                        // This layout differs from ORDDETAILS. 4 is the pickup street, 5 the
                        // client, 6 the note, 7 to 10 coordinates, 11 waypoints, 12 the
                        // destination street, 13 and 14 names, 15 to 17 markups and 18 extras.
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
                            // A destination coordinate that is not a number is logged. The other
                            // destination fields are still updated.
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
                                // Extras are cleared only after the array parses, so malformed
                                // JSON keeps the old extras.
                                order.clearExtras();
                                for (int i = 0; i < additionalExtras.length(); i++) {
                                    JSONObject obj = additionalExtras.getJSONObject(i);
                                    OrderExtra item = new OrderExtra(obj);
                                    if (item.getRateId() != null && item.getRate() == null) {
                                        item.setRate(taximeter.findTariff(item.getRateId()));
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
                    Order order = database.userStorage.findOrder(orderId);
                    if (order != null) {
                        soundPlayer.playSound("sound:preorder:confirm");
                        // A stored booking is offered with type 3. An unknown id is only logged.
                        offerOrderWithType(order, 3);
                    } else {
                        CrashlyticsLogger.logDebug("skat", String.format(Locale.ENGLISH, "No booking %d", orderId));
                    }
                }

                if (command.hasName("RO")) {
                    Order order = new Order();
                    // A local order with status 50 is built from positional parameters. 0 is the
                    // id, 1 the time, 3 the tariff and 4 the pickup street.
                    order.setLocalId(true);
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

                    // Name and note are read only together, when there are more than 7 parameters.
                    if (command.getParams().size() > 7) {
                        name = command.getParams().get(6);
                        note = command.getParams().get(7);
                    }

                    // The priority level is read only when there are exactly 11 parameters.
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

                    // Every order is sent after this one is passed on.
                    sendAllOrders();
                }

                if (command.hasName("RESORD")) {
                    Integer orderId = Integer.valueOf(command.getParams().get(0));
                    OrderData data = database.userStorage.findData(orderId);
                    Order existingOrder = new Order(data);
                    if (!existingOrder.isDetached()) {
                        existingOrder.isAssigned();
                    }

                    Order order = new Order();
                    order.setAssigned(true);
                    order.setLocalId(true);
                    // A booking is stored assigned and local with status 53.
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

                    // Pickup and destination are parsed in separate blocks, so a bad destination
                    // keeps the pickup coordinates. Anything missing or not numeric stays null.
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
                                    item.setRate(taximeter.findTariff(item.getRateId()));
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

                    reloadOrders();
                }

                if (command.hasName("RTS")) {
                    BufferedOutputStream fos = null;
                    try {
                        try {
                            // lastRates keeps only the first parameter. All parameters are written
                            // below.
                            lastRates = command.getParams().get(0);
                        } catch (Exception e) {
                            // the rates are still written below
                        }
                        CryptoUtils.init();
                        // The rates file is encrypted with the CryptoUtils cipher, one parameter
                        // per line.
                        fos = new BufferedOutputStream(new CipherOutputStream(SkatService.this.openFileOutput("rates", Context.MODE_PRIVATE), CryptoUtils.getCipher()));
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

                    // Rates are reloaded even when writing failed, so they read whatever the file
                    // holds.
                    taximeter.reloadRates();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDataSyncedToast();
                        }
                    });
                }

                if (command.hasName("RATEREGIONS")) {
                    CrashlyticsLogger.logDebug("skat", "recive rateregions^ " + command.getParams().size());
                    BufferedOutputStream fos = null;
                    try {
                        fos = new BufferedOutputStream(SkatService.this.openFileOutput("rateregions", Context.MODE_PRIVATE));
                        // No parameters, or a single empty one, writes the marker "none". With no
                        // parameters the file is exactly "none". With one empty parameter it is
                        // "none" followed by an empty line.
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

                if (command.hasName("UNBAN")) {
                    storeSettings(null, null);
                    autoRegistered = false;

                    showNotification(101, getString(R.string.unblocked_success));
                }

                if (command.hasName("SETTINGS")) {
                    SharedPreferences.Editor editor = preferences.edit();

                    // Removed every time, so the key exists only when the server sends it in this
                    // command.
                    editor.remove("cabinet_enabled");

                    try {
                        List<String> parameters = command.getParams();

                        for (String param : parameters) {
                            try {
                                // Each parameter is "key=value". Only the text before a second "="
                                // is kept, so "a=b=c" stores "b". A parameter without "=" is
                                // logged and skipped.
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

                    // Written synchronously, so the reads below see the new values.
                    editor.commit();

                    initialized = preferences.getString("new_resord_protocol", "0").equals("1");

                    // The previous timer is cancelled before a new one is made, so only one GPS
                    // task runs.
                    if (gpsTimer != null) {
                        gpsTimer.cancel();
                        gpsTimer.purge();
                    }

                    // "gps_interval" is in seconds and is used as both the first delay and the
                    // period. For example, the default "30" gives 30000 ms. A non-numeric value
                    // throws and ends the command here.
                    int timeout = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;
                    gpsTimer = new Timer();
                    gpsTimer.schedule(new GpsSendTask(), timeout, timeout);
                    taximeter.applySettings();
                    for (SkatStatusCallback callback : fixListeners.getCallbacks()) {
                        try {
                            callback.onSettingsUpdated();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fixListeners.finishBroadcast();
                }

                if (command.hasName("DORD")) {
                    // A new order id clears the region registration.
                    lastStatus = null;
                    currentRegionId = null;
                    synchronized (orderState) {
                        if (hasActiveOrder2()) {
                            Integer oldId = orderState.activeOrder.getId5();
                            int newOrderId = Integer.parseInt(command.getParams().get(0));
                            Order order = database.userStorage.findOrder(oldId);
                            order.setId(newOrderId);

                            // The state and the stored order switch to the new id before listeners
                            // get the old and new ids.
                            orderState.replaceOrderId(newOrderId);
                            orderState.setOrderToggle(true);
                            orderState.saveState();

                            database.userStorage.saveOrder(order);
                            for (SkatOrderCallback listener : orderListeners.getCallbacks()) {
                                try {
                                    listener.onOrderIdChanged(oldId, newOrderId);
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
                    database.userStorage.markRegistered();
                }

                if (command.hasName("USR_JSON")) {
                    String userString = command.getParams().get(0);
                    setUser(new User(userString));
                }

                if (command.hasName("USR_CODE")) {
                    String code = command.getParams().get(0);
                    // Ids that are not numbers stay null. Parameter 3 is optional.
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

                if (command.hasName("ORDERCHECK")) {
                    final int orderId = Integer.parseInt(command.getParams().get(0));
                    final String checkStatus = command.getParams().get(1);
                    final String checkMsg = command.getParams().get(2);
                    if (checkStatus.equals("OK")) {
                        for (SkatFiscalCallback callback : errorListeners.getCallbacks()) {
                            try {
                                callback.onCheckRegistered(orderId, checkMsg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        errorListeners.finishBroadcast();
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.check_register_fail), Toast.LENGTH_LONG).show();
                    }
                }

                if (command.hasName("ADSLIST")) {
                    List<Article> articles = new ArrayList<>();

                    try {
                        // The parameters are joined back with ';', so JSON that contained that
                        // separator is whole again.
                        JSONArray jsonArr = new JSONArray(CommonUtils.join(command.getParams(), ";"));
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject obj = jsonArr.getJSONObject(i);
                            // create_date in seconds becomes milliseconds by adding "000". For
                            // example, "1700" gives "1700000". A null date gives "0".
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

                if (command.hasName("PROMISEDPAYMENT")) {
                    String status = command.getParams().get(0);
                    // Statuses other than "FAIL" and "OK" notify no one.
                    if ("FAIL".equals(status)) {
                        String message = command.getParams().get(1);
                        for (PromisedPaymentsCallback listener : promisedPaymentCallbacks.getCallbacks()) {
                            try {
                                listener.onPromisedPaymentFailed(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        promisedPaymentCallbacks.finishBroadcast();
                    } else if ("OK".equals(status)) {
                        for (PromisedPaymentsCallback listener : promisedPaymentCallbacks.getCallbacks()) {
                            try {
                                listener.onPromisedPaymentSuccess();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        promisedPaymentCallbacks.finishBroadcast();
                    }
                }

                if (command.hasName("PROMISEDPAYMENTALLOWED")) {
                    if (!"OK".equals(command.getParams().get(0))) {
                        String data = command.getParams().get(1);
                        for (PromisedPaymentsCallback callback : promisedPaymentCallbacks.getCallbacks()) {
                            try {
                                callback.onPromisedPaymentDenied(data);
                            } catch (RemoteException e) {
                                // ignore
                            }
                        }
                    } else {
                        List<String> params = command.getParams();

                        // In the OK branch, 1 and 2 are the minimum and maximum and 3 is the
                        // part-payment flag "True". 4 is its limit, 5 and 6 are flags, and at
                        // least seven parameters are required.
                        double minPaymentSum = Double.parseDouble(params.get(1));
                        double maxPaymentSum = Double.parseDouble(command.getParams().get(2));
                        boolean canUsePromisedByPartDefault = command.getParams().size() > 7;

                        // When parameter 7 is present, it replaces the maximum and sets the
                        // part-payment default.
                        if (canUsePromisedByPartDefault) {
                            maxPaymentSum = Double.parseDouble(command.getParams().get(7));
                        }

                        boolean canUsePromisedByPart = command.getParams().size() > 3 && "True".equals(command.getParams().get(3));
                        double maxPromisedPartLimitation = canUsePromisedByPart ? Double.parseDouble(command.getParams().get(4)) : 0.0;

                        boolean canCancelFromCurrencyPopup = "True".equals(command.getParams().get(5));
                        boolean priceCanBeChanged = "True".equals(command.getParams().get(6));

                        for (PromisedPaymentsCallback callback : promisedPaymentCallbacks.getCallbacks()) {
                            try {
                                callback.onPromisedPaymentAllowed(minPaymentSum, maxPaymentSum, canUsePromisedByPartDefault, canUsePromisedByPart, maxPromisedPartLimitation, canCancelFromCurrencyPopup, priceCanBeChanged);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // One finishBroadcast covers both branches, because each branch opens a
                    // broadcast.
                    promisedPaymentCallbacks.finishBroadcast();
                }

                // Any broadcast still open on remoteCallbacks is closed first. beginBroadcast
                // throws while one is open, and finishBroadcast throws when none is.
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
                // Every remote callback gets the raw command. A failing or vanished callback is
                // logged, and the loop goes on.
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
                // Any exception ends this command. Later blocks and the remote forwarding are
                // skipped, and the error is logged.
                try {
                    handleCommand(command);
                } catch (Exception ex) {
                    CrashlyticsLogger.logException("SkatService", ex);
                }
            }
        };

        // The listener is installed on the connection, which calls onCommand for each command it
        // receives.
        connection.setSettings(commandListener);
    }
}
