/*
 * OkHttp callback for one photo upload, created by PhotoReportClient.uploadPhoto with the step
 * index and the report uuid. A successful reply whose JSON status is received posts a
 * ReceivedNotifier to the client's main handler. Every other outcome goes through
 * client.showUploadError for that index.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

class UploadCallback implements Callback {
    final PhotoReportClient client;
    final int index;
    final String uuid;

    UploadCallback(PhotoReportClient _client, int _index, String _uuid) {
        this.client = _client;
        this.index = _index;
        this.uuid = _uuid;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read before the success check, so it is consumed on every path, including
        // error replies.
        final String strings = response.body().string();

        if (!response.isSuccessful()) {
            // When message() gives null, the message falls back to the fixed prefix plus the value of
            // code().
            this.client.showUploadError(this.index, response.message() == null ? "Ответ сервера: " + String.valueOf(response.code()) : response.message());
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

        // Any status other than received, even one that parsed fine, counts as an upload failure
        // for this index.
        if (status.equals("received")) {
            this.client.mainHandler.post(new ReceivedNotifier(this));
        } else {
            this.client.showUploadError(this.index, "Неожиданный ответ сервера");
        }
    }

    @Override
    public void onFailure(Call call, IOException exc) {
        this.client.showUploadError(this.index, exc.getMessage());
    }
}
