package com.my.hustlecastle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches MainActivity as Android does and reads what reached Unity from the UnityPlayer
 * stand-in's log. The edit-box statics outlive an activity, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetStatics() {
        ReflectionHelpers.setStaticField(NativeEditBoxHandler.class, "topViewGroup", null);
        ReflectionHelpers.setStaticField(NativeEditBoxHandler.class, "unityName", "");
        ReflectionHelpers.setStaticField(NativeEditBoxHandler.class, "mapEditBox", new SparseArray<>());
        ReflectionHelpers.setStaticField(KeyboardController.class, "focus", null);
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The content view's child: the UnityPlayer that holds the edit-box overlay. */
    protected ViewGroup player() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Messages sent to Unity, as "gameObject.method message". */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static KeyboardSizeListener keyboardSizeListener() {
        return ReflectionHelpers.getStaticField(KeyboardController.class, "keyboardSizeListener");
    }
}
