/*
 * Receives status callbacks from the bound service and turns each one into a small task posted to
 * the fragment's main-looper handler. Stub methods run on a binder thread, and posting keeps every
 * panel, dialog and navigation call on the UI thread. The instance is created in onCreateView
 * after the handler exists, registered with the service in onServiceReady and unregistered in
 * onPause. Each task reaches the panels, dialogs and service through the fragment reference held
 * here.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.service.SkatStatusCallback;

class ServiceCallback extends SkatStatusCallback.Stub {

    /**
     * The tasks reach topPanel, bottomPanel, inAppPanel, navController and service through this
     * reference, so those fields must be set before a posted task runs.
     */
    final StatusPanelFragment fragment;

    ServiceCallback(StatusPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStateChanged(int mode) {
        fragment.handler.post(new TopPanelModeTask(this, mode));
    }

    @Override
    public void onPrepaidTime(int prepaidTime) {
        fragment.handler.post(new TopPanelStateTask(this, prepaidTime));
    }

    @Override
    public void onProfileProposed(String cityName, int profileId) {
        fragment.handler.post(new ProfileProposalTask(this, cityName, profileId));
    }

    @Override
    public void onTariffApplied(int activeOrders, int pendingOrders, boolean followWindow, String nextStop) {
        // Only the two counts and nextStop reach the bottom panel, and followWindow is dropped
        // here.
        fragment.handler.post(new BottomPanelTask(this, activeOrders, pendingOrders, nextStop));
    }

    @Override
    public void onNextOrder(Order order, long timeout) {
        fragment.handler.post(new InAppOrderTask(this, order, timeout));
    }

    @Override
    public void onBalance(String balance) {
        fragment.handler.post(new TopPanelTextTask(this, balance));
    }

    @Override
    public void onStart() {
        fragment.handler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onLoginRequired() {
        // onLoginRequired leads to the login dialog, and onLocationPermissionDenied to the permissions
        // screen.
        fragment.handler.post(new LoginDialogTask(this));
    }

    @Override
    public void onGpsStatus(boolean fixed, int satellitesUsed, int satellitesInView) {
        fragment.handler.post(new TopPanelBusyTask(this, fixed, satellitesUsed, satellitesInView));
    }

    @Override
    public void onLocationPermissionDenied() {
        fragment.handler.post(new PermissionsNavTask(this));

    }

    @Override
    public void onAmountChanged(final String name, final double amount) {
        // onAmountChanged, onPaymentDone and onDistanceUpdate each lead to a confirmation through
        // showConfirmDialog, so while one prompt is open the later ones are skipped rather than
        // queued.
        fragment.handler.post(new SessionStartTask(this, name, amount));
    }

    @Override
    public void onPaymentDone(final String name, final double amount, final String date) {
        fragment.handler.post(new SessionBillingTask(this, name, amount, date));
    }

    @Override
    public void onDriverLogin(final User user) {
        fragment.handler.post(new UserInfoTask(this, user));
    }

    @Override
    public void onDistanceUpdate(final String name, final double amount, final int time) {
        fragment.handler.post(new SessionAskTask(this, name, amount, time));
    }

    @Override
    public void onPreOrdersCount(final int count) {
        // The count goes to the top panel's setStatusCode, not to the bottom panel that receives
        // the counts from onTariffApplied.
        fragment.handler.post(new TopPanelStatusTask(this, count));
    }

    @Override
    public void onOrderOffered(final Order order, long timeout) {
        fragment.handler.post(new OrderAskNavTask(this, order, timeout));
    }

    @Override
    public void onNotice(String message) {
        fragment.handler.post(new FragmentMessageTask(this, message));
    }
}
