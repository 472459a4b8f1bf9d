package com.google.android.play.core.appupdate;

/** Stand-in for the app store's update info: availability and whether a type is allowed. */
public class AppUpdateInfo {

    private final int updateAvailability;
    private final int allowedType;

    AppUpdateInfo(int updateAvailability, int allowedType) {
        this.updateAvailability = updateAvailability;
        this.allowedType = allowedType;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int type) {
        return allowedType == type;
    }
}
