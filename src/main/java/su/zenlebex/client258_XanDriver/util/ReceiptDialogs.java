package su.zenlebex.client258_XanDriver.util;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.i.FiscalQrFragment;

/**
 * Shows the outcome of registering a receipt.
 */
public class ReceiptDialogs {

    /**
     * Code 0 is success; any other code reports that the receipt was not registered.
     */
    public static void showResult(Context context, FragmentManager fragmentManager, int errorCode) {
        if (errorCode != 0)
            Toast.makeText(context, context.getString(R.string.check_register_fail) + " (" + errorCode + ")", Toast.LENGTH_LONG).show();
    }

    public static void showQrCode(FragmentManager fragmentManager, int orderId, String qrCode) {
        FiscalQrFragment.newInstance(qrCode).show(fragmentManager, "fiscalQr" + orderId);
    }
}
