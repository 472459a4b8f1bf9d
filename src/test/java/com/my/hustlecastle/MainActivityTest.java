/*
 * Runs MainActivity through its lifecycle with Robolectric's controller and checks what reaches
 * Unity, the views it builds, dialogs, permission results and the in-app update flow.
 * AppUpdateManagerFactory hands out one shared manager, so the updates field is the manager the
 * activity gets. The tests set its availability, allowed type and failures directly. A started
 * update shows up as an activity started for result, and billing and the advertising id are
 * checked through log lines and Unity messages.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import games.my.mrgs.MRGService;

public class MainActivityTest extends ActivityTestBase {

    /**
     * The same object the activity obtains from the factory; it outlives each test.
     */
    private final AppUpdateManager updates = AppUpdateManagerFactory.create(null);

    /**
     * Resets the shared manager, since its state would otherwise carry into the next test.
     */
    @After
    public void noUpdate() {
        updates.setUpdate(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0);
        updates.setFailures(null, null);
    }

    /**
     * Takes the next activity started for result off the shadow's queue and returns its request
     * code, or null when none was started; each call consumes one start.
     */
    private Integer startedUpdateRequest() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.requestCode;
    }

    @Test
    public void startReachesResumeWithOverlayAndKeyboardListener() {
        launch(new Intent(Intent.ACTION_MAIN));

        assertEquals("com.my.hustlecastle", activity.getPackageName());
        assertTrue(player() instanceof UnityPlayer);
        // Two children: the game's surface, then the RelativeLayout overlay for edit boxes.
        assertEquals(2, player().getChildCount());
        assertTrue(player().getChildAt(1) instanceof RelativeLayout);
        // The keyboard size listener is already showing once resume has run.
        assertTrue(keyboardSizeListener().isShowing());
    }

    @Test
    public void shortcutActionsOnLaunchAndNewIntent() {
        // A SHORTCUT_ACTION extra is forwarded on launch and on a new intent alike; an intent
        // without it sends nothing, so exactly two messages arrive.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("SHORTCUT_ACTION", "OpenShop"));
        controller.newIntent(new Intent().putExtra("SHORTCUT_ACTION", "OpenMail"));
        controller.newIntent(new Intent());

        assertEquals(List.of("MainObject.ShortcutPressed OpenShop", "MainObject.ShortcutPressed OpenMail"),
                unityMessages());
    }

    @Test
    public void advertisingIdWithoutDashesUnlessTrackingIsOff() throws InterruptedException {
        launch(new Intent(Intent.ACTION_MAIN));
        // Messages are only read after waitForBackgroundTasks, so work queued on the AsyncTask
        // serial executor has finished.
        activity.afterInitMRGS();
        waitForBackgroundTasks();
        assertEquals(1, unityMessages().size());
        // 32 lowercase hex digits: a UUID's 36 characters minus its four dashes.
        assertTrue(unityMessages().get(0).matches("MainObject\\.SetAdvertisingId [0-9a-f]{32}"));

        // A null id, as when tracking is off, must add no second message.
        AdvertisingIdClient.setId(null);
        activity.afterInitMRGS();
        waitForBackgroundTasks();
        assertEquals(1, unityMessages().size());
    }

    /**
     * The serial executor runs tasks in order, so this countdown fires only after everything
     * queued on it earlier; the 10-second wait fails the test rather than hanging it.
     */
    private static void waitForBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void immediateUpdateOpensOnlyWhenAvailableAndAllowedAndResumesInProgress() {
        launch(new Intent(Intent.ACTION_MAIN));
        // First available with no allowed type, then allowed but not available: neither call may
        // start the flow.
        updates.setUpdate(UpdateAvailability.UPDATE_AVAILABLE, 0);
        activity.startInAppUpdate();
        updates.setUpdate(UpdateAvailability.UPDATE_NOT_AVAILABLE, AppUpdateType.IMMEDIATE);
        activity.startInAppUpdate();
        // null means neither call started anything.
        assertNull(startedUpdateRequest());

        updates.setUpdate(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.IMMEDIATE);
        activity.startInAppUpdate();
        // Both conditions hold, so the update screen opens with request code 124453.
        assertEquals(Integer.valueOf(124453), startedUpdateRequest());

        updates.setUpdate(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, AppUpdateType.IMMEDIATE);
        // An update already in progress is reopened on resume with the same code.
        controller.pause().resume();
        assertEquals(Integer.valueOf(124453), startedUpdateRequest());
    }

    @Test
    public void failedUpdateTurnsLaterChecksOff() {
        // The info request fails during launch, which must turn later checks off even once the
        // store reports an allowed update.
        updates.setFailures(new Exception("store unreachable"), null);
        launch(new Intent(Intent.ACTION_MAIN));
        updates.setFailures(null, null);
        updates.setUpdate(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.IMMEDIATE);
        activity.startInAppUpdate();
        assertNull(startedUpdateRequest());
        // The skipped check is logged with this exact text.
        assertTrue(ShadowLog.getLogsForTag("AndroidCoreActivity").stream()
                .anyMatch(item -> item.msg.equals("INAPP_UPDATE AppUpdateManager disabled")));

        // A fresh launch; with availability still set as above, this time the flow call itself
        // throws SendIntentException.
        launch(new Intent(Intent.ACTION_MAIN));
        updates.setFailures(null, new IntentSender.SendIntentException("no store"));
        activity.startInAppUpdate();
        updates.setFailures(null, null);
        updates.setUpdate(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, AppUpdateType.IMMEDIATE);
        controller.pause().resume();
        // After that failure even an in-progress update is not reopened on resume.
        assertNull(startedUpdateRequest());
    }

    @Test
    public void updateResultCancelKeepsChecksOnOtherFailuresTurnThemOff() {
        launch(new Intent(Intent.ACTION_MAIN));
        updates.setUpdate(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.IMMEDIATE);
        // RESULT_CANCELED for the update request leaves checks on, so the next call starts the
        // flow again.
        activity.onActivityResult(124453, Activity.RESULT_CANCELED, null);
        activity.startInAppUpdate();
        assertEquals(Integer.valueOf(124453), startedUpdateRequest());

        // A different result code for it, here RESULT_FIRST_USER, turns checks off.
        activity.onActivityResult(124453, Activity.RESULT_FIRST_USER, null);
        activity.startInAppUpdate();
        assertNull(startedUpdateRequest());
    }

    @Test
    public void restoreOnlyOnceBillingIsInitializedAndActiveFromStartToStop() {
        launch(new Intent(Intent.ACTION_MAIN));
        // The app is active right after launch, but with the SDK not initialized no billing
        // restore is logged.
        assertTrue(AndroidCoreActivity.isApplicationActive());
        assertTrue(ShadowLog.getLogsForTag("MRGSBilling").isEmpty());

        // Stopping marks the application inactive.
        controller.pause().stop();
        assertFalse(AndroidCoreActivity.isApplicationActive());

        // The service is a singleton, so init persists; after it, restart both reactivates the app
        // and logs exactly one restore.
        MRGService.getInstance().init();
        controller.restart();
        assertTrue(AndroidCoreActivity.isApplicationActive());
        assertEquals(1, ShadowLog.getLogsForTag("MRGSBilling").size());
    }

    @Test
    public void pauseRemovesListenerAndDialogResumeShowsNewListenerOverOneOverlay() {
        launch(new Intent(Intent.ACTION_MAIN));
        KeyboardSizeListener first = keyboardSizeListener();
        // The dialog is created on the UI thread, and the shadow's latest dialog is that one.
        NativePlatformBridge.showAlertDialog("Title", "Message", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Pause must hide both the keyboard listener and the alert dialog.
        controller.pause();
        assertFalse(first.isShowing());
        assertFalse(dialog.isShowing());

        // Resume builds and shows a new listener without adding the overlay again, so the player
        // still has two children.
        controller.resume();
        idle();
        assertNotSame(first, keyboardSizeListener());
        assertTrue(keyboardSizeListener().isShowing());
        assertEquals(2, player().getChildCount());
    }

    @Test
    public void alertDialogShowsTextAndItsButtonClosesIt() {
        launch(new Intent(Intent.ACTION_MAIN));
        NativePlatformBridge.showAlertDialog("Update", "A new version is out", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
        // The button has no listener, yet a click still dismisses the dialog, as AlertDialog does
        // by default.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionResultPerPermission() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Each permission gives one message, in array order, true for granted and false for
        // denied.
        activity.onRequestPermissionsResult(7,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(List.of("MainObject.PermissionResult android.permission.CAMERA:true",
                "MainObject.PermissionResult android.permission.RECORD_AUDIO:false"), unityMessages());
    }
}
