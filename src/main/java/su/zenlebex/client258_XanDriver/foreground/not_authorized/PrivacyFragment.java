/*
 * Shows the privacy policy and records whether the user accepts it. The text loads on a new
 * background thread through PrivacyPolicyLoader, which posts it back to the TextView, so the
 * layout appears before the text does. Rejecting finishes the host activity. Accepting stores
 * privacyAccepted and pops the back stack. Toggling the checkbox enables or disables the accept
 * button.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;

public class PrivacyFragment extends BaseFragment {

    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_privacy, container, false);

        TextView privacyTextView = rootView.findViewById(R.id.privacyText);
        // A new thread starts on each onCreateView, so recreating the view loads the text again.
        new Thread(new PrivacyPolicyLoader(this, privacyTextView)).start();

        Button handlePrivacyRejected = rootView.findViewById(R.id.handlePrivacyRejected);
        handlePrivacyRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });

        Button handlePrivacyAccepted = rootView.findViewById(R.id.handlePrivacyAccepted);
        handlePrivacyAccepted.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                // commit() makes the acceptance durable before popBackStack runs.
                prefs.edit().putBoolean("privacyAccepted", true).commit();
                navController.popBackStack();
            }
        });

        Button handlePrivacyChecked = rootView.findViewById(R.id.handlePrivacyChecked);
        handlePrivacyChecked.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                // Both views are looked up at click time; the accept button's enabled state
                // follows the checkbox on every toggle.
                CheckBox checkbox = rootView.findViewById(R.id.handlePrivacyChecked);
                Button button = rootView.findViewById(R.id.handlePrivacyAccepted);
                button.setEnabled(checkbox.isChecked());
            }
        });

        return rootView;
    }
}
