/*
 * Stand-in for the "Android Permissions" library (com.nabinbhandari.android.permissions), which no
 * package registry serves. Written from the app's calls; only the members the app uses.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks a runtime permission and asks the user for it when it is missing.
 */
public class Permissions {

    private static final AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Calls {@code handler.onGranted()} at once when the permission is held. Otherwise asks for it
     * through the activity behind {@code context} and calls onGranted or onDenied with the answer.
     * Without an activity to ask through, the permission counts as denied.
     *
     * @param rationale message shown before asking; this stand-in shows none (the app passes null)
     */
    public static void check(Context context, String permission, String rationale, final PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
            return;
        }

        final ArrayList<String> denied = new ArrayList<>();
        denied.add(permission);

        Context base = context;
        while (!(base instanceof Activity) && base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        if (!(base instanceof ComponentActivity)) {
            if (base instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A plain activity (QRScannerActivity) has no result registry: ask through a fragment.
                RequestFragment fragment = new RequestFragment();
                fragment.permission = permission;
                fragment.handler = handler;
                ((Activity) base).getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
            } else {
                handler.onDenied(context, denied);
            }
            return;
        }

        final ComponentActivity activity = (ComponentActivity) base;
        final ActivityResultRegistry registry = activity.getActivityResultRegistry();
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = registry.register(
                "permissions-check-" + requestCounter.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    if (Boolean.TRUE.equals(result.get(permission))) {
                        handler.onGranted();
                    } else {
                        handler.onDenied(activity, denied);
                    }
                });
        launcher[0].launch(new String[]{permission});
    }

    /**
     * Asks for one permission on behalf of a plain activity and removes itself with the answer.
     */
    public static class RequestFragment extends Fragment {
        String permission;
        PermissionHandler handler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (handler == null) {
                // recreated after the handler was lost: the activity asks again when it resumes
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(new String[]{permission}, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.onGranted();
            } else {
                ArrayList<String> denied = new ArrayList<>();
                denied.add(permission);
                handler.onDenied(getActivity(), denied);
            }
        }
    }
}
