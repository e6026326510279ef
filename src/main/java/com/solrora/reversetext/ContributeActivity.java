/*
 * Shows the contribute layout as a simple screen with an up arrow in the action bar. Pressing that
 * arrow runs the normal back behaviour, so the screen closes as if the back key had been pressed.
 */
package com.solrora.reversetext;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class ContributeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Every menu item is reported as handled, including ids other than home, which fall
        // through the switch and do nothing.
        return true;
    }
}
