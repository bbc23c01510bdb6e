/*
 * Shows the cars in one region, whose id comes from the "regionId" fragment argument, and fills
 * the list from a remote service callback. refreshCars clears the adapter and asks the service for
 * that region's cars. The answer comes back through carsListener, which drops replies for other
 * regions and posts the update to the main thread. The listener is registered when the service
 * becomes ready and unregistered when it disconnects. refreshCars runs from onCreate, onCreateView
 * and onServiceReady, but it only acts once the service, the region id and the view all exist.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.service.RegionCarsCallback;

public class DistrictCarsFragment extends BaseFragment {
    Handler handler;
    View rootView;
    Integer regionId;
    ArrayAdapter<String> carsAdapter;
    /**
     * Remote callback object built in createListener, which onCreate calls before the service can
     * be asked to register it.
     */
    RegionCarsCallback.Stub carsListener;


    public void createListener() {
        carsListener = new RegionCarsCallback.Stub() {
            @Override
            public void onRegionCars(final int regionId, final List<String> carList) {
                // The service may report cars for any region, and only replies for the region this
                // fragment shows reach the list.
                if (regionId != DistrictCarsFragment.this.regionId)
                    return;

                // Binder callbacks arrive off the UI thread, so the adapter changes are posted to
                // the main-looper handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        carsAdapter.clear();
                        carsAdapter.addAll(carList);
                    }
                });
            }
        };
    }

    /**
     * This guard lets the method be called from any lifecycle step. It requests cars only once the
     * service is bound, the region is read and onCreateView has built the adapter, and a later
     * call repeats the request if an earlier one returned here.
     */
    public void refreshCars() {
        if (service == null || regionId == null || rootView == null)
            return;

        // 1. Очищаем список машин
        carsAdapter.clear();

        try {
            // The cars are not returned here; they arrive later through carsListener.onRegionCars,
            // which refills the adapter cleared just above.
            service.requestRegionCars(regionId);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }


    // События BaseFragment

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The handler and listener are created first, so they are set before the base class's
        // onCreate runs.
        handler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);

        // 1. Читаем id района
        Bundle args = getArguments();
        // A missing key yields 0 as the region id.
        regionId = args.getInt("regionId", 0);

        // 2. Очищаем список машин
        refreshCars();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_district_cars, container, false);

        carsAdapter = new ArrayAdapter<String>(requireContext(), R.layout.item_list_string);
        ListView list = rootView.findViewById(R.id.regionCarsList);
        list.setEmptyView(rootView.findViewById(R.id.emptyList));
        list.setAdapter(carsAdapter);

        // refreshCars clears carsAdapter, so it can only act after the adapter is created and
        // attached above.
        refreshCars();
        return rootView;
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();

        try {
            service.registerRegionCarsListener(carsListener);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

        // Запрашиваем машины только после включения service
        refreshCars();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        // If the base class has already dropped the service, there is nothing to unregister from.
        if (service == null)
            return;

        try {
            service.unregisterRegionCarsListener(carsListener);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }
}
