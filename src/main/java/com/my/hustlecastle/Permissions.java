/*
 * Turns each permission result into a Unity message; for example, CAMERA granted becomes
 * "android.permission.CAMERA:true".
 */
package com.my.hustlecastle;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

/**
 * Forwards permission results to Unity, one "permission:granted" message per permission.
 */
public class Permissions {

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is read with the same index, so both arrays must have the same length and
        // order.
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            UnityPlayer.UnitySendMessage("MainObject", "PermissionResult", permissions[i] + ":" + granted);
        }
    }
}
