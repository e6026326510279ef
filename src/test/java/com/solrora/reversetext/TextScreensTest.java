/*
 * Robolectric tests for the basic reverse screen, the clear and paste menu shared with the
 * advanced screen, the drawer that switches screens, and the about, contribute and settings
 * screens. setUp resets static state and clears the system clipboard, so a null clip always means
 * the code under test copied nothing. Results are read from output views, the clipboard, the
 * snackbar, and the shadow activity's started intents and finishing flag.
 */
package com.solrora.reversetext;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextScreensTest {

    private ClipboardManager clipboard;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.clearPrimaryClip();
    }

    /**
     * Calls reverse with the output view as its argument, the way a click handler receives its
     * view, and returns the output text afterwards. That text is left unchanged when the input is
     * rejected.
     */
    private static String reverse(BasicActivity activity, String input) {
        ((EditText) activity.findViewById(R.id.basic_input)).setText(input);
        activity.reverse(activity.findViewById(R.id.basic_output));
        return ((TextView) activity.findViewById(R.id.basic_output)).getText().toString();
    }

    /**
     * Returns null when the clipboard has no primary clip, meaning nothing was copied since setUp.
     */
    private String clipboardText() {
        ClipData clip = clipboard.getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    @Test
    public void basicReversesEachWordAndCopiesTheResult() {
        BasicActivity activity = AppTestSupport.start(BasicActivity.class);

        // The default mode reverses each word in place and keeps the word order: "hello world"
        // gives "olleh dlrow".
        assertEquals("olleh dlrow", reverse(activity, "hello world"));
        assertEquals("olleh dlrow", clipboardText());
        assertEquals(activity.getString(R.string.text_copied), AppTestSupport.snackbarText(activity));
    }

    @Test
    public void spinnerModeIsAppliedSavedAndRestored() {
        BasicActivity activity = AppTestSupport.start(BasicActivity.class);
        ((EditText) activity.findViewById(R.id.basic_input)).setText("hello world");
        Spinner spinner = activity.findViewById(R.id.basic_mode_selection);

        // Position 1 reverses the whole string, giving "dlrow olleh". Changing the selection alone
        // re-runs the conversion on the current input once the looper idles.
        spinner.setSelection(1);
        AppTestSupport.idle();
        assertEquals("dlrow olleh", ((TextView) activity.findViewById(R.id.basic_output)).getText().toString());
        spinner.setSelection(2);
        AppTestSupport.idle();
        // The position is read from the rt_pref file under the basic_mode key, with -1 as the
        // default, so a missing entry fails the check.
        assertEquals(2, activity.getSharedPreferences(activity.getString(R.string.rt_pref), 0)
                .getInt(activity.getString(R.string.basic_mode), -1));

        BasicActivity restarted = AppTestSupport.start(BasicActivity.class);
        assertEquals(2, ((Spinner) restarted.findViewById(R.id.basic_mode_selection)).getSelectedItemPosition());
        // The restarted screen preselects position 2. That mode shifts each letter 13 places and
        // outputs the digits reversed: "hello world 05 ABC" gives "uryyb jbeyq 50 NOP".
        assertEquals("uryyb jbeyq 50 NOP", reverse(restarted, "hello world 05 ABC"));
    }

    @Test
    public void emptyInputWarnsAndChangesNothing() {
        BasicActivity activity = AppTestSupport.start(BasicActivity.class);
        ((TextView) activity.findViewById(R.id.basic_output)).setText("before");

        // The output was set to "before" first, which shows that empty input leaves the output
        // untouched, shows a warning and copies nothing.
        assertEquals("before", reverse(activity, ""));
        assertEquals(activity.getString(R.string.text_too_short), AppTestSupport.snackbarText(activity));
        assertNull(clipboardText());
    }

    @Test
    public void clearAndPasteOnBasicAndAdvanced() {
        // Both screens use the same paste and clear menu ids, so one loop covers them, each with
        // its own input field id.
        Activity[] screens = {AppTestSupport.start(BasicActivity.class), AppTestSupport.start(AdvancedActivity.class)};
        int[] inputs = {R.id.basic_input, R.id.advanced_input};
        for (int i = 0; i < screens.length; i++) {
            EditText input = screens[i].findViewById(inputs[i]);
            clipboard.clearPrimaryClip();
            // With no clip on the clipboard, paste shows the could-not-paste message instead of
            // changing the input.
            shadowOf(screens[i]).clickMenuItem(R.id.text_paste);
            assertEquals(screens[i].getString(R.string.couldnt_paste_content), AppTestSupport.snackbarText(screens[i]));

            clipboard.setPrimaryClip(ClipData.newPlainText("label", "pasted"));
            shadowOf(screens[i]).clickMenuItem(R.id.text_paste);
            assertEquals("pasted", input.getText().toString());
            shadowOf(screens[i]).clickMenuItem(R.id.text_clear);
            assertEquals("", input.getText().toString());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // The screen classes, their own drawer items and their nav view ids line up by index.
        Class<?>[] drawerScreens = {BasicActivity.class, AdvancedActivity.class, VaultActivity.class, TextToolsActivity.class};
        int[] ownItems = {R.id.nav_basic, R.id.nav_advanced, R.id.nav_vault, R.id.nav_text_tools};
        int[] navViews = {R.id.basic_nav_view, R.id.advanced_nav_view, R.id.vault_nav_view, R.id.text_tools_nav_view};
        for (int i = 0; i < drawerScreens.length; i++) {
            for (int j = 0; j < drawerScreens.length; j++) {
                // A fresh activity is started for every pair, because switching to another screen
                // finishes the current one.
                Activity activity = AppTestSupport.start(drawerScreens[i].asSubclass(Activity.class));
                NavigationView navigation = activity.findViewById(navViews[i]);
                navigation.getMenu().performIdentifierAction(ownItems[j], 0);
                Intent started = shadowOf(activity).getNextStartedActivity();
                // Choosing the current screen's own item starts nothing and keeps the screen open.
                // Any other item starts the target and finishes the current screen, so these
                // screens replace one another instead of stacking.
                if (i == j) {
                    assertNull(started);
                    assertFalse(activity.isFinishing());
                } else {
                    assertEquals(drawerScreens[j].getName(), started.getComponent().getClassName());
                    assertTrue(activity.isFinishing());
                }
            }
        }
        // About, settings and contribute open on top: the basic screen starts them without
        // finishing itself.
        int[] overItems = {R.id.nav_about, R.id.nav_settings, R.id.nav_contribute};
        Class<?>[] overScreens = {AboutActivity.class, SettingsActivity.class, ContributeActivity.class};
        for (int i = 0; i < overItems.length; i++) {
            BasicActivity activity = AppTestSupport.start(BasicActivity.class);
            ((NavigationView) activity.findViewById(R.id.basic_nav_view)).getMenu().performIdentifierAction(overItems[i], 0);
            assertEquals(overScreens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        BasicActivity activity = AppTestSupport.start(BasicActivity.class);
        DrawerLayout drawer = activity.findViewById(R.id.basic_drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        // Closing is animated, so the loop runs up to 100 rounds, idling the looper and calling
        // computeScroll to step the drawer until it reports closed.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            AppTestSupport.idle();
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closed the drawer; the second one finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutAndContributeShowAndGoBackUp() {
        AboutActivity about = AppTestSupport.start(AboutActivity.class);
        assertEquals("Version : 3.8", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        ContributeActivity contribute = AppTestSupport.start(ContributeActivity.class);
        // The contribute layout's root is the first child of android.R.id.content, and it must
        // show the contribute text.
        TextView contributeText = (TextView) ((ViewGroup) contribute.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(contribute.getString(R.string.contribute_text), contributeText.getText().toString());
        assertTrue(contributeText.isShown());

        for (android.support.v7.app.AppCompatActivity activity : new android.support.v7.app.AppCompatActivity[]{about, contribute}) {
            // Both screens show the up arrow, and clicking home finishes them.
            assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void copyOnReverseSwitchTakesEffectAtOnce() {
        AppTestSupport.start(BasicActivity.class);
        SettingsActivity settings = AppTestSupport.start(SettingsActivity.class);
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        ListView list = settings.getListView();
        // Clicking the first preference row turns copy-on-reverse off; the static flag changes at
        // once, before the settings screen is left.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(SettingsActivity.copyOnReverse);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        BasicActivity activity = AppTestSupport.start(BasicActivity.class);
        // A new basic screen then reverses without copying, and reports reversed instead of
        // copied.
        assertEquals("olleh", reverse(activity, "hello"));
        assertNull(clipboardText());
        assertEquals(activity.getString(R.string.text_reversed), AppTestSupport.snackbarText(activity));
    }
}
