/*
 * Holds app-wide preference values in static fields that other activities read directly, and
 * doubles as the settings screen built from an XML preference resource. An activity must call
 * initPreferences before the getter and save methods, because those use the shared preferences
 * object it sets. The save methods write to storage and update the matching cached field. A change
 * listener keeps copyOnReverse in step with edits made on the settings screen.
 */
package com.solrora.reversetext;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatPreferenceActivity {

    protected static boolean copyOnReverse = true;

    protected static boolean vaultExists = false;

    protected static boolean needsVersionUpdate = false;

    /**
     * The default equals what initPreferences builds from the stored defaults: "DATE_MODIFIED" + "
     * DESC".
     */
    protected static String sortOrder = "DATE_MODIFIED DESC";

    /**
     * Guards initPreferences so that loading, the version write and listener registration happen
     * once per process, however many activities call it.
     */
    private static boolean initialized = false;

    private static SharedPreferences preferences;

    /**
     * Kept in a static field so the registered listener stays strongly reachable, since
     * SharedPreferences does not hold its listeners strongly.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    protected static String getPreferenceString(String preferenceName, String defValue) {
        return preferences.getString(preferenceName, defValue);
    }

    private void enableHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected static void initPreferences(Context context) {
        if (!initialized) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            copyOnReverse = preferences.getBoolean("copy_on_reverse", true);
            vaultExists = preferences.getBoolean("vault_exist", false);
            // The direction default carries its own leading space, so the two parts join directly
            // into a value such as "DATE_MODIFIED DESC".
            sortOrder = preferences.getString("sortByColumnName", "DATE_MODIFIED") + preferences.getString("sortOrderDirection", " DESC");
            // 38 is the version code of this build
            needsVersionUpdate = preferences.getInt("version_code", 0) != 38;
            // Storing the current code makes needsVersionUpdate true only on the first
            // initialization after the stored code differs, e.g. a stored 0 on a fresh install.
            if (needsVersionUpdate) {
                preferences.edit().putInt("version_code", 38).apply();
            }
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    // Only copy_on_reverse is mirrored here; vaultExists and sortOrder are
                    // refreshed by the save methods instead.
                    if (key.equals("copy_on_reverse")) {
                        copyOnReverse = preferences.getBoolean("copy_on_reverse", true);
                    }
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
            initialized = true;
        }
    }

    protected static void saveStringPreference(String preferenceName, String value) {
        preferences.edit().putString(preferenceName, value).apply();
        // Only a direction save rebuilds sortOrder, pairing the value with the stored column name.
        // For example, value " ASC" gives "DATE_MODIFIED ASC" when no column is stored, so the
        // value must carry its own leading space.
        switch (preferenceName) {
            case "sortOrderDirection":
                sortOrder = preferences.getString("sortByColumnName", "DATE_MODIFIED") + value;
                break;
        }
    }

    protected static void saveBooleanPreference(String preferenceName, boolean value) {
        preferences.edit().putBoolean(preferenceName, value).apply();
        switch (preferenceName) {
            case "vault_exist":
            vaultExists = value;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeButton();
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                onBackPressed();
        }

        return true;
    }

}
