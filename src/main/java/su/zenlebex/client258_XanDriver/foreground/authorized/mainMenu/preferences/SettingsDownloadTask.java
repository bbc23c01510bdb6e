/*
 * Downloads a settings string for a user-entered code off the main thread and hands it to a
 * SoundSelectionListener. doInBackground requests the stored "settingsUrl" value with the code
 * appended and keeps only the first line of the response. onPostExecute runs on the main thread
 * and either shows an error toast or passes that line on.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class SettingsDownloadTask extends AsyncTask<String, Integer, String> {
    private final Context context;

    /**
     * Weak, so a pending download does not keep the listener alive; if the listener has been
     * collected, the result is dropped without notice.
     */
    private final WeakReference<SoundSelectionListener> listenerRef;

    public SettingsDownloadTask(Context context, SoundSelectionListener listener) {
        this.context = context;
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected String doInBackground(String... sUrl) {
        try {
            // The settings server's address is the "settingsUrl" setting, the code is appended to it.
            URL url = new URL(App.getPreferences(context).getString("settingsUrl", "https://settings.example/") + sUrl[0]);
            BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openConnection().getInputStream())
            );
            String answer;
            try {
                // Only the first line is read; a multi-line response is cut at the first line
                // break.
                answer = in.readLine();
            } finally {
                in.close();
            }

            CrashlyticsLogger.logDebug("DownloadPreferencesTask", "Скачен код с сервера " + answer);

            return answer;
        } catch (Exception e) {
            CrashlyticsLogger.logDebug("DownloadPreferencesTask", "Ошибка проверки обновлений");
            CrashlyticsLogger.logError("DownloadPreferencesTask", e.toString() +  " " + e.getMessage());
            return "";
        }
    }

    @Override
    protected void onPostExecute(String settings) {
        SoundSelectionListener listener = listenerRef.get();
        if (listener == null) return;

        // Checked after the listener, so when the listener is gone no error toast is shown either.
        if (CommonUtils.isEmpty(settings)) {
            Toast.makeText(context, R.string.settings_load_error, Toast.LENGTH_LONG).show();
            return;
        }

        listener.onSoundSelected(settings);
    }
}
