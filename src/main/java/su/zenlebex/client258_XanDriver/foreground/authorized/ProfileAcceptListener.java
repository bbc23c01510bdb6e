package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.content.DialogInterface;
import android.os.RemoteException;

/**
 * Yes on the profile proposal sends the proposed profile id to setProfile. Nothing is sent when the
 * service is unavailable.
 */
class ProfileAcceptListener implements DialogInterface.OnClickListener {
    final ProfileProposalTask task;

    ProfileAcceptListener(ProfileProposalTask task) {
        this.task = task;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!task.callback.fragment.checkServiceAvailable()) {
            return;
        }
        try {
            task.callback.fragment.service.setProfile(task.profileId);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
