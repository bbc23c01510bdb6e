/*
 * Shows an onNotice message through PhotoReportDialogUtils on the main thread. The dialog is given
 * the child fragment that is currently the primary navigation fragment, which can be null when
 * that child manager has none.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import androidx.fragment.app.Fragment;

import su.zenlebex.client258_XanDriver.util.PhotoReportDialogUtils;

class FragmentMessageTask implements Runnable {
    final ServiceCallback callback;

    private final String message;

    FragmentMessageTask(ServiceCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        Fragment childFragment = this.callback.fragment.getChildFragmentManager().getPrimaryNavigationFragment();
        PhotoReportDialogUtils.showPhotoReportDialog(childFragment, this.message);
    }
}
