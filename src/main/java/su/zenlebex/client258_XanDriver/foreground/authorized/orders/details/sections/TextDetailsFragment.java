/*
 * Builds the text page of the order details: a text route view plus two nested sections, client
 * info and comments, placed in the R.id.client and R.id.comment containers. Sections restored by
 * the child manager are reused, new ones get the order as their argument, and all additions go out
 * in a single transaction. While the fragment is resumed, position events from the service update
 * the route view.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.ui.widgets.route.TextRouteView;

public class TextDetailsFragment extends DetailsSectionFragment {

    ClientDetailsFragment clientFragment;
    CommentDetailsFragment commentFragment;
    TextRouteView routeView;

    @Override
    public void updateViews() {
        if (routeView == null || order == null)
            return;

        // Cleared first so that parts of the previous order's route do not remain.
        routeView.clearRoute();

        if (order.hasFrom())
            routeView.setSrc(order.getFrom());

        if (order.hasTo())
            routeView.setDst(order.getTo());

        routeView.setWaypoints(order.getWaypoints());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details_text, container, false);

        FragmentTransaction fm = getChildFragmentManager().beginTransaction();

        // Looking the section up by its container id first avoids adding a second copy after
        // re-creation.
        clientFragment = (ClientDetailsFragment) getChildFragmentManager().findFragmentById(R.id.client);
        if (clientFragment == null) {
            clientFragment = new ClientDetailsFragment();

            Bundle args = new Bundle();
            args.putParcelable("order", order);
            clientFragment.setArguments(args);

            fm.add(R.id.client, clientFragment);
        }

        commentFragment = (CommentDetailsFragment) getChildFragmentManager().findFragmentById(R.id.comment);
        if (commentFragment == null) {
            commentFragment = new CommentDetailsFragment();

            Bundle args = new Bundle();
            args.putParcelable("order", order);
            commentFragment.setArguments(args);

            fm.add(R.id.comment, commentFragment);
        }

        routeView = rootView.findViewById(R.id.textRouteView);

        // The nested sections fill themselves in their own onCreateView, so only the route is
        // filled here.
        updateViews();

        // The commit is asynchronous, so the nested sections are attached after this method
        // returns.
        fm.commit();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Each event carries latitude, longitude and bearing; the callback ignores events
                // while the route view is not set.
                serviceEvents.listen("SkatServiceState", 7, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        if (routeView == null)
                            return;

                        double lat = resultData.getDouble("latitude");
                        double lon = resultData.getDouble("longitude");
                        double brng = resultData.getDouble("bearing");

                        routeView.setPosition(lon, lat, brng);
                    }
                });
            }
        });
    }
}
