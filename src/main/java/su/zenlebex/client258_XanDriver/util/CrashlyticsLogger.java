/*
 * Sends log lines to both Android Logcat and Firebase Crashlytics through static helpers, one per
 * log level plus two for exceptions. Every helper writes to Logcat first and then to Crashlytics.
 * An IllegalStateException from the Crashlytics calls is swallowed, so that failure never reaches
 * the caller, and the Logcat line is already written by then.
 */
package su.zenlebex.client258_XanDriver.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class CrashlyticsLogger {

    /**
     * Logcat gets only ex.toString(), without the stack trace, while Crashlytics records the full
     * exception as a non-fatal report.
     */
    public static void logException(String tag, Throwable ex) {
        Log.e(tag, ex.toString());
        try {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (java.lang.IllegalStateException e) {
            return;
        }
    }

    public static void logErrorWithException(String tag, String message, Throwable ex) {
        Log.e(tag, message, ex);
        try {
            // The message goes into the Crashlytics log before the exception is recorded, so it
            // appears among the log lines sent with that report.
            FirebaseCrashlytics.getInstance().log(message);
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (java.lang.IllegalStateException e) {
            return;
        }
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
        try {
            // Crashlytics lines carry the level letter and tag: logError("Net", "timeout") logs
            // "[E/Net] timeout". Locale.US keeps this formatting independent of the default
            // locale, which LocaleManager may change.
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[E/%s] %s", tag, message));
        } catch (java.lang.IllegalStateException e) {
            return;
        }
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[W/%s] %s", tag, message));
        } catch (java.lang.IllegalStateException e) {
            return;
        }
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[I/%s] %s", tag, message));
        } catch (java.lang.IllegalStateException e) {
            return;
        }
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[D/%s] %s", tag, message));
        } catch (java.lang.IllegalStateException e) {
            return;
        }
    }

    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[V/%s] %s", tag, message));
        } catch (java.lang.IllegalStateException e) {
            return;
        }
    }
}
