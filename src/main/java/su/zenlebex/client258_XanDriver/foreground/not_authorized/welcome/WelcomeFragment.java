/*
 * Acts as a routing screen: it shows only a loader layout and, on every resume, sends the user to
 * registration when a driver URL is branded in, and to login otherwise.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.util.CommonUtils;

public class WelcomeFragment extends BaseFragment {
    View rootView;

    /**
     * Looks the string up by name, so a build without branding_new_driver_url gets 0 and an empty
     * value, and the literal "None" becomes null; the result is the negation of
     * CommonUtils.isEmpty on that value.
     */
    protected boolean hasDriverUrl() {
        int driverUrlId = getResources().getIdentifier(
            "branding_new_driver_url", "string", getContext().getPackageName()
        );
        String driverUrl = "";
        if (driverUrlId != 0) {
            driverUrl = getString(driverUrlId);
            if (driverUrl.equals("None")) {
                driverUrl = null;
            }
        }

        return !CommonUtils.isEmpty(driverUrl);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_loader, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasDriverUrl()) {
            navController.navigate(R.id.action_welcomeFragment_to_registerFragment);
        } else {
            navController.navigate(R.id.action_welcomeFragment_to_loginFragment);
        }
    }
}
