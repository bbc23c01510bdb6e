package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

import d.c0;
import d.e_2;
import d.f;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Result handler for one photo upload. "received" ends in onUploadSucceeded through
 * ReceivedNotifier; every other outcome ends in onUploadFailed for the same index.
 */
class UploadCallback implements f {
    final PhotoReportClient client;
    final int index;
    final String uuid;

    UploadCallback(PhotoReportClient _client, int _index, String _uuid) {
        this.client = _client;
        this.index = _index;
        this.uuid = _uuid;
    }

    @Override
    public void a(e_2 call, c0 response) throws IOException {
        // The body is read before the check, so it is consumed on the failure path too.
        final String strings = response.h().t();

        if (!response.x()) {
            // When F() gives null, the message falls back to the fixed prefix plus the value of
            // j().
            this.client.showUploadError(this.index, response.F() == null ? "Ответ сервера: " + String.valueOf(response.j()) : response.F());
            return;
        }

        String status;
        try {
            JSONObject obj = new JSONObject(strings);
            status = obj.getString("status");
        } catch (Exception exc) {
            this.client.showUploadError(this.index, exc.getMessage());
            return;
        }

        if (status == null) {
            this.client.showUploadError(this.index, "Неожиданный ответ сервера");
            return;
        }

        if (status.equals("received")) {
            this.client.mainHandler.post(new ReceivedNotifier(this));
        } else {
            this.client.showUploadError(this.index, "Неожиданный ответ сервера");
        }
    }

    @Override
    public void b(e_2 call, IOException exc) {
        this.client.showUploadError(this.index, exc.getMessage());
    }
}
