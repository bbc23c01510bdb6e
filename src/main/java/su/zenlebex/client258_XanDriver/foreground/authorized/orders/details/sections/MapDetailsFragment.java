/*
 * Draws the order's route on a map view, with pickup, destination and waypoints, and moves a
 * position marker from service events while the fragment is resumed. updateViews rebuilds the
 * route from scratch and is called on view creation and on each new order.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.ui.widgets.route.MapRouteView;

public class MapDetailsFragment extends DetailsSectionFragment {
    MapRouteView mapView;

    @Override
    public void updateViews() {
        if (mapView == null || order == null)
            return;

        // Clearing first keeps an old pickup or destination from staying when the new order lacks
        // one.
        mapView.clearRoute();

        if (order.hasFrom())
            mapView.setSrc(order.getFrom());

        if (order.hasTo())
            mapView.setDst(order.getTo());

        mapView.setWaypoints(order.getWaypoints());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details_map, container, false);
        mapView = rootView.findViewById(R.id.mapRouteView);

        updateViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Registered again on each resume through runOnActivity; the callback reads
                // latitude, longitude and bearing from the result, and any missing key comes back
                // as 0.0.
                serviceEvents.listen("SkatServiceState", 7, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        if (mapView == null)
                            return;

                        double lat = resultData.getDouble("latitude");
                        double lon = resultData.getDouble("longitude");
                        double brng = resultData.getDouble("bearing");

                        mapView.setPosition(lat, lon, brng);
                    }
                });
            }
        });
    }
}
