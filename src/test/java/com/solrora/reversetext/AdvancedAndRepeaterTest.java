/*
 * Robolectric tests for the encrypt and decrypt screen and for the text repeater tool. Screen
 * tests drive AdvancedActivity through press, then read the output field, the clipboard and the
 * snackbar. The cipher test calls the static encryptText and decryptText directly. Repeater tests
 * go through TextToolsActivity, whose frame swaps the selector fragment for the repeater fragment,
 * and they poll for a result computed off the main thread. Each test begins from reset static
 * state, because flags such as copyOnReverse would otherwise carry over between tests in the same
 * JVM.
 */
package com.solrora.reversetext;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvancedAndRepeaterTest {

    /**
     * Set by each screen test through AppTestSupport.start; press reads it, so press must only run
     * after that assignment.
     */
    private AdvancedActivity advanced;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
    }

    /**
     * Fills the text and key fields, calls the same handler the button would call with that button
     * as the view, and returns whatever the output field holds afterwards. The tests expect an
     * empty output when decryption is refused.
     */
    private String press(boolean encrypt, String text, String key) {
        ((EditText) advanced.findViewById(R.id.advanced_input)).setText(text);
        ((EditText) advanced.findViewById(R.id.advanced_key)).setText(key);
        if (encrypt) {
            advanced.encrypt(advanced.findViewById(R.id.advanced_encrypt));
        } else {
            advanced.decrypt(advanced.findViewById(R.id.advanced_decrypt));
        }
        return ((TextView) advanced.findViewById(R.id.advanced_output)).getText().toString();
    }

    @Test
    public void encryptThenDecryptWithTheSameKeyGivesTheTextBack() {
        advanced = AppTestSupport.start(AdvancedActivity.class);
        // Index 0 of getCompoundDrawables is the left drawable, so both buttons must carry an icon
        // on that side.
        assertNotNull(((Button) advanced.findViewById(R.id.advanced_encrypt)).getCompoundDrawables()[0]);
        assertNotNull(((Button) advanced.findViewById(R.id.advanced_decrypt)).getCompoundDrawables()[0]);

        String cipher = press(true, "secret note", "password1");
        assertNotEquals("secret note", cipher);
        ClipboardManager clipboard = (ClipboardManager) advanced.getSystemService(Context.CLIPBOARD_SERVICE);
        // copyOnReverse is still true from the reset, so the cipher text is copied and the
        // snackbar says copied rather than merely encrypted.
        assertEquals(cipher, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(advanced.getString(R.string.text_copied), AppTestSupport.snackbarText(advanced));

        assertEquals("secret note", press(false, cipher, "password1"));
        assertEquals(advanced.getString(R.string.message_unlocked), AppTestSupport.snackbarText(advanced));
    }

    @Test
    public void wrongKeyBadInputAndPlainTextGiveTheirMessages() {
        advanced = AppTestSupport.start(AdvancedActivity.class);
        String cipher = press(true, "secret note", "password1");

        // A wrong key gives an empty output and the invalid-key message, not garbled text.
        assertEquals("", press(false, cipher, "password2"));
        assertEquals(advanced.getString(R.string.invalid_key), AppTestSupport.snackbarText(advanced));
        press(false, "", "password1");
        assertEquals(advanced.getString(R.string.text_too_short), AppTestSupport.snackbarText(advanced));
        // Keys of 7 and 17 characters both draw the length warning, while the 9-character keys
        // used elsewhere are accepted.
        press(true, "text", "1234567");
        assertEquals(advanced.getString(R.string.key_length_warning), AppTestSupport.snackbarText(advanced));
        press(true, "text", "12345678901234567");
        assertEquals(advanced.getString(R.string.key_length_warning), AppTestSupport.snackbarText(advanced));
        // "abc" with a valid key is not cipher text at all and gets its own message, distinct from
        // the wrong-key case.
        press(false, "abc", "password1");
        assertEquals(advanced.getString(R.string.given_text_is_not_encrypted), AppTestSupport.snackbarText(advanced));
    }

    @Test
    public void encryptWithoutCopyOnlySaysEncrypted() {
        advanced = AppTestSupport.start(AdvancedActivity.class);
        // Set after the activity is created; the result below shows the flag is read at encrypt
        // time, not at creation.
        SettingsActivity.copyOnReverse = false;
        ClipboardManager clipboard = (ClipboardManager) advanced.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clearing first means a null clip below can only mean this press copied nothing.
        clipboard.clearPrimaryClip();

        press(true, "secret note", "password1");
        assertNull(clipboard.getPrimaryClip());
        assertEquals(advanced.getString(R.string.text_encrypted), AppTestSupport.snackbarText(advanced));
    }

    @Test
    public void cipherRoundTripsAndItsChecksumRejectsChanges() throws Exception {
        // The plaintext contains a newline, which must survive the round trip unchanged.
        String cipher = AdvancedActivity.encryptText(new StringBuilder("line one\nline two"), new StringBuilder("key-12345"));
        assertEquals("line one\nline two", AdvancedActivity.decryptText(new StringBuilder(cipher), new StringBuilder("key-12345")));
        // A key that differs only in its last character makes decryptText return null instead of
        // text.
        assertNull(AdvancedActivity.decryptText(new StringBuilder(cipher), new StringBuilder("key-12346")));
        // Adds one to the first character of the cipher text. Even with the right key the altered
        // text must give null, so a one-character change at the start is detected.
        String altered = (char) (cipher.charAt(0) + 1) + cipher.substring(1);
        assertNull(AdvancedActivity.decryptText(new StringBuilder(altered), new StringBuilder("key-12345")));
    }

    /**
     * Whichever fragment currently sits in text_tools_frame is the visible tool; the selector and
     * the repeater replace each other there.
     */
    private static Fragment currentTool(TextToolsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.text_tools_frame);
    }

    /**
     * Enters the text and count, clicks repeat, then polls up to 50 times 20 ms apart, about one
     * second in all. Polling only happens for a count that is a positive integer with no leading
     * zero; the tests expect no output for any other count, so waiting would only burn the full
     * second. The final idle flushes a snackbar posted alongside the result.
     */
    private static String repeat(TextToolsActivity activity, String text, String count) throws InterruptedException {
        Fragment repeater = currentTool(activity);
        ((EditText) repeater.getView().findViewById(R.id.repeat_input)).setText(text);
        ((EditText) repeater.getView().findViewById(R.id.repeat_count_text)).setText(count);
        repeater.getView().findViewById(R.id.repeat_button).performClick();
        TextView output = repeater.getView().findViewById(R.id.repeat_output);
        // the repeat runs on a background thread and posts its result to the main looper
        for (int wait = 0; wait < 50 && count.matches("[1-9][0-9]*") && output.length() == 0; wait++) {
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        AppTestSupport.idle();
        return output.getText().toString();
    }

    @Test
    public void textRepeaterRepeatsInTheBackgroundAndBackReturnsToTheSelector() throws Exception {
        TextToolsActivity activity = AppTestSupport.start(TextToolsActivity.class);
        // A fresh start shows the selector. Clicking its repeat button swaps in the repeater once
        // the looper runs the fragment transaction.
        assertTrue(currentTool(activity) instanceof TextToolsFragment);
        currentTool(activity).getView().findViewById(R.id.text_tool_repeat_button).performClick();
        AppTestSupport.idle();
        assertTrue(currentTool(activity) instanceof TextRepeaterFragment);

        // Each repetition ends with a newline, so "ab" times 3 gives "ab\nab\nab\n", including a
        // trailing newline.
        assertEquals("ab\nab\nab\n", repeat(activity, "ab", "3"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ab\nab\nab\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.text_copied), AppTestSupport.snackbarText(activity));

        // Back pops the repeater and shows the selector again, instead of finishing the activity.
        activity.onBackPressed();
        AppTestSupport.idle();
        assertTrue(currentTool(activity) instanceof TextToolsFragment);
    }

    @Test
    public void textRepeaterWarnsOnEmptyTextAndZeroCount() throws Exception {
        TextToolsActivity activity = AppTestSupport.start(TextToolsActivity.class);
        currentTool(activity).getView().findViewById(R.id.text_tool_repeat_button).performClick();
        AppTestSupport.idle();

        // A single space counts as too short, just as empty text does.
        assertEquals("", repeat(activity, " ", "3"));
        assertEquals(activity.getString(R.string.text_too_short), AppTestSupport.snackbarText(activity));
        // A count of zero and an empty count both give the invalid-count message and leave the
        // output empty.
        assertEquals("", repeat(activity, "ab", "0"));
        assertEquals(activity.getString(R.string.invalid_repeat_count), AppTestSupport.snackbarText(activity));
        assertEquals("", repeat(activity, "ab", ""));
        assertEquals(activity.getString(R.string.invalid_repeat_count), AppTestSupport.snackbarText(activity));
    }

    @Test
    public void textToolsKeepsOneToolInTheFrameWhenRecreated() {
        // Built by hand rather than through AppTestSupport.start, because recreate needs the
        // controller.
        ActivityController<TextToolsActivity> controller = Robolectric.buildActivity(TextToolsActivity.class).setup();
        currentTool(controller.get()).getView().findViewById(R.id.text_tool_repeat_button).performClick();
        AppTestSupport.idle();
        TextToolsActivity recreated = controller.recreate().get();
        AppTestSupport.idle();
        // Exactly one fragment after recreation: a second one would mean onCreate added the
        // selector on top of the restored repeater.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        assertTrue(currentTool(recreated) instanceof TextRepeaterFragment);
    }
}
