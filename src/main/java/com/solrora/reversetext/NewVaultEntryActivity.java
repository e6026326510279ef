/*
 * Form for creating or editing a vault entry. The intent extras supply the key and, for edits, the
 * isEdit flag, id, title and content to show. Saving validates the title and content and encrypts
 * the trimmed content with AdvancedActivity.encryptText and the key. It then stamps the
 * modification time and updates or inserts the row through VaultDatabaseHelper. Finally it
 * refreshes the list screen and closes.
 */
package com.solrora.reversetext;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.solrora.reversetext.database.VaultDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class NewVaultEntryActivity extends AppCompatActivity {

    /**
     * Fills map with title, content and modified, and returns true. On any failure it shows
     * message and returns false. message starts as the generic error, so unexpected exceptions
     * still report something, such as missing extras or a hashing failure.
     */
    private boolean collectEntry(HashMap<String, String> map) {
        String message = getString(R.string.error_contact_developer);
        try {
            EditText editText = (EditText) findViewById(R.id.new_title);
            String title = editText.getText().toString();
            // A title of only whitespace counts as empty, and the stored title is trimmed.
            if (title.trim().length() <= 0) {
                message = getString(R.string.title_too_short);
                throw new Exception();
            }
            map.put("title", title.trim());
            editText = (EditText) findViewById(R.id.new_content);
            String content = editText.getText().toString();
            if (content.trim().length() <= 0) {
                message = getString(R.string.text_too_short);
                throw new Exception();
            }
            // Needs a "key" extra. The map holds the encrypted string, not the typed text.
            content = AdvancedActivity.encryptText(new StringBuilder(content.trim()), new StringBuilder(getIntent().getExtras().getString("key")));
            map.put("content", content);
            // The timestamp uses the device's default time zone and locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = dateFormat.format(Calendar.getInstance().getTime());
            map.put("modified", date);
            return true;
        } catch (Exception e) {
            Snackbar.make(findViewById(R.id.new_entry_layout), message, Snackbar.LENGTH_SHORT).show();
        }
        return false;
    }

    private void setupViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Extras must be present. isEdit defaults to false, which leaves an empty form for a new
        // entry.
        Bundle bundle = getIntent().getExtras();
        if (bundle.getBoolean("isEdit", false)) {
            if (actionBar != null) {
                actionBar.setTitle(R.string.edit_entry);
            }
            EditText content = (EditText) findViewById(R.id.new_content);
            EditText title = (EditText) findViewById(R.id.new_title);
            content.setText(bundle.getString("content"));
            title.setText(bundle.getString("title"));
        }
    }

    public void saveEntry() {
        HashMap<String, String> map = new HashMap<>();
        // Returns before the database is opened when validation fails, so nothing needs closing.
        if (!collectEntry(map)) return;
        VaultDatabaseHelper dbHelper = new VaultDatabaseHelper(this);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long result = -1;
        Bundle bundle = getIntent().getExtras();
        if (bundle.getBoolean("isEdit", false)) {
            // Edits update the row named by the id extra. Success refreshes the list with a
            // different code than an insert does, then closes the form.
            if (VaultDatabaseHelper.updateEntry(database, bundle.getString("id"), map.get("title"), map.get("content"), map.get("modified"))) {
                VaultListActivity.refreshAdapter(this, 3);
                onBackPressed();
            } else {
                String message = getString(R.string.couldnt_edit_entry) + " " + getString(R.string.error_contact_developer);
                Snackbar.make(findViewById(R.id.new_entry_layout), message, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            // A result of -1 counts as failure, and the form stays open so the save can be
            // retried.
            result = VaultDatabaseHelper.insertEntry(database, null, map.get("title"), map.get("content"), map.get("modified"));
            if (result == -1) {
                String message = getString(R.string.couldnt_add_entry) + " " + getString(R.string.error_contact_developer);
                Snackbar.make(findViewById(R.id.new_entry_layout), message, Snackbar.LENGTH_SHORT).show();
            } else {
                VaultListActivity.refreshAdapter(this, 1);
                onBackPressed();
            }
        }
        // Both branches reach this point, so every save that opened the database closes it and the
        // helper.
        database.close();
        dbHelper.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_vault_entry);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.new_entry_okay:
                saveEntry();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_entry, menu);
        return true;
    }
}
