package com.google.android.play.core.appupdate;

import android.content.Context;

/** Stand-in for the app store's update service factory: it hands out one manager. */
public class AppUpdateManagerFactory {

    private static final AppUpdateManager manager = new AppUpdateManager();

    public static AppUpdateManager create(Context context) {
        return manager;
    }
}
