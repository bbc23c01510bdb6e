/*
 * Dialog for choosing one sound preference. The choices are off (empty string), the built-in
 * default ("default"), or a notification sound picked through the system ringtone picker, stored
 * as its URI string. show builds the dialog from the preference's key, title and stored value.
 * onCreate restores these from saved state or arguments and registers the picker launcher, and
 * onCreateView wires the radio buttons, the picker button and OK/Cancel. Every choice passes
 * through setSelectedValue, which updates currentValue, the controls and a sound preview. Only OK
 * writes currentValue back to shared preferences, so Cancel leaves the stored value unchanged.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.foreground.BaseDialogFragment;
import su.zenlebex.client258_XanDriver.settings.SoundIds;
import su.zenlebex.client258_XanDriver.util.CommonUtils;

public class SoundPreferenceDialog extends BaseDialogFragment {
    private String preferenceKey;
    private String preferenceTitle;
    /**
     * Uses the stored encoding: "" means off, "default" means the bundled sound, and anything else
     * is a ringtone URI string.
     */
    private String currentValue;
    private View rootView;
    /**
     * Created in onAttach and used only to preview the current choice.
     */
    private SoundPlayer ringtoneController;

    /**
     * Registered in onCreate, because registerForActivityResult must be called before the fragment
     * reaches the started state.
     */
    ActivityResultLauncher<Intent> pickerLauncher;
    SharedPreferences sharedPreferences;
    public SoundPreferenceDialog() {
        // Required empty public constructor
    }

    public static SoundPreferenceDialog newInstance(Preference preference) {
        SoundPreferenceDialog fragment = new SoundPreferenceDialog();
        // Uses the same "default" fallback as getRingtoneSummary, so an unset key opens with the
        // default option checked.
        String currentValue = App.getPreferences(preference.getContext()).getString(preference.getKey(), "default");

        Bundle args = new Bundle();
        args.putString("key", preference.getKey());
        args.putString("title", preference.getTitle().toString());
        args.putString("value", currentValue);

        fragment.setArguments(args);

        return fragment;
    }

    public static void show(FragmentManager fragmentManager, Preference preference) {
        SoundPreferenceDialog dialog = SoundPreferenceDialog.newInstance(preference);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The dialog is added as a tagged fragment, and the plain commit is carried out
        // asynchronously.
        fragmentTransaction.add(dialog, "SoundPreferenceDialog");
        fragmentTransaction.commit();
    }

    private void saveValue() {
        // The value is written with apply under the key captured at creation.
        sharedPreferences.edit().putString(preferenceKey, currentValue).apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both objects are created at attach time, so they exist before onCreateView calls
        // setSelectedValue.
        sharedPreferences = App.getPreferences(context);
        ringtoneController = new SoundPlayer(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only a successful result that carries extras changes the selection. A
                        // null picked URI, which the picker returns for its silent entry, becomes
                        // "" and checks the off option. If the user picks the picker's default
                        // entry, the value is stored as the system default notification URI
                        // string, not as "default".
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();

                            if (data != null && data.getExtras() != null) {
                                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                                setSelectedValue(uri != null ? uri.toString() : "");
                            }
                        }
                    }
                }
        );

        Bundle args = getArguments();

        // Saved state, when present, takes precedence over the arguments. With neither, all three
        // fields stay null.
        if(savedInstanceState != null || args == null) {
            if(savedInstanceState == null)
                return;

            preferenceKey = savedInstanceState.getString("key", null);
            preferenceTitle = savedInstanceState.getString("title", null);
            currentValue = savedInstanceState.getString("value", null);
        }
        else {
            preferenceKey = args.getString("key");
            preferenceTitle  = args.getString("title");
            currentValue = args.getString("value");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sound_preference_dialog, container, false);

        TextView titleTV = rootView.findViewById(R.id.titleTextView);
        titleTV.setText(preferenceTitle);

        RadioButton disabledRB = rootView.findViewById(R.id.disabledRadioButton);
        RadioButton defaultRB = rootView.findViewById(R.id.defaultRadioButton);
        RadioButton customRB = rootView.findViewById(R.id.customRadioButton);

        // The three listeners keep the buttons mutually exclusive themselves. Unchecking another
        // button fires its listener with isChecked false, which returns at once, so the calls do
        // not recurse.
        disabledRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked)
                    return;

                setSelectedValue("");
                defaultRB.setChecked(false);
                customRB.setChecked(false);
            }
        });

        defaultRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked)
                    return;

                setSelectedValue("default");
                disabledRB.setChecked(false);
                customRB.setChecked(false);
            }
        });

        customRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked)
                    return;

                // Choosing the custom option does not change currentValue. It shows the picker
                // button and disables OK until a URI arrives from the picker. For example,
                // starting from "default", tapping custom leaves the value at "default" with OK
                // disabled.
                setCustomButtonVisible(true);
                disabledRB.setChecked(false);
                defaultRB.setChecked(false);
            }
        });

        Button customButton = rootView.findViewById(R.id.customButton);
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // The picker lists notification sounds and offers both the default and silent
                // entries.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                // A null or "default" value preselects the system default notification sound, an
                // empty value preselects silent (null), and any other value is parsed as the URI
                // to preselect.
                if (currentValue == null || CommonUtils.equalsNullSafe(currentValue, "default")) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                } else {
                    Uri uri = "".equals(currentValue) ? null : Uri.parse(currentValue);

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                }

                pickerLauncher.launch(intent);
            }
        });

        Button okButton = rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveValue();
                dismiss();
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        // Called last, after rootView is set and the listeners are attached, because
        // setSelectedValue looks up views through rootView. The same call also starts the preview
        // of the initial value.
        setSelectedValue(currentValue);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate in preference to the arguments.
        outState.putString("key", preferenceKey);
        outState.putString("title", preferenceTitle);
        outState.putString("value", currentValue);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the picker button and disables OK while it is visible, so a custom choice cannot be
     * confirmed before a URI is picked.
     */
    public void setCustomButtonVisible(boolean visible) {
        Button customButton = rootView.findViewById(R.id.customButton);
        customButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        Button okButton = rootView.findViewById(R.id.okButton);
        okButton.setEnabled(!visible);
    }

    /**
     * Requires rootView, so it can only run after onCreateView. The picker callback arrives only
     * after the view has been created.
     */
    public void setSelectedValue(String value) {
        currentValue = value;

        RadioButton disabledRB = rootView.findViewById(R.id.disabledRadioButton);
        RadioButton defaultRB = rootView.findViewById(R.id.defaultRadioButton);
        RadioButton customRB = rootView.findViewById(R.id.customRadioButton);

        // Exactly one radio button matches each value class: empty checks off, "default" checks
        // default, and any other value checks custom.
        disabledRB.setChecked(CommonUtils.isEmpty(value));
        defaultRB.setChecked("default".equals(value));
        customRB.setChecked(!CommonUtils.isEmpty(value) && !"default".equals(value));

        // Uses silentIfNone false, so "", "default" or an unloadable URI resolve to null. The
        // label then falls back to the custom_sound text; a loadable URI shows its ringtone title
        // instead.
        String custom = PreferencesListFragment.resolveRingtoneTitle(requireContext(), value, false);
        customRB.setText(CommonUtils.isEmpty(custom) ? requireContext().getString(R.string.custom_sound) : custom);

        Button customButton = rootView.findViewById(R.id.customButton);
        customButton.setVisibility(customRB.isChecked() ? View.VISIBLE : View.GONE);

        Button okButton = rootView.findViewById(R.id.okButton);
        // OK is disabled only while the custom option is checked without a real URI value.
        okButton.setEnabled(!customRB.isChecked() || (!CommonUtils.isEmpty(value) && !"default".equals(value)));

        if (CommonUtils.isEmpty(value)) {
            // Previews the selection: off stops playback, and "default" plays the bundled raw
            // resource mapped to this key in SoundIds, or nothing if the key has no mapping. Any
            // other value plays the URI.
            ringtoneController.stopMainPlayer();
        } else if (value.equals("default")) {
            Integer rawId = SoundIds.getSounds().get(preferenceKey);
            if (rawId != null) ringtoneController.playOneShotResource(rawId);
        } else {
            ringtoneController.playOneShotUri(value);
        }
    }
}
