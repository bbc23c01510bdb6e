/*
 * Runnable that UploadCallback posts to the main handler when an upload is acknowledged; it calls
 * fragment.onUploadSucceeded with that callback's uuid and step index.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

class ReceivedNotifier implements Runnable {
    final UploadCallback callback;

    ReceivedNotifier(UploadCallback _callback) {
        this.callback = _callback;
    }

    @Override
    public void run() {
        PhotoReportFragment fragment = this.callback.client.fragment;
        fragment.onUploadSucceeded(this.callback.uuid, this.callback.index);
    }
}
