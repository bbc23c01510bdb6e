/*
 * Stand-in for the "Android Permissions" library (com.nabinbhandari.android.permissions), which no
 * package registry serves. Written from the app's calls; only the members the app uses.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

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
        while (!(base instanceof ComponentActivity) && base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        if (!(base instanceof ComponentActivity)) {
            handler.onDenied(context, denied);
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
}
