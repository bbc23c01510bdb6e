/*
 * Reads a whole asset into a string in 4 KB chunks.
 */
package su.zenlebex.client258_XanDriver.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AssetUtils {

    /**
     * The whole text of an asset, read as UTF-8. A missing or unreadable asset gives "".
     */
    public static String readAsset(String name, Context context) {
        // Try-with-resources closes the stream whether the read finishes or throws. An IOException
        // is logged through CrashlyticsLogger before the empty result is returned.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The loop ends when read returns -1 at the end of the asset.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CrashlyticsLogger.logException("AssetUtils", e);
            return "";
        }
    }
}
