/*
 * Base for the app's screen fragments, sharing the remote service binding, credentials, server
 * address and navigation helpers. onAttach takes the service reference from a parent BaseFragment
 * or from the BaseActivity. onPause drops it through setService(null), and onResume restores it
 * from the activity. Subclasses react through the onServiceReady and onServiceDisconnected hooks.
 * onCreate loads prefs, so it must have run before credentials or the server fallback are read.
 * The activity helpers do nothing when the fragment is not attached to a BaseActivity.
 */
package su.zenlebex.client258_XanDriver.foreground;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import java.util.List;
import java.util.Objects;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.RemoteEventClient;
import su.zenlebex.client258_XanDriver.model.Server;
import su.zenlebex.client258_XanDriver.service.ISkatService;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.CryptoUtils;
import su.zenlebex.client258_XanDriver.util.LocaleManager;

public abstract class BaseFragment extends Fragment {

    public BaseActivity activity;
    public NavController navController;

    public ISkatService service;
    protected RemoteEventClient serviceEvents;

    public SharedPreferences prefs;
    private String login;
    private String password;

    /**
     * When the "asklogin" preference is true, both values start as empty strings. If either one is
     * empty and a service is bound, the pair from the service replaces both: login at index 0,
     * password at index 1 after trimming. A RemoteException leaves the preference values in place.
     */
    private void loadCredentials() {
        login = prefs.getBoolean("asklogin", false) ? "" : prefs.getString("login", "");
        password = prefs.getBoolean("asklogin", false) ? "" : CryptoUtils.getStoredPassword(prefs);
        if(service != null && (CommonUtils.isEmpty(login) || CommonUtils.isEmpty(password))) {
            try {
                List<String> authPair = service.getCredentials();
                login = authPair.get(0);
                password = authPair.get(1).trim();
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null argument means disconnect. onServiceDisconnected runs before the field is cleared, so
     * subclasses still see the old reference there. onServiceReady runs only while the fragment
     * has a context. serviceEvents is created in onAttach and must exist before this is called.
     */
    protected void setService(ISkatService service) {
        if(service == null) onServiceDisconnected();
        this.service = service;
        serviceEvents.setService(service);
        if(service != null) {
            if(getContext() != null) {
                onServiceReady();
            }
        }
    }
    /**
     * Returns true when bound. Otherwise it toasts and returns false; a detached fragment skips
     * the toast because requireContext throws IllegalStateException.
     */
    public boolean checkServiceAvailable() {
        if(service != null) return true;

        try {
            Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        } catch(IllegalStateException ignored) {}
        return false;
    }

    /**
     * Passes the runnable to the activity's runWhenServiceReady. It is dropped silently when no
     * BaseActivity is attached.
     */
    public void runOnActivity(Runnable runnable) {
        BaseActivity activity = this.activity;
        if(activity == null) return;
        activity.runWhenServiceReady(runnable);
    }

    public void showActivityLoading() {
        BaseActivity activity = this.activity;
        if(activity == null) return;
        activity.showLoading();
    }

    public void hideActivityLoading() {
        BaseActivity activity = this.activity;
        if(activity == null) return;
        activity.hideLoading();
    }

    public void openDrawer() {
        Activity activity = getActivity();
        if(activity == null) return;
        // The activity's view with id window is used as a DrawerLayout and is not null-checked.
        DrawerLayout drawerLayout = activity.findViewById(R.id.window);
        drawerLayout.open();
    }

    public void closeDrawer() {
        Activity activity = getActivity();
        if(activity == null) return;
        DrawerLayout drawerLayout = activity.findViewById(R.id.window);
        drawerLayout.close();
    }

    /**
     * Credentials load lazily: the first call with a null field runs loadCredentials, which fills
     * both login and password. Afterwards the cached value is returned, even if the preferences
     * change.
     */
    protected String getPassword() {
        if(password == null) loadCredentials();
        return password;
    }

    protected String getLogin() {
        if(login == null) loadCredentials();
        return login;
    }

    /**
     * The service is asked first. A RemoteException, or a NullPointerException when no service is
     * bound, falls through to a server titled "main" built from preferences. The port comes from
     * "mainPort": "8080" becomes 8080, and a non-numeric value such as "abc" falls back to 1050.
     */
    public Server getServer() {
        try {
            return service.getServer();
        } catch(RemoteException e) {
            e.printStackTrace();
        } catch(NullPointerException e) {
            CrashlyticsLogger.logWarning("BaseFragment", "Not connected to service, getting server from preferences");
        }

        Server server = new Server();
        server.setTitle("main");
        server.setHost(prefs.getString("mainServer", ""));
        int port;
        try {
            port = Integer.parseInt(Objects.requireNonNull(prefs.getString("mainPort", "1050")));
        } catch(NumberFormatException e) {
            port = 1050;
        }
        server.setPort(port);
        return server;
    }
    public String getBaseUrl() {
        return String.format(
            "http://%s:%s",
            getServer().getHost(),
            prefs.getString("webport", "80")
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A new event client is created on every attach, before the inherited service is handed to
        // it. setService relies on this field being non-null.
        serviceEvents = new RemoteEventClient(context);
        Fragment parentFragment = getParentFragment();
        if(parentFragment instanceof BaseFragment) {
            service = ((BaseFragment) parentFragment).service;
            serviceEvents.setService(service);
        } else {
            if(parentFragment instanceof NavHostFragment) {
                service = ((BaseActivity) parentFragment.requireActivity()).service;
                serviceEvents.setService(service);
            }
        }

        // activity is set only for BaseActivity hosts; the drawer-free helpers check it for null.
        FragmentActivity parentActivity = getActivity();
        if(parentActivity instanceof BaseActivity) {
            activity = (BaseActivity) parentActivity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences and locale are applied before super.onCreate. prefs must be set here before
        // any credential or server lookup uses it.
        prefs = App.getPreferences(getContext());
        LocaleManager.setLanguage(requireContext(),
            prefs.getString("locale", LocaleManager.resolveLanguage(requireContext()))
        );
        super.onCreate(savedInstanceState);

        navController = NavHostFragment.findNavController(this);
        // A service inherited in onAttach fires onServiceReady here. The resume path calls
        // setService, which fires onServiceReady again, so the hook can run twice during one
        // start.
        if(service != null) {
            onServiceReady();
        }
    }

    @Override
    public void onPause() {
        // The event client disconnects first. setService(null) then fires onServiceDisconnected
        // and clears the reference on both this fragment and serviceEvents.
        serviceEvents.disconnect();
        setService(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The service is restored from the activity. If the activity is not bound yet, service
        // stays null until setService is called again.
        BaseActivity activity = this.activity;
        if(activity != null) {
            ISkatService service = activity.service;
            if(service != null) {
                setService(service);
            }
        }
    }

    /**
     * An IllegalArgumentException from the controller, for instance an action not reachable from
     * the current destination, is logged and swallowed, so the current screen stays shown. The
     * other two overloads do the same.
     */
    protected void navigateTo(int id) {
        try {
            navController.navigate(id);
        } catch(IllegalArgumentException e) {
            CrashlyticsLogger.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void navigateTo(int id, Bundle args) {
        try {
            navController.navigate(id, args);
        } catch(IllegalArgumentException e) {
            CrashlyticsLogger.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void navigateTo(int id, Bundle args, NavOptions navigateOptions) {
        try {
            navController.navigate(id, args, navigateOptions);
        } catch(IllegalArgumentException e) {
            CrashlyticsLogger.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void onServiceReady() {}
    protected void onServiceDisconnected() {}
}
