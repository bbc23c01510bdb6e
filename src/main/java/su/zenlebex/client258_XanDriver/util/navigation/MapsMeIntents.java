/*
 * Builds the Intent that asks an external map app either to show a single point or to plan a
 * driving route. createIntent is the only public entry: it calls buildUrl, which picks one of two
 * URL forms depending on whether a start Location is given, then wraps the URL with fixed request
 * extras and the caller's ApplicationInfo. appendParam and isValidZoom serve only the point form,
 * and buildBackUrl supplies that form's return address. All state is constant, so nothing is kept
 * between calls.
 */
package su.zenlebex.client258_XanDriver.util.navigation;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.util.Locale;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class MapsMeIntents {

    private static final String SCHEME = "mapswithme";

    private static final String ROUTE_SCHEME = "mapsme";

    private static final String HOST_MAP = "map";

    private static final String HOST_ROUTE = "route";

    /**
     * An API version.
     */
    private static final String PARAM_VERSION = "v";

    /**
     * An URL for back button that will redirect user to an 3-rd party application.
     */
    private static final String PARAM_BACK_URL = "backurl";

    /**
     * An optional zoom level of map.
     */
    private static final String PARAM_ZOOM_LEVEL = "z";

    /**
     * Routing type
     */
    private static final String PARAM_ROUTING_TYPE = "type";

    private static final String MWM_API_REQUEST_ACTION = "com.mapswithme.maps.api.request";

    private static final String EXTRA_PREFIX = "com.mapswithme.maps.api.";

    /**
     * The API URL.
     */
    private static final String EXTRA_URL = EXTRA_PREFIX + "url";

    /**
     * API title for the place.
     */
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "title";

    private static final String EXTRA_RETURN_ON_BALLOON_CLICK = EXTRA_PREFIX
            + "return_on_balloon_click";

    private static final String EXTRA_SHOW_MESSAGE_ON_POINT_PICKING = EXTRA_PREFIX
            + "pick_point";

    private static final String EXTRA_DEBUG_HAS_PEN_INTENT = EXTRA_PREFIX
            + "has_pen_intent";
    /**
     * An ApplicationInfo object of caller application.
     */
    private static final String EXTRA_CALLER_APP_INFO = EXTRA_PREFIX + "caller_app_info";
    /**
     * An api version of Mapswithme's MWMApi framework.
     */
    private static final String EXTRA_API_VERSION = EXTRA_PREFIX + "version";

    private static final int API_VERSION = 1;

    /**
     * Appends "name=value&" with the value percent-encoded by Uri.encode, or nothing when the
     * value is null. The trailing ampersand lets the next parameter be appended right after it.
     * Returns the same builder so calls can be chained.
     */
    private static StringBuilder appendParam(final StringBuilder url, final String paramName,
                                             final String paramValue) {
        if (paramValue != null) {
            url.append(paramName).append("=").append(Uri.encode(paramValue)).append("&");
        }

        return url;
    }

    private static boolean isValidZoom(final double zoom) {
        // Accepts zoom levels 1 through 19 inclusive; any other value, such as -1, means the zoom
        // parameter is left out.
        return ((zoom >= 1) && (zoom <= 19));
    }

    private static StringBuilder buildUrl(Context context, Location from, Place to) {
        final int ver = API_VERSION;
        // Fixed at -1, so isValidZoom rejects it and no zoom parameter is ever written.
        final double zoom = -1;

        StringBuilder builder;

        if (from == null) {
            builder = new StringBuilder()
                    .append(SCHEME).append("://")
                    .append(HOST_MAP)
                    .append("?");

            builder
                    .append(PARAM_VERSION)
                    .append('=')
                    .append(ver)
                    .append('&');

            builder
                    .append(PARAM_BACK_URL)
                    .append('=')
                    .append(buildBackUrl(context))
                    .append('&');

            appendParam(builder, PARAM_ZOOM_LEVEL, isValidZoom(zoom) ? String.valueOf(zoom)
                    : null);

            // Locale.US keeps the decimal separator a dot. A comma locale would turn 55.75 into
            // 55,750000 and break the lat,lon pair.
            builder.append("ll=").append(String.format(Locale.US, "%f,%f", to.getLatitude(), to.getLongitude()));
        } else {
            // The destination label falls back from the place's toString to its name and then to a
            // localized placeholder, so daddr is never empty.
            String toAddress = to.toString();
            if (CommonUtils.isEmpty(toAddress) && !CommonUtils.isEmpty(to.getName())) {
                toAddress = to.getName();
            }
            if (CommonUtils.isEmpty(toAddress)) {
                toAddress = context.getString(R.string.point_has_coordinates_only);
            }

            builder = new StringBuilder()
                    .append(ROUTE_SCHEME).append("://")
                    .append(HOST_ROUTE)
                    .append("?");

            // The format string carries the ampersand itself because the coordinates go in
            // unencoded without appendParam. The full form is
            // sll=lat,lon&saddr=...&dll=lat,lon&daddr=...&type=vehicle.
            builder.append("sll=").append(String.format(Locale.US, "%f,%f&", from.getLatitude(), from.getLongitude()));
            builder.append("saddr=").append(Uri.encode(context.getString(R.string.my_location))).append("&");

            builder.append("dll=").append(String.format(Locale.US, "%f,%f&", to.getLatitude(), to.getLongitude()));
            builder.append("daddr=").append(Uri.encode(toAddress)).append("&");

            builder.append(PARAM_ROUTING_TYPE).append("=").append("vehicle");

        }
        return builder;
    }

    private static String buildBackUrl(Context context) {
        // The back URL is the scheme, then ".client.", then this app's package name, and it is
        // inserted into the map URL unencoded.
        return SCHEME + ".client." + context.getPackageName();
    }

    public static Intent createIntent(Context context, Location from, Place to) {
        final Intent intent = new Intent(MWM_API_REQUEST_ACTION);

        // The URL is logged before it is attached, so the logged text matches what the map app
        // receives.
        final String url = buildUrl(context, from, to).toString();
        CrashlyticsLogger.logInfo("MapsMeUtils", "Run navigator with url " + url);

        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, "");
        intent.putExtra(EXTRA_RETURN_ON_BALLOON_CLICK, false);
        intent.putExtra(EXTRA_SHOW_MESSAGE_ON_POINT_PICKING, false);
        intent.putExtra(EXTRA_DEBUG_HAS_PEN_INTENT, false);
        // All extras except the URL and the ApplicationInfo are constants.
        intent.putExtra(EXTRA_CALLER_APP_INFO, context.getApplicationInfo());
        intent.putExtra(EXTRA_API_VERSION, 1);

        return intent;
    }
}
