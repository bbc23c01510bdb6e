package su.zenlebex.client258_XanDriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import su.zenlebex.client258_XanDriver.foreground.MainActivity;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.QRScannerActivity;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.CryptoUtils;

/**
 * The app's start command (see README): starts the stand-in dispatch server from stubs/server on 127.0.0.1,
 * then runs the app under Robolectric as a device would, doing only the host's part, and prints what the
 * screen shows at each step. Run with: mvn test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    static final String LOGIN = "driver7", PASSWORD = "secret7", CODE = "code7";

    final List<String> serverLog = Collections.synchronizedList(new ArrayList<>());
    Application app;
    ActivityController<MainActivity> ac;
    ServiceController<SkatService> sc;
    final String script = System.getProperty("app.script", ""), open = System.getProperty("app.open", "");
    PrintStream console;
    int shots, toastsSeen, startId, serverPort, webPort;
    boolean pngFailed, privacyShown, statusPanelShown, codeTried, qrTried;

    @Test
    public void run() throws Exception {
        serverPort = freePort();
        webPort = freePort();
        File[] old = new File("target/app-run").listFiles((d, n) -> n.endsWith(".png"));
        if (old != null) for (File f : old) f.delete();
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/DispatchServer.java", "--port", "" + serverPort, "--login", LOGIN, "--password", PASSWORD,
                "--http-port", "" + webPort, "--photo-dir", "target/app-run/photo-reports"));
        // the settings server's part: the code CODE serves these settings, encrypted as the app's CryptoUtils decrypts them
        File codes = new File("target/app-run/settings-codes");
        codes.mkdirs();
        String settings = new JSONObject().put("server", "127.0.0.1").put("port", "" + serverPort)
                .put("login", LOGIN).put("password", PASSWORD).toString();
        Files.writeString(new File(codes, CODE).toPath(), Base64.getEncoder().encodeToString(
                CryptoUtils.getInstance().getEncryptCipher().doFinal(settings.getBytes(StandardCharsets.UTF_8))));
        cmd.addAll(List.of("--settings-dir", codes.getPath()));
        Process server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        console = new PrintStream(server.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    serverLog.add(line);
                    System.out.println("    [server] " + line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        try {
            assertTrue("stand-in server did not start", waitFor(() -> logHas("listening on"), 60_000));
            app = RuntimeEnvironment.getApplication();
            say("host: app process up, Application = " + app.getClass().getName());
            App.getPreferences().edit().putString("settingsUrl", "http://127.0.0.1:" + webPort + "/").commit();
            say("setting settingsUrl -> the stand-in server; it serves the settings code '" + CODE
                    + "' (-Dapp.code=CODE: the driver downloads a code instead of typing the settings)");
            // as on a device: unbinding does not call the connection's onServiceDisconnected
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

            launch("1. first start from the launcher (nothing set)");
            say("bannedapps pref = '" + App.getPreferences().getString("bannedapps", "") + "' (empty: the banned-apps check scans nothing)");
            waitForCheck("1.");
            assertTrue("the signature check did not close the app", ac.get().isFinishing());
            say("check: the package-signature check found no valid signature on this host, showed the toast above and"
                    + " closed the app (finishAndRemoveTask, stopService); it runs again on every resume");
            close();

            // Behind the check: every start below is a new launch from the launcher, from the state the earlier
            // starts left (the preferences the app's own screens wrote). The check runs again on every resume and
            // its exit lands at once; the driver's action for the step is still done on the screen the start
            // shows, and every line printed after the exit is marked [activity is closing].
            for (int start = 2; start <= 10 && !statusPanelShown; start++) {
                launch(start + ". start again from the launcher");
                for (int n = 0; n < 8 && act(start + "."); n++) ;
                waitForCheck(start + ".");
                close();
            }
            say("server log: $LGN " + (logHas("<< $LGN") ? "received" : "NOT received")
                    + ", SID " + (logHas(">> $SID") ? "answered" : "NOT answered"));
            assertTrue("privacy screen not shown", privacyShown);
            assertTrue("status panel with the driver's name not reached", statusPanelShown);
            assertTrue("server saw no $LGN", logHas("<< $LGN"));
            assertTrue("server answered no SID", logHas(">> $SID"));
        } finally {
            server.destroy();
        }
    }

    /** One user action on the current screen; false when there is nothing more to do in this start. */
    boolean act(String step) {
        MainActivity a = ac.get();
        String dest = destination();
        switch (dest) {
            case "privacyFragment":
                privacyShown = true;
                click(R.id.handlePrivacyChecked, step + " driver ticks the privacy checkbox");
                click(R.id.handlePrivacyAccepted, step + " driver presses accept");
                return false;
            case "loginFragment":
                if (System.getProperty("app.qr") != null && !qrTried) {
                    // -Dapp.qr: the driver tries "Scan QR code"; host: the scanner activity starts, and the system
                    // shows the permission dialog it asks for; no camera here, so the driver goes back from it
                    qrTried = true;
                    click(R.id.handleScanSettings, step + " driver taps Scan QR code");
                    Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
                    ActivityController<QRScannerActivity> qr = Robolectric.buildActivity(QRScannerActivity.class, scan).setup();
                    idle(300);
                    ShadowActivity.IntentForResult ask = shadowOf(qr.get()).getNextStartedActivityForResult();
                    say(step + " host: the scanner asks the system for "
                            + (ask == null ? "nothing" : String.join(",", ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)))
                            + "; the driver denies it (no camera here)");
                    if (ask != null) shadowOf(qr.get()).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
                    idle(300);
                    shadowOf(a).receiveResult(scan, shadowOf(qr.get()).getResultCode(), shadowOf(qr.get()).getResultIntent());
                    qr.pause().stop().destroy();
                    idle(300);
                    dump(step + " the scanner closed, its result went back to the login screen");
                }
                String code = System.getProperty("app.code", "");
                if (!code.isEmpty() && !codeTried) {
                    codeTried = true;
                    click(R.id.handleDownloadSettings, step + " driver opens download by code");
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    ((EditText) shadowOf(dialog).getView()).setText(code);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    String done = app.getString(R.string.settings_load_done), failed = app.getString(R.string.settings_load_error);
                    waitFor(() -> { idle(100); return ShadowToast.showedToast(done) || ShadowToast.showedToast(failed); }, 10_000);
                    waitFor(() -> { idle(100); return loggedIn(); }, 10_000);
                    dump(step + " driver typed the code '" + code + "' and pressed OK; toast: "
                            + (ShadowToast.showedToast(done) ? done : ShadowToast.showedToast(failed) ? failed : "none"));
                    return false;
                }
                click(R.id.handleManualSettings, step + " driver opens the manual settings");
                return destination().equals("preferencesFragment");
            case "preferencesFragment":
                Fragment host = navHost().getChildFragmentManager().getPrimaryNavigationFragment();
                PreferenceFragmentCompat list = (PreferenceFragmentCompat) host.getChildFragmentManager().findFragmentById(R.id.settings);
                String[][] values = {{"mainServer", "127.0.0.1"}, {"mainPort", "" + serverPort}, {"webport", "" + webPort},
                        {"login", LOGIN}, {"password", "wrong7"}, {"password", PASSWORD}};
                for (String[] kv : values) {
                    EditTextPreference p = list.findPreference(kv[0]);
                    // what the preference's edit dialog does on OK
                    if (p.callChangeListener(kv[1])) p.setText(kv[1]);
                    idle(200);
                    // the driver sees the wrong password refused before correcting it
                    if (kv[1].equals("wrong7")) waitFor(() -> { idle(100); return notified("Wrong login or password"); }, 5_000);
                }
                // the driver waits a moment before leaving the screen: the service logs in meanwhile, and the
                // settings it stores from the server's answers reach this screen's listener while it is shown
                waitFor(() -> { idle(100); return loggedIn(); }, 15_000);
                idle(1000);
                dump(step + " driver typed server, port, web port, login, a wrong password and then the right one into the settings screen");
                a.onBackPressed();
                idle(300);
                dump(step + " driver presses back");
                return false;
            case "permissionsFragment":
                click(R.id.okButton, step + " driver presses OK on the permission explanation");
                ShadowActivity.IntentForResult dialog = shadowOf(a).getNextStartedActivityForResult();
                if (dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) return false;
                // host: the system permission dialog, the driver taps Allow; its answer comes back through the
                // activity's permission-request result path, which also ends the pending request
                String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(app).grantPermissions(names);
                shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                idle(300);
                dump(step + " host: system dialog, driver allowed " + String.join(",", names) + " (one OK for it)");
                return true;
            case "overlayPermissionFragment":
                click(R.id.cancelButton, step + " driver declines the overlay request (the screen's cancel button)");
                return false;
            case "statusPanelFragment":
                // SID and the driver's name (in the drawer) come from the stand-in server through the service
                click(R.id.topStatusMenuButton, step + " driver opens the drawer (the ☰ button)");
                waitFor(() -> { idle(100); return loggedIn() && shows("Driver " + LOGIN); }, 15_000);
                statusPanelShown = shows("Driver " + LOGIN);
                dump(step + " status panel (SID " + (logHas(">> $SID") ? "answered" : "not answered") + ")");
                // -Dapp.script=FILE: the dispatcher types the file's lines on the server's console (e.g. an ORDJSON
                // order offer), after the driver has tapped -Dapp.open=LABEL (a main-menu or drawer entry) if given;
                // a line starting with '>' is the driver's (see drive)
                if (script.isEmpty()) return false;
                List<String> lines = scriptLines();
                if (!open.isEmpty()) lines.addAll(0, List.of("> tap Main menu", "> tap " + open));
                boolean sent = false;
                for (String line : lines) {
                    boolean driver = line.startsWith(">");
                    if (driver && sent) settled(step + " after the server's script lines");
                    if (driver) drive(line.substring(1).trim(), step);
                    else console.println(line);
                    sent = !driver;
                }
                if (sent) settled(step + " after the server's script lines");
                return false;
            default:
                idle(300);
                String now = destination();
                if (!now.equals(dest)) dump(step + " moved on");
                return !now.equals(dest);
        }
    }

    void launch(String step) {
        say("=== " + step);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("host: launcher intent from the manifest -> " + launcher.getComponent().getClassName());
        Intent svc = new Intent(app, SkatService.class);
        if (sc == null) {
            // host: the service MainActivity starts and binds in onCreate; its binder goes to the activity's connection
            sc = Robolectric.buildService(SkatService.class, svc).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), sc.get().onBind(svc));
        }
        ac = Robolectric.buildActivity(MainActivity.class, launcher).create();
        startServices();
        ac.start().postCreate(null).resume().visible().topActivityResumed(true);
        startServices();
        idle(300);
        dump(step + ": first screen");
    }

    /** host: startForegroundService/startService reach the service's onStartCommand */
    void startServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SkatService.class.getName().equals(i.getComponent().getClassName())) sc.withIntent(i).startCommand(0, ++startId);
        }
    }

    void waitForCheck(String step) {
        waitFor(() -> { idle(50); return ac.get().isFinishing(); }, 5_000);
        dump(step + " after MainActivity's checks ran (closing: " + ac.get().isFinishing() + ")");
    }

    /** host: a closed activity is destroyed; a service that was stopped and has no client is destroyed too */
    void close() {
        boolean finishing = ac.get().isFinishing();
        if (finishing) ac.pause().stop().destroy();
        boolean stopped = false;
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped = true;
        if (stopped && sc != null) {
            try {
                sc.destroy();
            } catch (RuntimeException e) {
                say("host: SkatService.onDestroy threw " + e);
            }
            sc = null;
        }
        idle(100);
        say("host: activity " + (finishing ? "destroyed" : "left running") + ", service " + (stopped ? "stopped and destroyed" : "kept"));
    }

    void click(int id, String what) {
        Fragment host = navHost().getChildFragmentManager().getPrimaryNavigationFragment();
        View v = host != null && host.getView() != null ? host.getView().findViewById(id) : null;
        if (v == null) v = ac.get().findViewById(id);
        v.performClick();
        idle(300);
        dump(what);
    }

    /**
     * A driver's line of the script: "tap TEXT" (the shown view with that text, or the clickable view or list row
     * holding it, in the top window first; a drawer entry after opening the drawer with ☰), "wait N" (seconds: the
     * device's clock and the main looper go on together, so timers run), "type TEXT" (into the shown EditText that
     * has focus, or else the first one), "back" (the key, to the top window), "home" (the activity goes to the
     * background: pause, stop) and "return" (back to it: restart, resume). The screen is printed once it settles.
     */
    void drive(String action, String step) {
        String arg = action.replaceFirst("^\\S+ ?", "");
        switch (action.split(" ")[0]) {
            case "tap":
                Predicate<View> label = v -> v instanceof TextView && arg.contentEquals(((TextView) v).getText());
                if (find(label) == null) click(R.id.topStatusMenuButton, step + " driver opens the drawer (the ☰ button)");
                View v = find(label);
                assertTrue("no shown view reads " + arg, v != null);
                while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
                if (v.isClickable() || !(v.getParent() instanceof AdapterView)) {
                    v.performClick();
                } else {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                break;
            case "wait":
                // the looper's clock follows the real one (Robolectric's frames may also move it, while a view animates)
                for (long t0 = System.currentTimeMillis(), u0 = SystemClock.uptimeMillis(), now; (now = System.currentTimeMillis() - t0) < 1000 * Long.parseLong(arg); )
                    idle(Math.max(0, u0 + now - SystemClock.uptimeMillis()));
                break;
            case "type":
                View field = find(f -> f instanceof EditText && f.isFocused());
                ((EditText) (field != null ? field : find(f -> f instanceof EditText))).setText(arg);
                break;
            case "back":
                // host: the key goes to the top window, a dialog or else the activity
                View top = windows().get(windows().size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "home":
                ac.pause().stop();
                break;
            case "return":
                ac.restart().resume();
                startServices();
                break;
            default:
                throw new IllegalArgumentException("unknown driver action: " + action);
        }
        settled(step + " driver: " + action);
    }

    void settled(String step) {
        settle();
        dump(step);
    }

    /** The app's shown windows, bottom first: the activity, then its dialogs. */
    List<View> windows() {
        List<View> all = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        all.removeIf(w -> !w.isShown());
        return all;
    }

    /** The first shown view that matches, searching the top window first. */
    View find(Predicate<View> match) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), match);
            if (found != null) return found;
        }
        return null;
    }

    View find(View v, Predicate<View> match) {
        if (!v.isShown()) return null;
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    List<String> scriptLines() {
        List<String> lines = new ArrayList<>();
        try {
            for (String l : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) if (!l.isBlank() && !l.startsWith("#")) lines.add(l);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines;
    }

    NavHostFragment navHost() {
        return (NavHostFragment) ac.get().getSupportFragmentManager().findFragmentById(R.id.rootNavHost);
    }

    String destination() {
        NavDestination d = navHost() == null ? null : navHost().getNavController().getCurrentDestination();
        return d == null ? "-" : app.getResources().getResourceEntryName(d.getId());
    }

    void dump(String step) {
        MainActivity a = ac.get();
        System.out.println("--- " + step);
        Fragment top = a.findTopFragment();
        System.out.println("  destination: " + destination() + (top != null ? " / inner: " + top.getClass().getSimpleName() : "")
                + (a.isFinishing() ? "   [activity is closing]" : ""));
        System.out.println("  screen texts: " + texts());
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast() + " (" + toastsSeen + " so far)");
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        png(a.getWindow().getDecorView(), step);
    }

    void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(cut(((TextView) v).getText().toString().replace('\n', ' ')));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String cut(String s) {
        return s.length() > 70 ? s.substring(0, 67) + "..." : s;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) collect(window, texts);
        return texts;
    }

    String words() {
        return texts().toString().replaceAll("[0-9]", "");
    }

    boolean shows(String text) {
        return texts().contains(text);
    }

    /** The app works on its own threads: the driver waits until the screen's words (not its counters) stay the same for 3 s. */
    void settle() {
        String[] seen = {words()};
        long[] since = {System.currentTimeMillis()};
        waitFor(() -> {
            idle(100);
            if (!words().equals(seen[0])) {
                seen[0] = words();
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 3000;
        }, 20_000);
    }

    void png(View root, String step) {
        if (pngFailed) return;
        try {
            if (root.getWidth() == 0) return;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/app-run");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++shots, step.replaceAll("[^A-Za-z0-9]+", "-")));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  png: " + file.getAbsolutePath());
        } catch (Throwable e) {
            pngFailed = true;
            System.out.println("  png: native graphics can't draw here (" + e + "); going on without pictures");
        }
    }

    void idle(long ms) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException e) {
        }
    }

    boolean waitFor(BooleanSupplier ok, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (ok.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return ok.getAsBoolean();
    }

    /** The app has handled its last login: after the server's SID the service sent its post-login requests, $GETPOLYGONS last. */
    boolean loggedIn() {
        synchronized (serverLog) {
            int sid = -1;
            for (int i = 0; i < serverLog.size(); i++) if (serverLog.get(i).contains(">> $SID")) sid = i;
            for (int i = sid + 1; sid >= 0 && i < serverLog.size(); i++) if (serverLog.get(i).contains("<< $GETPOLYGONS")) return true;
        }
        return false;
    }

    boolean notified(String text) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT, ""))) return true;
        }
        return false;
    }

    boolean logHas(String s) {
        synchronized (serverLog) {
            for (String l : serverLog) if (l.contains(s)) return true;
        }
        return false;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void say(String s) {
        System.out.println(s);
    }
}
