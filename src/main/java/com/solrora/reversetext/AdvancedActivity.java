/*
 * Encrypts and decrypts text with a user key of 8 to 16 characters. The key is hashed with SHA-256
 * and Base64-encoded, and that code is added to or subtracted from the text one character at a
 * time, repeating as needed. Before encrypting, a Base64 SHA-256 checksum of the plain text is
 * appended. Decrypting removes the key shift, splits that checksum off the end and accepts the
 * rest only when it matches a fresh hash. The static encryptText is also called from other
 * screens, while the button handlers read the fields, show results and report problems with
 * snackbars.
 */
package com.solrora.reversetext;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("WeakerAccess")
public class AdvancedActivity extends BaseNavigationActivity {

    /**
     * View references are assigned at the end of onCreate, and the button and menu handlers rely
     * on them being set.
     */
    TextView outputText;
    EditText inputText;
    EditText keyText;

    // shifts every character up by the matching character of the repeating key
    private static String addKey(String initialText, String key) {
        StringBuilder text = new StringBuilder(initialText);
        for(int i = 0; i < text.length(); ) {
            // The inner loop stops at the end of the key or the text. The outer loop then restarts
            // the key at index 0. For text "abc" with key "xy", the shifts are a+x, b+y, c+x.
            for(int k = 0; k < key.length() && i < text.length(); k++, i++) {
                char a = text.charAt(i);
                char b = key.charAt(k);
                // The cast back to char wraps modulo 65536, so removeKey's subtraction restores
                // each original character exactly.
                text.setCharAt(i, (char) (a + b));
            }
        }
        return text.toString();
    }

    // appends the hash of the plain text as a checksum, then applies the key
    public static String encryptText(StringBuilder plainText, StringBuilder key) throws NoSuchAlgorithmException {
        // MessageDigest.digest resets the instance after each call, so one instance can hash the
        // key and then the text.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // Base64.DEFAULT ends its output with a newline, so a 32-byte digest becomes 44 characters
        // plus that newline. The checksum below has the same length, and decryption relies on this
        // to split it off.
        String keyCode = Base64.encodeToString(messageDigest.digest(key.toString().getBytes()), Base64.DEFAULT);
        String secretText = Base64.encodeToString(messageDigest.digest(plainText.toString().getBytes()), Base64.DEFAULT);
        // This appends to the caller's builder, so plainText holds the text plus the checksum
        // after the call.
        plainText.append(secretText);
        // The key shift also covers the checksum, so every output character depends on the key.
        return addKey(plainText.toString(), keyCode);
    }

    /**
     * Validates both fields and appends them to the builders only if the text is not empty.
     * Returns false after showing a snackbar otherwise. errorCode 1 means empty text. Any other
     * failure, including an unexpected exception, shows the key length warning. The text is
     * appended before the key is checked, so a false return can leave inputString filled.
     */
    private boolean readInputs (StringBuilder inputString, StringBuilder inputKey) {
        int errorCode = 0;
        try {
            String input = inputText.getText().toString();
            if (input.isEmpty()) {
                errorCode = 1;
                throw new Exception();
            }
            inputString.append(input);
            String key = keyText.getText().toString();
            // Keys of 8 to 16 characters inclusive pass. A 7- or 17-character key is rejected.
            if(key.isEmpty() || key.length() < 8 || key.length() > 16) {
                errorCode = 2;
                throw new Exception();
            }
            inputKey.append(key);
            return true;
        }
        catch (Exception e) {
            String message;
            if(errorCode == 1) {
                message = getString(R.string.text_too_short);
            }
            else {
                message = getString(R.string.key_length_warning);
            }
            Snackbar.make(findViewById(R.id.advanced_coordinate_layout), message, Snackbar.LENGTH_SHORT).show();
            return false;
        }
    }

    // shifts every character down by the matching character of the repeating key
    private static String removeKey(String initialText, String key) {
        StringBuilder text = new StringBuilder(initialText);
        for(int i = 0; i < text.length(); ) {
            // Uses the same key cycling as addKey, so each position is shifted back by the same
            // key character that shifted it forward.
            for(int k = 0; k < key.length() && i < text.length(); k++, i++) {
                char a = text.charAt(i);
                char b = key.charAt(k);
                text.setCharAt(i, (char) (a - b));
            }
        }
        return text.toString();
    }

    /**
     * Reverses encryptText. cipherText must be longer than the key code, or the substring calls
     * throw. Returns the plain text when the trailing checksum matches a new hash of the rest. On
     * a mismatch, such as a wrong key, it returns null.
     */
    public static String decryptText (StringBuilder cipherText, StringBuilder key) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        String keyCode = Base64.encodeToString(messageDigest.digest(key.toString().getBytes()), Base64.DEFAULT);
        String encryptedText = removeKey(cipherText.toString(), keyCode);
        // The checksum takes the last keyCode.length() characters. For a 50-character unshifted
        // string, characters 0 to 4 are the text and 5 to 49 are the checksum.
        String secretRawText = encryptedText.substring(0, encryptedText.length() - keyCode.length());
        String secretText = encryptedText.substring(encryptedText.length() - keyCode.length(), encryptedText.length());
        String checkText = Base64.encodeToString(messageDigest.digest(secretRawText.getBytes()), Base64.DEFAULT);
        if(!checkText.equals(secretText)) {
            return null;
        }
        return secretRawText;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.advanced_drawer_layout);
        return handleNavigationItem(item, drawer, R.id.nav_advanced);
    }

    /**
     * Repeats decryptText's steps inline so the messages can tell apart a too-short input, a
     * checksum mismatch and other failures. A match shows the plain text and hides the keyboard. A
     * mismatch clears the output.
     */
    public void decrypt(View view) {
        StringBuilder inputString = new StringBuilder(), inputKey = new StringBuilder();
        int errorCode = 0;
        if(!readInputs(inputString, inputKey)) return;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            String keyCode = Base64.encodeToString(messageDigest.digest(inputKey.toString().getBytes()), Base64.DEFAULT);
            String message;

            // Input no longer than the checksum cannot contain encrypted text and would break the
            // substrings below. errorCode 1 turns this into the not-encrypted message.
            if(inputString.length() <= keyCode.length()) {
                errorCode = 1;
                throw new Exception();
            }

            String encryptedText = removeKey(inputString.toString(), keyCode);
            String secretRawText = encryptedText.substring(0, encryptedText.length() - keyCode.length());
            String secretText = encryptedText.substring(encryptedText.length() - keyCode.length(), encryptedText.length());
            String checkText = Base64.encodeToString(messageDigest.digest(secretRawText.getBytes()), Base64.DEFAULT);

            if(!checkText.equals(secretText)) {
                message = getString(R.string.invalid_key);
                outputText.setText("");
            }
            else {
                outputText.setText(secretRawText);
                message = getString(R.string.message_unlocked);
                hideKeyboard();
            }
            Snackbar.make(findViewById(R.id.advanced_layout), message, Snackbar.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            String message;
            if(errorCode == 1)
                message = getString(R.string.given_text_is_not_encrypted);
            else
                message = getString(R.string.error_contact_developer);
            Snackbar.make(findViewById(R.id.advanced_coordinate_layout), message, Snackbar.LENGTH_SHORT).show();
        }
    }

    public void encrypt(View view) {
        StringBuilder inputString = new StringBuilder(), inputKey = new StringBuilder();
        if(readInputs(inputString, inputKey)) {
            try {
                String finalResult = encryptText(inputString, inputKey);
                outputText.setText(finalResult);
                // The clipboard copy depends on the shared flag in SettingsActivity, and the
                // snackbar text says whether a copy was made.
                if(SettingsActivity.copyOnReverse) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("label", finalResult);
                    clipboardManager.setPrimaryClip(clipData);
                }
                String message = SettingsActivity.copyOnReverse ? getString(R.string.text_copied) : getString(R.string.text_encrypted);
                Snackbar.make(findViewById(R.id.advanced_layout), message, Snackbar.LENGTH_SHORT).show();
                hideKeyboard();
            } catch (Exception e) {
                Snackbar.make(findViewById(R.id.advanced_coordinate_layout), R.string.error_contact_developer, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back closes an open drawer first and leaves the screen only when the drawer is already
     * closed.
     */
    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.advanced_drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        Toolbar toolbar = (Toolbar) findViewById(R.id.advanced_toolbar);
        setSupportActionBar(toolbar);
        SettingsActivity.initPreferences(this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.advanced_drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer. Its onDrawerSlide override
        // also hides the keyboard as soon as the drawer moves.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.advanced_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_advanced);

        Button encryptButton = ((Button)findViewById(R.id.advanced_encrypt));
        Button decryptButton = ((Button)findViewById(R.id.advanced_decrypt));
        encryptButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_lock_outline_white), null, null, null);
        decryptButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_lock_open_white), null, null, null);
        outputText = (TextView) findViewById(R.id.advanced_output);
        inputText = (EditText) findViewById(R.id.advanced_input);
        keyText = (EditText) findViewById(R.id.advanced_key);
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
                // getPrimaryClip returns null when the clipboard is empty, and getText is null for
                // clips that are not text. Both cases fall into the catch and show a snackbar.
                try {
                    //noinspection ConstantConditions
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    ClipData.Item item1 = clipData.getItemAt(0);
                    String textToPaste = item1.getText().toString();
                    inputText.setText(textToPaste);
                } catch (Exception e) {
                    Snackbar.make(findViewById(R.id.advanced_coordinate_layout),
                            getString(R.string.couldnt_paste_content), Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
        return true;
    }
}
