/*
 * Shows free orders on a map drawn by a local HTML page in a JavaScript-bridged web view. Orders
 * go to the page as a JSON array through the "showOrders" handler, or are cleared with
 * "resetOrders". The car position from service state events goes through "setCarCoordinates". When
 * the page reports a selected order through "setActiveOrder", it is drawn with
 * FreeOrderAdapter.bindOrderView in a container view, and tapping that container sends a packet
 * carrying the order's id.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.freeOrders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class FreeOrdersMapFragment extends FreeOrdersBaseFragment implements View.OnClickListener {

    View rootView;
    BridgeWebView mapView;
    FrameLayout orderContainer;
    FreeOrder selectedOrder;
    FreeOrderAdapter orderAdapter;

    @Override
    public void updateOrders(List<FreeOrder> orders) {

        // Updates that arrive before the view exists are dropped, not queued.
        if (mapView == null) {
            return;
        }

        CrashlyticsLogger.logDebug("FreeOrdersMapFragment", "Free orders map update");

        // A null or empty list clears the page's orders instead of sending an empty array.
        if (orders == null || orders.size() <= 0) {
            mapView.callHandler("resetOrders", null, null);
            return;
        }

        JSONArray jsonOrders = new JSONArray();

        for (FreeOrder fo : orders) {
            jsonOrders.put(fo.toJson());
        }

        mapView.callHandler("showOrders", jsonOrders.toString(), null);
    }

    /**
     * Sends latitude, longitude and bearing, in that order, as a three-element JSON array.
     */
    public void updateCarPosition(double lat, double lon, double bea, double spe) {

        if (mapView == null) {
            return;
        }

        JSONArray params = new JSONArray();

        try {
            params.put(lat);
            params.put(lon);
            params.put(bea);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mapView.callHandler("setCarCoordinates", params.toString(), null);
    }

    @Override
    public void onClick(View view) {

        // Ignored until the page has selected an order. The packet is "$FORD;" followed by the
        // selected order's id.
        if (this.selectedOrder == null) {
            return;
        }

        try {
            service.sendPacket("$FORD;" + selectedOrder.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_free_orders_map, container, false);
        orderContainer = rootView.findViewById(R.id.freeOrdersMapOrderContainer);
        orderContainer.setOnClickListener(this);
        mapView = rootView.findViewById(R.id.freeOrdersMap);
        mapView.setDefaultHandler(new DefaultHandler());
        mapView.setWebChromeClient(new WebChromeClient());
        mapView.getSettings().setJavaScriptEnabled(true);
        mapView.loadUrl("file:///android_asset/freeOrdersMap.html");

        mapView.registerHandler("setActiveOrder", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Parses the page's data string into a FreeOrder. A fresh row, built with a null
                // convertView, replaces any row shown before. Calling back with null answers the
                // page's call.
                selectedOrder = new FreeOrder(data);
                orderContainer.removeAllViews();
                orderContainer.addView(orderAdapter.bindOrderView(selectedOrder, null, orderContainer));
                orderContainer.setVisibility(View.VISIBLE);
                function.onCallBack(null);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the adapter exists before onCreateView registers the handler that draws
        // rows with it.
        orderAdapter = new FreeOrderAdapter(getContext());
    }

    @Override
    public void onResume() {

        super.onResume();

        // Subscribes to service state events through the activity each time the fragment resumes.
        // The event's Bundle supplies the coordinates passed to updateCarPosition.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                serviceEvents.listen("SkatServiceState", 7, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        updateCarPosition(
                                resultData.getDouble("latitude"),
                                resultData.getDouble("longitude"),
                                resultData.getDouble("bearing"),
                                resultData.getDouble("speed")
                        );
                    }
                });
            }
        });
    }
}
