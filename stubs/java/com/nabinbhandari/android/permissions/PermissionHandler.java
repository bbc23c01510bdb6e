/*
 * Stand-in for the "Android Permissions" library (com.nabinbhandari.android.permissions), which no
 * package registry serves. Written from the app's calls; only the members the app uses.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * Told the result of {@link Permissions#check}.
 */
public abstract class PermissionHandler {

    /**
     * Every asked permission is granted.
     */
    public abstract void onGranted();

    /**
     * Some permissions were refused; they are listed. Does nothing unless overridden.
     */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
