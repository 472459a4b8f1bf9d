/*
 * Drives edit boxes end to end as Unity would: JSON strings go into NativeEditBoxHandler, the main
 * looper is idled, and the test inspects the EditText views on the overlay and the JSON the native
 * side sent back. Those replies are read from the Unity log, where each is prefixed with the
 * handler call, and are parsed into JSONObjects. Setup launches the activity and clears the log,
 * so each test sees only messages caused by its own steps.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class EditBoxTest extends ActivityTestBase {

    /**
     * Every reply in these tests starts with this text; fromNative cuts it off by length, so any
     * other message under the Unity tag would fail to parse.
     */
    private static final String TO_NATIVE_HANDLER = "NativeEditBoxHandler.ReceiveMessageFromNative ";

    private RelativeLayout overlay;

    @Before
    public void resumed() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Child 0 of the player is the game's surface, so the overlay is child 1.
        overlay = (RelativeLayout) player().getChildAt(1);
        // Clears launch-time log lines so message counts start from zero.
        ShadowLog.clear();
    }

    private static void send(int senderId, String json) {
        NativeEditBoxHandler.receiveMessageFromUnity(senderId, json);
        // Idling runs anything the call queued on the main looper before the test looks.
        idle();
    }

    /**
     * Every box is half the overlay wide and a quarter high; text goes into the JSON unescaped, so
     * it must hold no quotes or backslashes.
     */
    private static void create(int senderId, double x, double y, String text) {
        send(senderId, "{\"msg\":\"CreateEdit\",\"x\":" + x + ",\"y\":" + y
                + ",\"width\":0.5,\"height\":0.25,\"text\":\"" + text + "\"}");
    }

    private static List<JSONObject> fromNative() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (String message : unityMessages()) {
            messages.add(new JSONObject(message.substring(TO_NATIVE_HANDLER.length())));
        }
        return messages;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been sent yet.
     */
    private static JSONObject lastFromNative() throws JSONException {
        List<JSONObject> messages = fromNative();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void createPlacesBoxesAndTypingReachesUnity() throws JSONException {
        create(1, 0.1, 0.2, "Arthur");
        create(2, 0.5, 0.5, "");

        // Each CreateEdit adds one view in creation order, so child 0 is box 1.
        assertEquals(2, overlay.getChildCount());
        EditText first = (EditText) overlay.getChildAt(0);
        assertEquals("Arthur", first.getText().toString());
        // Worked numbers: on a 480x800 overlay, x 0.1 and y 0.2 put the box at 48,160, and width
        // 0.5 makes it 240 wide.
        assertEquals(overlay.getWidth() / 10, first.getLeft());
        assertEquals(overlay.getHeight() / 5, first.getTop());
        assertEquals(overlay.getWidth() / 2, first.getWidth());
        assertEquals(overlay.getWidth() / 2, overlay.getChildAt(1).getLeft());

        // Exactly two replies are expected: creation sent none, append sends one TextChange with
        // the whole new text, and Done sends ReturnPressed.
        first.append("!");
        first.onEditorAction(EditorInfo.IME_ACTION_DONE);
        List<String> expected = List.of(
                "{\"msg\":\"TextChange\",\"senderId\":1,\"text\":\"Arthur!\"}",
                "{\"msg\":\"ReturnPressed\",\"senderId\":1,\"text\":\"Arthur!\"}");
        // Comparing string forms relies on each JSONObject keeping its keys in insertion order:
        // msg, senderId, text.
        assertEquals(expected.toString(), fromNative().toString());
    }

    @Test
    public void messagesReachOnlyTheirBoxAndRemoveEditUnregisters() {
        create(1, 0, 0, "one");
        create(2, 0, 0.5, "two");
        EditText first = (EditText) overlay.getChildAt(0);
        EditText second = (EditText) overlay.getChildAt(1);

        // All three messages go to box 2, and box 1 must keep its text, place and focus.
        send(2, "{\"msg\":\"SetText\",\"text\":\"Bob\"}");
        send(2, "{\"msg\":\"SetRect\",\"x\":0.5,\"y\":0.5,\"width\":0.25,\"height\":0.25}");
        send(2, "{\"msg\":\"SetFocus\",\"focus\":true}");
        assertEquals("one", first.getText().toString());
        assertEquals("Bob", second.getText().toString());
        assertEquals(0, first.getLeft());
        // SetRect with x 0.5 and width 0.25 gives a left edge at half the overlay width and a box
        // a quarter wide, for example 240 and 120 on a 480-wide overlay.
        assertEquals(overlay.getWidth() / 2, second.getLeft());
        assertEquals(overlay.getWidth() / 4, second.getWidth());
        assertFalse(first.isFocused());
        assertTrue(second.isFocused());

        // After RemoveEdit the view is gone and the handler returns null for its id.
        send(1, "{\"msg\":\"RemoveEdit\"}");
        assertEquals(1, overlay.getChildCount());
        assertNull(NativeEditBoxHandler.getEditBox(1));

        // An unknown id is logged under NativeEditBox and changes nothing.
        send(9, "{\"msg\":\"SetText\",\"text\":\"lost\"}");
        assertTrue(ShadowLog.getLogsForTag("NativeEditBox").stream()
                .anyMatch(item -> item.msg.equals("EditBox not found, id : 9")));
        // Malformed JSON must be survived without touching any box.
        send(2, "{\"msg\":");
        assertEquals("Bob", second.getText().toString());

        // With unityName reset as it is between tests, CreateEdit adds no box, so the child count
        // stays 1.
        ReflectionHelpers.setStaticField(NativeEditBoxHandler.class, "unityName", "");
        create(3, 0, 0, "early");
        assertEquals(1, overlay.getChildCount());
    }

    @Test
    public void keyboardStateFollowsFocusBackKeyAndRemoval() throws JSONException {
        create(1, 0, 0, "");
        EditText box = (EditText) overlay.getChildAt(0);
        // The shadow of this service reports whether the soft keyboard is shown.
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        send(1, "{\"msg\":\"SetFocus\",\"focus\":true}");
        assertTrue(box.isFocused());
        assertTrue(shadowOf(input).isSoftInputVisible());
        // Each show or hide reaches Unity as a ShowKeyboard message with a show flag.
        assertEquals("ShowKeyboard", lastFromNative().getString("msg"));
        assertTrue(lastFromNative().getBoolean("show"));

        send(1, "{\"msg\":\"SetFocus\",\"focus\":false}");
        assertFalse(shadowOf(input).isSoftInputVisible());
        assertFalse(lastFromNative().getBoolean("show"));

        // The keyboard is reopened first, because the back key only reports a close while the
        // keyboard is open.
        send(1, "{\"msg\":\"SetFocus\",\"focus\":true}");
        int sent = fromNative().size();
        // A key-up BACK reaches the onKeyPreIme override, which must add exactly one show:false.
        box.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(sent + 1, fromNative().size());
        assertFalse(lastFromNative().getBoolean("show"));

        send(1, "{\"msg\":\"SetFocus\",\"focus\":true}");
        sent = fromNative().size();
        // Removing the focused box closes the keyboard with one message.
        send(1, "{\"msg\":\"RemoveEdit\"}");
        assertEquals(sent + 1, fromNative().size());
        assertFalse(lastFromNative().getBoolean("show"));
        // The keyboard is already closed, so a late back-press report sends nothing more.
        KeyboardController.hideKeyboardByBackPressed();
        assertEquals(sent + 1, fromNative().size());
    }

    @Test
    public void keyboardSizeIsSentAsFractionsOfTheOverlayOncePerGeometry() throws JSONException {
        create(1, 0, 0, "");
        // Laying out the listener's content view and dispatching a global layout imitate the
        // keyboard resizing the visible area.
        View popupView = keyboardSizeListener().getContentView();
        int sent = fromNative().size();

        // A visible area ending at 60% of the overlay height must read as a keyboard covering the
        // other 0.4, for example a bottom of 480 on an 800-high overlay.
        popupView.layout(0, 0, 0, overlay.getHeight() * 6 / 10);
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        // The second dispatch with unchanged geometry must send nothing.
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(sent + 1, fromNative().size());
        assertEquals(0.4, lastFromNative().getDouble("keyboardHeight"), 0.01);
        assertEquals(1.0, lastFromNative().getDouble("keyboardWidth"), 0.01);
        assertEquals(0.0, lastFromNative().getDouble("keyboardLeft"), 0.01);

        // A view as tall as the overlay means no keyboard, so the height reads 0.
        popupView.layout(0, 0, 0, overlay.getHeight());
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(sent + 2, fromNative().size());
        assertEquals(0.0, lastFromNative().getDouble("keyboardHeight"), 0.0);

        // A bar above the game view moves the overlay down; a closed keyboard still reads 0.
        overlay.layout(0, 50, overlay.getWidth(), overlay.getBottom());
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0.0, lastFromNative().getDouble("keyboardHeight"), 0.0);
    }
}
