/*
 * Settings screen that hosts the preference list as a child fragment and offers two ways to import
 * a whole settings string: downloading it by a typed code or scanning it as a QR code. Both paths,
 * and a "settings" argument given at navigation time, end in onSoundSelected, which passes the
 * string to PreferencesUtil.importSettings and leaves the screen on success. The scan result
 * arrives through an activity-result launcher registered in onCreate. The download result arrives
 * through SettingsDownloadTask, which calls back on this fragment as its listener.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.PreferencesUtil;

public class PreferencesFragment extends BaseFragment
    implements SoundSelectionListener {
    /**
     * Set from the "scrollTo" argument; it stays null when the fragment has no arguments.
     */
    public String scrollTo;

    private ActivityResultLauncher<Intent> scanLauncher;

    public void showCodeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext());

        dialogBuilder.setTitle(R.string.code);
        dialogBuilder.setMessage(R.string.enter_code);

        // A new input view is created for each dialog, and the OK handler keeps a reference to it
        // to read the code.
        final EditText codeInput = new EditText(requireContext());
        dialogBuilder.setView(codeInput);
        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Lowercased before use, so typing "AB12" requests "ab12".
                String code = codeInput.getText().toString().toLowerCase();
                CrashlyticsLogger.logDebug("PreferencesFragment", "Введен код для скачивания " + code);
                // Runs in the background; the result comes back through onSoundSelected only if
                // this fragment is still reachable when the download finishes.
                new SettingsDownloadTask(requireContext(), PreferencesFragment.this).execute(code);
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    public void launchScanner() {
        // The scanner returns its text in the "data" extra, which the callback registered in
        // onCreate reads.
        Intent scanIntent = new Intent(getContext(), QRScannerActivity.class);
        scanLauncher.launch(scanIntent);
    }

    /**
     * Receives a settings string from download, scan or arguments and imports it.
     * navController.popBackStack() is called only when the import succeeds.
     */
    @Override
    public void onSoundSelected(String settings) {
        CrashlyticsLogger.logDebug("PreferencesFragment", "settings: " + settings);
        boolean success = PreferencesUtil.importSettings(getContext(), settings);
        if (success) {
            navController.popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child list is added only on first creation; after recreation the child fragment
        // manager restores it, and replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.settings, new PreferencesListFragment());
            transaction.commit();
        }

        // Registered in onCreate because a launcher must be registered before the fragment is
        // started; launchScanner relies on this field being set.
        scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any result other than RESULT_OK with extras, such as backing out of the
                    // scanner or being refused the camera permission, ends in the failure toast.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getExtras() != null) {
                            onSoundSelected(data.getExtras().getString("data"));
                            return;
                        }
                    }

                    CrashlyticsLogger.logDebug("PreferencesFragment", "Scan failed");
                    Toast.makeText(requireContext(), R.string.settings_scan_failed, Toast.LENGTH_SHORT).show();
                }
            }
        );

        if (getArguments() == null) return;
        // A non-empty "settings" argument is imported at once, during onCreate; on success the
        // back-stack pop happens before this screen has a view.
        String settings = getArguments().getString("settings", null);
        if (!CommonUtils.isEmpty(settings)) {
            onSoundSelected(settings);
        }

        scrollTo = getArguments().getString("scrollTo", null);
    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_preferences, container, false);

        Button button = rootView.findViewById(R.id.download);
        button.setOnClickListener(v -> showCodeDialog());

        button = rootView.findViewById(R.id.scan);
        button.setOnClickListener(v -> launchScanner());

        return rootView;
    }
}
