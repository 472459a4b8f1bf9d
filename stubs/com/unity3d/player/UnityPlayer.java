package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view: a FrameLayout holding one plain View as the game's
 * surface. Messages to the game are logged under the tag "Unity", which is how runs and tests see
 * what reached Unity.
 */
public class UnityPlayer extends FrameLayout {

    public static final String LOG_TAG = "Unity";

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
        addView(new View(context));
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + " " + message);
    }
}
