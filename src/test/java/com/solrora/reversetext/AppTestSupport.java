/*
 * Shared Robolectric helpers: resetting the app's statics, starting activities, pumping the paused
 * main looper, tapping the latest dialog and reading the visible snackbar. Every helper that acts
 * on the UI ends by idling the main looper, so posted work has already run when a test asserts.
 */
package com.solrora.reversetext;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Resets the app's static state between tests and reads what the screens show. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    static void resetAppState() throws Exception {
        // initialized and listAdapter are private static fields, so reflection clears them; null
        // stands for the target because the fields are static.
        Field initialized = SettingsActivity.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        SettingsActivity.copyOnReverse = true;
        SettingsActivity.vaultExists = false;
        SettingsActivity.needsVersionUpdate = false;
        // These are the values the tests take as defaults. For example, the sort test expects
        // last-modified, descending to be preselected from this order.
        SettingsActivity.sortOrder = "DATE_MODIFIED DESC";
        Field listAdapter = VaultListActivity.class.getDeclaredField("listAdapter");
        listAdapter.setAccessible(true);
        listAdapter.set(null, null);
    }

    static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent());
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup runs the activity through create, start, resume and visible before the looper is
        // drained.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        // idleFor moves the paused main looper clock ahead 16 ms, so posts delayed by up to one
        // frame run. idle then runs whatever is due at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE, and the target must be
     * the most recently shown dialog.
     */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The text of the snackbar showing in the activity's window, or null. */
    static String snackbarText(Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        // The id comes from the design support library's snackbar layout, and that view does not
        // exist until a snackbar has been shown.
        TextView text = root.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
