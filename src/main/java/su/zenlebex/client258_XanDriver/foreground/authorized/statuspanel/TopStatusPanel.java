package su.zenlebex.client258_XanDriver.foreground.authorized.statuspanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;

/**
 * Top panel of the status screen: the drawer button, the connection state, the GPS fix state,
 * the busy flag, the reserved orders count, the prepaid time and the last server message. The
 * setters are called from posted service callbacks, before or after the view exists.
 */
public class TopStatusPanel extends BaseFragment {
    private View rootView;

    private int mode;
    private boolean gpsActive = true;
    private boolean busy;
    private int statusCode;
    private int prepaidTime;
    private String message;

    public static TopStatusPanel newInstance() {
        return new TopStatusPanel();
    }

    /**
     * Connection state: 1 connecting, 2 connected, 3 connected to the reserve server.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateViews();
    }

    /**
     * GPS state from the service: whether a fix is active, with the attempts and delay it reports.
     */
    public void setBusyDetails(boolean busy, int first, int second) {
        this.gpsActive = busy;
        updateViews();
    }

    public void setBusy(boolean isBusy, boolean isSystemBusy) {
        this.busy = isBusy || isSystemBusy;
        updateViews();
    }

    /**
     * Count of reserved orders.
     */
    public void setStatusCode(int code) {
        this.statusCode = code;
        updateViews();
    }

    /**
     * Prepaid time the server reports.
     */
    public void setState(int state) {
        this.prepaidTime = state;
        updateViews();
    }

    public void showMessage(String message) {
        this.message = message;
        updateViews();
    }

    private void updateViews() {
        if (rootView == null) return;
        TextView connectionText = rootView.findViewById(R.id.topStatusConnectionText);
        connectionText.setText(mode == 2 || mode == 3 ? R.string.skat_service_connected
                : mode == 1 ? R.string.skat_service_connecting : R.string.skat_service_not_connected);
        rootView.findViewById(R.id.topStatusGpsText).setVisibility(gpsActive ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.topStatusBusy).setVisibility(busy ? View.VISIBLE : View.GONE);
        TextView countText = rootView.findViewById(R.id.topStatusCountText);
        countText.setText(String.valueOf(statusCode));
        countText.setVisibility(statusCode > 0 ? View.VISIBLE : View.GONE);
        TextView prepaidText = rootView.findViewById(R.id.topStatusPrepaidText);
        prepaidText.setText(String.valueOf(prepaidTime));
        prepaidText.setVisibility(prepaidTime > 0 ? View.VISIBLE : View.GONE);
        TextView messageText = rootView.findViewById(R.id.topStatusMessageText);
        messageText.setText(message);
        messageText.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_top_status_panel, container, false);
        rootView.findViewById(R.id.topStatusMenuButton).setOnClickListener(v -> openDrawer());
        updateViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }
}
