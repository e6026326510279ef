/*
 * Lets the user create a password-protected vault or unlock an existing one, then opens the vault
 * list with the entered password. Creation encrypts a freshly generated random string with the
 * password and stores it as row 0, so later logins prove the password by decrypting that row; a
 * null result means the password is wrong. Every failure in loginVault sets errorCode and throws,
 * and the single outer catch restores the button and lets showErrorMessage turn the code into a
 * snackbar. Results returned from the list screen reuse the same codes for their messages.
 */
package com.solrora.reversetext;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.solrora.reversetext.database.VaultDatabaseHelper;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class VaultActivity extends BaseNavigationActivity {

    /**
     * Stamps both rows written at creation; the pattern gives year-month-day and 24-hour time down
     * to seconds.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 0 means no specific error; 1 to 7 are failures and 101 and 102 are success notices, each
     * mapped to a message in showErrorMessage.
     */
    private int errorCode = 0;

    /**
     * Builds the check string sealed with the vault password at creation. Login only tests whether
     * decrypting it returns non-null, so its content just has to be unpredictable.
     */
    private static String generateRandomKey() {
        StringBuilder randomData = new StringBuilder();
        Random rnd = new SecureRandom();
        String characterSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz 123456789/*-+!@#$%^&*()_+0 ";
        // nextInt(50) yields 0 to 49, so 50 to 99 characters are drawn before the current time
        // text is appended.
        int bytesLength = rnd.nextInt(50) + 50;
        for (int i = 0; i < bytesLength; i++) {
            randomData.append(characterSet.charAt(rnd.nextInt(characterSet.length() - 2)));
        }
        randomData.append(Calendar.getInstance().getTime().toString());
        return randomData.toString();
    }

    /**
     * The button becomes INVISIBLE rather than GONE, which keeps its space while the progress bar
     * shows.
     */
    private void showLoginButton(boolean visible) {
        Button loginButton = (Button) findViewById(R.id.vault_login_button);
        ProgressBar loginProgress = (ProgressBar) findViewById(R.id.vault_login_progress);
        if (visible) {
            loginButton.setVisibility(View.VISIBLE);
            loginProgress.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.INVISIBLE);
            loginProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Length bounds are inclusive: 8 and 16 characters pass, while "abc" or 17 characters fail and
     * loginVault reports code 1.
     */
    public static boolean isValidPassword(String password) {
        return !TextUtils.isEmpty(password) &&
                (password.length() >= 8 && password.length() <= 16);
    }

    /**
     * Only switches the screen into creation mode; loginVault switches it back to unlock mode
     * after creating the vault.
     */
    private void setupVaultCreationMode() {
        //check if vault database exist
        if (!SettingsActivity.vaultExists) {
            findViewById(R.id.vault_password_2_wrapper).setVisibility(View.VISIBLE); //show repeat password text field
            ((Button) findViewById(R.id.vault_login_button)).setText(R.string.create_vault); //change the login button text
        }
    }

    private void showErrorMessage() {
        String message = getString(R.string.error_contact_developer);
        String pleaseContactDeveloper = " " + getString(R.string.please_contact_developer);
        // Unknown codes, including 0 from an unexpected exception, keep the generic
        // contact-developer message.
        switch (errorCode) {
            case 1:
                message = getString(R.string.key_length_warning);
                break;
            case 2:
                message = getString(R.string.keys_mismatch);
                break;
            case 3:
                message = getString(R.string.error_creating_vault) + pleaseContactDeveloper;
                break;
            case 4:
                message = getString(R.string.error_securing_vault_key) + pleaseContactDeveloper;
                break;
            case 5:
                message = getString(R.string.error_retrieving_vault_key) + pleaseContactDeveloper;
                break;
            case 6:
                message = getString(R.string.incorrect_vault_key);
                break;
            case 7:
                message = getString(R.string.error_changing_vault_key) + pleaseContactDeveloper;
                break;
            case 101:
                message = getString(R.string.vault_reset_successful);
                break;
            case 102:
                message = getString(R.string.vault_key_changed);
                break;
        }
        // Success notices and the key-change error stay up longer; every other message is short.
        Snackbar.make(findViewById(R.id.vault_coordinate_layout), message,
                (errorCode != 102 && errorCode != 101 && errorCode != 7) ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG).show();
        // Reset so that a later unexpected exception, which sets no code, falls back to the
        // generic message instead of repeating this one.
        errorCode = 0;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return handleNavigationItem(item, (DrawerLayout) findViewById(R.id.vault_drawer_layout), R.id.nav_vault);
    }

    /**
     * Login button handler. Validation comes first in both modes, so an invalid password never
     * reaches the database.
     */
    public void loginVault(View view) {
        try {
            EditText passwordField = (EditText) findViewById(R.id.vault_password);
            String vaultPassword = passwordField.getText().toString();
            if (!isValidPassword(vaultPassword)) {
                errorCode = 1;
                throw new Exception();
            }
            if (SettingsActivity.vaultExists) {
                //check if the key is correct
                String vaultPasswordHash = null;
                VaultDatabaseHelper vaultDatabaseHelper = new VaultDatabaseHelper(this);
                SQLiteDatabase vaultDatabase = vaultDatabaseHelper.getReadableDatabase();
                // Reads only the check row written at creation, which is stored with id 0.
                Cursor vaultCursor = vaultDatabase.query(
                        "VaultEntries",
                        new String[]{"_id", "CONTENT"},
                        "_id=?", new String[]{"0"}, null, null,
                        "_id DESC");
                // If no check row is found, the hash stays null; the StringBuilder constructor
                // then throws, and the catch below reports code 5.
                if (vaultCursor.moveToNext()) {
                    vaultPasswordHash = vaultCursor.getString(vaultCursor.getColumnIndexOrThrow("CONTENT"));
                }
                // Closed before decrypting, so the database is released whether or not the
                // password is correct.
                vaultCursor.close();
                vaultDatabase.close();
                vaultDatabaseHelper.close();

                try {
                    if (AdvancedActivity.decryptText(new StringBuilder(vaultPasswordHash), new StringBuilder(vaultPassword)) == null) {
                        errorCode = 6;
                        throw new Exception();
                    }
                } catch (Exception decryptionError) {
                    // The inner throw for a wrong password lands in this same catch, so code 6 is
                    // kept; any other decryption failure becomes code 5.
                    if (errorCode != 6) {
                        errorCode = 5;
                    }
                    throw new Exception();
                }
            } else {
                //create vault
                EditText passwordField2 = (EditText) findViewById(R.id.vault_password_2);
                String passwordToConfirm = passwordField2.getText().toString();
                if (!vaultPassword.equals(passwordToConfirm)) {
                    errorCode = 2;
                    throw new Exception();
                }
                // The spinner appears only after the repeat check, so a mismatch fails without it.
                showLoginButton(false);
                String randomKey = generateRandomKey();
                String securedRandomKey;
                try {
                    securedRandomKey = AdvancedActivity.encryptText(new StringBuilder(randomKey), new StringBuilder(vaultPassword));
                } catch (Exception exc) {
                    errorCode = 4;
                    throw new Exception();
                }
                //insert a row, which will be used to validate vault key
                VaultDatabaseHelper vaultDatabaseHelper = new VaultDatabaseHelper(this);
                SQLiteDatabase vaultDatabase = vaultDatabaseHelper.getWritableDatabase();
                // The check row gets id 0 explicitly, which is the row that login later queries.
                long newRowId = VaultDatabaseHelper.insertEntry(vaultDatabase, 0,
                        "internal_check_text", securedRandomKey,
                        timestampFormat.format(Calendar.getInstance().getTime()));
                // -1 means the insert failed; vault_exist is not yet set, so the next attempt runs
                // creation again.
                if (newRowId == -1) {
                    errorCode = 3;
                    throw new Exception();
                }

                // A help entry encrypted with the same password is added, so a new vault opens
                // with one readable entry.
                String encryptedHelpEntry = AdvancedActivity.encryptText(new StringBuilder(
                    getString(R.string.vault_entry_help_content)), new StringBuilder(vaultPassword));
                VaultDatabaseHelper.insertEntry(vaultDatabase, null,
                    getString(R.string.vault_entry_help_title), encryptedHelpEntry,
                    timestampFormat.format(Calendar.getInstance().getTime()));
                vaultDatabase.close();
                vaultDatabaseHelper.close();
                // Marked as existing only after the rows are written; this also updates
                // vaultExists, so later logins take the check branch.
                SettingsActivity.saveBooleanPreference("vault_exist", true);
                showLoginButton(true);
                passwordField2.setText("");
                findViewById(R.id.vault_password_2_wrapper).setVisibility(View.GONE); //hide the second vault_password field
                ((Button) findViewById(R.id.vault_login_button)).setText(R.string.unlock_vault); //change the login button text
            }
            // Both modes end here: the field is cleared so the password does not stay on screen,
            // and the key goes to the list adapter and to the started list activity.
            passwordField.setText("");
            VaultListAdapter.setVaultKey(vaultPassword);
            Intent unlockVault = new Intent(this, VaultListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("key", vaultPassword);
            unlockVault.putExtras(bundle);
            // Request code 2; the list reports back through the result codes handled in
            // onActivityResult.
            startActivityForResult(unlockVault, 2);
        }catch (Exception exception) {
            showLoginButton(true);
            showErrorMessage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 2 brings the reset notice and re-enters creation mode if vaultExists is false by
        // then.
        if (resultCode == 2) {
            setupVaultCreationMode();
            errorCode = 101;
            showErrorMessage();
        }
        // Result 3 brings the key-changed notice and result 4 the key-change error; both are shown
        // long.
        if (resultCode == 3) {
            errorCode = 102;
            showErrorMessage();
        }
        if (resultCode == 4) {
            errorCode = 7;
            showErrorMessage();
        }
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.vault_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault);
        Toolbar toolbar = (Toolbar) findViewById(R.id.vault_toolbar);
        setSupportActionBar(toolbar);
        SettingsActivity.initPreferences(this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.vault_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
            // getCurrentFocus() is null when nothing has focus; the resulting exception is caught
            // and only logged, so sliding the drawer still works.
            void hideKeyboard() {
                InputMethodManager inputManager;
                try {
                    inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    getCurrentFocus().clearFocus();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.vault_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_vault);

        // Runs after setContentView, because it changes the repeat field and the button text from
        // the layout.
        setupVaultCreationMode();
    }
}
