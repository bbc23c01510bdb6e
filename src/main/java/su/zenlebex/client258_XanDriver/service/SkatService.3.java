package su.zenlebex.client258_XanDriver.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.database.Database;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.RegionPolygon;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.notification.OrderNotifier;
import su.zenlebex.client258_XanDriver.push.PushClient;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionListener;
import su.zenlebex.client258_XanDriver.util.Callbacks;
import su.zenlebex.client258_XanDriver.util.LocaleHelper;
import su.zenlebex.client258_XanDriver.util.Logger;
import su.zenlebex.client258_XanDriver.util.MessageSender;

/**
 * Основной сервис приложения.
 * Управляет соединением с сервером, состоянием водителя и заказами.
 */
public class SkatService extends Service implements
	LocationListener,
	GpsStatus.Listener,
	Callbacks.OnChangeListener {

	/** Колбэк статуса GNSS */
	private GnssStatus.Callback gnssCallback;

	/** Таксометр */
	public su.zenlebex.client258_XanDriver.taxometr.Taxometer taximeter;
	/**
	 * Posted callbacks run on the looper of the thread that created the service.
	 */
	public Handler handler = new Handler();

	public int NOTIFICATION_ID = 1;

	/** SharedPreferences приложения */
	public SharedPreferences preferences;

	/** Воспроизведение звуков */
	public su.zenlebex.client258_XanDriver.SoundPlayer soundPlayer;

	/** Последнее известное местоположение GPS */
	public Location lastLocation;

	private Location previousLocation;

	/** Соединение с сервером */
	public ConnectionInterface connection;

	public Database database;

	public String sessionId;

	protected boolean active;

	/** Состояние/статус текущего заказа */
	public OrderStateController orderState;

	public OnTheRunManager onTheRunManager;

	private LocationAddressTask locationAddressTask;

	public final CallbackBroadcaster<SkatFiscalCallback> errorListeners = new CallbackBroadcaster<>();

	public ChatManager chatManager;

	protected Integer onTheRunStatus;

	private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();

	private AtomicBoolean reconnecting = new AtomicBoolean(false);

	/** Требуется ли переподключение после закрытия соединения */
	public AtomicBoolean force_reconnect = new AtomicBoolean(false);

	/** Задержка перед переподключением, сек */
	private int sendInterval = 5;

	private SequenceGenerator deviceStateTracker = new SequenceGenerator();

	private String clientVersion = "0";

	/** ID текущей авторизованной зоны */
	public Integer authorizedZoneId = null;

	public Integer lastDriverStatus = null;

	public boolean initialized;

	private String[] reconnectSettings = new String[]{
		    "cfrmStartStop",
			"cfrmTime",
		    "cfrmOnplace",
		    "reserv_dontsend",
			"order_sendregtime"
		};

	/** Список райнов, в которые водитель может зайти */
	private final List<RegionPolygon> regionPolygons = new ArrayList<>();

	private Date lastRegionCheckTime = null;
	private int regionCheckIntervalSec = 60;

	public User authorizedUser = null;

	public boolean reauthorize;

	private Map<String, String> regionBanInfo = new HashMap<>();

	public boolean registrationDone = false;

	public List<Intent> waitingIntents = new ArrayList<>();

	public int currentProfileId = 0;

	public List<Profile> profiles = new ArrayList<>();

	/** Кэшированные значения, сбрасываются в clearLocationCache() */
	private String cachedAddress;
	private Double cachedDistance;
	private JSONObject cachedJson;

	/** Обработка событий соединения: сброс состояния и переподключение */
	private void setupConnectionListener(){

		ConnectionListener listener = new ConnectionListener() {
			@Override
			public void onConnected(){
				Logger.logDebug("skat", "Переподключение выполнено успешно");
				SkatService.this.handler.post(new Runnable() {
					@Override
					public void run(){}
				});
			}

			@Override
			public void onError(Exception e){
				Logger.logError(
					"SkatService",
					"Ошибка при подключении: " + e.toString()
				);
				SkatService.this.handler.post(new Runnable() {
					@Override
					public void run(){
						Logger.logDebug("skat", "Соединение закрыто с ошибкой");
						SkatService service = SkatService.this;
						// Zone and driver status are dropped so that the next session starts
						// without a stale zone, and checkRegionEntry then resends AUTOREG for any
						// region.
						service.lastDriverStatus = null;
						service.authorizedZoneId = null;
						service.soundPlayer.play("disconnectSound");
						SkatService.this.setConnectionState(0);
						Logger.logDebug(
							"skat",
							"Переподключаемся через " + SkatService.this.sendInterval + " сек"
						);
						SkatService reconnectService = SkatService.this;
						// Unlike onDisconnected, an error always schedules a reconnect, whatever
						// force_reconnect holds. With the default sendInterval of 5 the delay is 5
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
						}, reconnectService.sendInterval * 1000);
					}
				});
			}

			@Override
			public void onDisconnected(){
				SkatService.this.handler.post(new Runnable() {
					@Override
					public void run(){
						SkatService service = SkatService.this;
						service.lastDriverStatus = null;
						service.authorizedZoneId = null;
						service.soundPlayer.play("disconnectSound");
						SkatService.this.setConnectionState(0);
					}
				});

				// The state reset above is posted to the handler, but this check runs at once on
				// the caller's thread. The reset always happens, while a reconnect is scheduled
				// only when force_reconnect is set.
				if (!SkatService.this.force_reconnect.get()){
					Logger.logDebug("skat", "No reconnection required");
					return;
				}

				Logger.logDebug("skat", "Планируем переподключение");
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
				}, service.sendInterval * 1000);
			}
		};

		this.connection.setConnectionListener(listener);
	}

	/** Реакция на изменение настроек подключения, языка и адреса */
	private void registerPreferencesListener(){

		this.preferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){

				Logger.logDebug("SkatService", "Изменена настройка " + key);

				if (key.equals("mainServer") || key.equals("mainPort") || key.equals("reservServer")
						|| key.equals("reservPort") || key.equals("login") || key.equals("password")){

					Logger.logInfo("SkatService", "Настройки были изменены. Пробуем подключиться");
					// The stored session id and user are cleared before reconnecting, so the new
					// server or login does not reuse the old session. This happens even when no
					// connection exists yet.
					SkatService.this.preferences.edit().putString("sid", "").apply();
					SkatService.this.setAuthorizedUser(null);

					ConnectionInterface currentConnection = SkatService.this.connection;
					if (currentConnection == null){
						return;
					}

					if (currentConnection.isConfigured()){
						Logger.logDebug("SkatService", "Введены настройки. Пробуем подключиться");
						try {
							SkatService.this.connect();
						} catch (RemoteException e){
							e.printStackTrace();
						}
					} else {
						Logger.logDebug("SkatService", "Недостаточно данных для подключения");
						Toast.makeText(
							SkatService.this.getApplicationContext(),
							"Недостаточно данных для подключения",
							Toast.LENGTH_LONG
						).show();
					}
				}

				if (key.equals("locale")){
					LocaleHelper.applyLocale(SkatService.this);
				}

				if (key.equals("location_address")){
					String address = SkatService.this.preferences.getString("location_address", null);
					// A null address is not pushed, but an empty string is.
					if (address != null){
						PushClient.setAttribute("location", address);
					}
				}
			}
		});
	}

	public void sendEvent(Order order, int state, long time){

		synchronized(pendingOrders){
			// Keyed by getId5(), so a later event for the same order replaces the earlier pending
			// one.
			this.pendingOrders.put(
				order.getId5(),
				new PendingOrder(
					order,
					state,
					time
				)
			);
		}

		// For state 2 the notification is shown only when notifyOrderNext returns false.
		if (state == 2){
			if (!this.notifyOrderNext(order, time)){
				OrderNotifier.showOrderNotification(this, order, time, state);
			}
		} else {
			OrderNotifier.showOrderNotification(this, order, time, state);
		}
	}

	public boolean hasActiveOrder(){
		// orderState is the shared lock for order changes; changeRate and startClientWaiting hold
		// the same monitor.
		synchronized(this.orderState){
			return (
				this.orderState.activeOrder != null &&
				this.orderState.activeOrder.hasReservation()
			);
		}
	}

	public void sendToServer(String message){

		if (this.connection == null){
			return;
		}

		this.connection.sendPacket(message);
	}

	/** Отправка на сервер данных о нахождении водителя в радиусе района */
	public void checkRegionEntry(final boolean forceSend){

		// Region entry is never reported while an order is active.
		if (this.connection == null || this.orderState.activeOrder != null){
			return;
		}

		// These flags are stored as the strings "0"/"1", not as booleans.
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
			Logger.logDebug(
				"skat",
				"Проверка координат на вхождение в районы не будет произведена: нет координат"
			);
			return;
		}

		Date now = new Date();

		long millisSinceLast = 0;
		if (lastRegionCheckTime != null){
			millisSinceLast = now.getTime() - lastRegionCheckTime.getTime();
		}

		// The check runs when forced, on the first call, or when more than regionCheckIntervalSec
		// seconds have passed. toSeconds truncates, so with 60 a gap of 60.9 s still counts as 60
		// and is skipped.
		if (forceSend || (lastRegionCheckTime == null || TimeUnit.MILLISECONDS.toSeconds(millisSinceLast) > this.regionCheckIntervalSec)){

			Logger.logDebug("skat", "Проверка координат на вхождение в районы");

			synchronized (this.regionPolygons) {

				if (this.regionPolygons != null) {

					for (RegionPolygon region : this.regionPolygons) {

						if (region.contains(this.lastLocation.getLatitude(), this.lastLocation.getLongitude())) {

							Logger.logDebug("skat", String.format("Есть вхождение в регион %s", region.getId()));

							Integer id = region.getId();

							// Отправляем данные в случае, если водитель вошёл в новый регион
							if (this.authorizedZoneId != null && this.authorizedZoneId.equals(id)) {
								continue;
							}

							// One packet is sent for each matching region other than the
							// authorized one, so overlapping regions produce several identical
							// packets. Locale.ENGLISH keeps a dot as the decimal separator.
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

			// The timestamp moves forward even when no packet was sent, so the next unforced check
			// waits a full interval.
			lastRegionCheckTime = now;
		}
	}

	/**
	 * Изменение тарифа
	 * @param rate Новый тариф
	 */
	public void changeRate(Integer rate){

		synchronized (this.orderState) {

			if (!isOrderInProgress()){
				return;
			}

			this.orderState.setOrderValue(rate);
			// The new value is saved locally before the server is told, inside the same lock.
			this.orderState.saveState();

			this.sendToServer(String.format(
				Locale.ENGLISH,
				"$CHRATE;%s;%s",
				this.orderState.activeOrder.getId5(),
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

			if (!isOrderInProgress()){
				return;
			}

			Logger.logDebug(
				"skat",
				"Клиент не выходит. Заказ: " + this.orderState.activeOrder.getId5() + " status: " + this.onTheRunStatus
			);

			// With no on-the-run status nothing changes, even though an order is in progress.
			if (this.onTheRunStatus == null){
				return;
			}

			if (this.taximeter.isRunning()){
				Logger.logDebug("skat", "Таксометр уже запущен, игнорируем");
				return;
			}

			if (this.onTheRunStatus.intValue() == 11){

				Logger.logDebug("skat", "Запускаем режим ожидания");

				// The status is set to 7 both in the controller and on the order itself. The
				// packet below carries onTheRunStatus, which is 11 here.
				this.setOrderStatus(7);
				this.orderState.activeOrder.setStatus(7);

				this.sendToServer(String.format(
					Locale.ENGLISH,
					"$ORDST;%s;%s",
					this.orderState.activeOrder.getId5(),
					this.onTheRunStatus
				));

				// The state is saved before the taximeter starts, so a restart sees status 7.
				this.orderState.saveState();
				this.taximeter.start(this.orderState.activeOrder, true, true);

				try {
					this.onOrderUpdated(this.orderState.activeOrder);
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

		// When no sequence is needed an empty string still fills the first slot, so the command
		// stays in the second position. The caller then gets "" back.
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

	public void unbindOrder(final int orderId){

		// The order is removed locally before the request and whatever its outcome.
		this.database.userStorage.removeOrder(orderId);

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
						// A null answer is taken as completion and reported to the user.
						if (answer == null){
							Toast.makeText(
								SkatService.this,
								SkatService.this.getString(R.string.order_status_completed),
								Toast.LENGTH_LONG
							).show();
						}
					}
				}
			);
		} catch (NullPointerException ignored){}
	}

	public void sendRequest(String command, String params, MessageSender sender){
		// Requires a non-null connection.
		this.connection.sendString(command, params, sender);
	}

	public void sendJsonRequest(String command, JSONObject json, MessageSender sender){
		this.connection.sendJson(command, json, sender);
	}


	public void trackCurrentOrder(){
		this.sendTrackUpdate(orderState.activeOrder);
	}

	public void sendTrackUpdate(Order order){

		// A null order sends nothing, but lastLocation must already be set because it is read
		// without a check.
		if (order == null){
			return;
		}

		// Longitude comes before latitude here, the reverse of the AUTOREG packet.
		this.sendToServer(String.format(
			Locale.ENGLISH,
			"$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s",
			order.getId5(),
			this.lastLocation.getLongitude(),
			this.lastLocation.getLatitude(),
			this.taximeter.getDistance(),
			this.lastLocation.getSpeed(),
			this.lastLocation.getBearing(),
			this.taximeter.getCost(),
			this.taximeter.getWaitingTime(),
			this.taximeter.getRideTime(),
			this.taximeter.getIdleTime(),
			this.taximeter.getStopCount()
		));
	}

}
