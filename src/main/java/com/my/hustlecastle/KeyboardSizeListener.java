/*
 * Measures the soft keyboard with an invisible, zero-width, full-height popup shown at the
 * bottom-left of the root view in adjust-resize mode. When the keyboard opens, the popup window
 * shrinks, and the gap between its bottom and the root's bottom gives the keyboard height. Each
 * global layout of the popup content recomputes left, width, height and top relative to the root.
 * A changed measurement is forwarded to KeyboardController.onKeyboardSizeChanged as fractions of
 * the root size, and identical repeats are suppressed.
 */
package com.my.hustlecastle;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class KeyboardSizeListener extends PopupWindow {

    private static final String LOG_TAG = "NativeEditBox";
    /**
     * Heights in pixels below this are treated as not measured, and handleOnGlobalLayout falls
     * back to the visible display frame.
     */
    private static final int KEYBOARD_HEIGHT_THRESHOLD = 100;

    private ViewGroup popupView;
    private View rootView;

    /**
     * Reused buffers for getLocationOnScreen, so no arrays are allocated on each layout pass.
     */
    int[] popupLocationOnScreen = new int[2];
    int[] rootLocationOnScreen = new int[2];

    /**
     * Last reported measurement in pixels; all fields start at 0, so a first pass that measures
     * all zeros reports nothing.
     */
    private int previousKeyboardLeft;
    private int previousKeyboardWidth;
    private int previousKeyboardTop;
    private int previousKeyboardHeight;


    public KeyboardSizeListener(View rootView) {
        initialize(rootView);
    }

    private void initialize(View rootView) {
        popupView = new LinearLayout(AndroidCoreActivity.instance);
        WindowManager.LayoutParams popupParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupView.setLayoutParams(popupParams);
        popupView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        setContentView(popupView);

        // ADJUST_RESIZE makes the popup window shrink above the keyboard, which is the change
        // being measured; INPUT_METHOD_NEEDED lets the popup work alongside the input method.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        this.rootView = rootView;

        // Zero width keeps the popup from covering or catching touches on the UI, while full
        // height lets it span the area the keyboard shrinks.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (popupView == null)
                    return;

                handleOnGlobalLayout();
            }

        });

        // Showing is posted to the root's queue because showAtLocation needs the root attached to
        // a window with a valid token.
        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                showAtLocation(KeyboardSizeListener.this.rootView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

                popupView.requestLayout();

                Log.d(LOG_TAG, "initialize completed");
            }
        });
    }

    public void destroy() {
        dismiss();
    }

    private void onKeyboardShown(float left, float width, float height)
    {
        Log.d(LOG_TAG, "onKeyboardShown");
        KeyboardController.onKeyboardSizeChanged(left, width, height);

    }

    /**
     * A close is reported as height 0, keeping the last measured left and width.
     */
    private void onKeyboardClosed(float left, float width)
    {
        Log.d(LOG_TAG, "onKeyboardClosed");
        KeyboardController.onKeyboardSizeChanged(left, width, 0);
    }

    private void handleOnGlobalLayout() {
        if (popupView == null)
            return;
        // get popupview position
        popupView.getLocationOnScreen(popupLocationOnScreen);
        rootView.getLocationOnScreen(rootLocationOnScreen);

        // Example: a root at screen y 0 with height 1920, and a popup with top 0 and height 1100
        // after the resize, give 1920 - 0 - 1100 = 820.
        int popupTop = popupLocationOnScreen[1] - rootLocationOnScreen[1];
        int popupHeight = popupView.getHeight();
        int keyboardHeight = rootView.getHeight() - popupTop - popupHeight;

        int popupLeft = popupLocationOnScreen[0] - rootLocationOnScreen[0];
        // Uses the popup view's left within its parent, not its screen offset.
        int keyboardWidth = rootView.getWidth() - popupView.getLeft();


        // Under 100 px counts as not measured by the resize. The fallback uses the visible frame,
        // on screen like the root's bottom, e.g. 1920 - r.bottom 1100 = 820.
        if(keyboardHeight < KEYBOARD_HEIGHT_THRESHOLD)
        {
            Rect r = new Rect();
            popupView.getWindowVisibleDisplayFrame(r);
            keyboardHeight = rootLocationOnScreen[1] + rootView.getHeight() - r.bottom;
        }

        updateKeyboard(popupLeft, keyboardWidth,  keyboardHeight, popupTop);
    }

    /**
     * Takes pixels and reports fractions: left and width are divided by the root's width and
     * height by the root's height, e.g. 820 on a 1920-high root is sent as about 0.427. A height
     * of exactly 0 counts as closed, and the previous values are stored only after reporting.
     */
    private void updateKeyboard(int left, int width, int height, int top)
    {
        if (previousKeyboardHeight == height
                && previousKeyboardLeft == left
                && previousKeyboardWidth == width
                && previousKeyboardTop == top) {
            return;
        }

        if(height == 0) {
            onKeyboardClosed((float) left / rootView.getWidth(), (float) width / rootView.getWidth());
        }
        else {
            onKeyboardShown((float) left / rootView.getWidth(), (float) width / rootView.getWidth(), (float) height / rootView.getHeight());
        }

        previousKeyboardHeight = height;
        previousKeyboardLeft = left;
        previousKeyboardWidth = width;
        previousKeyboardTop = top;

        Log.d(LOG_TAG, "keyboard size: left: " + previousKeyboardLeft + " width: " + previousKeyboardWidth + " top:" +previousKeyboardTop + " height: " + previousKeyboardHeight);

    }
}
