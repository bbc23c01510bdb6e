/*
 * Hosts the free-order pages for one region in a tabbed view pager and gets their data from the
 * bound service. requestOrders sends a request packet carrying the region id. The reply arrives on
 * the orders callback, is posted to the main thread and is handed to the pager adapter. A refresh
 * starts when the service becomes ready, on a periodic timer when an update interval is
 * configured, and, if the auto-update flag is set, whenever the service reports a change to this
 * region. The listeners are registered in onServiceReady and removed in onServiceDisconnected.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Region;
import su.zenlebex.client258_XanDriver.service.RegionsCallback;
import su.zenlebex.client258_XanDriver.service.SkatLocationCallback;
import su.zenlebex.client258_XanDriver.service.SkatOrdersCallback;
import su.zenlebex.client258_XanDriver.taxometr.f.PeriodicTask;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.NoSwipeViewPager;

public class FreeOrdersFragment extends BaseFragment {

    FreeOrdersPagerAdapter pagerAdapter;
    NoSwipeViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Region whose orders are shown, taken from the "regionId" argument in onCreate (0 if the
     * argument is absent).
     */
    Integer regionId;
    View rootView;
    AutoUpdateTimer autoUpdateTimer;
    SkatOrdersCallback.Stub orderListener;
    SkatLocationCallback.Stub stateListener;
    RegionsCallback.Stub regionListener;
    Handler mainHandler;

    /**
     * Read from preferences in onCreate before createListeners runs, because createListeners uses
     * it to decide whether a region listener exists.
     */
    boolean autoUpdate = false;
    /**
     * Seconds between timed refreshes. Zero or a value that cannot be parsed turns the timer off.
     */
    int autoUpdateInterval = 0;

    /**
     * Builds the service callbacks. Only the free-order change is handled, and its list is posted
     * through mainHandler so the UI is touched on the main thread. The region listener is created
     * only when autoUpdate is set, which is why later code checks it for null.
     */
    public void createListeners() {
        this.orderListener = new SkatOrdersCallback.Stub() {
            @Override
            public void onOrdersChanged(List<Order> list) {}

            @Override
            public void onFreeOrdersChanged(final List<FreeOrder> orders) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showOrders(orders);
                    }
                });
            }

            @Override
            public void onOrdersCompleted(List<Order> list) {}
        };

        if (autoUpdate) {
            this.regionListener = new RegionsCallback.Stub() {

                @Override
                public void onRegionsLoaded(List<Region> list) {}
                @Override
                public void onRegionsCleared() {}
                @Override
                public void onRegionRemoved(int regionId) {}
                @Override
                public void onRegionSelected(int onPosition, int offPosition) {}
                @Override
                public void onRegionMoved(int id, int newPosition, int oldPosition) {}
                @Override
                public void onRegionUpdated(int regionId, int position) {}

                @Override
                public void onRegionChanged(int regionId, int flag) {
                    // Changes to other regions are ignored.
                    if (regionId != FreeOrdersFragment.this.regionId) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CrashlyticsLogger.logDebug("FreeOrdersFragment", "freeOrdersAutoUpdate");
                            requestOrders();
                        }
                    });
                }
            };
        }
    }

    /**
     * Does nothing until the service is bound and a region is known. For region 12 the packet is
     * "$NFORDS;12". The answer comes back later through onFreeOrdersChanged rather than as a
     * return value.
     */
    public void requestOrders() {
        if (service == null || regionId == null) {
            return;
        }

        try {
            service.sendPacket(String.format(Locale.US, "$NFORDS;%d", regionId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void showOrders(List<FreeOrder> orders) {
        pagerAdapter.updateOrders(orders);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The preferences are read first because createListeners depends on
        // autoUpdate, and mainHandler must exist before any callback can post to it.
        prefs = App.getPreferences(getContext());

        autoUpdate = PrefsReader.readFlag(prefs, "fo_autoupdate");

        String updateInterval = prefs.getString("foUpdateInterval", "0");

        try {
            // A null, empty or non-numeric value falls back to 0.
            autoUpdateInterval = updateInterval != null ? Integer.parseInt(updateInterval) : 0;
        } catch (Exception e) {
            autoUpdateInterval = 0;
        }

        if (autoUpdateInterval > 0) {
            // The interval is in seconds; AutoUpdateTimer multiplies it by 1000, so 30 becomes
            // 30000.
            autoUpdateTimer = new AutoUpdateTimer(autoUpdateInterval, this);
        }

        mainHandler = new Handler(requireContext().getMainLooper());

        this.createListeners();

        regionId = getArguments().getInt("regionId", 0);

        pagerAdapter = new FreeOrdersPagerAdapter(requireContext(), getChildFragmentManager());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_free_orders, container, false);

        viewPager = rootView.findViewById(R.id.freeOrdersViewPager);

        viewPager.setAdapter(pagerAdapter);
        viewPager.disablePage(1);

        tabLayout = rootView.findViewById(R.id.freeOrdersTabLayout);
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onPause() {
        // The timer runs only while the fragment is resumed, so no timed requests go out while it
        // is paused.
        if (autoUpdateTimer != null) {
            autoUpdateTimer.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoUpdateTimer != null) {
            autoUpdateTimer.start(false);
        }
    }

    @Override
    protected void onServiceReady() {
        // Registers the callbacks on the service that is now available, then requests the first
        // list so the pages fill without waiting for the timer or a region change.
        super.onServiceReady();

        try {
            service.registerOrdersListener(orderListener);
            service.registerLocationListener(stateListener);

            if (regionListener != null) {
                service.registerRegionsListener(regionListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        requestOrders();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // The callbacks can only be unregistered while a service reference is still held.
        if (service == null) {
            return;
        }

        try {
            service.unregisterOrdersListener(orderListener);
            service.unregisterLocationListener(stateListener);

            if (regionListener != null) {
                service.unregisterRegionsListener(regionListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the periodic refresh by calling the fragment's requestOrders on each tick. It is
     * started in onResume and stopped in onPause.
     */
    public static class AutoUpdateTimer extends PeriodicTask {

        FreeOrdersFragment fragment;

        public AutoUpdateTimer(int interval, FreeOrdersFragment fragment) {
            super(false, interval * 1000);
            this.fragment = fragment;
        }

        @Override
        public void onTick() {
            // With no fragment there is nothing to refresh, so the task stops itself.
            if (fragment == null) {
                stop();
                return;
            }
            CrashlyticsLogger.logDebug("FreeOrdersFragment", "freeOrdersAutoUpdateTimeout");
            fragment.requestOrders();
        }
    }
}
