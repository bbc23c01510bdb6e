/*
 * Shows the registration screen with a login button and a driver-form button whose label reflects
 * the server status of this device's application. Each time the fragment resumes,
 * checkRegistration reads the device's Android ID, and startStatusCheck runs StatusCheckTask,
 * which queries the branded driver URL and relabels the button from the JSON status. statusTask
 * holds the one running check and is replaced on every call. Pressing the driver-form button first
 * fetches the Firebase messaging token and only then navigates to the driver form, passing the
 * token as registrationId.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized.welcome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class RegisterFragment extends BaseFragment {
    View rootView;
    AsyncTask<String, Integer, String> statusTask;

    /**
     * Static, with weak references to the context and button, so a pending request does not hold
     * on to them; each stage returns early once either one has been collected.
     */
    private static class StatusCheckTask extends AsyncTask<String, Integer, String> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<Button> buttonRef;

        public StatusCheckTask(Context context, Button button) {
            this.contextRef = new WeakReference<>(context);
            this.buttonRef = new WeakReference<>(button);
        }

        @Override
        protected String doInBackground(String... args) {
            // Without a context the URL cannot be built, so an empty result is returned at once.
            Context context = this.contextRef.get();
            if (context == null) {
                return "";
            }

            try  {
                // An empty ID skips the request; the empty result later fails JSON parsing and
                // leads to the default label.
                if (args[0].equals("")) {
                    return "";
                }

                // The request is the branded base followed by "/status?uid=" and the ID, e.g. ID
                // abc123 gives a query of uid=abc123.
                URL url = new URL(
                    context.getString(R.string.branding_new_driver_url) +
                    "/status?uid=" + args[0]
                );

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(url.openConnection().getInputStream())
                );
                try {
                    // Only the first line of the response is read, so the JSON must fit on one
                    // line; the reader is closed in finally even when reading throws.
                    String server_response = reader.readLine();

                    return server_response;
                } finally {
                    reader.close();
                }
            } catch(Exception e) {
                // Any failure, whether the URL, the connection or the read, is logged and turned
                // into an empty result.
                CrashlyticsLogger.logDebug("RegisterFragment", "Ошибка проверки обновлений");
                CrashlyticsLogger.logError("RegisterFragment", e.toString() + " " + e.getMessage());
                return "";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread and leaves the button untouched if the context or the button
            // is gone.
            Context context = this.contextRef.get();
            if (context == null) {
                return;
            }

            Button button = this.buttonRef.get();
            if (button == null) {
                return;
            }

            // проверить статус
            try {
                CrashlyticsLogger.logDebug("RegisterFragment", "Результат " + result);

                // For {"status":"accept"} the button shows driver_form_status; any other status, a
                // missing key or unparsable text falls back to driver_form.
                JSONObject response = new JSONObject(result);
                String status = response.getString("status");
                if (
                    status.equals("reject")
                    || status.equals("accept")
                    || status.equals("consideration")
                ) {
                    button.setText(context.getString(R.string.driver_form_status));
                } else {
                    button.setText(context.getString(R.string.driver_form));
                }
            } catch (Exception e) {
                // Restoring the default label on error lets checkRegistration run the check again
                // on the next resume.
                CrashlyticsLogger.logError("RegisterFragment", e.toString() + " " + e.getMessage());
                button.setText(context.getString(R.string.driver_form));
            }
        }
    }

    /**
     * Runs only while the button still shows the default driver_form label; once a status label is
     * set, later resumes skip the request.
     */
    private void checkRegistration() {
        Button driverFormButton = rootView.findViewById(R.id.handleRegister);
        if (driverFormButton == null || !driverFormButton.getText().equals(getString(R.string.driver_form))) {
            return;
        }
        // The Android ID is the uid sent to the status endpoint.
        String androidId = Settings.Secure.getString(
            getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
        startStatusCheck(androidId);
    }

    /**
     * Keeps at most one check: a cancelled AsyncTask gets onCancelled instead of onPostExecute, so
     * an older request does not overwrite the label set by a newer one.
     */
    private void startStatusCheck(String androidId) {
        // отменить текущую, если она ещё не отменена
        if (
            statusTask != null
            && !statusTask.isCancelled()
        ) {
            statusTask.cancel(true);
        }

        // The button is looked up again so the task relabels the view currently held in rootView.
        Button button = rootView.findViewById(R.id.handleRegister);
        statusTask = new StatusCheckTask(getContext(), button);
        statusTask.execute(androidId);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_register, container, false);

        long defaultHeight = Math.round(Math.ceil(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, requireContext().getResources().getDisplayMetrics())
        ));
        ImageView branding = rootView.findViewById(R.id.welcomeLogo);
        // Same rule as on the login screen: a branding drawable taller than one dp, rounded up to
        // whole pixels, hides the app logo.
        if (branding.getDrawable().getIntrinsicHeight() > defaultHeight) {
            ImageView appLogo = rootView.findViewById(R.id.appLogo);
            appLogo.setVisibility(View.GONE);
        }

        Button login = rootView.findViewById(R.id.handleLogin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View view) {
                navController.navigate(R.id.action_registerFragment_to_loginFragment);
            }
        });

        Button driverForm = rootView.findViewById(R.id.handleRegister);
        driverForm.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View view) {
                CrashlyticsLogger.logDebug("RegisterFragment", "Button press driver_form settings");
                // getToken may throw RuntimeExecutionException here; it is swallowed, fcmTask
                // stays null and the press does nothing.
                Task<String> fcmTask = null;
                try {
                    fcmTask = FirebaseMessaging.getInstance().getToken();
                } catch (RuntimeExecutionException e) {
                }

                if (fcmTask != null) {
                    // Runs once the token task completes; getResult throws
                    // RuntimeExecutionException if the task failed, which is logged and skips
                    // navigation.
                    fcmTask.addOnCompleteListener(task -> {
                        try {
                            String registrationId = task.getResult();
                            CrashlyticsLogger.logDebug("RegisterFragment", "Refreshed push token (handleRegister): " + registrationId);
                            Bundle args = new Bundle();
                            // A null token still navigates, only without the registrationId
                            // argument.
                            if (registrationId != null) {
                                args.putString("registrationId", registrationId);
                            }
                            navController.navigate(R.id.action_registerFragment_to_driverFormFragment, args);
                        } catch (RuntimeExecutionException e) {
                            CrashlyticsLogger.logException("RegisterFragment", e);
                        }
                    });
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on every resume, for example after returning from the driver form, so the
        // label can switch to the status text.
        checkRegistration();
    }
}
