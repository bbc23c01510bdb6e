/*
 * Base activity that starts and binds SkatService, keeps the resulting ISkatService and passes it
 * to every BaseFragment in its fragment tree. Work that needs the service goes through
 * runWhenServiceReady, which queues it until the connection callback drains the queue. An
 * unexpected disconnect clears the service and schedules a reconnect after five seconds, unless
 * disconnectService set userDisconnected. onCreate applies the saved locale and theme before
 * super.onCreate, then watches those preferences to recreate and connects. onPause drops event
 * subscriptions, while finish and onDestroy unbind.
 */
package su.zenlebex.client258_XanDriver.foreground;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.event.RemoteEventClient;
import su.zenlebex.client258_XanDriver.service.ISkatService;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.LocaleManager;
import su.zenlebex.client258_XanDriver.util.ThemeUtils;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Tasks waiting for the service; onServiceBound runs and clears them under this list's own
     * lock.
     */
    final private List<Runnable> pendingActions = new ArrayList<>();

    /**
     * True from connectService until the connection callback finishes; while set,
     * runWhenServiceReady queues work even if service is non-null.
     */
    protected boolean connecting;

    protected ISkatService service;

    protected SharedPreferences prefs;

    protected RemoteEventClient eventClient;
    /**
     * Set by disconnectService to suppress the automatic reconnect; connectService clears it.
     */
    protected boolean userDisconnected;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SharedPreferences.OnSharedPreferenceChangeListener listener;


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {
            CrashlyticsLogger.logDebug("BaseActivity", "Connected to service");
            service = ISkatService.Stub.asInterface(obj);
            // The event client gets the interface before onServiceBound, so queued tasks can
            // subscribe to events.
            eventClient.setService(service);

            onServiceBound();
            connecting = false;
        }

        private void retryConnect() {
            connectService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CrashlyticsLogger.logDebug("BaseActivity", "Disconnected from service");
            service = null;
            connecting = false;

            onServiceUnbound();

            // Retries through connectService after 5000 ms; if a service is set again by then,
            // that call returns at once.
            if (!userDisconnected)
                handler.postDelayed(this::retryConnect, 5000);
        }
    };

    /**
     * Find all service dependent fragments recursively to propagate service access
     */
    private void propagateService(List<Fragment> fragments, ISkatService service) {
        // Depth-first search. A BaseFragment gets the service and its children are searched; a
        // NavHostFragment is only passed through to reach its hosted fragments; any other fragment
        // and its children are skipped.
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                BaseFragment f = ((BaseFragment) fragment);
                f.setService(service);
                propagateService(f.getChildFragmentManager().getFragments(), service);
            } else if (fragment instanceof NavHostFragment) {
                propagateService(fragment.getChildFragmentManager().getFragments(), service);
            }
        }
    }

    private void applyOrientation(Configuration newConfig) {
        // By default the user's rotation setting decides. A "port" preference locks to sensor
        // portrait and "alb" to sensor landscape; any other value keeps the default.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;

        String orientationMode = prefs.getString("screen_orientation", "auto");
        if ("port".equals(orientationMode)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if ("alb".equals(orientationMode)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        // The orientation is requested only when it differs, so a resume with an unchanged
        // preference makes no call.
        if (getRequestedOrientation() != orientation) {
            try{
                CrashlyticsLogger.logDebug("BaseActivity", "Set orientation to "+orientation);
                setRequestedOrientation(orientation);
            } catch (IllegalStateException e) {
                // the orientation can't be changed in the current state; ignored
            }
        }
    }

    protected void onServiceBound() {
        propagateService(getSupportFragmentManager().getFragments(), service);

        synchronized (pendingActions) {
            // The index loop re-reads size each time. A task that calls runWhenServiceReady is
            // still queued, because connecting is true, and runs in this same pass, since the
            // monitor is reentrant for this thread.
            for (int i = 0; i < pendingActions.size(); i++) {
                Runnable action = pendingActions.get(i);
                try {
                    action.run();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            pendingActions.clear();
        }
    }

    protected void onServiceUnbound() {
        // Passing null clears the service from every reachable BaseFragment.
        propagateService(getSupportFragmentManager().getFragments(), null);
    }

    public void startTaskStack(@NonNull TaskStackBuilder task) {
        // Finishing first also unbinds through finish; each intent of the stack then starts with
        // the transition animation turned off.
        this.finish();

        for (Intent intent: task.getIntents()) {
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    protected void runWhenServiceReady(@NonNull Runnable task) {
        // Runs immediately only when bound and not mid-connection; otherwise it waits for
        // onServiceBound.
        if (connecting || service == null) {
            synchronized (pendingActions) {
                pendingActions.add(task);
            }
        } else {
            task.run();
        }
    }

    public void connectService() {
        // When already bound there is nothing to do.
        if(service != null) return;

        userDisconnected = false;

        connecting = true;

        Intent intent = new Intent(this, SkatService.class);

        // From Android O a service started from the app must be started as a foreground service.
        // Binding afterwards delivers the interface to serviceConnection.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void disconnectService() {
        userDisconnected = true;
        connecting = false;

        try {
            // unbindService throws IllegalArgumentException when this connection is not bound; the
            // catch then calls onServiceUnbound directly so fragments still lose their reference.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e){
            onServiceUnbound();
        }
    }

    @Override
    public void finish() {
        disconnectService();
        super.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Created first so serviceConnection can hand it the service as soon as binding completes.
        eventClient = new RemoteEventClient(this);

        prefs = App.getPreferences(this);
        // The language is set before super.onCreate, so resources the framework loads use it; with
        // no saved locale, LocaleManager.resolveLanguage supplies the default.
        LocaleManager.setLanguage(this, prefs.getString("locale", LocaleManager.resolveLanguage(this)));

        Resources.Theme systemTheme = getTheme();
        Resources.Theme userSettingsTheme = ThemeUtils.getSystemTheme();
        int theme1 = ThemeUtils.getThemeMode(systemTheme);
        int theme2 = ThemeUtils.getThemeMode(userSettingsTheme);
        // When the two reported theme modes differ, the theme is swapped on both the application
        // and the activity, before super.onCreate so views inflate with it.
        if (theme2 != theme1) {
            getApplication().setTheme(ThemeUtils.getThemeResource(this));
            setTheme(ThemeUtils.getThemeResource(this));
        }

        super.onCreate(savedInstanceState);

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                // A locale change reapplies the language and recreates; a theme change only
                // recreates, and onCreate picks the new theme.
                if (key.equals("locale")) {
                    LocaleManager.setLanguage(BaseActivity.this,sharedPreferences.getString("locale", LocaleManager.resolveLanguage(BaseActivity.this)));
                    recreate();
                } else if (key.equals("theme")) {
                    recreate();
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(listener);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        connectService();
    }

    @Override
    protected void onDestroy() {
        disconnectService();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        //отписываемся от событий службы
        eventClient.disconnect();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applyOrientation(getResources().getConfiguration());
    }

    /**
     * Created lazily by the first showLoading and reused afterwards; hideLoading before that does
     * nothing.
     */
    private ProgressBar loadingView;

    public void showLoading() {
        if (loadingView == null) {
            loadingView = new ProgressBar(this);
            addContentView(loadingView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (loadingView != null) loadingView.setVisibility(View.GONE);
    }

    public void exitApp() {
        exitAppWithMessage(null);
    }

    public void exitAppWithMessage(String exitMsg) {

        if(exitMsg != null) {
            Toast.makeText(this, exitMsg, Toast.LENGTH_LONG).show();
        }

        // Asks the service to shut down and then stops it. Any exception there is only logged, and
        // the task and every activity in the affinity are closed regardless.
        try {
            if(service != null) {
                service.shutdown();
            }

            Intent stopServiceIntent = new Intent(this, SkatService.class);
            stopService(stopServiceIntent);
        } catch(Exception e) {
            CrashlyticsLogger.logDebug("BaseActivity", "Служба еще не запущена");
        }

        finishAndRemoveTask();
        finishAffinity();
    }
}
