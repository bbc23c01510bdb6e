package su.zenlebex.client258_XanDriver.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.List;

import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.Region;
import su.zenlebex.client258_XanDriver.model.Server;

/**
 * What the UI asks of SkatService, implemented by SkatServiceBinder. The service runs in the app's
 * process, so the binder handed to onServiceConnected is the SkatServiceBinder itself.
 */
public interface ISkatService extends IInterface {
    abstract class Stub extends Binder implements ISkatService {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISkatService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (ISkatService) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    PendingOrder getPendingOrderAt(int id) throws RemoteException;

    void registerOrdersListener(SkatOrdersCallback callback) throws RemoteException;

    void unregisterRegionCarsListener(RegionCarsCallback callback) throws RemoteException;

    void registerRegionsListener(RegionsCallback callback) throws RemoteException;

    void resetSession() throws RemoteException;

    void setRegion(int id) throws RemoteException;

    void registerTaximeterListener(SkatTaximeterCallback callback) throws RemoteException;

    String getStatusText(boolean receiption) throws RemoteException;

    void unregisterArticlesListener(ArticlesCallback callback) throws RemoteException;

    void registerArticlesListener(ArticlesCallback callback) throws RemoteException;

    void reconnect() throws RemoteException;

    void stopTracking() throws RemoteException;

    void registerCommandListener(SkatCommandCallback callback) throws RemoteException;

    void clearOrders() throws RemoteException;

    String getVersionName() throws RemoteException;

    List<Rate> getRates() throws RemoteException;

    int getOrderCount() throws RemoteException;

    void setActiveOrder(int id) throws RemoteException;

    void setOrderState(int id) throws RemoteException;

    void setPriority(int orderId) throws RemoteException;

    void setMode(int mode) throws RemoteException;

    void cancelOrder(int orderId) throws RemoteException;

    Order getOrderById(int orderId) throws RemoteException;

    void shutdown() throws RemoteException;

    void refresh() throws RemoteException;

    List<Order> getOrders() throws RemoteException;

    void setTimeout(int id) throws RemoteException;

    void setDistance(int orderId) throws RemoteException;

    void pauseUpdates() throws RemoteException;

    List<GlobalExtra> getGlobalExtras() throws RemoteException;

    void acceptOrder(Order order) throws RemoteException;

    void registerPromisedPaymentsListener(PromisedPaymentsCallback callback) throws RemoteException;

    boolean isValidToken(String version) throws RemoteException;

    String buildUrl(String service, String argument) throws RemoteException;

    void deleteOrder(int id) throws RemoteException;

    void resetState() throws RemoteException;

    void cancelAll() throws RemoteException;

    boolean isBusy() throws RemoteException;

    List<OrderExtra> updateExtras(List<OrderExtra> extras) throws RemoteException;

    void setAutoAccept(boolean autoAccept) throws RemoteException;

    void removeFromQueue(int id) throws RemoteException;

    int getState() throws RemoteException;

    Article getArticleByCode(String code) throws RemoteException;

    void resumeUpdates() throws RemoteException;

    void stopNavigation() throws RemoteException;

    List<Order> getActiveOrders() throws RemoteException;

    void registerLocationListener(SkatLocationCallback callback) throws RemoteException;

    List<Profile> getProfiles() throws RemoteException;

    String getSessionToken() throws RemoteException;

    void startTrip() throws RemoteException;

    List<Region> getRegions() throws RemoteException;

    void setTimeZone(int timeZone) throws RemoteException;

    PendingOrder getPendingOrder() throws RemoteException;

    void registerFiscalListener(SkatFiscalCallback callback) throws RemoteException;

    Order getOrderAt(int id) throws RemoteException;

    boolean isRegistered(String code) throws RemoteException;

    String getServerAddress() throws RemoteException;

    void startNavigation() throws RemoteException;

    Article getArticleAt(int position) throws RemoteException;

    void setFilter(int id) throws RemoteException;

    int getQueueSize() throws RemoteException;

    void unregisterStatusListener(SkatStatusCallback callback) throws RemoteException;

    void joinChannel(ChatChannel channel) throws RemoteException;

    void leaveChannel() throws RemoteException;

    void setRange(int radius, int timeLimit) throws RemoteException;

    List<Order> getHistory() throws RemoteException;

    void refreshState() throws RemoteException;

    void unregisterLocationListener(SkatLocationCallback callback) throws RemoteException;

    void reload() throws RemoteException;

    Order getCurrentOrder() throws RemoteException;

    void setCurrentOrderId(int id) throws RemoteException;

    void closeSession() throws RemoteException;

    List<String> getAccountNames() throws RemoteException;

    void unregisterRegionsListener(RegionsCallback callback) throws RemoteException;

    void setAlarm(int orderId, boolean taxiTrouble) throws RemoteException;

    void sendMessage(String action, int duration, long triggerAt) throws RemoteException;

    void setLogin(String s) throws RemoteException;

    void setVolume(int value) throws RemoteException;

    void sendBatch(String name, String[] args) throws RemoteException;

    void setDebug(boolean back) throws RemoteException;

    void setPayMode(int orderId) throws RemoteException;

    void resumeService() throws RemoteException;

    double calculateDistance(double distanceKm, boolean silent, boolean interrupt) throws RemoteException;

    void setTariff(int id) throws RemoteException;

    void sendSms(String phone, String text) throws RemoteException;

    void registerStatusListener(SkatStatusCallback callback) throws RemoteException;

    void setCredentials(String login, String password) throws RemoteException;

    void requestArticleList() throws RemoteException;

    void setSort(int order) throws RemoteException;

    void unregisterChatListener(SkatChatCallback callback) throws RemoteException;

    boolean isConnected() throws RemoteException;

    Server getServer() throws RemoteException;

    void pauseTaximeter(int orderId) throws RemoteException;

    void unregisterCommandListener(SkatCommandCallback callback) throws RemoteException;

    int[] getOrderTimeChoices() throws RemoteException;

    void markArticleRead(Article article) throws RemoteException;

    void unregisterTaximeterListener(SkatTaximeterCallback callback) throws RemoteException;

    void unregisterFiscalListener(SkatFiscalCallback callback) throws RemoteException;

    boolean startOwnOrder(int rateId) throws RemoteException;

    void requestReservedOrders() throws RemoteException;

    Order getOrderByPosition(int id) throws RemoteException;

    Order getLastOrder() throws RemoteException;

    void setLimit(int id) throws RemoteException;

    void registerOrderListener(SkatOrderCallback callback) throws RemoteException;

    void cancelPending() throws RemoteException;

    int payOrder(int orderId) throws RemoteException;

    long requestAsync(String topic, int duration, ResultReceiver receiver) throws RemoteException;

    List<Article> getArticles() throws RemoteException;

    void clearRoute() throws RemoteException;

    int getPendingCount() throws RemoteException;

    void sendChatMessage(ChatChannel channel, ChatMessage message, boolean replace) throws RemoteException;

    void acceptOrderAt(int id) throws RemoteException;

    void resetFilters() throws RemoteException;

    int getDistance(int id) throws RemoteException;

    void setPresent(boolean hasPassenger) throws RemoteException;

    void pauseService() throws RemoteException;

    void registerChatListener(SkatChatCallback callback) throws RemoteException;

    void unregisterOrdersListener(SkatOrdersCallback callback) throws RemoteException;

    List<ChatMessage> getChatMessages(ChatChannel channel) throws RemoteException;

    Location getLocation() throws RemoteException;

    void unregisterOrderListener(SkatOrderCallback callback) throws RemoteException;

    void clearNotifications() throws RemoteException;

    ChatChannel getChannelByName(String name) throws RemoteException;

    List<String> getServerNames() throws RemoteException;

    void registerRegionCarsListener(RegionCarsCallback callback) throws RemoteException;

    void disconnectAll() throws RemoteException;

    void clearCurrentOrderId() throws RemoteException;

    void pauseTracking() throws RemoteException;

    void initialize() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    List<String> getPreferenceKeys() throws RemoteException;

    int getOrderTotal() throws RemoteException;

    void rejectChainedOrder() throws RemoteException;

    void unregisterPromisedPaymentsListener(PromisedPaymentsCallback callback) throws RemoteException;

    double completeTrip(double distanceKm, boolean silent) throws RemoteException;

    double finishCurrentOrder(double price, boolean silent) throws RemoteException;

    void startUpdates() throws RemoteException;

    void selectOrder(int orderId) throws RemoteException;

    void stopUpdates() throws RemoteException;
}
