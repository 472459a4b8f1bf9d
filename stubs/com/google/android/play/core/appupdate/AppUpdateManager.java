package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Stand-in for the app store's update service. It reports no update until a test's own call sets
 * another availability, allowed type or failure; the update flow opens the store's update screen.
 */
public class AppUpdateManager {

    private static final String ACTION_UPDATE = "com.google.android.play.core.appupdate.UPDATE";

    private int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private int allowedType;
    private Exception infoFailure;
    private IntentSender.SendIntentException flowFailure;

    public void setUpdate(int updateAvailability, int allowedType) {
        this.updateAvailability = updateAvailability;
        this.allowedType = allowedType;
    }

    public void setFailures(Exception infoFailure, IntentSender.SendIntentException flowFailure) {
        this.infoFailure = infoFailure;
        this.flowFailure = flowFailure;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(updateAvailability, allowedType), infoFailure);
    }

    public void startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (flowFailure != null) {
            throw flowFailure;
        }
        activity.startActivityForResult(new Intent(ACTION_UPDATE), requestCode);
    }
}
