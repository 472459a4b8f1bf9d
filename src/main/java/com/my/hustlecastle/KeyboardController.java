/*
 * Holds static keyboard state shared by the native edit boxes and Unity: the view that last asked
 * for focus and the keyboard's left, width and height as fractions of the root view, supplied by
 * KeyboardSizeListener. showKeyboard and hideKeyboard update the focus at once and do the
 * input-method work on the UI thread. The on-keyboard callbacks then push the state to Unity
 * through NativeEditBoxHandler.sendKeyboardStateToUnity. Callbacks are dropped while no edit box
 * is registered, except for a forced close.
 */
package com.my.hustlecastle;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardController {
    /**
     * Last keyboard geometry as fractions of the root, e.g. height 0.4 for a keyboard 40% of the
     * root's height; 0 before any measurement and after a close.
     */
    private static float keyboardLeft;
    private static float keyboardWidth;
    private static float keyboardHeight;

    /**
     * The edit box that last requested the keyboard, or null after any hide; the keyboard counts
     * as open only while this view still has focus.
     */
    private static View focus;

    private static final String LOG_TAG = "NativeEditBox";

    private static KeyboardSizeListener keyboardSizeListener;

    /**
     * Resets the geometry and makes a new size listener without dismissing an older one, which is
     * why NativeEditBoxHandler.init calls destroy first.
     */
    public static void initialize(View rootView)
    {
        keyboardLeft = 0.0f;
        keyboardWidth = 0.0f;
        keyboardHeight = 0.0f;

        keyboardSizeListener = new KeyboardSizeListener(rootView);
    }

    /**
     * Hides the keyboard if an edit box holds focus, then dismisses the popup; a second call finds
     * the listener null and only re-checks focus.
     */
    public static void destroy()
    {
        tryHideKeyboard();

        if (keyboardSizeListener == null)
            return;

        keyboardSizeListener.destroy();
        keyboardSizeListener = null;
    }

    public static boolean isKeyboardOpened() {
        return focus != null && focus.isFocused();
    }

    public static float getCurrentKeyboardLeft() {
        return keyboardLeft;
    }

    public static float getCurrentKeyboardWidth() {
        return keyboardWidth;
    }

    public static float getCurrentKeyboardHeight() {
        return keyboardHeight;
    }

    public static void showKeyboard(final EditText edit)
    {
        Log.d(LOG_TAG, "KeyboardController.showKeyboard");

        // Set on the caller's thread, but isKeyboardOpened turns true only after requestFocus runs
        // on the UI thread.
        focus = edit;

        AndroidCoreActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (edit == null) {
                    Log.d(LOG_TAG, "KeyboardController.showKeyboard: edit == null");
                    return;
                }

                if (!edit.isFocused())
                    edit.requestFocus();

                InputMethodManager inputService = (InputMethodManager) AndroidCoreActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputService.showSoftInput(edit, InputMethodManager.SHOW_FORCED);

                Log.d(LOG_TAG, "KeyboardController.showKeyboard success");

                // Sends the state now with the old geometry; the real size comes later through
                // onKeyboardSizeChanged.
                onKeyboardOpened();
            }
        });
    }

    public static void hideKeyboard(final View view)
    {
        Log.d(LOG_TAG, "KeyboardController.hideKeyboard");

        // Cleared before the posted work runs, so the state sent by onKeyboardClosed reports show
        // as false.
        focus = null;

        AndroidCoreActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (view == null) {
                    Log.d(LOG_TAG, "KeyboardController.hideKeyboard no current focus");
                    // Forced, so Unity hears of the close even when no edit box remains.
                    onKeyboardClosed(true);
                    return;
                }

                view.clearFocus();
                InputMethodManager inputService = (InputMethodManager) AndroidCoreActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputService.hideSoftInputFromWindow(view.getWindowToken(), 0);

                Log.d(LOG_TAG, "KeyboardController.hideKeyboard success");

                onKeyboardClosed(true);
            }
        });
    }

    /**
     * The back press has already closed the keyboard, so only the state is cleared; the close is
     * not forced, so nothing is sent when no edit box exists.
     */
    public static void hideKeyboardByBackPressed()
    {
        Log.d(LOG_TAG, "KeyboardController.hideKeyboardByBackPressed");

        focus = null;

        onKeyboardClosed(false);
    }

    public static void tryHideKeyboard() {
        if (!NativeEditBoxHandler.containsAnyEditBox())
            return;

        if (focus != null) {
            hideKeyboard(focus);
        }
    }

    public static void onKeyboardOpened() {
        Log.d(LOG_TAG, "KeyboardController.onKeyboardOpened");

        if(!NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardOpened return");
            return;
        }

        NativeEditBoxHandler.sendKeyboardStateToUnity(false);
    }

    public static void onKeyboardSizeChanged(float left, float width, float height) {
        keyboardLeft = left;
        keyboardWidth = width;
        keyboardHeight = height;

        Log.d(LOG_TAG, "KeyboardController.onKeyboardSizeChanged");

        if(!NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardSizeChanged return");
            return;
        }

        NativeEditBoxHandler.sendKeyboardStateToUnity(false);
    }

    /**
     * force skips the edit-box check both here and in sendKeyboardStateToUnity.
     */
    public static void onKeyboardClosed(boolean force) {
        Log.d(LOG_TAG, "KeyboardController.onKeyboardClosed");

        if(!force && !NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardClosed return");
            return;
        }

        NativeEditBoxHandler.sendKeyboardStateToUnity(force);
    }
}
