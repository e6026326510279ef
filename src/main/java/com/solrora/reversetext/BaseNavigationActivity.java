/*
 * Shared base for screens that carry the navigation drawer: a subclass passes the selected item,
 * its drawer and its own menu item id to handleNavigationItem. The drawer always closes first, and
 * an item is ignored when it matches the caller's own id. The four main screens replace the
 * caller, while About, Settings and Contribute open on top of it. hideKeyboard is a helper that
 * subclasses call after producing output.
 */
package com.solrora.reversetext;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

/**
 * Abstract class to handle navigation drawer clicks across various
 * classes in the application
 * */
abstract class BaseNavigationActivity extends android.support.v7.app.AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Handles common cross activity navigation menu clicks
     * @param item          The MenuItem that was clicked
     * @param drawer        The Drawer object itself
     * @param currentItemId The resource ID of Navigation item from the caller activity
     * @return              Always returns true
     * */
    public final boolean handleNavigationItem(MenuItem item, DrawerLayout drawer, int currentItemId) {
        // Handle navigation view item clicks here
        drawer.closeDrawer(Gravity.START);
        // The id is matched against the drawer menu resources below; an unmatched id leaves the
        // caller open with no action.
        int id = item.getItemId();
        // Only navigate when an item other than the caller's own was selected
        if (id != currentItemId) {
            if (id == R.id.nav_basic) { // Basic text transformations
                Intent in = new Intent(this, BasicActivity.class);
                startActivity(in);
                // finish keeps main screens from piling up on the back stack, so Back from any of
                // them leaves the app instead of cycling through earlier screens.
                finish();
            }
            else if (id == R.id.nav_advanced) {
                Intent in = new Intent(this, AdvancedActivity.class);
                startActivity(in);
                finish();
            }
            else if (id == R.id.nav_vault) {
                Intent in = new Intent(this, VaultActivity.class);
                startActivity(in);
                finish();
            }
            else if (id == R.id.nav_text_tools) {
                Intent in = new Intent(this, TextToolsActivity.class);
                startActivity(in);
                finish();
            }
            else if (id == R.id.nav_about) { // Open about activity
                Intent in = new Intent(this, AboutActivity.class);
                // No finish here, so Back from About returns to the screen that opened it;
                // Settings and Contribute below behave the same way.
                startActivity(in);
            }
            else if (id == R.id.nav_settings) { // Open settings activity
                Intent in = new Intent(this, SettingsActivity.class);
                startActivity(in);
            }
            else if (id == R.id.nav_contribute) { // Open contribute activity
                Intent in = new Intent(this, ContributeActivity.class);
                startActivity(in);
            }
        }
        // Returned even when nothing changed, which tells NavigationView the selection was
        // handled.
        return true;
    }

    /**
     * Hides software keyboard
     * */
    void hideKeyboard() {
        // When no view has focus, getCurrentFocus returns null; the resulting exception is caught
        // and printed, so the call never fails its caller.
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
