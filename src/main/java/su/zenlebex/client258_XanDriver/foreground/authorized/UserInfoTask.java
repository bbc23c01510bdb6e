/*
 * Passes the user from onDriverLogin to updateUserInfo on the main thread. A null user clears the
 * name and hides the priority row.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import su.zenlebex.client258_XanDriver.model.User;

class UserInfoTask implements Runnable {
    final ServiceCallback callback;
    final User user;

    UserInfoTask(ServiceCallback callback, User user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void run() {
        callback.fragment.updateUserInfo(user);
    }
}
