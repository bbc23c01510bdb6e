/*
 * Offers three ways to get driver settings before login: opening the preferences screen empty,
 * scanning a QR code, or typing a code that is handed to SettingsDownloadTask. A successful scan
 * goes through onSoundSelected, which opens the preferences screen with the received string as its
 * "settings" argument. The download task gets this fragment as its SoundSelectionListener, and
 * settingsTask keeps at most one such task, cancelling the older one when a new code is entered.
 * onCreateView also sets the branded welcome text and hides the generic app logo when a branded
 * logo is present.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized.welcome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.QRScannerActivity;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.SettingsDownloadTask;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.SoundSelectionListener;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class LoginFragment extends BaseFragment implements SoundSelectionListener {
    View rootView;
    /**
     * Registered as a field initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires; the scan button launches it.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // success stays false unless the result is RESULT_OK and carries extras; the
                    // "data" extra is forwarded as it is, so it is null when that key is absent.
                    boolean success = false;
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getExtras() != null) {
                            onSoundSelected(data.getExtras().getString("data"));
                            success = true;
                        }
                    }
                    // A cancelled scan, a non-OK result code or a result without extras all end
                    // here with a log entry and a short toast.
                    if (!success) {
                        CrashlyticsLogger.logDebug("LoginFragment", "Scan failed");
                        Toast.makeText(getContext(),
                                R.string.settings_scan_failed,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
    /**
     * Latest settings download, kept so that a new code can cancel one still running; null until
     * the first code is submitted.
     */
    private AsyncTask<String, Integer, String> settingsTask;
    protected void loadSettings(String code) {
        // cancel(true) may interrupt a running task; a task that is already cancelled is left
        // alone and simply replaced.
        if (settingsTask != null && !settingsTask.isCancelled()) {
            settingsTask.cancel(true);
        }
        // The fragment is passed to the task as its listener, since it implements
        // SoundSelectionListener.
        settingsTask = new SettingsDownloadTask(requireContext(), this);
        settingsTask.execute(code);
    }

    /**
     * Navigates to the preferences screen with the string under the "settings" key; the manual
     * button uses the same action with no arguments.
     */
    @Override
    public void onSoundSelected(String settings) {
        Bundle args = new Bundle();
        args.putString("settings", settings);
        navController.navigate(R.id.action_loginFragment_to_preferencesFragment, args);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // set welcome text
        int welcomeTextId = getResources().getIdentifier(
            "branding_welcome_text", "string", requireContext().getPackageName()
        );
        // getIdentifier returns 0 when the branding string is not defined, which leaves the text
        // empty; a defined value of "None" becomes null instead.
        String welcomeText = "";
        if (welcomeTextId != 0) {
            welcomeText = getString(welcomeTextId);
            if (welcomeText.equals("None")) {
                welcomeText = null;
            }
        }
        // The welcome view may be absent from the layout, so it is skipped rather than
        // dereferenced.
        TextView welcomeTextView = rootView.findViewById(R.id.welcomeText);
        if (welcomeTextView != null) {
            welcomeTextView.setText(welcomeText);
        }
        // One dp converted to pixels and rounded up, e.g. at a density of 2.625 this gives
        // ceil(2.625) = 3 px.
        long defaultHeight = Math.round(Math.ceil(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, requireContext().getResources().getDisplayMetrics())
        ));
        ImageView branding = rootView.findViewById(R.id.welcomeLogo);
        // A branding drawable taller than one dp counts as a real logo, so the generic app logo is
        // hidden; a drawable one dp tall or smaller leaves it visible.
        if (branding.getDrawable().getIntrinsicHeight() > defaultHeight) {
            ImageView appLogo = rootView.findViewById(R.id.appLogo);
            appLogo.setVisibility(View.GONE);
        }

        Button manualSettings = rootView.findViewById(R.id.handleManualSettings);
        manualSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View view) {
                navController.navigate(R.id.action_loginFragment_to_preferencesFragment);
            }
        });

        Button scanSettings = rootView.findViewById(R.id.handleScanSettings);
        scanSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View view) {
                // The scanner's result comes back through the scanLauncher callback.
                scanLauncher.launch(new Intent(getContext(), QRScannerActivity.class));
            }
        });

        Button downloadSettings = rootView.findViewById(R.id.handleDownloadSettings);
        downloadSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.code);
                dialog.setMessage(R.string.enter_code);
                // The input field is built in code and read only when OK is pressed.
                EditText codeInput = new EditText(getContext());
                dialog.setView(codeInput);
                dialog.setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int which) {
                            // The code is lowercased before it is logged and downloaded, so "AbC1"
                            // is sent as "abc1".
                            String code = codeInput.getText().toString().toLowerCase();
                            CrashlyticsLogger.logDebug("LoginFragment", "Settings code: " + code);
                            loadSettings(code);
                        }
                    }
                );
                dialog.setNegativeButton(
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        // Nothing to do here: the dialog closes and no download starts.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Отменить
                        }
                    }
                );
                dialog.show();
            }
        });

        return rootView;
    }
}
