/*
 * Hosts the text tools screen: a toolbar, a navigation drawer and a frame into which one tools
 * fragment is added on first creation. onCreate loads the shared preferences first, wires the
 * drawer toggle so that any drawer movement also hides the keyboard, and marks this screen's menu
 * item as checked. Menu taps and the back key both work through the same drawer, so an open drawer
 * is closed before the screen is left.
 */
package com.solrora.reversetext;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class TextToolsActivity extends BaseNavigationActivity {

    private void showTextToolsFragment() {
        TextToolsFragment textToolsFragment = new TextToolsFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Uses add rather than replace, so this must run only while the frame is empty, which the
        // savedInstanceState check in onCreate ensures.
        fragmentTransaction.add(R.id.text_tools_frame, textToolsFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Passes this screen's drawer and its own menu item id to the shared handler.
        return handleNavigationItem(item, (DrawerLayout) findViewById(R.id.text_tools_drawer_layout), R.id.nav_text_tools);
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.text_tools_drawer_layout);
        // Back first closes an open drawer; only when the drawer is closed does the activity
        // itself go back.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_tools);
        Toolbar toolbar = (Toolbar) findViewById(R.id.text_tools_toolbar);
        setSupportActionBar(toolbar);
        SettingsActivity.initPreferences(this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.text_tools_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Hides the keyboard as soon as the drawer starts to move, so it does not stay
                // over the opening drawer.
                TextToolsActivity.this.hideKeyboard();
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.text_tools_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_text_tools);
        if (savedInstanceState == null) { // else the fragment manager restores the shown tool
            showTextToolsFragment();
        }
    }
}
