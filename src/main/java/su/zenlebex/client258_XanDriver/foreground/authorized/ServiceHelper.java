/*
 * Fetches the rates from the remote service, shows their names in a list dialog and passes the
 * tapped rate back to the calling fragment through ServiceCallbacks; a missing service, a remote
 * failure or an empty list shows a toast instead.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.app.AlertDialog;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.service.ISkatService;

/**
 * The rate dialog: lists the service's rates and reports the chosen one to the fragment.
 */
public class ServiceHelper {

    public interface ServiceCallbacks {
        void onRateSelected(Rate rate);
    }

    /**
     * The bound on T makes the caller both a fragment, which gives the dialog its context, and the
     * receiver of the choice.
     */
    public static <T extends Fragment & ServiceCallbacks> void showRateDialog(T fragment, ISkatService service) {
        List<Rate> rates = null;
        try {
            if (service != null) rates = service.getRates();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (rates == null || rates.isEmpty()) {
            Toast.makeText(fragment.requireContext(), R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
            return;
        }
        // names is filled in list order, so the index the dialog reports picks the tapped rate
        // from items.
        final List<Rate> items = rates;
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.rate)
                .setItems(names, (dialog, which) -> fragment.onRateSelected(items.get(which)))
                .show();
    }
}
