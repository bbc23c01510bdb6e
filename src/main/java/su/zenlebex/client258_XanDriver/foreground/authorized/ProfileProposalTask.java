/*
 * Builds and shows, on the main thread, the Yes/No prompt for a proposed profile. The accept path
 * is in ProfileAcceptListener, which reads this task's callback and profileId fields, so those
 * fields must stay readable from that class.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import su.zenlebex.client258_XanDriver.R;

/**
 * Asks whether to switch to the profile proposed by onProfileProposed. The city name fills the
 * profile_proposal format.
 */
class ProfileProposalTask implements Runnable {
    final ServiceCallback callback;
    final String profileName;
    final int profileId;

    ProfileProposalTask(ServiceCallback callback, String profileName, int profileId) {
        this.callback = callback;
        this.profileName = profileName;
        this.profileId = profileId;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(callback.fragment.requireContext());
        builder.setMessage(String.format(callback.fragment.getString(R.string.profile_proposal), profileName));
        // Back press and outside touches do not close the prompt, so only Yes or No ends it.
        builder.setCancelable(false);

        // The listener receives this task rather than copies of its values, and it reads profileId
        // only when the button is pressed.
        builder.setPositiveButton(R.string.yes, new ProfileAcceptListener(this));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No only closes the dialog, and nothing is sent to the service.
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
