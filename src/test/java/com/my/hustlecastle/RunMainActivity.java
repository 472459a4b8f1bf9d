package com.my.hustlecastle;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches MainActivity as Android does (create, start, resume) and prints what reached
 * Unity. -Dshortcut=ACTION launches it from a shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class RunMainActivity {

    @Test
    public void run() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String shortcut = System.getProperty("shortcut");
        if (shortcut != null) {
            intent.putExtra(AndroidCoreActivity.SHORTCUT_ACTION, shortcut);
        }
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        System.out.println("Reached Unity:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            System.out.println("  " + item.msg);
        }
    }
}
