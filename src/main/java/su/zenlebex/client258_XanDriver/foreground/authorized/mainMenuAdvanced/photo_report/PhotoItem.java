/*
 * Pairs a photo file with the mutable upload state, a busy flag and progress text, that
 * PhotoAdapter draws and the fragment updates.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

import java.io.File;

public class PhotoItem {

    public PhotoItem(File file) {
        this.file = file;
        this.state = new UploadState();
    }

    public File file = null;

    public class UploadState {
        public boolean uploading = false;
        public String progressText = null;
    }
    public UploadState state = null;

}
