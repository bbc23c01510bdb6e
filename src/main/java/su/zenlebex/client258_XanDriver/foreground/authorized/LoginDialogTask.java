package su.zenlebex.client258_XanDriver.foreground.authorized;

/**
 * Shows the login dialog after the service reports onLoginRequired.
 */
class LoginDialogTask implements Runnable {
    final ServiceCallback callback;

    LoginDialogTask(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.showLoginDialog();
    }
}
