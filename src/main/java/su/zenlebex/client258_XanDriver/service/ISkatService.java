/*
 * Declares every call the UI makes on the service: order lifecycle actions, taximeter control,
 * regions, chat, articles, SMS, event subscriptions and raw packet sending. Each of the twelve
 * listener types has both a register and an unregister method taking the same callback type, so a
 * caller that registers an object unregisters that same object later. Each method declares
 * RemoteException because the type extends IInterface. The nested Stub attaches itself under a
 * descriptor string so asInterface can find it with queryLocalInterface.
 */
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
    /**
     * Base for the concrete binder. Its constructor registers this object under DESCRIPTOR, which
     * is what lets asInterface hand back the same instance.
     */
    abstract class Stub extends Binder implements ISkatService {
        /**
         * Key for both attachInterface and queryLocalInterface; the two use this one constant, so
         * they stay in step.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatService";

        public Stub() {
            // Without this registration queryLocalInterface finds no owner and asInterface returns
            // null.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISkatService asInterface(IBinder iBinder) {
            // A null binder gives null instead of an exception.
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface yields an object only for a binder in this process that attached
            // this descriptor; a proxy from another process returns null, and there is no remote
            // proxy fallback.
            return (ISkatService) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        /**
         * The stub is its own binder, so the interface object and its binder are the same
         * instance.
         */
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Takes an order id and returns a PendingOrder. getPendingOrder takes no id, and
     * getPendingCount returns only a count.
     */
    PendingOrder removePendingOrder(int id) throws RemoteException;

    void registerOrdersListener(SkatOrdersCallback callback) throws RemoteException;

    void unregisterRegionCarsListener(RegionCarsCallback callback) throws RemoteException;

    void registerRegionsListener(RegionsCallback callback) throws RemoteException;

    void clearLocationCache() throws RemoteException;

    void rejectOrder(int id) throws RemoteException;

    void registerTaximeterListener(SkatTaximeterCallback callback) throws RemoteException;

    String getStatusText(boolean receiption) throws RemoteException;

    void unregisterArticlesListener(ArticlesCallback callback) throws RemoteException;

    void registerArticlesListener(ArticlesCallback callback) throws RemoteException;

    void pauseNotStartedReminder() throws RemoteException;

    void clearBusy() throws RemoteException;

    void registerCommandListener(SkatCommandCallback callback) throws RemoteException;

    void activateNextOrder() throws RemoteException;

    String getActiveOrderAddresses() throws RemoteException;

    List<Rate> getRates() throws RemoteException;

    int getScreenNumber() throws RemoteException;

    void registerInRegion(int id) throws RemoteException;

    void finishOrder(int id) throws RemoteException;

    void requestOrderStatus(int orderId) throws RemoteException;

    /**
     * Takes a mode int, not a rate id; startOwnOrder is the call that takes a rateId.
     */
    void changeRate(int mode) throws RemoteException;

    void cancelOrder(int orderId) throws RemoteException;

    /**
     * Unlike reportOnPlace, which takes the same order id, this returns an Order.
     */
    Order reportPreorderOnPlace(int orderId) throws RemoteException;

    void requestRegions() throws RemoteException;

    void syncOrder() throws RemoteException;

    List<Order> getFinishedOrders() throws RemoteException;

    /**
     * One of two requestReceipt overloads: this takes only an id, the other adds an isCash flag.
     */
    void requestReceipt(int id) throws RemoteException;

    void reportOnPlace(int orderId) throws RemoteException;

    void checkLoginPrompt() throws RemoteException;

    List<GlobalExtra> getGlobalExtras() throws RemoteException;

    /**
     * Takes a whole Order object rather than an id, unlike most order actions here.
     */
    void activateOrder(Order order) throws RemoteException;

    void registerPromisedPaymentsListener(PromisedPaymentsCallback callback) throws RemoteException;

    /**
     * The version arrives as a string, so how it is compared is up to the implementation.
     */
    boolean isServerVersionAtLeast(String version) throws RemoteException;

    /**
     * Returns a String for a service name and argument, unlike sendPacket, which returns nothing.
     */
    String sendCommand(String service, String argument) throws RemoteException;

    void takeFreeOrder(int id) throws RemoteException;

    void requestSmsTemplates() throws RemoteException;

    void sendAlert() throws RemoteException;

    boolean isAutoAccept() throws RemoteException;

    /**
     * Returns a list of extras in exchange for the list passed in.
     */
    List<OrderExtra> updateExtras(List<OrderExtra> extras) throws RemoteException;

    void setAutoAccept(boolean autoAccept) throws RemoteException;

    void requestRegionCars(int id) throws RemoteException;

    int getConnectionState() throws RemoteException;

    Article getArticleByCode(String code) throws RemoteException;

    void resumeTaximeter() throws RemoteException;

    void rejectActiveOrder() throws RemoteException;

    List<Order> getActiveOrders() throws RemoteException;

    void registerLocationListener(SkatLocationCallback callback) throws RemoteException;

    List<Profile> getProfiles() throws RemoteException;

    String getSmsLog() throws RemoteException;

    /**
     * No-argument form of startTrip. An overload takes an orderId, and startPreorderTrip takes an
     * id and returns an Order.
     */
    void startTrip() throws RemoteException;

    List<Region> getRegions() throws RemoteException;

    void callClient(int orderId) throws RemoteException;

    PendingOrder getPendingOrder() throws RemoteException;

    void registerFiscalListener(SkatFiscalCallback callback) throws RemoteException;

    Order getOrder(int id) throws RemoteException;

    boolean hasServerFeature(String code) throws RemoteException;

    String getTaximeterSummary() throws RemoteException;

    void requestAssignedOrders() throws RemoteException;

    Article getArticle(int articleId) throws RemoteException;

    void confirmReservedOrder(int id) throws RemoteException;

    int getTimerSeconds() throws RemoteException;

    void unregisterStatusListener(SkatStatusCallback callback) throws RemoteException;

    void flushChannel(ChatChannel channel) throws RemoteException;

    void clearArticles() throws RemoteException;

    void confirmChainedOrder(int orderId, int minutes) throws RemoteException;

    List<Order> getReadyOrders() throws RemoteException;

    void refreshState() throws RemoteException;

    void unregisterLocationListener(SkatLocationCallback callback) throws RemoteException;

    void hidePreorderInMessage() throws RemoteException;

    Order getCurrentOrder() throws RemoteException;

    /**
     * Paired with clearCurrentOrderId; getCurrentOrder returns the Order itself rather than the
     * id.
     */
    void setCurrentOrderId(int id) throws RemoteException;

    void requestRates() throws RemoteException;

    /**
     * Returns credentials as a list of strings, while setCredentials takes login and password as
     * two arguments.
     */
    List<String> getCredentials() throws RemoteException;

    void unregisterRegionsListener(RegionsCallback callback) throws RemoteException;

    void requestReceipt(int orderId, boolean isCash) throws RemoteException;

    /**
     * Takes back the long id that subscribeEvent returned, together with the same event name and
     * code.
     */
    void unsubscribeEvent(String eventName, int eventCode, long subscriptionId) throws RemoteException;

    /**
     * Sends one raw string; sendPacketWithArgs takes a name and an argument array instead.
     */
    void sendPacket(String s) throws RemoteException;

    void cancelNotification(int id) throws RemoteException;

    void sendPacketWithArgs(String name, String[] args) throws RemoteException;

    void setBusy(boolean busy) throws RemoteException;

    void startTrip(int orderId) throws RemoteException;

    void clearOrders() throws RemoteException;

    /**
     * Adds an interrupt flag to the two-argument completeTrip; both forms take a distance and a
     * silent flag and return a double.
     */
    double completeTrip(double distanceKm, boolean silent, boolean interrupt) throws RemoteException;

    void confirmOrder(int minutes) throws RemoteException;

    void sendSms(String phone, String text) throws RemoteException;

    void registerStatusListener(SkatStatusCallback callback) throws RemoteException;

    void setCredentials(String login, String password) throws RemoteException;

    void requestArticleList() throws RemoteException;

    void setArticleSortOrder(int order) throws RemoteException;

    void unregisterChatListener(SkatChatCallback callback) throws RemoteException;

    boolean isConnected() throws RemoteException;

    Server getServer() throws RemoteException;

    /**
     * pauseTaximeter is overloaded: this form takes an order id, the other none, and
     * resumeTaximeter also takes none.
     */
    void pauseTaximeter(int orderId) throws RemoteException;

    void unregisterCommandListener(SkatCommandCallback callback) throws RemoteException;

    /**
     * Returns the choices as a primitive int array rather than a List.
     */
    int[] getOrderTimeChoices() throws RemoteException;

    void markArticleRead(Article article) throws RemoteException;

    void unregisterTaximeterListener(SkatTaximeterCallback callback) throws RemoteException;

    void unregisterFiscalListener(SkatFiscalCallback callback) throws RemoteException;

    boolean startOwnOrder(int rateId) throws RemoteException;

    void requestReservedOrders() throws RemoteException;

    Order startPreorderTrip(int id) throws RemoteException;

    Order getLastOrder() throws RemoteException;

    void declineReservedOrder(int id) throws RemoteException;

    void registerOrderListener(SkatOrderCallback callback) throws RemoteException;

    void reportActiveOrderOnPlace() throws RemoteException;

    int payOrder(int orderId) throws RemoteException;

    /**
     * Returns a long subscription id that the caller keeps, since unsubscribeEvent needs it with
     * the event name and code.
     */
    long subscribeEvent(String eventName, int eventCode, ResultReceiver receiver) throws RemoteException;

    List<Article> getArticles() throws RemoteException;

    void clearRoute() throws RemoteException;

    int getPendingCount() throws RemoteException;

    void sendChatMessage(ChatChannel channel, ChatMessage message, boolean replace) throws RemoteException;

    void setProfile(int id) throws RemoteException;

    void requestAds() throws RemoteException;

    /**
     * Like payOrder, takes an order id and returns an int.
     */
    int closeOrder(int id) throws RemoteException;

    void checkRegionEntry(boolean force) throws RemoteException;

    void requestRateRegions() throws RemoteException;

    void registerChatListener(SkatChatCallback callback) throws RemoteException;

    void unregisterOrdersListener(SkatOrdersCallback callback) throws RemoteException;

    List<ChatMessage> getChatMessages(ChatChannel channel) throws RemoteException;

    Location getLocation() throws RemoteException;

    void unregisterOrderListener(SkatOrderCallback callback) throws RemoteException;

    void shutdown() throws RemoteException;

    ChatChannel getChannelByName(String name) throws RemoteException;

    List<String> getTariffNames() throws RemoteException;

    void registerRegionCarsListener(RegionCarsCallback callback) throws RemoteException;

    void startClientWaiting() throws RemoteException;

    void clearCurrentOrderId() throws RemoteException;

    void pauseTaximeter() throws RemoteException;

    void requestOrderTimes() throws RemoteException;

    void setAppInForeground(boolean enabled) throws RemoteException;

    List<String> getSmsTemplates() throws RemoteException;

    int getOrderTotal() throws RemoteException;

    void rejectChainedOrder() throws RemoteException;

    void unregisterPromisedPaymentsListener(PromisedPaymentsCallback callback) throws RemoteException;

    double completeTrip(double distanceKm, boolean silent) throws RemoteException;

    /**
     * Takes a price rather than a distance, unlike both completeTrip forms, and also returns a
     * double.
     */
    double finishCurrentOrder(double price, boolean silent) throws RemoteException;

    /**
     * Paired with stopUpdates.
     */
    void startUpdates() throws RemoteException;

    void selectOrder(int orderId) throws RemoteException;

    void stopUpdates() throws RemoteException;
}
