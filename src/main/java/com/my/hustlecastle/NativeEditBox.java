/*
 * Builds one EditText on the overlay from a CreateEdit message, then applies Unity's later
 * SetText, SetRect, SetFocus and RemoveEdit messages to it. It reports typing and the Done key
 * back through NativeEditBoxHandler, tagged with senderId. Keyboard showing and hiding go through
 * KeyboardController, including the back-key close that Android performs by itself. RemoveEdit
 * ends the box's life: it hides the keyboard if needed, detaches the view and unregisters the id.
 */
package com.my.hustlecastle;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One edit box in the overlay, driven by Unity's JSON messages. x, y, width and height are
 * fractions of the overlay's size, like the keyboard geometry; x and y place the top left corner.
 */
public class NativeEditBox {

    private final RelativeLayout layout;
    private final int senderId;
    private final EditText edit;

    public NativeEditBox(RelativeLayout layout, int senderId, JSONObject createMessage) throws JSONException {
        this.layout = layout;
        this.senderId = senderId;

        edit = new EditText(layout.getContext()) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // The back key closes the keyboard without a hide request from us.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && KeyboardController.isKeyboardOpened()) {
                    KeyboardController.hideKeyboardByBackPressed();
                }
                // Returning super's result leaves the key to normal pre-IME handling instead of
                // consuming it; the call above only reports the close.
                return super.onKeyPreIme(keyCode, event);
            }
        };
        edit.setSingleLine(true);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setText(createMessage.getString("text"));
        layout.addView(edit);
        setRect(createMessage);

        // Registered after the initial setText, so creating a box sends no TextChange; later
        // setText calls, including Unity's own SetText, do fire it.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                sendMessageToUnity("TextChange");
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendMessageToUnity("ReturnPressed");
                }
                // Returning false leaves the action to TextView's default handling after Unity has
                // been told.
                return false;
            }
        });
    }

    public void receiveMessageFromUnity(JSONObject json) throws JSONException {
        String msg = json.getString("msg");
        // The msg field picks the action; an unknown msg is ignored, and a missing field throws
        // JSONException to the caller.
        if (msg.equals("SetText")) {
            edit.setText(json.getString("text"));
        } else if (msg.equals("SetRect")) {
            setRect(json);
        } else if (msg.equals("SetFocus")) {
            if (json.getBoolean("focus")) {
                KeyboardController.showKeyboard(edit);
            } else {
                KeyboardController.hideKeyboard(edit);
            }
        } else if (msg.equals("RemoveEdit")) {
            // An unfocused box skips the hide, so its removal sends no keyboard message.
            if (edit.isFocused()) {
                KeyboardController.hideKeyboard(edit);
            }
            layout.removeView(edit);
            NativeEditBoxHandler.removeEditBox(senderId);
        }
    }

    /**
     * Fractions become pixels from the overlay's current size, truncated toward zero: on a
     * 1000x600 overlay, x 0.1, y 0.2, width 0.5 and height 0.25 give margins 100 and 120 and a
     * 500x150 box. If the overlay has not been laid out yet its size reads 0, and the box gets
     * zero size until a later SetRect.
     */
    private void setRect(JSONObject json) throws JSONException {
        int overlayWidth = layout.getWidth();
        int overlayHeight = layout.getHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (json.getDouble("width") * overlayWidth), (int) (json.getDouble("height") * overlayHeight));
        params.leftMargin = (int) (json.getDouble("x") * overlayWidth);
        params.topMargin = (int) (json.getDouble("y") * overlayHeight);
        edit.setLayoutParams(params);
    }

    /**
     * Each message carries the whole current text, not the change, so TextChange and ReturnPressed
     * differ only in msg.
     */
    private void sendMessageToUnity(String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", msg);
            json.put("senderId", senderId);
            json.put("text", edit.getText().toString());
        } catch (JSONException e) {
        }
        NativeEditBoxHandler.sendMessageToUnity(json);
    }
}
