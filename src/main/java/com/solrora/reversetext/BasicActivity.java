/*
 * Transforms the input text in one of three modes chosen from a spinner. Mode 0 reverses each
 * space-separated word in place, 1 reverses the whole string, and 2 rotates letters by 13 and
 * digits by 5. The mode is kept in shared preferences and restored on launch. Changing the spinner
 * recomputes the output silently, while the button does the same work and also hides the keyboard
 * and shows a snackbar. A pending version update opens the drawer with animated "new" labels.
 */
package com.solrora.reversetext;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
public class BasicActivity extends BaseNavigationActivity {

    TextView outputText;
    EditText inputText;
    /**
     * Current spinner position, kept equal to the stored preference by setupModeSpinner and the
     * selection listener.
     */
    int mode = 0;
    /**
     * Assigned in onCreate before setupModeSpinner, which reads it at once.
     */
    SharedPreferences prefs;

    /**
     * Returns the field text, or an empty string when the field is empty or cannot be read.
     * Callers treat empty as nothing to do. Only calls with warn set show the snackbar, so spinner
     * recomputes stay quiet.
     */
    private String readInput(boolean warn) {
        String input = "";
        try {
            input = inputText.getText().toString();
            if (input.isEmpty()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (warn) {
                Snackbar.make(findViewById(R.id.basic_cordinate_layout), getString(R.string.text_too_short), Snackbar.LENGTH_SHORT).show();
            }
        }
        return input;
    }

    private void setupModeSpinner() {
        Spinner modeSpinner = (Spinner) findViewById(R.id.basic_mode_selection);
        // The stored mode defaults to 0 when nothing has been saved. The selection is applied
        // before the listener is attached.
        mode = prefs.getInt(getString(R.string.basic_mode), 0);
        modeSpinner.setSelection(mode);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the position with apply, which writes in the background, then recomputes
                // without warnings. An empty input leaves the output untouched.
                prefs.edit().putInt(getString(R.string.basic_mode), position).apply();
                mode = position;
                reverse(position, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    /**
     * The mode parameter shadows the field, so the spinner listener can pass its new position
     * directly.
     */
    private void reverse(int mode, boolean warn) {
        String input = readInput(warn), output;
        if (input.isEmpty()) {
            return;
        }
        // inputString starts as a copy of input, so characters a mode does not overwrite keep
        // their values, such as spaces in mode 0 or punctuation in mode 2.
        StringBuilder inputString = new StringBuilder(input);
        int length = input.length();
        switch (mode) {
            case 1:
                output = new StringBuilder(input).reverse().toString();
                break;
            case 0:
                // For each word starting at i, the loop measures it, copies its characters back to
                // front, and leaves i on the separator, which i++ then skips. "ab cd" becomes "ba
                // dc". When i sits on a space, wordEndIndex ends at -1, nothing is copied, and
                // runs of spaces are kept.
                for (int i = 0; i < length; i++) {
                    int j = i, wordEndIndex = 0;
                    while (j < length && input.charAt(j) != ' ' && input.charAt(j) != '\0') {
                        wordEndIndex++;
                        j++;
                    }
                    // After this, wordEndIndex is the offset of the word's last character from i.
                    wordEndIndex--; // removing last added increment
                    int temp = i;
                    for (j = wordEndIndex + i; j >= i && temp < length; j--, temp++) {
                        inputString.setCharAt(temp, input.charAt(j));
                    }
                    i = temp;
                }
                output = inputString.toString();
                break;
            case 2:
                // rotates letters by 13 and digits by 5
                for (int i = 0; i < length; i++) {
                    int character = input.charAt(i);
                    // Works on character codes: 65-77 is A-M, 97-109 is a-m, 78-90 is N-Z, 110-122
                    // is n-z, 48-52 is digits 0-4 and 53-57 is digits 5-9. "Az9" becomes "Nm4",
                    // and applying the mode twice returns the input. All other characters pass
                    // through unchanged.
                    if (character >= 65 && character <= 77) {
                        character += 13;
                    } else if (character >= 97 && character <= 109) {
                        character += 13;
                    } else if (character >= 78 && character <= 90) {
                        character -= 13;
                    } else if (character >= 110 && character <= 122) {
                        character -= 13;
                    } else if (character >= 48 && character <= 52) {
                        character += 5;
                    } else if (character >= 53 && character <= 57) {
                        character -= 5;
                    }
                    inputString.setCharAt(i, (char) character);
                }
                output = inputString.toString();
                break;
            // Any mode other than 0 to 2 shows the error string as output.
            default:
                output = getString(R.string.error);
                break;
        }
        outputText.setText(output);
        // The copy happens on both the button and spinner paths whenever the settings flag is on.
        if (SettingsActivity.copyOnReverse) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label", output);
            clipboardManager.setPrimaryClip(clipData);
        }
        if (warn) {
            // getCurrentFocus is null when no view has focus. The exception is caught and printed,
            // so the snackbar below still shows.
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                getCurrentFocus().clearFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String message = SettingsActivity.copyOnReverse ? getString(R.string.text_copied) : getString(R.string.text_reversed);
            Snackbar.make(findViewById(R.id.basic_layout), message, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.basic_drawer_layout);
        return handleNavigationItem(item, drawer, R.id.nav_basic);
    }

    /**
     * Click handler for the button. It uses the stored mode and shows warnings.
     */
    public void reverse(View v) {
        reverse(mode, true);
    }

    /**
     * Back closes an open drawer before leaving the screen.
     */
    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.basic_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic);
        Toolbar toolbar = (Toolbar) findViewById(R.id.basic_toolbar);
        setSupportActionBar(toolbar);
        SettingsActivity.initPreferences(this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.basic_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }

            // Hides the soft keyboard and clears focus. A null focus is caught the same way as in
            // reverse.
            void hideKeyboard() {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    //noinspection ConstantConditions
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    getCurrentFocus().clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.basic_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_basic);
        outputText = (TextView) findViewById(R.id.basic_output);
        inputText = (EditText) findViewById(R.id.basic_input);

        // Preferences come from the application context under the rt_pref name in private mode.
        // They must exist before setupModeSpinner below.
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.rt_pref), Context.MODE_PRIVATE);

        setupModeSpinner();

        // add new text notifications
        if (SettingsActivity.needsVersionUpdate) {
            // needsVersionUpdate is cleared inside this block, so the highlight runs once each
            // time the flag is set.
            drawer.openDrawer(GravityCompat.START);
            // The action views of the text tools and contribute items get a bold, accent-coloured
            // "new" label.
            TextView textToolsTextView = (TextView) navigationView.getMenu().findItem(R.id.nav_text_tools).getActionView();
            textToolsTextView.setGravity(Gravity.CENTER_VERTICAL);
            textToolsTextView.setTypeface(null, Typeface.BOLD);
            textToolsTextView.setTextColor(getResources().getColor(R.color.colorAccent));
            textToolsTextView.setText(R.string.new_text);
            SettingsActivity.needsVersionUpdate = false;

            // The label colour fades between accent and primary, 500 ms each way, reversing
            // forever. ArgbEvaluator blends each colour channel instead of interpolating the
            // packed int.
            ObjectAnimator colorFade = ObjectAnimator.ofInt(textToolsTextView, "textColor", getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorPrimary));
            colorFade.setEvaluator(new ArgbEvaluator());
            colorFade.setRepeatCount(ValueAnimator.INFINITE);
            colorFade.setRepeatMode(ValueAnimator.REVERSE);
            colorFade.setDuration(500);
            colorFade.start();

            TextView betaTextView = (TextView) navigationView.getMenu().findItem(R.id.nav_contribute).getActionView();
            betaTextView.setGravity(Gravity.CENTER_VERTICAL);
            betaTextView.setTypeface(null, Typeface.BOLD);
            betaTextView.setTextColor(getResources().getColor(R.color.colorAccent));
            betaTextView.setText(R.string.new_text);
            SettingsActivity.needsVersionUpdate = false;

            ObjectAnimator betaColorFade = ObjectAnimator.ofInt(betaTextView, "textColor", getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorPrimary));
            betaColorFade.setEvaluator(new ArgbEvaluator());
            betaColorFade.setRepeatCount(ValueAnimator.INFINITE);
            betaColorFade.setRepeatMode(ValueAnimator.REVERSE);
            betaColorFade.setDuration(500);
            betaColorFade.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clear_paste, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.text_clear:
                inputText.setText("");
                break;
            case R.id.text_paste:

                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // An empty clipboard or a clip that is not text throws inside this block, and the
                // catch turns that into a snackbar.
                try {
                    //noinspection ConstantConditions
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    ClipData.Item item1 = clipData.getItemAt(0);
                    String textToPaste = item1.getText().toString();
                    inputText.setText(textToPaste);
                } catch (Exception e) {
                    Snackbar.make(findViewById(R.id.basic_cordinate_layout),
                            getString(R.string.couldnt_paste_content), Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
        return true;
    }
}
