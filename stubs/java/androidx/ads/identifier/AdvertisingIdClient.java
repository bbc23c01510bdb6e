/*
 * Stand-in for the AndroidX Ads identifier library (androidx.ads.identifier), an ad service that
 * this build does not ship. It reports that no advertising id provider is available, so the app
 * takes its own fallback for the device id.
 */
package androidx.ads.identifier;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class AdvertisingIdClient {

    /** Always false: there is no advertising id provider here. */
    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return false;
    }

    /** Always a failed future: there is no advertising id provider here. */
    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        return Futures.immediateFailedFuture(new IllegalStateException("No advertising id provider"));
    }
}
