/*
 * Shows the about screen. The version label is filled from a string resource plus a suffix written
 * in code, and the up arrow is turned on in the action bar so the home button can leave the
 * screen.
 */
package com.solrora.reversetext;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String version = getString(R.string.version_text) + " : 3.8";
        ((TextView)findViewById(R.id.about_version)).setText(version);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through the normal back behaviour, so it just closes this
                // screen.
                onBackPressed();
                break;
        }
        return true;
    }
}
