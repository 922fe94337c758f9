/*
 * Opens, edits and closes the engine's text input inside the started activity, then checks the
 * EditText it places over the surface and the delegate calls the engine would hear. setUp creates
 * input 5 at 200 by 40 and records each delegate call as a line. Tests set options through
 * NativeTextInput and open the keyboard so that the field exists. They then read the field
 * directly and compare the recorded lines. The field sits on the frame only between openKeyboard
 * and the end of editing, and only during that time is it registered as platform view 5.
 */
package com.dalredor.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.galdevik.link.Galdevik;
import se.galdevik.link.Launch;

/** The text input the engine creates through NativeApplication.createTextInput. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    private Galdevik activity;
    private FrameLayout frame;
    private NativeApplicationImpl app;
    private NativeTextInput input;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Launch.start().get();
        // The surface's parent frame is where the field is added while editing.
        frame = (FrameLayout) Launch.surface(activity).getParent();
        app = (NativeApplicationImpl) Application.getNativeApplication();
        // The id 5 is the key under which getPlatformView later finds the field.
        input = app.createTextInput(5L);
        input.initWithSize(200f, 40f);
        input.setDelegate(new TextInputDelegate() {
            @Override public void onEditBegan() { events.add("began"); }
            @Override public void onEditEnded() { events.add("ended"); }
            @Override public void onChanged(String text, int start, int before, int after) {
                events.add("changed " + text + " " + start + " " + before + " " + after);
            }
            @Override public void onReturn() { events.add("return"); }
        });
    }

    /** The field, which is on the frame layout, after the surface, while editing. */
    private EditText field() {
        return (EditText) frame.getChildAt(1);
    }

    /**
     * Text set before opening shows in the field. Typing c reports a change at index 2 with 0
     * characters removed and 1 added. Done reports return and then ended, removes the field and
     * unregisters it.
     */
    @Test
    public void editingReachesTheDelegate() {
        input.setText("ab");
        input.openKeyboard();
        EditText field = field();
        assertTrue(input.isEditing() && field.hasFocus());
        assertSame(field, app.getPlatformView(5L));

        field.getText().append("c");
        assertEquals("abc", input.getText());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("changed abc 2 0 1", "return", "ended"), events);
        assertEquals(1, frame.getChildCount());
        assertNull(app.getPlatformView(5L));

        // Two closes after one open give a single ended line; the second close reports nothing.
        events.clear();
        input.openKeyboard();
        input.closeKeyboard();
        input.closeKeyboard();
        assertEquals(List.of("ended"), events);
    }

    /**
     * Every setting is made before openKeyboard, and each still shows on the field once it exists.
     */
    @Test
    public void fieldTakesTheEnginesSettings() {
        input.setPosition(10f, 20f);
        input.setContentSize(300f, 50f);
        input.setFontColor(new NativeColor((short) 10, (short) 20, (short) 30));
        input.setSelectedBackgroundColor(new NativeColor((short) 1, (short) 2, (short) 3));
        input.setHorizontalAlign(HorizontalAlign.RIGHT);
        input.setInputMode(InputMode.EMAIL_ADDRESS);
        input.setInputHint(InputHint.PASSWORD);
        input.setCapitalization(InputCapitalization.WORD);
        input.setReturnType(KeyboardReturnType.SEARCH);
        input.setMaxLength(3);
        input.openKeyboard();
        EditText field = field();
        Typeface before = field.getTypeface();
        input.setFont("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", 24);
        Typeface font = field.getTypeface();
        assertNotSame(before, font);
        assertEquals(24f, field.getTextSize(), 0f);
        // A font that cannot be read keeps the last one; the size still applies.
        input.setFont("fonts/none.ttf", 12);
        assertSame(font, field.getTypeface());
        assertEquals(12f, field.getTextSize(), 0f);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getLayoutParams();
        // The position becomes left and bottom margins under bottom-left gravity, so y counts up
        // from the bottom of the frame.
        assertEquals("300 50 10 20", params.width + " " + params.height + " " + params.leftMargin + " " + params.bottomMargin);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, params.gravity);
        // The three shorts of NativeColor become an opaque RGB colour.
        assertEquals(Color.rgb(10, 20, 30), field.getCurrentTextColor());
        assertEquals(Color.rgb(1, 2, 3), field.getHighlightColor());
        assertEquals(Gravity.RIGHT | Gravity.TOP, field.getGravity());
        // Mode, hint and capitalization combine: the text class with the email variation, the
        // password variation and capitalized words.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_WORDS, field.getInputType());
        // The SEARCH return type also carries the flag that keeps the full-screen extract editor
        // off.
        assertEquals(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI, field.getImeOptions());
        // With a maximum length of 3, only the first three of the six typed characters stay.
        field.getText().append("abcdef");
        assertEquals("abc", input.getText());

        // Each setter replaces only its own part of the input type; 0 lifts the length limit.
        input.setMaxLength(0);
        input.setInputHint(InputHint.NONE);
        input.setInputMode(InputMode.NUMERIC);
        field.getText().append("1234");
        assertEquals("abc1234", input.getText());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                field.getInputType());
    }

    /**
     * InputMode ANY gives a wrapping field whose enter key stays in the field with no delegate
     * call. Switching to SINGLE_LINE while editing turns on horizontal scrolling, and enter then
     * reports return and ends the edit.
     */
    @Test
    public void multilineWrapsAndEnterStaysInTheField() {
        input.setInputMode(InputMode.ANY);
        input.openKeyboard();
        EditText field = field();
        assertFalse(field.getHorizontallyScrolling());
        field.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
        assertTrue(input.isEditing());

        input.setInputMode(InputMode.SINGLE_LINE);
        assertTrue(field.getHorizontallyScrolling());
        field.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
        assertFalse(input.isEditing());
        assertEquals(List.of("return", "ended"), events);
    }

    @Test
    public void textAndSelection() {
        // Setting text before editing calls no delegate method.
        input.setText("hello");
        assertEquals(List.of(), events);
        input.openKeyboard();
        EditText field = field();
        // Opening the keyboard puts the caret after the last of the five characters.
        assertEquals(5, field.getSelectionStart());
        // index, count, then the selection they give: clamped to the text.
        int[][] cases = {{1, 3, 1, 4}, {-2, 4, 0, 2}, {3, 10, 3, 5}, {7, 1, 5, 5}};
        for (int[] c : cases) {
            input.selectText(c[0], c[1]);
            assertEquals(c[2] + "-" + c[3], field.getSelectionStart() + "-" + field.getSelectionEnd());
        }
    }

    /**
     * With keep-focus on, a touch at (5, 5) on the surface leaves the edit open and reports
     * nothing. With it off, the same down event ends the edit, removes the field and reports
     * ended.
     */
    @Test
    public void touchOnTheSurfaceTakesFocusUnlessKept() {
        input.setKeepFocus(true);
        input.openKeyboard();
        // Robolectric's activity reports the focus only as a test sets it.
        shadowOf(activity).setCurrentFocus(field());
        long now = SystemClock.uptimeMillis();
        // The same down event is used for both touches.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0);
        Launch.surface(activity).dispatchTouchEvent(down);
        assertTrue(input.isEditing() && field().hasFocus());
        assertEquals(List.of(), events);

        input.setKeepFocus(false);
        Launch.surface(activity).dispatchTouchEvent(down);
        assertFalse(input.isEditing());
        assertEquals(1, frame.getChildCount());
        assertEquals(List.of("ended"), events);
    }
}
