/*
 * Acts as registry and message router between Unity and the native edit boxes. init records the
 * Unity object that receives messages and, on the UI thread, creates a full-screen RelativeLayout
 * overlay once, then rebuilds the keyboard listener on it. Incoming Unity messages are parsed as
 * JSON: "CreateEdit" builds and registers a NativeEditBox under the sender id, and any other msg
 * goes to the box already registered under that id. Outgoing messages, including the keyboard
 * state read from KeyboardController, go to Unity's ReceiveMessageFromNative on the UI thread.
 */
package com.my.hustlecastle;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeEditBoxHandler {

    public static final String LOG_TAG = "NativeEditBox";

    /**
     * The overlay every edit box is built on, and the view group that holds it; both are set once
     * by the first init.
     */
    private static RelativeLayout mainLayout;
    private static ViewGroup topViewGroup;

    /**
     * Set by init; until then both message methods return without doing anything.
     */
    private static String unityName = "";

    /**
     * Edit boxes keyed by Unity sender id; with SparseArray.append, a repeated CreateEdit for the
     * same id replaces the stored box.
     */
    private static SparseArray<NativeEditBox> mapEditBox = new SparseArray<>();

    private static final String MSG_CREATE = "CreateEdit";
    private static final String MSG_SHOW_KEYBOARD = "ShowKeyboard";

    /**
     * Depth-first search for the first descendant that is not a ViewGroup, skipping empty groups;
     * a tree with no such view gives null. For example, content > FrameLayout > SurfaceView
     * returns the SurfaceView, and the FrameLayout then receives the overlay.
     */
    private static View getLeafView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int childIndex = 0; childIndex < viewGroup.getChildCount(); childIndex++) {
                View leafView = getLeafView(viewGroup.getChildAt(childIndex));
                if (leafView != null) {
                    return leafView;
                }
            }
            return null; // No leaf view found
        } else {
            Log.i(LOG_TAG, "Found leaf view");
            return view;
        }
    }

    public static void init(String unityName) {
        NativeEditBoxHandler.unityName = unityName;

        AndroidCoreActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Dismisses any previous listener so each init leaves one popup in place.
                KeyboardController.destroy();

                // the overlay layout is created only once
                if (topViewGroup == null) {
                    ViewGroup content = AndroidCoreActivity.instance.findViewById(android.R.id.content);
                    // The overlay is added to the leaf's parent after its existing children, so it
                    // is drawn above the leaf.
                    topViewGroup = (ViewGroup)getLeafView(content).getParent();

                    mainLayout = new RelativeLayout(AndroidCoreActivity.instance);

                    RelativeLayout.LayoutParams paramMainLayout = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

                    topViewGroup.addView(mainLayout, paramMainLayout);
                }

                // The listener is attached to the overlay, so keyboard sizes are measured against
                // the overlay's bounds.
                KeyboardController.initialize(mainLayout);

            }
        });
    }

    public static void destroy() {
        AndroidCoreActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KeyboardController.destroy();
            }
        });
    }

    public static void sendMessageToUnity(final JSONObject jsonMsg) {
        if (unityName == "")
            return;
        // The send is posted to the UI thread, and the JSON is turned into a string there when the
        // task runs.
        AndroidCoreActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(unityName, "ReceiveMessageFromNative", jsonMsg.toString());
            }
        });
    }

    public static void receiveMessageFromUnity(final int senderId, final String message) {
        if (unityName == "")
            return;
        AndroidCoreActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(LOG_TAG, "Message from unity : " + message);

                    JSONObject json = new JSONObject(message);

                    // getString throws JSONException when msg is missing, so such messages, like
                    // malformed JSON, end in the catch and change nothing.
                    if (json.getString("msg").equals(MSG_CREATE)) {
                        // The box receives the overlay, its id and the full create message.
                        NativeEditBox editBox = new NativeEditBox(mainLayout, senderId, json);
                        mapEditBox.append(senderId, editBox);

                        Log.i(LOG_TAG, "Add EditBox, id : " + senderId);
                    }
                    else {
                        NativeEditBox editBox = getEditBox(senderId);
                        if (editBox != null) {
                            editBox.receiveMessageFromUnity(json);
                        }
                        else {
                            Log.e(LOG_TAG, "EditBox not found, id : " + senderId);
                        }
                    }

                } catch (JSONException e) {
                }
            }
        });
    }

    public static NativeEditBox getEditBox(int senderId) {
        return mapEditBox.get(senderId);
    }

    public static void removeEditBox(int senderId) {
        mapEditBox.remove(senderId);
        Log.i(LOG_TAG, "Remove EditBox, id : " + senderId);
    }

    /**
     * Gates keyboard callbacks: they reach Unity only once at least one box is registered.
     */
    public static boolean containsAnyEditBox() {
        return unityName != null && mapEditBox.size() > 0;
    }

    /**
     * Builds a ShowKeyboard message from KeyboardController's current state, e.g. {msg:
     * ShowKeyboard, show: true, keyboardLeft: 0, keyboardWidth: 1, keyboardHeight: 0.427}. force
     * sends it even with no box registered, so Unity learns of a close after the last box is gone,
     * though sendMessageToUnity still drops it before init.
     */
    public static void sendKeyboardStateToUnity(boolean force)
    {
        if (!force && !NativeEditBoxHandler.containsAnyEditBox()) {
            return;
        }

        Log.d(LOG_TAG, "keyboard state: show "
                + KeyboardController.isKeyboardOpened()
                + " left: " + KeyboardController.getCurrentKeyboardLeft()
                + " width: " + KeyboardController.getCurrentKeyboardWidth()
                + " height: " + KeyboardController.getCurrentKeyboardHeight());

        JSONObject showKeyboardMsg = new JSONObject();
        try {
            showKeyboardMsg.put("msg", MSG_SHOW_KEYBOARD);
            showKeyboardMsg.put("show", KeyboardController.isKeyboardOpened());
            showKeyboardMsg.put("keyboardLeft", KeyboardController.getCurrentKeyboardLeft());
            showKeyboardMsg.put("keyboardWidth", KeyboardController.getCurrentKeyboardWidth());
            showKeyboardMsg.put("keyboardHeight", KeyboardController.getCurrentKeyboardHeight());
        } catch (JSONException e) {
        }

        NativeEditBoxHandler.sendMessageToUnity(showKeyboardMsg);
    }
}
