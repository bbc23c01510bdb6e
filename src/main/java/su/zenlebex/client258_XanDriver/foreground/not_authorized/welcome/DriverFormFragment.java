/*
 * Shows a driver registration web form in a WebView, with a device identifier appended to the form
 * URL as its fragment. onCreateView calls resolveDeviceId, which reuses a restored id or asks for
 * the advertising id. If neither works, fetchDeviceId uses ANDROID_ID or the telephony device id.
 * setDeviceId stores the id and posts loadDriverForm to the view. loadDriverForm reads the base
 * URL from a string resource and configures the WebView. It sends links outside that base to other
 * apps and exposes JsBridge so the page can pass settings on to the preferences screen. File
 * inputs open the camera, and the photo URI travels back to the page through fileChooserLauncher,
 * filePathCallback and pendingFileUris.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized.welcome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class DriverFormFragment extends BaseFragment {

    View rootView;
    /**
     * Holds at most one pending WebView file request; onShowFileChooser answers an older one with
     * null before replacing it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * One-element array holding the URI the camera writes to; it is handed to the page as the
     * result, then replaced by a new empty array.
     */
    public Uri pendingFileUris[] = new Uri[1];
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private String deviceId;
    /**
     * Optional fragment argument; when non-null it is URL-encoded into the registrationId query
     * parameter of the form URL.
     */
    private String registrationId = null;
    /**
     * Set by loadDriverForm; JsBridge.applySettings acts only while the WebView's current URL lies
     * under it, and while it is null isWithinBaseUrl returns false.
     */
    private String formBaseUrl = null;

    /**
     * True when url has the same scheme, host and port as base and its path starts with base's
     * path; scheme and host compare case-insensitively. Example: base host h with path /form
     * accepts host h with path /form/step2 and rejects host g. getPort gives -1 when no port is
     * written, so an explicit default port and an omitted one differ. A base without scheme or
     * host falls back to a plain string prefix test.
     */
    private static boolean isWithinBaseUrl(String url, String base) {
        if (url == null || base == null) {
            return false;
        }

        Uri root = Uri.parse(base);
        if (root.getScheme() == null || root.getHost() == null) {
            return url.startsWith(base);
        }

        Uri target = Uri.parse(url);
        if (!root.getScheme().equalsIgnoreCase(target.getScheme())
                || !root.getHost().equalsIgnoreCase(target.getHost())
                || root.getPort() != target.getPort()) {
            return false;
        }

        // A missing path counts as empty, so a base with no path accepts every path on that
        // scheme, host and port.
        String rootPath = root.getPath() == null ? "" : root.getPath();
        String targetPath = target.getPath() == null ? "" : target.getPath();
        return targetPath.startsWith(rootPath);
    }

    /**
     * Exposed to page scripts under the name Android. Its methods run on a WebView background
     * thread, so each one posts its work to the WebView's UI thread.
     */
    public class JsBridge {
        WebView webView;

        JsBridge(final WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void applySettings(final String settings) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // WebView methods such as getUrl must run on the UI thread, so the check sits
                    // inside the posted Runnable; calls from pages outside formBaseUrl are
                    // ignored.
                    if (!isWithinBaseUrl(webView.getUrl(), formBaseUrl)) {
                        return;
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putString("settings", settings);
                    // The settings string goes to the preferences screen unchanged, under the key
                    // "settings".
                    navController.navigate(R.id.action_driverFormFragment_to_preferencesFragment, bundle);
                }
            });
        }

        @JavascriptInterface
        public void reload() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }
    }

    /**
     * From API 29 ANDROID_ID is used; if reading it throws, or on older versions, READ_PHONE_STATE
     * is requested and TelephonyManager.getDeviceId is read. A denial shows a toast and leaves the
     * screen.
     */
    @SuppressLint("HardwareIds")
    private void fetchDeviceId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                setDeviceId(
                        Settings.Secure.getString(requireContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID)
                );
                return;
            } catch (Exception e) {
                CrashlyticsLogger.logException("DriverFormFragment", e);
            }
        }

        Permissions.check(requireContext(), Manifest.permission.READ_PHONE_STATE, null,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        try {
                            // Exceptions are only logged here, so setDeviceId is not called and
                            // the form never loads.
                            setDeviceId(((TelephonyManager) requireContext().getSystemService(Activity.TELEPHONY_SERVICE)).getDeviceId());
                        } catch (Exception e) {
                            CrashlyticsLogger.logException("DriverFormFragment", e);
                        }
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {

                        super.onDenied(context, deniedPermissions);
                        Toast.makeText(context, context.getString(R.string.insufficient_permissions), Toast.LENGTH_LONG).show();

                        navController.popBackStack();
                    }
                });
    }

    /**
     * Sources in order: a non-empty restored deviceId, then the advertising id, then
     * fetchDeviceId. A restored id still goes through setDeviceId so the form loads into the new
     * view.
     */
    private void resolveDeviceId() {
        if (!CommonUtils.isEmpty(deviceId)) {
            setDeviceId(deviceId);
            return;
        }

        if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(requireContext())) {
            // The single-thread executor runs the future's callback, and both branches shut it
            // down once the answer arrives.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            Futures.addCallback(
                    AdvertisingIdClient.getAdvertisingIdInfo(requireContext()),
                    new FutureCallback<AdvertisingIdInfo>() {
                        @Override
                        public void onSuccess(AdvertisingIdInfo result) {
                            executor.shutdown();
                            // This runs on the executor thread, which is why setDeviceId posts the
                            // form load to the UI thread.
                            setDeviceId(result.getId());
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            executor.shutdown();
                            CrashlyticsLogger.logError("DriverFormFragment", "Failed to connect to Advertising ID provider.");
                            fetchDeviceId();
                        }
                    }, executor);
        } else {
            fetchDeviceId();
        }
    }

    /**
     * Callers include the executor thread, so the form load is posted to rootView instead of being
     * called directly; before the view exists, the id is only stored.
     */
    private void setDeviceId(String id) {
        deviceId = id;

        if (rootView == null) {
            return;
        }

        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadDriverForm();
            }
        });
    }

    /**
     * Returns true when the WebView used the back press to go back in its history, and false when
     * the caller should handle it.
     */
    public boolean goBackInWebView() {
        WebView webView = rootView.findViewById(R.id.browser_driver_form);

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint({"HardwareIds", "SetJavaScriptEnabled"})
    public void loadDriverForm() {

        // An empty id means no source produced one, so a toast is shown and nothing loads.
        if (CommonUtils.isEmpty(deviceId)) {
            Toast.makeText(requireContext(),
                    getString(R.string.insufficient_permissions), Toast.LENGTH_SHORT).show();

            return;
        }

        // The request runs asynchronously: the page loads regardless, and only a later denial
        // leaves the screen.
        requestCameraPermission(requireContext());

        CrashlyticsLogger.logDebug("DriverFormFragment", "open new driver form");

        // The resource is looked up by name at runtime. A build without it gets resId 0 and an
        // empty URL, and the literal "None" also counts as unset. Either way a toast asks for
        // server setup and nothing loads.
        int resId = getResources().getIdentifier("branding_new_driver_url", "string", requireContext().getPackageName());

        String baseUrls = "";
        if (resId != 0) {
            baseUrls = getString(resId);

            if (baseUrls.equals("None")) {
                baseUrls = null;
            }
        }

        if (CommonUtils.isEmpty(baseUrls)) {
            Toast.makeText(requireContext(), getString(R.string.setup_server_first), Toast.LENGTH_SHORT).show();

            return;
        }

        // Example: base U with id D gives U#D, and with registrationId R it gives
        // U?registrationId=R#D, where R is URL-encoded.
        String formUrl = baseUrls + "#" + deviceId;
        if (registrationId != null) {
            formUrl = baseUrls + "?registrationId=" + URLEncoder.encode(registrationId) + "#" + deviceId;
        }

        // baseUrl is a final local for the WebViewClient, while formBaseUrl is the field that
        // JsBridge reads.
        final String baseUrl = baseUrls;
        formBaseUrl = baseUrls;

        WebView webView = rootView.findViewById(R.id.browser_driver_form);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE fetches the form from the network on each load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);

        // Added before loadUrl because interfaces are injected only on the next page load.
        webView.addJavascriptInterface(new JsBridge(webView), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }

                // Links outside the form's base are handed to another app through ACTION_VIEW.
                // Returning true keeps them out of the WebView even when no app can open them.
                if (!isWithinBaseUrl(url, baseUrl)) {
                    try {
                        view.getContext().startActivity((
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        ));
                    } catch (ActivityNotFoundException e) {
                        CrashlyticsLogger.logException("DriverFormFragment", e);
                    }
                    return true;
                }

                // Returning false lets the WebView load links under the base itself.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Переписываем функцию FileChooser, чтобы камера открывалась напрямую
            // и можно было загружать только из камеры, без возможности выбора файла
            @Override
            public boolean onShowFileChooser(
                    WebView      webView,
                    ValueCallback<Uri[]> fPathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams
            ) {

                // Cancels an earlier unanswered request before the new one takes its place.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }

                filePathCallback = fPathCallback;

                // Photos go to a driver_foto folder in the app's external pictures directory, and
                // mkdir creates only that one level.
                File photoFilePath = new File(
                        requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "driver_foto"
                );

                if (!photoFilePath.exists()) {
                    photoFilePath.mkdir();
                }

                File photoFile = null;
                try {
                    // A uniquely named temporary file for each shot, so earlier photos are not
                    // overwritten.
                    photoFile = File.createTempFile(
                            "foto-webview-", ".jpg", photoFilePath
                    );
                } catch (IOException e) {
                    // Without a file the camera cannot start, so the field is cleared and false is
                    // returned.
                    filePathCallback = null;
                    return false;
                }

                // FileProvider turns the file into a content URI the camera app can write to; the
                // authority string must match the provider's declared authority.
                Uri photoUri = FileProvider.getUriForFile(
                        requireContext(),
                        "su.zenlebex.client258_XanDriver.fileProvider",
                        photoFile
                );

                // Stored before launch because a capture with EXTRA_OUTPUT returns no URI in its
                // result; the launcher callback passes this array to the page.
                pendingFileUris[0] = photoUri;

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50485760L);

                try {
                    // Returning true tells the WebView the request is handled and its answer will
                    // come later through filePathCallback.
                    fileChooserLauncher.launch(cameraIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no camera app available, both fields are reset and the WebView gets
                    // false.
                    filePathCallback = null;
                    pendingFileUris = new Uri[1];

                    Toast.makeText(requireContext(), "Cannot open file chooser", Toast.LENGTH_LONG).show();

                    return false;
                }
            }
        });

        webView.loadUrl(formUrl);
        webView.reload();
    }

    /**
     * onGranted does nothing; only a denial has an effect, which is a toast and leaving the form
     * screen.
     */
    public void requestCameraPermission(final Context context) {

        Permissions.check(context, Manifest.permission.CAMERA, null,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        super.onDenied(context, deniedPermissions);

                        Toast.makeText(context, context.getString(R.string.insufficient_permissions), Toast.LENGTH_LONG).show();
                        navController.popBackStack();
                    }
                });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireArguments throws if the fragment has no arguments; a missing key gives null,
        // which leaves the query parameter out of the form URL.
        registrationId = requireArguments().getString("registrationId");

        fileChooserLauncher = registerForActivityResult(new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Any result code other than RESULT_CANCELED counts as success and returns the
                // preset photo URI.
                if (result.getResultCode() != Activity.RESULT_CANCELED) {

                    // Read into a local first; with no pending callback the method returns early,
                    // before the reset below.
                    ValueCallback<Uri[]> callback = filePathCallback;
                    if (callback == null) {
                        return;
                    }

                    callback.onReceiveValue(pendingFileUris);
                } else {
                    // Cancellation answers the page with null, ending its pending file request.
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                }

                // Reset so the next chooser starts with no callback and a fresh empty array.
                filePathCallback = null;
                pendingFileUris = new Uri[1];
            }
        });

        if (savedInstanceState == null) {
            return;
        }

        // Restores the id so that resolveDeviceId skips the lookup after recreation.
        deviceId = savedInstanceState.getString("uuid");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated before resolveDeviceId runs because setDeviceId loads the form only when
        // rootView exists.
        rootView = inflater.inflate(R.layout.fragment_driver_form, container, false);

        resolveDeviceId();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored under "uuid", the key onCreate reads back.
        outState.putString("uuid", deviceId);
    }
}
