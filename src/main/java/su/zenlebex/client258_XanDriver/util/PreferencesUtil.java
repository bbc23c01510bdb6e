/*
 * Imports encrypted connection settings into shared preferences and maintains an encrypted private
 * file named "rates". importSettings decrypts a Base64 payload with CryptoUtils, parses it as
 * JSON, commits server, port, login, password and optional flags, then calls resetConnection.
 * resetConnection clears SkatService.lastRates, has loadRates rewrite the rates file on a
 * background thread with its first line blanked, and restarts push handling. saveRates and
 * loadRates share the file name and the CryptoUtils ciphers, with one entry per line.
 */
package su.zenlebex.client258_XanDriver.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.push.PushManager;
import su.zenlebex.client258_XanDriver.service.SkatService;

public class PreferencesUtil {

    @SuppressLint("ApplySharedPref")
    public static boolean importSettings(Context context, String base64encodedParams) {
        // A null context returns false at once.
        if (context == null) {
            return false;
        }

        try {
            SharedPreferences prefs = App.getPreferences(context);

            // A decryption failure or a missing required key (server, port, login, password)
            // throws before commit, so stored settings stay unchanged; the catch shows the
            // decode-error toast and returns false.
            String jsonString = CryptoUtils.getInstance().decrypt(base64encodedParams);
            CrashlyticsLogger.logDebug("PreferencesUtil", "Расшифрованный json: ");

            JSONObject jsonObject = new JSONObject(jsonString);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("mainServer", jsonObject.getString("server"));
            editor.putString("mainPort", jsonObject.getString("port"));
            editor.putString("login", jsonObject.getString("login"));
            editor.putString("password", jsonObject.getString("password"));

            // Reserve server and port are written only when present; otherwise their earlier
            // values stay.
            if (jsonObject.has("rserver")) {
                editor.putString("reservServer", jsonObject.getString("rserver"));
            }

            if (jsonObject.has("rport")) {
                editor.putString("reservPort", jsonObject.getString("rport"));
            }

            // Only the presence of "hash" matters, not its value: the plain password from the JSON
            // is replaced by its CryptoUtils hash and flagged; without it the flag is removed and
            // the password stays plain.
            if (jsonObject.has("hash")) {
                editor.putString("password", CryptoUtils.getInstance().hash(jsonObject.getString("password")));
                editor.putBoolean("useHashPassword", true);
            } else {
                editor.remove("useHashPassword");
            }

            // The presence of "hide" sets hideConnectionInfo, and its absence clears it.
            if (jsonObject.has("hide")) {
                editor.putBoolean("hideConnectionInfo", true);
            } else {
                editor.remove("hideConnectionInfo");
            }

            if (jsonObject.has("hash")) {
                editor.putString("password", CryptoUtils.getInstance().hash(jsonObject.getString("password")));
                editor.putBoolean("useHashPassword", true);
            } else {
                editor.remove("useHashPassword");
            }

            // commit writes synchronously, so the new settings are stored before resetConnection
            // runs and the toast appears.
            editor.commit();
            resetConnection(context);
            Toast.makeText(context, R.string.settings_load_done, Toast.LENGTH_LONG).show();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.settings_decode_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static void resetConnection(Context context) {
        SkatService.lastRates = null;

        // Passing "" makes loadRates replace the first stored line with an empty string.
        loadRates(context, "");
        PushManager.restart(context);
    }

    /**
     * Overwrites the file with each entry plus a newline, encoded as UTF-8, through the encrypting
     * stream; errors are only printed.
     */
    public static void saveRates(Context context, String[] rates) {
        BufferedOutputStream bos = null;

        try {

            bos = new BufferedOutputStream(new CipherOutputStream(context.openFileOutput("rates", Context.MODE_PRIVATE), CryptoUtils.getInstance().getEncryptCipher()));

            for (int i = 0; i < rates.length; i++) {
                bos.write(String.format("%s\n", rates[i]).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing flushes the buffer and lets CipherOutputStream write the cipher's final
                // block.
                if (bos != null)
                    bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadRates(Context context, String appendFirstLine) {
        // The work runs on a new thread, so the method returns before the file is rewritten.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] rates = null;
                BufferedReader br = null;
                List<String> tempRates = new ArrayList<>();

                try {
                    br = new BufferedReader(new InputStreamReader(new CipherInputStream(context.openFileInput("rates"), CryptoUtils.getInstance().getDecryptCipher()), StandardCharsets.UTF_8));
                    String line;
                    while ((line = br.readLine()) != null)
                        tempRates.add(line);

                    tempRates.set(0, appendFirstLine);

                    rates = tempRates.toArray(new String[tempRates.size()]);
                } catch (FileNotFoundException e) {
                    // no saved rates file yet
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Writes back only when the read succeeded and produced at least one line.
                    if (rates != null && rates.length > 0) {
                        saveRates(context, rates);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
