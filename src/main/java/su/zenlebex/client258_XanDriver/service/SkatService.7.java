package su.zenlebex.client258_XanDriver.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.RegionPolygon;
import su.zenlebex.client258_XanDriver.model.TaximeterData;
import su.zenlebex.client258_XanDriver.notification.NotificationHelper;
import su.zenlebex.client258_XanDriver.notification.OrderNotifier;
import su.zenlebex.client258_XanDriver.notification.SkatServiceNotifier;
import su.zenlebex.client258_XanDriver.notifier.NotificationCenter;
import su.zenlebex.client258_XanDriver.push.FCMessagingService;
import su.zenlebex.client258_XanDriver.taxometr.Taxometer;
import su.zenlebex.client258_XanDriver.util.Callbacks;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.LocationFilter;

public class SkatService extends Service implements LocationListener, GpsStatus.Listener, Callbacks.ChangeListener {

    public int _state = 1;

    public static class ConnectionState {
        public ConnectionState(boolean active, int attempts, int delayMs) {
            this.active = active;
            this.attempts = attempts;
            this.delayMs = delayMs;
        }
        
        public boolean active = false;
        public int attempts = 0;
        public int delayMs = 0;
    }
    
    public ConnectionState _state2 = new ConnectionState(false, 0, 0);
    
    // Callbacks
    public final CallbackBroadcaster<SkatStatusCallback> _fixListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatLocationCallback> _dataListeners = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<SkatTaximeterCallback> _orderListeners2 = new CallbackBroadcaster<>();
    public final CallbackBroadcaster<PromisedPaymentsCallback> _promiseListeners2 = new CallbackBroadcaster<>();
    
    // Chat
    public final CallbackBroadcaster<SkatChatCallback> _chatListeners2 = new CallbackBroadcaster<>();
    
    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();

    public Taxometer taximeter;

    public Location lastLocation;
    private Thread commandThread;
    private PowerManager.WakeLock wakeLock;
    public SharedPreferences _preferences;
    public boolean offline = false;
    
    public final Map<Integer, NamedCounter> regionsById = new LinkedHashMap<>();

    private long gpsStartTime; // Время последнего появления данных GPS
    protected int retryCount = 0;

    private int pollIntervalSec = 5;

    public int arrivalMinutes = 10;

    public OrderStateController orderState;

    private Location previousLocation;
    protected boolean active;
    protected boolean bound;

    private GnssStatus.Callback gnssStatusListener;
    private LocationAddressTask geocodeTask; //Задача расшифровки адреса

    public NotificationCenter fixNotifier;
    public EventManager eventBus;

    public SoundPlayer soundPlayer;
    public CompleteOrders exchangeManager;

    public boolean gpsWaiting;

    public AppDatabase database;

    public Integer lastStatus = null;
    public Integer mode = 1;
    public int activeProfileId = 0;
    
    public List<Profile> profiles = new ArrayList<>();

    private boolean banActive = false;
    private String[] pendingPreferenceKeys = {
        "cfrmStartStop",
        "cfrmTime",
        "cfrmOnplace",
        "reserv_dontsend",
        "order_sendregtime"
    };

    boolean debugMode = false;

    private String authToken;
    public List<Intent> pendingIntents = new ArrayList<>();
    
    private int gpsIntervalSeconds = 60;
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    
    @Override
    public void onLocationChanged(Location location) {

        // Mock-provider fixes are dropped before any state changes, so they never reach
        // lastLocation, the listeners or the taximeter; the user gets a toast each time.
        if (location.isFromMockProvider()) {
            CrashlyticsLogger.logDebug("SkatService", "Ignoring mock location");
            Toast.makeText(getApplicationContext(), R.string.fake_coord_ignored, Toast.LENGTH_SHORT).show();
            return;
        }

        // Network fixes are only kept as previousLocation, which GpsSendTask sends when there is
        // no GPS fix; they never feed listeners or the taximeter.
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            CrashlyticsLogger.logDebug("SkatService", "Network location " + location.getLatitude() + ","
                    + location.getLongitude());

            previousLocation = location;

            return;
        }

        // The filter checks the new fix against the last accepted one and its time; a rejected fix
        // leaves lastLocation and gpsStartTime unchanged.
        if (!LocationFilter.isPlausibleGpsFix(lastLocation, gpsStartTime, location)) {
            return;
        }
        
        _state2.active = true;

        lastLocation = location;
        // elapsedRealtime is monotonic, so the time of the last fix is not affected by wall-clock
        // changes.
        gpsStartTime = SystemClock.elapsedRealtime();

        // An AsyncTask can be executed only once, so the status check makes the single geocode
        // task run for the first accepted fix only; later fixes skip it.
        if (geocodeTask.getStatus() == AsyncTask.Status.PENDING) {
            geocodeTask.execute(lastLocation);
        }

        checkRegionEntry(false);

        if(_state2.active) {
            for (SkatLocationCallback c : _dataListeners.beginBroadcast()) {
                try {
                    // A bearing of -1 means the fix has none. Each listener has its own try, so
                    // one failing callback does not stop the others.
                    c.onLocationChanged(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.hasBearing() ? lastLocation.getBearing() : -1F, lastLocation.getSpeed(), lastLocation.getAccuracy());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every beginBroadcast here is paired with finishBroadcast after its loop.
            _dataListeners.finishBroadcast();

            Bundle b = new Bundle();
            b.putDouble("latitude", lastLocation.getLatitude());
            b.putDouble("longitude", lastLocation.getLongitude());
            b.putDouble("bearing", lastLocation.hasBearing() ? lastLocation.getBearing() : -1.0);
            b.putDouble("speed", lastLocation.getSpeed());

            // The event carries the same values as the callback except accuracy.
            eventBus.emitEvent("SkatServiceState", 7, b, true);
        }

        taximeter.setGpsFixed(_state2.active);

        // The GPS-fixed flag is always updated, but fixes are fed to the taximeter only while it
        // is started.
        if(taximeter.isStarted())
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
        debugMode=true;

        super.onStart(intent, startId);
        
        setState(1);
        
        registerCommandHandler();
        initConnectionCallback();
                
        if(_preferences.contains("mainServer")) {
            FirebaseCrashlytics.getInstance().setCustomKey("server", _preferences.getString("mainServer", ""));
            FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", _preferences.getString("reservServer", ""));
        }

        // With asklogin set, the handlers are registered but no connection is made.
        if(_preferences.getBoolean("asklogin", false))
            return;

        if(_preferences.contains("mainServer")) {
            try {
                // A RemoteException is only logged; startup continues without rethrowing.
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
        // Intents that arrive before _state reaches 2 are queued in pendingIntents and are not
        // handled here again.
        if(_state >= 2)
            handleIntent(intent);
        else
            pendingIntents.add(intent);
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        CrashlyticsLogger.logWarning("SkatService", "Location provider status changed: " + provider + ", status " + status);
    }

    public void sendTaximeterUpdate(int wait) {
        // Nothing is sent while the taximeter runs or when autoStart is configured. activeOrder
        // must be non-null below.
        if(taximeter.isStarted() || taximeter.getConfig().options.autoStart) return;

        // The wait value is stored negated in the data.
        TaximeterData data = new TaximeterData(orderState.activeOrder.getId(),false, false, false, 0f, 0L, 0f,0, 0, -wait, 0, "0", "0", "");

        for (SkatTaximeterCallback c : _orderListeners2.beginBroadcast()) {
            try {c.onTaximeterData(orderState.activeOrder.getId(), data);}
            catch(Exception e) {e.printStackTrace();}
        }
        _orderListeners2.finishBroadcast();

        Bundle b = new Bundle();
        b.putInt("orderId", orderState.activeOrder.getId());
        b.putParcelable("data", data);
        
        this.eventBus.emitEvent("SkatServiceState", 5, b, true);
    }

    /// <summary>
    /// Взять заказ из имеющихся в списке ожидания
    /// </summary>
    public PendingOrder pollPendingOrder() {
        // Every entry visited is removed and its notification hidden, expired or not. One call may
        // therefore drain several stale orders before returning the first valid one. HashMap keeps
        // no arrival order.
        if (pendingOrders.isEmpty()) return null;
        PendingOrder order = null;
        synchronized(pendingOrders) {
            // The current time is read once, so all entries are judged against the same instant.
            long Z = System.currentTimeMillis();
            Iterator<Map.Entry<Integer, PendingOrder>> iterator = pendingOrders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, PendingOrder> entry = iterator.next();
                order = entry.getValue();
                iterator.remove();
                OrderNotifier.hideOrderNotification(this, entry.getKey());

                // Mode 2 triggers notifyOrderNext even for an entry that is then skipped as
                // expired.
                if(order.getMode() == 2)  notifyOrderNext(null, 0);
                // просроченные заказы пропускаем
                if(order.getTimeoutTimestamp() < Z) continue;

                return order;
            }
        }
        return null;
    }

    public void proposeProfile() {
        if(orderState.activeOrder != null) return;

        List<Profile> newprofiles = getNearbyProfiles();

        if(newprofiles.size() > 0) {
            Profile p = newprofiles.get(0);
            // A profile is proposed only if the nearest one has a distance and is not already
            // active.
            if(p.getDistance() != null && !p.getId().equals(activeProfileId)) {
                CrashlyticsLogger.logDebug("skat", "Propose: " + p.getDistance().toString() + " " + p.getCityName());

                for (SkatStatusCallback c : _fixListeners.beginBroadcast()) {
                    try {
                        banActive = true;
                        c.onMessage(p.getCityName(), p.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                _fixListeners.finishBroadcast();
            } else {
                banActive =               true;
            }
        }
    }

    public void notifyOrderState() {
        SkatServiceNotifier.updateForegroundNotification(this);

        final int activeOrderCount = activeOrderCount();
        final int orderCount = totalOrderCount();
        final int preorderCount = database.userStorage.getPreorders().size();

        String nextdate = null;
        if(hasActiveOrder2()) {
            Order next = database.userStorage.getNextPreorder();
            // The next preorder address is shown only when it is not the order already in
            // progress.
            if(next != null && !next.getId().equals(orderState.getOrderId())) {
                Place from = next.getFrom();
                if(from != null)
                    nextdate = from.formatAddress(this);
            }
        }

        for (SkatStatusCallback c : _fixListeners.beginBroadcast()) {
            // hasOrders requires both counts to be positive.
            boolean hasOrders = activeOrderCount > 0 && orderCount > 0;
            try {
                c.onTariffApplied(orderCount, preorderCount,
                        hasOrders,
                        nextdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _fixListeners.finishBroadcast();
    }

    public void notifyOrderRated(int orderId, Rate rate) {
        for (SkatTaximeterCallback c : _orderListeners2.beginBroadcast()) {
            try {
                c.onRateUpdated(orderId, rate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _orderListeners2.finishBroadcast();
    }

    /// <summary>
    /// Установка текущего предварительного заказа
    /// </summary>
    public void activatePreorder(int id) throws RemoteException {
        CrashlyticsLogger.logDebug("skat", "Устанавливаем текущий предварительный заказ из активити: " + id);
        Order order = database.userStorage.getPreorder(id);
        if(order != null) {
            taximeter.setTariff(order.getTariff());
            orderState.setActiveOrder(order);
        } else {
            CrashlyticsLogger.logDebug("skat", "Предварительный заказ не найден в списке");
        }
    }

    public void cancelNotification(int id) {
        fixNotifier.cancel(id);
    }

    /**
     * Показать сообщение на строке состояния
     *
     * @param id  - id записи выбранного сообщения
     * @param msg - строка сообщения
     */
    public void showNotification(int id, String msg) {
        // Alert id 100 goes to channel "1002" and all others go to "1000"; the notification id is
        // derived from both channel and id.
        String channel = (100 == id ? "1002" : "1000");
        int notificationId = NotificationHelper.getNotificationId(channel, id);
        fixNotifier.show(notificationId, NotificationHelper.createAlertNotification(this, notificationId, msg));
    }

    /// <summary>
    /// Убрать заказ с заданным номером из списка ожидания
    /// </summary>
    public PendingOrder removePendingOrder(Integer orderId) {
        if (pendingOrders.isEmpty()) return null;
        synchronized(pendingOrders) {
            for (Map.Entry<Integer, PendingOrder> entry : pendingOrders.entrySet()) {
                PendingOrder order = entry.getValue();
                // Integer.equals is used, so a null orderId never matches.
                if (order.getOrder().getId().equals(orderId)) {
                    // Removing during the for-each is fine only because the method returns right
                    // after, before the iterator advances.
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
        // Returning true makes later binds go through onRebind.
        return true;
    }

    // Отправка координат на сервер
    private class GpsSendTask extends TimerTask {
        @Override
        public void run() {
            final Order activeOrder = orderState.activeOrder;
            // Locale.ENGLISH keeps a dot as the decimal separator. Longitude comes before
            // latitude, then speed and bearing.
            if (SkatService.this.lastLocation != null && _state2.active) {
                sendToServer(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f",
                    SkatService.this.lastLocation.getLongitude(),
                    SkatService.this.lastLocation.getLatitude(),
                    SkatService.this.lastLocation.getSpeed(),
                    SkatService.this.lastLocation.getBearing()
                ));

                // Without an active order only the position is sent, with no track update.
                if(activeOrder == null) return;

                if(taximeter.isStarted())
                    sendTrackUpdate(activeOrder);
            }else {
                CrashlyticsLogger.logDebug("skat", "нет координаты GPS");

                // The last network fix is sent instead. With none at all, "$GPS;0;0" has just two
                // fields.
                if(previousLocation != null)
                    sendToServer(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f",
                        SkatService.this.previousLocation.getLongitude(),
                        SkatService.this.previousLocation.getLatitude(),
                        SkatService.this.previousLocation.getSpeed(),
                        SkatService.this.previousLocation.getBearing()
                    ));
                else
                    sendToServer("$GPS;0;0");

                // In this branch lastLocation can be non-null only when _state2.active is false,
                // so a track update may still go out from an older fix.
                if (SkatService.this.lastLocation != null && taximeter.isStarted() && activeOrder != null)
                    sendTrackUpdate(activeOrder);
            }
        }
    }
    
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
            int last_location_date = appsPref.getInt("last_location_date", 0);
            Date last_location_time =null;
            if(last_location_date != 0) {
                last_location_time=new Date();
                last_location_time.setTime(last_location_date);
            }

            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -1);

            // Geocoding is skipped when the stored time falls within the last day.
            if(last_location_time != null && last_location_time.after(c.getTime())) return "";

            try {
                List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if(addresses.size() > 0) {
                    Address addr = addresses.get(0);
                    String locality = addr.getLocality();
                    String area = addr.getAdminArea();
                    String sep = ", ";
                    // Example: country "RU", area "A", locality "L" gives "RU, A, L". With no area
                    // it gives "RU, L".
                    String state  = area != null ? area + sep + locality : locality;
                    StringBuilder address = new StringBuilder();
                    address.append(addr.getCountryCode()).append(sep).append(state);

                    String address_string = address.toString();

                    Date currentTime = new Date();
                    int CURRENT_TIME = (int) currentTime.getTime();

                    String last_location_address=appsPref.getString("location_address", "");

                    // A new address is written with commit, synchronously, before the push
                    // registration is refreshed. An unchanged one only gets its timestamp updated
                    // with apply.
                    if(CommonUtils.isEmpty(last_location_address) || !address_string.equals(last_location_address)) {
                        try {
                            SharedPreferences.Editor edit = appsPref.edit();
                            edit.putString("location_address", address_string);
                            edit.putInt("last_location_date", CURRENT_TIME);
                            edit.commit();

                            FCMessagingService.updateRegistration();
                        } catch (Exception e) {
                            CrashlyticsLogger.logDebug("skat", "Ошибка установки местоположения в настройки: " + e.getLocalizedMessage());
                        }
                    } else {
                        try {
                            SharedPreferences.Editor edit = appsPref.edit();
                            edit.putInt("last_location_date", CURRENT_TIME);
                            edit.apply();
                        } catch (Exception e) {
                            CrashlyticsLogger.logDebug("skat", "Ошибка установки даты местоположения в настройки: " + e.getLocalizedMessage());
                        }
                    }

                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // The result is always an empty string, and onPostExecute ignores it.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {}
    }
}
