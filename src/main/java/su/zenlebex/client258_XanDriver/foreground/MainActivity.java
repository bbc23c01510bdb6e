/*
 * Main activity that hosts the navigation graph and runs start-up checks. Each onResume starts two
 * background threads. One compares an MD5 of the signing certificate against a fixed list; the
 * other looks for installed apps named in the "bannedapps" preference. Either one posts
 * exitAppWithMessage to the main thread through mainHandler when its check fails. onResume also
 * styles the status bar from the theme and sets StrictMode policies. onCreate must run first
 * because it creates mainHandler and the shared toast.
 */
package su.zenlebex.client258_XanDriver.foreground;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.MainMenuFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.StatusPanelFragment;
import su.zenlebex.client258_XanDriver.foreground.not_authorized.welcome.DriverFormFragment;
import su.zenlebex.client258_XanDriver.push.PushManager;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.ThemeUtils;

public class MainActivity extends BaseActivity {

    /**
     * Created on the main looper in onCreate. The background check threads use it to get back to
     * the UI thread.
     */
    Handler mainHandler;
    /**
     * A single toast is reused, so repeated back presses update one message instead of queuing
     * several.
     */
    Toast toast;

    private void checkBannedApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CrashlyticsLogger.logDebug("MainActivity", "Check banned apps");
                String bannedAppsString = prefs.getString("bannedapps", "");
                // With no list stored, the scan is skipped entirely.
                if(CommonUtils.isEmpty(bannedAppsString)) return;

                // Entries are compared exactly, with no trimming. "a, b" splits into "a" and " b",
                // and the second entry then matches neither package "b" nor label "b".
                List<String> bannedApps = Arrays.asList(bannedAppsString.split(","));
                PackageManager packageManager = getPackageManager();
                // An app matches by package name or by visible label. The first match posts the
                // exit with that label appended and stops the scan.
                for(ApplicationInfo packageInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                    String packageName = packageInfo.packageName;
                    String appLabel = packageInfo.loadLabel(packageManager).toString();
                    if(bannedApps.contains(packageName) || bannedApps.contains(appLabel)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                exitAppWithMessage(getString(R.string.restricted_software_detected) + appLabel);
                            }
                        });
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Walks four levels: the activity's NavHostFragment, its StatusPanelFragment, that panel's
     * inner NavHostFragment, and finally its current screen. Returns null as soon as any level has
     * a different type.
     */
    public Fragment findTopFragment() {
        Fragment navFragment = getSupportFragmentManager().getPrimaryNavigationFragment();
        if(navFragment instanceof NavHostFragment) {
            Fragment statusFragment = navFragment.getChildFragmentManager().getPrimaryNavigationFragment();
            if(statusFragment instanceof StatusPanelFragment) {
                Fragment contentFragment = statusFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                if(contentFragment instanceof NavHostFragment) {
                    return contentFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                }
            }
        }
        return null;
    }

    @SuppressLint("PackageManagerGetSignatures")
    private String checkPackageSignature() {
        CrashlyticsLogger.logDebug("MainActivity", "Check package signature");
        final List<String> validSignatures = Arrays.asList(
            "99db66e67ef2ab1f2b81f42a4aa67141",
            "620fa6234a05e7c81fe9b7692fb8c8c2"
        );
        try {
            Signature signature = null;
            try
            {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                // Only the first certificate in the signatures array is checked.
                signature = packageInfo.signatures[0];
            } catch(RuntimeException e) {
                e.printStackTrace();
            }
            if(signature == null) {
                return getString(R.string.packageinfo_error);
            }

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(signature.toByteArray());
            // BigInteger's hex form drops leading zeros, so %32s pads it with spaces and replace
            // turns those into '0'. A digest whose first byte is 0x0a yields 31 hex digits, which
            // become 32 with one leading zero, matching the 32-character list entries.
            String actualSignature = String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');

            CrashlyticsLogger.logDebug("skat", "md5: " + actualSignature);

            boolean validSignatureFound = false;
            for(String validSignature : validSignatures) {
                CrashlyticsLogger.logDebug("skat", "md5 " + actualSignature + " == " + validSignature);
                if(actualSignature.equals(validSignature)) {
                    CrashlyticsLogger.logDebug("skat", "md5 signature is ok");
                    validSignatureFound = true;
                    break;
                }
            }
            if(!validSignatureFound) {
                return getString(R.string.app_ismodified);
            }

            return null;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return getString(R.string.packageinfo_error);
    }

    private void verifySignatureAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null result means the check passed, and nothing is posted.
                String error = checkPackageSignature();
                if(error != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exitAppWithMessage(error);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order. First it closes an open drawer. Then it lets a
        // DriverFormFragment go back in its web view. On the main menu inside the status panel, it
        // shows a toast instead of leaving. Otherwise it falls through to the default behaviour.
        DrawerLayout drawerLayout = findViewById(R.id.window);
        if(drawerLayout != null && drawerLayout.isOpen()) {
            drawerLayout.close();
            return;
        }

        Fragment navFragment = getSupportFragmentManager().getPrimaryNavigationFragment();
        if(navFragment instanceof NavHostFragment) {
            Fragment contentFragment = navFragment.getChildFragmentManager().getPrimaryNavigationFragment();
            if(contentFragment instanceof DriverFormFragment) {
                DriverFormFragment driverFormFragment = (DriverFormFragment) contentFragment;
                // goBackInWebView returning true means the form consumed the press.
                if(driverFormFragment.goBackInWebView()) return;
            }

            if(contentFragment instanceof StatusPanelFragment) {
                Fragment mainMenuNavFragment = contentFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                if(mainMenuNavFragment instanceof NavHostFragment) {
                    Fragment mainMenuFragment = mainMenuNavFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if(mainMenuFragment instanceof MainMenuFragment) {
                        // On the main menu, back does not close the app; the toast tells the user
                        // to exit with a button.
                        toast.setText(R.string.exit_using_button);
                        toast.show();
                        return;
                    };
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PushManager.init(this);

        mainHandler = new Handler(getMainLooper());
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Deep links go to the innermost screen's NavController. The intent is ignored when
        // findTopFragment finds no such screen.
        Fragment currentFragment = findTopFragment();
        if(currentFragment != null) {
            NavController navController = NavHostFragment.findNavController(currentFragment);
            navController.handleDeepLink(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both checks start new threads on every resume, not only on the first launch.
        verifySignatureAsync();
        checkBannedApps();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Dark status-bar icons are requested only on API 23 and later, where
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists, and only for the light theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ThemeUtils.getThemeResource(this) == R.style.SkatTheme_Light
        ) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.backColor));

        // With a debugger attached, every detectable StrictMode violation is logged. Otherwise the
        // VM policy is reset to an empty one, and the thread policy is left as it is.
        if(Debug.isDebuggerConnected()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build()
            );
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build()
            );
        } else {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }
}
