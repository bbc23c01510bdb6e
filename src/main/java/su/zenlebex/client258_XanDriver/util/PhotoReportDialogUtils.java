/*
 * Shows a confirmation dialog asking for a photo report and, when the user accepts, navigates the
 * fragment's navigation controller to photoReportFragment.
 */
package su.zenlebex.client258_XanDriver.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import su.zenlebex.client258_XanDriver.R;

public class PhotoReportDialogUtils {

    /**
     * A null fragment returns silently, and requireContext throws if the fragment is not attached.
     * A non-empty additionalMessage goes on its own line above the standard prompt, so "Late"
     * gives "Late", a newline, then the prompt.
     */
    public static void showPhotoReportDialog(Fragment fragment, String additionalMessage) {
        if (fragment == null) {
            return;
        }

        CrashlyticsLogger.logDebug("PhotoReportDialogUtils", "Запрашиваем фотоотчет " + additionalMessage);
        String confirmMessage = fragment.requireContext().getString(R.string.make_photoreport);

        if (!CommonUtils.isEmpty(additionalMessage)) {
            confirmMessage = additionalMessage + "\n" + confirmMessage;
        }

        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.photoreport)
                .setMessage(confirmMessage)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NavHostFragment.findNavController(fragment).navigate(R.id.photoReportFragment);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
