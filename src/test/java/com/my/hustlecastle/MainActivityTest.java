package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class MainActivityTest extends ActivityTestBase {

    @Test
    public void startReachesResumeWithOverlayAndKeyboardListener() {
        launch(new Intent(Intent.ACTION_MAIN));

        assertEquals("com.my.hustlecastle", activity.getPackageName());
        assertTrue(activity == AndroidCoreActivity.instance);
        ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(player instanceof UnityPlayer);
        assertEquals(2, player.getChildCount());
        assertTrue(player.getChildAt(1) instanceof RelativeLayout);
        assertTrue(keyboardSizeListener().isShowing());
    }
}
