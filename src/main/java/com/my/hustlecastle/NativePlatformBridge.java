/*
 * Shows a one-button alert for Unity on the UI thread and keeps the newest dialog in alertDialog
 * so removeAlertDialog can dismiss it.
 */
package com.my.hustlecastle;

import android.app.AlertDialog;

/**
 * Native dialogs that Unity asks for. The alert dialog is kept so that onPause can remove it.
 */
public class NativePlatformBridge {

    private static AlertDialog alertDialog;

    public static void showAlertDialog(final String title, final String message, final String button) {
        AndroidCoreActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing the previous dialog first keeps a single dialog on screen when Unity
                // asks twice.
                removeAlertDialog();
                alertDialog = new AlertDialog.Builder(AndroidCoreActivity.instance)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button, null)
                        .show();
            }
        });
    }

    public static void removeAlertDialog() {
        // Does nothing when no dialog is kept; clearing the field makes a second call harmless.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }
}
