/*
 * Holds a text view and a map view of the same route in one frame, showing one and hiding the
 * other. Every setter forwards to both children, so whichever one is shown is already current when
 * a tap switches. The map view's visibility is the only toggle state.
 */
package su.zenlebex.client258_XanDriver.ui.widgets.route;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import su.zenlebex.client258_XanDriver.model.Place;

/**
 * The order's route shown either as text (TextRouteView) or on the map (MapRouteView); a tap
 * switches between the two, setToggled(true) shows the map.
 */
public class RouteToggleView extends FrameLayout {
    private final TextRouteView textRouteView;
    private final MapRouteView mapRouteView;

    public RouteToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textRouteView = new TextRouteView(context, null);
        mapRouteView = new MapRouteView(context, null);
        addView(textRouteView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The map is added second and fills the frame, while the text only wraps its content.
        // setToggled keeps exactly one of them visible.
        addView(mapRouteView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The next state is read from the map's visibility, so a tap flips whatever setToggled
        // last chose.
        setOnClickListener(v -> setToggled(mapRouteView.getVisibility() != View.VISIBLE));
        setToggled(false);
    }

    public void setToggled(boolean toggled) {
        mapRouteView.setVisibility(toggled ? View.VISIBLE : View.GONE);
        textRouteView.setVisibility(toggled ? View.GONE : View.VISIBLE);
    }

    public void setSrc(Place place) {
        textRouteView.setSrc(place);
        mapRouteView.setSrc(place);
    }

    public void setDst(Place place) {
        textRouteView.setDst(place);
        mapRouteView.setDst(place);
    }

    public void setWaypoints(List<Place> points) {
        textRouteView.setWaypoints(points);
        mapRouteView.setWaypoints(points);
    }

    public void setCurrentPosition(double lat, double lon, double bearing) {
        // BaseOrderFragment passes latitude first; TextRouteView (RouteHost) takes longitude first.
        textRouteView.setPosition(lon, lat, bearing);
        // MapRouteView keeps the latitude-first order.
        mapRouteView.setPosition(lat, lon, bearing);
    }
}
