/*
 * Launches a route or a map view in whichever external navigator the user has chosen. navigateTo
 * checks the target Place, reads the "navsystem" preference and hands off to startNavigator.
 * startNavigator maps that key to one of the per-app methods, passing the target's latitude and
 * longitude, or the start Location and whole Place for the route form. Most methods build a view
 * or send Intent and catch ActivityNotFoundException to show a short "navigator not available"
 * toast. The AzNav method sends a broadcast instead, and the Waze method falls back to a store
 * page. Yandex routing also depends on a client ID and key kept in shared preferences.
 */
package su.zenlebex.client258_XanDriver.util.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.UrlSigner;

public class NavigatorLauncher {

    /**
     * Строит маршрут в приложении 2ГИС
     *
     * @param context контекст
     * @param lat     широта
     * @param lon     долгота
     */
    public static void navigateTo2Gis(Context context, double lat, double lon) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The path puts longitude before latitude, so a target at 55.75, 37.6 becomes
        // .../to/37.600000,55.750000.
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, "dgis://2gis.ru/routeSearch/rsType/car/to/%f,%f", lon, lat)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.navigator_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Строит маршрут в приложении AzNav
     *
     * @param context контекст
     * @param lat     широта
     * @param lon     долгота
     */
    public static void navigateAzNav(Context context, double lat, double lon) {
        // Coordinates go into the JSON as numbers with six decimals, longitude first.
        // Locale.ENGLISH keeps dots as separators so the JSON stays valid.
        String json = String.format(Locale.ENGLISH, "{\"action\":\"bosch_navigate_to\",\"arguments\":[{\"pt\": {\"lon\": %f, \"lat\": %f}}]}", lon, lat);
        // A random request id is sent with the JSON and logged next to it, so a request can be
        // matched in the logs; the id may be negative.
        Integer i = new Random().nextInt();
        CrashlyticsLogger.logDebug("NavigatorUtils", String.format(Locale.US, "Start AzNav with requestId: %d, json: %s", i, json));
        Intent intent = new Intent("hr.mireo.arthur.api_request");
        intent.setData(Uri.parse("aznav://api?"));
        intent.putExtra("gmid", i);
        intent.putExtra("gmaps", json);
        intent.putExtra("bring_to_foreground", true);
        // This flag lets the broadcast reach the receiving app even while that app is in the
        // stopped state, which would otherwise filter it out.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // A broadcast does not fail when no receiver exists, so unlike the other methods there is
        // no toast path here.
        context.sendBroadcast(intent);
    }

    /**
     * Shared by three package names. The command is addressed to the chosen package through
     * setPackage plus a custom MIME type, so one command format serves all three.
     */
    private static void navigateCityGuide(Context context, String packageName,
                                          double lat, double lon) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
        intent.setPackage(packageName);

        String sLat = String.valueOf(lat);
        sLat = sLat.replace(",", ".");
        String sLon = String.valueOf(lon);
        sLon = sLon.replace(",", ".");

        // The same latitude/longitude pair appears twice, once after setroute and once after view,
        // in that order.
        String navCmd = String.format("cgcmd delroute setroute 1 %s %s view %s %s -1 0",
                sLat, sLon, sLat, sLon);

        CrashlyticsLogger.logDebug("NavigatorUtils", "CityGuide cmd: " + navCmd);
        intent.putExtra(Intent.EXTRA_TEXT, navCmd);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.navigator_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Показывает точку на карте
     *
     * @param context контекст
     * @param lat     широта
     * @param lon     долгота
     */
    public static void showMapAddress(Context context, double lat, double lon) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // geo:0,0 with a q query places the marker at lat,lon, with the label in parentheses; any
        // app that handles geo URIs may answer.
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(Адрес)", lat, lon)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.navigator_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Строит маршрут в приложении Maps.me
     *
     * @param context  Контекст
     * @param location пункт старта
     * @param target   пункт финиша
     */
    public static void navigateMapsMe(Context context, Location location, Place target) {

        // MapsMeIntents chooses between the route form and the point form by whether location is
        // null.
        Intent intent = MapsMeIntents.createIntent(context, location, target);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.navigator_not_available),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Строит маршрут в приложении Навител
     *
     * @param context Контекст
     * @param lat     широта
     * @param lon     долгота
     */
    public static void navigateNavitel(Context context, double lat, double lon) {
        //Формируем строку запроса
        String request = String.format(Locale.ENGLISH, "google.navigation:ll=%f,%f", lat, lon);
        Uri navigation = Uri.parse(request);
        Intent navigate = new Intent(Intent.ACTION_VIEW, navigation);
        navigate.setPackage("com.navitel");
        // From API 30, package visibility rules can hide installed packages from resolveActivity.
        // The store fallback is therefore only taken below 30; on newer versions the intent is
        // launched directly and the request string is shown as a long toast.
        if ((Build.VERSION.SDK_INT < 30) && navigate.resolveActivity(context.getPackageManager()) == null) {
            //Если не смогли определить активити -> приложение не установлено. Перекинуть на маркет
            //(запускаем так, для списка приложений)
            navigate = new Intent(Intent.ACTION_VIEW);
            // The replacement intent sets no package, so the system can offer any app that handles
            // market links.
            navigate.setData(Uri.parse("market://details?id=com.navitel"));
        } else {//Иначе выводим пользователю строку запроса
            Toast.makeText(context.getApplicationContext(), request, Toast.LENGTH_LONG).show();
        }
        try {
            context.startActivity(navigate);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.navigator_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Строит маршрут в приложении Waze
     *
     * @param context Контекст
     * @param lat     широта
     * @param lon     долгота
     */
    public static void navigateWaze(Context context, double lat, double lon) {
        try {
            // %s with a double uses Double.toString, giving values like 55.75 rather than the
            // six-decimal form used elsewhere.
            String url = String.format("https://waze.com/ul?ll=%s,%s", lat, lon);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            context.startActivity(intent);
        }
    }

    /**
     * Строит маршрут в приложении Яндекс.навигатор
     *
     * @param context Контекст
     * @param lat     широта
     * @param lon     долгота
     */
    public static void navigateYandexRoute(Context context, double lat, double lon) {
        SharedPreferences sharedPreferences = App.getPreferences();

        //Берем ClientID и Key из настроек
        final String ClientId = sharedPreferences.getString("yandex_clientid", "");
        // Both values are read here even though startNavigator already checked them, so callers
        // that come in directly get the same guard.
        final String Key = sharedPreferences.getString("yandex_key", "");

        // Returning here shows no toast and tries no fallback when credentials are missing.
        if (CommonUtils.isEmpty(ClientId) || CommonUtils.isEmpty(Key))
            //Без ClientID и Key маршрут не строим
            return;

        Uri uri = Uri.parse("yandexnavi://build_route_on_map")
                .buildUpon()
                .appendQueryParameter("lat_to", Double.toString(lat))
                .appendQueryParameter("lon_to", Double.toString(lon))
                .appendQueryParameter("client", ClientId)
                .build();

        // The signature is computed over the whole unsigned URI string, client parameter included,
        // and only then appended as the last query parameter. Any parameter added after this point
        // would fall outside the signed text.
        Uri signedUri = uri.buildUpon()
                .appendQueryParameter("signature", UrlSigner.sign(Key, uri.toString()))
                .build();

        CrashlyticsLogger.logDebug("skat", "Запуск навигатора: " + signedUri.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW, signedUri);
        intent.setPackage("ru.yandex.yandexnavi");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.navigator_not_available), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Показывает точку на карте в приложении Яндекс.Навигатор
     *
     * @param context контекст
     * @param lat     широта
     * @param lon     долгота
     */
    public static void navigateYandexMap(Context context, double lat, double lon) {
        Intent intent = new Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");
        // Lists the activities in the package that accept the show-point action. Below API 30 an
        // empty list is taken to mean the app is not installed.
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
        if ((Build.VERSION.SDK_INT < 30) && apps.size() == 0) {
            //Если не смогли определить активити -> приложение не установлено. Перекинуть на маркет
            //(запускаем так, для списка приложений)
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
        } else {
            //Если установлено, то запускаем просмотр расположения на карте
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            // zoom is passed as an int extra, while lat and lon are doubles.
            intent.putExtra("zoom", 15);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.navigator_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Строит маршрута до пункта назначения в навигаторе
     *
     * @param activity activity
     * @param location пункт старта
     * @param target   пункт финиша
     */
    public static void navigateTo(Activity activity, Location location, Place target) {
        // Because && binds tighter than ||, a point is rejected only when both coordinates are
        // exactly 0.0; a point at 0.0, 37.6 passes. Null latitude and longitude are tested first,
        // so the unboxing comparisons after them cannot throw.
        if (target == null || target.data == null || target.getLatitude() == null
                || target.getLongitude() == null ||
                target.getLatitude() == 0.0 && target.getLongitude() == 0.0) {
            Toast.makeText(activity, R.string.point_has_no_coordinates, Toast.LENGTH_SHORT).show();
            return;
        }
        // Запускаем навигаторы по указаным настройкам
        String navSystems = App.getPreferences(activity).getString("navsystem", "mapsme");
        // The key comes from the "navsystem" preference and falls back to "mapsme" when unset.
        startNavigator(activity, navSystems, location, target);
    }

    /**
     * Expects a non-null Place with coordinates, as navigateTo ensures. location is used only by
     * the "mapsme" branch and may be null there.
     */
    public static void startNavigator(Activity activity, String nav, Location location, Place to) {
        CrashlyticsLogger.logDebug("NavigatorUtils", String.format(Locale.US, "Starting " +
                        "navigator %s, %.5f,%.5f", nav,
                to.getLatitude(), to.getLongitude()));

        // Keys are matched exactly and case-sensitively. The three CityGuide-style keys share one
        // method with different target packages.
        switch (nav) {
            case "google":
                showMapAddress(activity, to.getLatitude(), to.getLongitude());
                break;
            case "navitel":
                navigateNavitel(activity, to.getLatitude(), to.getLongitude());
                break;
            case "aznav":
                navigateAzNav(activity, to.getLatitude(), to.getLongitude());
                break;
            case "cityguide":
                navigateCityGuide(activity, "cityguide.probki.net", to.getLatitude(),
                        to.getLongitude());
                break;
            case "geonet":
                navigateCityGuide(activity, "net.probki.geonet", to.getLatitude(), to.getLongitude());
                break;
            case "bgeo":
                navigateCityGuide(activity, "net.probki.bgeo", to.getLatitude(), to.getLongitude());
                break;
            case "2gis":
                navigateTo2Gis(activity, to.getLatitude(), to.getLongitude());
                break;
            case "waze":
                navigateWaze(activity, to.getLatitude(), to.getLongitude());
                break;
            case "mapsme":
                navigateMapsMe(activity, location, to);
                break;
            // Any key not listed above lands here. With both credentials set, a signed route is
            // built; otherwise only the point is shown, so a user without credentials still gets a
            // map.
            default:
                SharedPreferences sharedPreferences = App.getPreferences();
                final String ClientId = sharedPreferences.getString("yandex_clientid", "");
                final String Key = sharedPreferences.getString("yandex_key", "");
                if (!CommonUtils.isEmpty(ClientId) && !CommonUtils.isEmpty(Key)) {
                    navigateYandexRoute(activity, to.getLatitude(), to.getLongitude());
                } else {
                    navigateYandexMap(activity, to.getLatitude(), to.getLongitude());
                }
        }
    }
}
