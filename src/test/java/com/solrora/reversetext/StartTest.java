/*
 * Checks what the launcher activity does on a first start and on a later one. launch resolves the
 * activity from the package's launcher intent instead of naming a class. A version_code of 38 in
 * default shared preferences separates the two cases: the first start opens the drawer with "new"
 * badges and stores the value, and a start with that value already stored keeps the drawer closed.
 */
package com.solrora.reversetext;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
    }

    @SuppressWarnings("unchecked")
    private BasicActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast is unchecked; a launcher that is not a BasicActivity fails with
        // ClassCastException only when start's result is returned as BasicActivity.
        Class<BasicActivity> launcher = (Class<BasicActivity>) Class.forName(launch.getComponent().getClassName());
        return AppTestSupport.start(launcher, launch);
    }

    @Test
    public void firstStartOpensTheDrawerWithNewBadges() throws Exception {
        BasicActivity activity = launch();

        DrawerLayout drawer = activity.findViewById(R.id.basic_drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigation = activity.findViewById(R.id.basic_nav_view);
        String badge = activity.getString(R.string.new_text);
        // The badge is a TextView set as the menu item's action view, holding the new_text string.
        assertEquals(badge, ((TextView) navigation.getMenu().findItem(R.id.nav_text_tools).getActionView()).getText().toString());
        assertEquals(badge, ((TextView) navigation.getMenu().findItem(R.id.nav_contribute).getActionView()).getText().toString());
        // The read falls back to 0, so this only passes if the first launch wrote version_code
        // itself.
        assertEquals(38, PreferenceManager.getDefaultSharedPreferences(activity).getInt("version_code", 0));
    }

    @Test
    public void laterStartKeepsTheDrawerClosed() throws Exception {
        // commit writes synchronously, so the value is stored before the activity reads it at
        // launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("version_code", 38).commit();

        BasicActivity activity = launch();

        DrawerLayout drawer = activity.findViewById(R.id.basic_drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
