/*
 * Hosts the authorized main screen: it wires the drawer buttons, the four child status panels and
 * the dialogs for sessions, the taximeter, login and profiles. onCreateView inflates the layout,
 * creates a main-looper handler, adds the panels and builds the ServiceCallback. onResume
 * subscribes to service state events and starts GPS monitoring. onServiceReady marks the app as in
 * the foreground, registers the callback and may jump to a pending order, and onPause undoes the
 * registration. Callback tasks read the handler, the panel fields and the service from this
 * fragment.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.common.base.Joiner;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.foreground.MainActivity;
import su.zenlebex.client258_XanDriver.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.statuspanel.ActiveOrderFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.statuspanel.BottomStatusFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.statuspanel.InAppNotificationsFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.statuspanel.TopStatusPanel;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.messages.GlobalChatWriteFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.service.SkatStatusCallback;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;

public class StatusPanelFragment extends BaseFragment {
    /**
     * Stays null until onCreateView. updateGpsStatus returns early while it is null, but
     * updateProfileButton and updateUserInfo use it without a check.
     */
    View rootView;
    /**
     * Built on the main looper in onCreateView. Every ServiceCallback task is posted through it,
     * so the view work in those tasks runs on the UI thread.
     */
    Handler handler;
    /**
     * Set by setupStatusPanels. Callback tasks call the top panel directly, and the
     * SkatServiceState code 1 listener sets its busy flags.
     */
    TopStatusPanel topPanel;
    BottomStatusFragment bottomPanel;
    ActiveOrderFragment activeOrdersPanel;
    InAppNotificationsFragment inAppPanel;
    /**
     * The same instance is registered in onServiceReady and unregistered in onPause, so replacing
     * it between those calls would leave the old one registered.
     */
    SkatStatusCallback.Stub serviceCallback;
    /**
     * Holds the last user given to updateUserInfo, which may be null.
     */
    private User user;
    /**
     * Set while a session confirmation is open so showConfirmDialog does not stack a second one.
     * It is cleared when the confirmation is dismissed.
     */
    private boolean sessionDialogShown = false;
    /**
     * Built on the first showStartTaximeterDialog call and reused afterwards, so there is at most
     * one taximeter prompt.
     */
    AlertDialog startDialog;

    /**
     * Does nothing when the prompt has never been built.
     */
    private void dismissStartDialog() {
        if (startDialog != null) {
            startDialog.dismiss();
        }
    }

    /**
     * Starts the trip for the service's current order by its id, and nothing is started when there
     * is no current order. A RemoteException is printed and shown as a toast.
     */
    private void onStartTaximeterConfirmed(DialogInterface dialog, int which) {
        if (!checkServiceAvailable()) {
            return;
        }
        try {
            Order order = service.getCurrentOrder();
            if (order != null) {
                service.startTrip(order.getId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }

    /**
     * Declining pauses the not-started reminder instead of starting the trip.
     */
    private void onStartTaximeterDeclined(DialogInterface dialog, int which) {
        if (!checkServiceAvailable()) {
            return;
        }
        try {
            service.pauseNotStartedReminder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    private void onStartTaximeterNeverAsk(DialogInterface dialog, int which) {
        // The preference is written, with a synchronous commit, before the service check, so "do
        // not ask" is saved even when the service is unavailable.
        prefs.edit().putBoolean("cfrmNotStartedTaximeter", false).commit();
        if (!checkServiceAvailable()) {
            return;
        }
        try {
            service.pauseNotStartedReminder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    @SuppressLint("ApplySharedPref")
    private void showStartTaximeterDialog() {
        // Repeated show events from the code 11 listener either build the dialog once or reshow
        // the same hidden instance, so prompts never stack.
        if (startDialog == null) {
            startDialog = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(Joiner.on('\n').join(
                            getString(R.string.start_taximeter_notification),
                            getString(R.string.start_taximeter_confirm)))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, this::onStartTaximeterConfirmed)
                    .setNegativeButton(android.R.string.no, this::onStartTaximeterDeclined)
                    .setNeutralButton(R.string.do_not_ask, this::onStartTaximeterNeverAsk)
                    .show();
        } else if (!startDialog.isShowing()) {
            startDialog.show();
        }
    }

    protected void ensureServiceBound() {
        if (rootView != null && service == null) {
        }
    }

    /**
     * Registered in onResume for PROVIDERS_CHANGED_ACTION and unregistered in onPause, so the GPS
     * banner follows provider changes only while the fragment is resumed.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateGpsStatus();
        }
    };

    public void updateGpsStatus() {
        CrashlyticsLogger.logDebug("StatusPanelFragment", "Checking GPS access");
        if (rootView == null) {
            return;
        }
        // Only the GPS provider is checked. The gpsDisabled banner is shown when it is off and
        // hidden when it is on.
        LocationManager lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.gpsDisabled);
        if (layout != null) {
            layout.setVisibility(gps_enabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called from onCreateView after the handler is created, so each new view gets a fresh
     * callback bound to this fragment.
     */
    public void initServiceCallback() {
        serviceCallback = new ServiceCallback(this);
    }

    /**
     * Returns null when the child manager has no primary navigation fragment. findNavController
     * can throw IllegalStateException when no controller is found.
     */
    protected NavController getNavController() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.getPrimaryNavigationFragment();
        if (fragment == null) {
            return null;
        }
        return NavHostFragment.findNavController(fragment);
    }

    /**
     * Closes the drawer first. It then does nothing when the host is not MainActivity or the
     * target screen is already on top, which keeps the same screen from being pushed twice. The
     * bundle opens page 0.
     */
    public void openAssignedOrders() {
        closeDrawer();
        if (!(activity instanceof MainActivity) ||
                ((MainActivity) activity).findTopFragment() instanceof AssignedOrdersFragment) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("page", 0);
        // getNavController's result is used without a null check here, as in the other open
        // methods.
        getNavController().navigate(R.id.assignedOrdersFragment, bundle, NavOptionsHelper.defaultNavOptions());
    }

    public void openMainMenu() {
        closeDrawer();
        if (!(activity instanceof MainActivity) ||
                ((MainActivity) activity).findTopFragment() instanceof MainMenuFragment) {
            return;
        }
        getNavController().navigate(R.id.mainMenuFragment, null, NavOptionsHelper.defaultNavOptions());
    }

    /**
     * Both the channel and the write screens count as already being in messages, so neither one
     * pushes another channel screen.
     */
    public void openMessages() {
        closeDrawer();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        Fragment topFragment = ((MainActivity) activity).findTopFragment();
        if (topFragment instanceof GlobalChatChannelFragment ||
                topFragment instanceof GlobalChatWriteFragment) {
            return;
        }
        getNavController().navigate(R.id.globalChatChannelFragment, null, NavOptionsHelper.defaultNavOptions());
    }

    public void openPreferences() {
        closeDrawer();
        if (!(activity instanceof MainActivity) ||
                ((MainActivity) activity).findTopFragment() instanceof PreferencesFragment) {
            return;
        }
        getNavController().navigate(R.id.preferencesFragment, null, NavOptionsHelper.defaultNavOptions());
    }

    public void onProfileButtonClick() {
        closeDrawer();
        showProfileChooser();
    }

    public void openExitMenu() {
        MainMenuFragment.showExitDialog(this);
    }

    public void openLocationSettings() {
        final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.startActivity(intent);
    }

    /**
     * Lists the service's profiles with their distance. Item i maps to profiles.get(i), so the
     * clicked index picks the id passed to acceptOrderAt.
     */
    public void showProfileChooser() {
        if (!checkServiceAvailable()) {
            return;
        }
        // A RemoteException from getProfiles is caught at the bottom of the method, and no dialog
        // is shown.
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(requireContext());
            bld.setTitle(R.string.available_profiles);
            final List<Profile> profiles = service.getProfiles();
            int n = profiles.size();
            String[] items = new String[n];
            for (int i = 0; i < n; ++i) {
                Profile profile = profiles.get(i);
                if(profile.getDistance() != null){
                    // The distance is divided by 1000 and printed with three decimals in the
                    // default locale. For example, a distance of 2500 shows as "City (2.500 …)"
                    // followed by the short kilometre label.
                    items[i] = String.format(Locale.getDefault(), "%s (%.3f %s)", profile.getCityName(), profile.getDistance().doubleValue() / 1000.0, getResources().getString(R.string.kilometers_short));
                } else {
                    // Profiles with no distance show "?" in place of the number.
                    items[i] = String.format("%s (? %s)", profile.getCityName(), getResources().getString(R.string.kilometers_short));
                }
            }
            bld.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!checkServiceAvailable()) {
                        return;
                    }
                    try {
                        // The final profiles list captured when the dialog was built maps the
                        // clicked row back to its id. A later change in the service's list does
                        // not affect that lookup.
                        service.setProfile(profiles.get(which).getId());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    } catch (NullPointerException e) {
                    }
                }
            });
            AlertDialog dialog = bld.create();
            dialog.show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the SkatServiceState code 3 listener. The button is visible when a name is present
     * or changes are enabled. For example, a null name with changes disabled hides it with GONE.
     * The click listener is replaced on every call.
     */
    public void updateProfileButton(String profileName, boolean enabled) {
        Button button = (Button) rootView.findViewById(R.id.navigationMenuProfileButton);
        if (button == null) {
            return;
        }
        button.setText(profileName);
        button.setEnabled(enabled);
        button.setVisibility(profileName != null || enabled ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileButtonClick();
            }
        });
    }

    public void updateUserInfo(User user) {
        // The user is stored before the views are checked, so it is kept even when the texts are
        // not in the layout.
        this.user = user;
        TextView textView = (TextView) rootView.findViewById(R.id.navigationUserCodeText);
        // A null user leaves the previous code text in place, while the name below is cleared and
        // then hidden because it is blank.
        if (user != null && textView != null) {
            textView.setText(this.user.getCode());
        }
        TextView nameText = (TextView) rootView.findViewById(R.id.navigationUserNameText);
        if (nameText != null) {
            nameText.setText(this.user != null ? this.user.getName() : null);
            nameText.setVisibility(CommonUtils.isBlank(nameText.getText()) ? View.GONE : View.VISIBLE);
        }
        TextView priorityTextView = (TextView) rootView.findViewById(R.id.navigationUserPriorityText);
        if (priorityTextView != null) {
            String priorityText = "";
            if (this.user != null && this.user.getPriority() != null) {
                priorityText = String.valueOf(this.user.getPriority());
            }
            priorityTextView.setText(priorityText);
        }
        LinearLayout priorityLayout = (LinearLayout) rootView.findViewById(R.id.navigationUserPriorityLayout);
        if (priorityLayout != null) {
            // The priority row is shown only when both the user and its priority are non-null,
            // matching the text set just above.
            priorityLayout.setVisibility(this.user == null || this.user.getPriority() == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Looks up each child panel by its container id first, so a child manager restored after
     * recreation keeps its panels instead of getting duplicates. Only the missing panels are
     * added, in one transaction.
     */
    protected void setupStatusPanels() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        topPanel = (TopStatusPanel) fm.findFragmentById(R.id.topStatusPanel);
        if (topPanel == null) {
            topPanel = TopStatusPanel.newInstance();
            ft.add(R.id.topStatusPanel, topPanel);
        }
        bottomPanel = (BottomStatusFragment) fm.findFragmentById(R.id.bottomStatusPanel);
        if (bottomPanel == null) {
            bottomPanel = BottomStatusFragment.newInstance();
            ft.add(R.id.bottomStatusPanel, bottomPanel);
        }
        activeOrdersPanel = (ActiveOrderFragment) fm.findFragmentById(R.id.activeOrders);
        if (activeOrdersPanel == null) {
            activeOrdersPanel = ActiveOrderFragment.newInstance();
            ft.add(R.id.activeOrders, activeOrdersPanel);
        }

        inAppPanel = (InAppNotificationsFragment) fm.findFragmentById(R.id.inAppNotifications);
        if (inAppPanel == null) {
            inAppPanel = InAppNotificationsFragment.newInstance();
            ft.add(R.id.inAppNotifications, inAppPanel);
        }
        // commit is asynchronous, so the fields are set at once but new panels attach later. A
        // task that calls a panel method before then reaches a fragment that is not yet attached.
        ft.commit();
    }

    public void showLoginDialog() {
        final Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.dialog_login);
        dialog.setTitle(R.string.auth);

        // Copies the dialog's current window attributes and widens both dimensions to
        // MATCH_PARENT, so the login dialog fills the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

        Button ok = (Button) dialog.findViewById(R.id.loginOkButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the service is unavailable, the dialog stays open so the driver can retry.
                if (!checkServiceAvailable()) {
                    return;
                }
                EditText login = (EditText) dialog.findViewById(R.id.loginEdit);
                EditText pass = (EditText) dialog.findViewById(R.id.passwordEdit);
                try {
                    service.setCredentials(login.getText().toString(), pass.getText().toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The dialog is dismissed even after a RemoteException, so a failed send gives no
                // feedback here.
                dialog.dismiss();
            }
        });

        Button exit = (Button) dialog.findViewById(R.id.loginExitButton);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the activity's loading state, and the login dialog itself stays
                // shown.
                hideActivityLoading();
            }
        });

        Button settings = (Button) dialog.findViewById(R.id.loginSettingsButton);
        settings.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                // The "sid" preference is committed synchronously before the preferences screen
                // opens.
                App.getPreferences(requireContext()).edit().putString("sid", "").commit();
                navController.navigate(R.id.preferencesFragment);
            }
        });

        dialog.show();
    }

    /**
     * Shows at most one session confirmation at a time. Yes sends "$SESSION_INIT" through
     * sendPacket.
     */
    public void showConfirmDialog(String title) {
        if (sessionDialogShown) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(title).setCancelable(true).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Returning early still closes the dialog, because AlertDialog buttons dismiss it
                // and the dismiss listener then clears the flag.
                if (!checkServiceAvailable()) {
                    return;
                }
                // The flag is cleared before the packet is sent, so a RemoteException cannot leave
                // it set.
                sessionDialogShown = false;
                try {
                    StatusPanelFragment.this.service.sendPacket("$SESSION_INIT");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                sessionDialogShown = false;
            }
        });
        AlertDialog alert = builder.create();
        // Covers every way the prompt can close, including back press and outside touch with
        // setCancelable(true), which the two button handlers do not.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sessionDialogShown = false;
            }
        });
        alert.show();
        // Set after show(), so the guard at the top blocks any further prompt until the dialog
        // is dismissed.
        sessionDialogShown = true;
    }

    /**
     * Uses the generic text when name is empty. Otherwise it formats the name and amount with
     * Locale.ENGLISH, so the decimal separator is always '.'.
     */
    public void showSessionStartDialog(String name, Double amount) {
        String title = CommonUtils.getStringRes(R.string.start_session_confirm);
        if (!CommonUtils.isEmpty(name)) {
            title = String.format(Locale.ENGLISH,
                    CommonUtils.getStringRes(R.string.start_session_confirm_with_data),
                    name,
                    amount);
        }
        showConfirmDialog(title);
    }

    public void showSessionAskDialog(String name, Double amount, int time) {
        String title = CommonUtils.getStringRes(R.string.session_ask);
        // The name line is always added. The duration and price lines are added only when amount
        // is non-zero.
        title += "\n" + String.format(Locale.ENGLISH, CommonUtils.getStringRes(R.string.session_name), name);
        if (amount != 0) {
            // The three fields are time / 1440, (time % 1440) / 60 and time % 60, with the last
            // two padded to two digits. For example, time 75 gives "0:01:15".
            title += "\n" + String.format(Locale.ENGLISH, CommonUtils.getStringRes(R.string.session_duration), String.format(Locale.ENGLISH, "%d:%02d:%02d", time / 1440, (time % 1440) / 60, (time % 60)));
            title += "\n" + String.format(Locale.ENGLISH, CommonUtils.getStringRes(R.string.session_price), amount);
        }
        showConfirmDialog(title);
    }

    public void showSessionBillingDialog(String name, Double amount, Date date) {
        String title = CommonUtils.getStringRes(R.string.session_ask);
        title += "\n" + String.format(Locale.ENGLISH, CommonUtils.getStringRes(R.string.session_name), name);
        if (amount != 0) {
            // The Date is passed to the resource's format string as an argument, so the format
            // string decides how it is printed.
            title += "\n" + String.format(Locale.ENGLISH, CommonUtils.getStringRes(R.string.session_billing_date), date);
            title += "\n" + String.format(Locale.ENGLISH, CommonUtils.getStringRes(R.string.session_price), amount);
        }
        showConfirmDialog(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_status_panel, container, false);
        // Created before initServiceCallback, because every callback task is posted through this
        // handler.
        handler = new Handler(requireContext().getMainLooper());

        setupStatusPanels();
        initServiceCallback();

        String version = null;
        try {
            PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView versionTextView = (TextView) rootView.findViewById(R.id.appVersionText);
        // A missing version name, for example after NameNotFoundException, uses INVISIBLE rather
        // than GONE, so the text is hidden but keeps its space.
        if (CommonUtils.isEmpty(version)) {
            versionTextView.setVisibility(View.INVISIBLE);
        } else {
            versionTextView.setText(version);
        }

        Button button = (Button) rootView.findViewById(R.id.navigationMenuButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMainMenu();
            }
        });

        button = (Button) rootView.findViewById(R.id.navigationMenuAssignedOrdersButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAssignedOrders();
            }
        });

        button = (Button) rootView.findViewById(R.id.navigationMenuMessagingButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMessages();
            }
        });

        button = (Button) rootView.findViewById(R.id.navigationMenuSettingsButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPreferences();
            }
        });

        button = (Button) rootView.findViewById(R.id.exitButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openExitMenu();
            }
        });
        button = (Button) rootView.findViewById(R.id.gpsEnableButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocationSettings();
            }
        });

        ensureServiceBound();
        return rootView;
    }

    @Override
    public void onPause() {
        try {
            requireContext().unregisterReceiver(locationReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Before the service is bound, service is null. The resulting NullPointerException is
        // caught and printed, and super.onPause still runs.
        try {
            service.setAppInForeground(false);
            service.unregisterStatusListener(serviceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The three SkatServiceState listeners and the login prompt check run through
        // runOnActivity, and checkLoginPrompt is skipped while no service is bound.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                serviceEvents.listen("SkatServiceState", 1, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle data) {
                        // Code 1 carries the driver and system busy flags for the top panel.
                        topPanel.setBusy(data.getBoolean("isBusy"), data.getBoolean("isSystemBusy"));
                    }
                });
                serviceEvents.listen("SkatServiceState", 3, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle data) {
                        updateProfileButton(data.getString("profileName"), data.getBoolean("profileChangeEnabled", false));
                    }
                });
                serviceEvents.listen("SkatServiceState", 11, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle data) {
                        // Code 11 shows the taximeter prompt when showAskDialog is true and
                        // otherwise closes it. The flag defaults to false, so a missing key
                        // dismisses the prompt.
                        boolean showAskDialog = data.getBoolean("showAskDialog", false);
                        try {
                            if (showAskDialog) {
                                showStartTaximeterDialog();
                            } else {
                                dismissStartDialog();
                            }
                        } catch (IllegalStateException e) {
                        }
                    }
                });
                if (service == null) {
                    return;
                }
                try {
                    service.checkLoginPrompt();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        hideActivityLoading();

        // A value of "1" turns off both the GPS banner refresh and the provider receiver for this
        // resume. The default is "0".
        final String allowNoGps = prefs.getString("allow_no_gps", "0");
        if (Objects.equals(allowNoGps, "1")) {
            return;
        }
        updateGpsStatus();
        try {
            requireContext().registerReceiver(locationReceiver,
                    new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        if (service == null) {
            return;
        }
        // All three calls share one try, so a RemoteException from an earlier call skips the later
        // ones, including registering the callback.
        try {
            service.setAppInForeground(true);
            service.registerStatusListener(serviceCallback);
            service.requestAssignedOrders();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A pending order is looked up only when a primary navigation fragment exists to navigate
        // from. When an order is found, navigation passes the order's own mode and the method
        // returns before ensureServiceBound.
        Fragment fragment = getChildFragmentManager().getPrimaryNavigationFragment();
        if (fragment != null) {
            try {
                PendingOrder pendingOrder = service.getPendingOrder();
                if (pendingOrder != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("mode", pendingOrder.getMode());
                    bundle.putParcelable("order", pendingOrder.getOrder());
                    bundle.putLong("timeoutTimestamp", pendingOrder.getTimeoutTimestamp());
                    NavHostFragment.findNavController(fragment).navigate(R.id.orderAskFragment, bundle, NavOptionsHelper.defaultNavOptions());
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        ensureServiceBound();
    }
}
