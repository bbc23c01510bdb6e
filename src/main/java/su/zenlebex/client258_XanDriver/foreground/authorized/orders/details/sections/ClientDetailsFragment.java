/*
 * Shows the order's fare, the configured currency and the client's display name. Each view is
 * looked up and skipped when the layout lacks it. updateViews runs both on view creation and
 * whenever the base class receives a new order.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

public class ClientDetailsFragment extends DetailsSectionFragment {
    /**
     * Set only once, in onCreate, so a later order with another status does not change it.
     */
    boolean hidePrice = false;

    @Override
    public void updateViews() {
        if (rootView == null)
            return;

        TextView price = rootView.findViewById(R.id.price);
        if (price != null) {
            price.setText(order.getFareText(true));
            // Hidden when the preference asks for it or the fare text is blank, and the container
            // takes the same visibility.
            price.setVisibility(!hidePrice && !CommonUtils.isBlank(price.getText()) ? View.VISIBLE : View.GONE);

            LinearLayout priceContainer = rootView.findViewById(R.id.priceContainer);
            if (priceContainer != null) {
                priceContainer.setVisibility(price.getVisibility());
            }
        }

        TextView currency = rootView.findViewById(R.id.currency);
        if (currency != null) {
            AppConfig config = AppConfig.getInstance(App.getAppContext());
            currency.setText(config.currency);
        }

        TextView clientName = rootView.findViewById(R.id.clientName);
        if (clientName != null) {
            clientName.setText(order.getClient() != null ? order.getClient().getDisplayName(getContext()) : "");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate loads order from the arguments, so it has to run before the status check
        // below.
        super.onCreate(savedInstanceState);

        // The hide_price preference is read only when isNotOneOrFive is false for the status;
        // otherwise the price is never hidden.
        if (!StatusChecks.isNotOneOrFive(order.getStatus()))
            hidePrice = PrefsReader.readFlag(prefs, "hide_price");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details_client, container, false);

        updateViews();

        return rootView;
    }
}
