/*
 * Robolectric tests that drive the vault screens the way a user would: creating and unlocking a
 * vault, listing and searching entries, and adding, editing and deleting them, plus direct checks
 * on VaultDatabaseHelper's insert, update and delete results. The helpers type a key into the
 * vault screen, capture the intent it starts, and launch the next activity from that intent, so
 * each test follows the real screen-to-screen path. Rows are either seeded straight into the
 * database with content encrypted under KEY, or read back raw from the VaultEntries table or as
 * the text the list shows after layout.
 */
package com.solrora.reversetext;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrora.reversetext.database.VaultDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    /**
     * Used both to create the vault and to encrypt seeded rows, so seeded content only shows as
     * plaintext because the list is opened with this same value in its "key" extra.
     */
    static final String KEY = "vaultkey1";

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the tests then assume no vault exists yet, e.g. the first screen
        // shows the repeat-key field and the create label.
        AppTestSupport.resetAppState();
    }

    /**
     * Returns the intent the screen started, or null when the input was rejected and nothing was
     * started; for unlocking, the repeat field is hidden, so callers pass "".
     */
    static Intent login(VaultActivity vault, String key, String repeat) {
        ((EditText) vault.findViewById(R.id.vault_password)).setText(key);
        ((EditText) vault.findViewById(R.id.vault_password_2)).setText(repeat);
        vault.loginVault(vault.findViewById(R.id.vault_login_button));
        return shadowOf(vault).getNextStartedActivity();
    }

    /** Creates the vault through the vault screen and opens the list it starts. */
    static VaultListActivity createVault(VaultActivity vault) {
        return AppTestSupport.start(VaultListActivity.class, login(vault, KEY, KEY));
    }

    /**
     * Robolectric does no layout by itself, so the recycler is measured and laid out at a fixed
     * 480x4000 after pending work has run; only laid-out children exist, and the tall height
     * leaves room for every row in these small lists.
     */
    static List<String> rows(VaultListActivity list, int field) {
        AppTestSupport.idle();
        RecyclerView recycler = list.findViewById(R.id.vault_recycler_view_list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        // Children come back in display order, so index 0 is the top row of the list.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(field)).getText().toString());
        }
        return texts;
    }

    static void clickRow(VaultListActivity list, String title) {
        RecyclerView recycler = list.findViewById(R.id.vault_recycler_view_list);
        // The title must be on screen: indexOf gives -1 otherwise, getChildAt(-1) yields null and
        // the click throws.
        recycler.getChildAt(rows(list, R.id.vault_item_title).indexOf(title)).performClick();
    }

    static void addRow(String title, String content, String date) throws Exception {
        SQLiteDatabase db = new VaultDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Bypasses the form, so the date is stored exactly as given, which lets tests choose it to
        // control ordering.
        VaultDatabaseHelper.insertEntry(db, null, title, AdvancedActivity.encryptText(new StringBuilder(content), new StringBuilder(KEY)), date);
    }

    static String storedContent(String title) {
        SQLiteDatabase db = new VaultDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT CONTENT FROM VaultEntries WHERE TITLE=?", new String[]{title});
        // Gives the raw stored text, which is ciphertext, or null when no row has that title;
        // tests use it to prove content was encrypted or that a row is gone.
        String content = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return content;
    }

    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails here with both class names when navigation went to the wrong screen, rather than
        // later with a confusing cast or lookup error.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppTestSupport.start(expected, intent);
    }

    @Test
    public void createVaultStoresTheCheckRowAndHelpEntryAndOpensTheList() throws Exception {
        VaultActivity vault = AppTestSupport.start(VaultActivity.class);
        Button button = vault.findViewById(R.id.vault_login_button);
        assertEquals(View.VISIBLE, vault.findViewById(R.id.vault_password_2_wrapper).getVisibility());
        assertEquals(vault.getString(R.string.create_vault), button.getText().toString());

        VaultListActivity list = createVault(vault);

        assertTrue(SettingsActivity.vaultExists);
        // After creation the same screen switches to unlock mode: repeat field hidden, unlock
        // label and an emptied key field.
        assertEquals(View.GONE, vault.findViewById(R.id.vault_password_2_wrapper).getVisibility());
        assertEquals(vault.getString(R.string.unlock_vault), button.getText().toString());
        assertEquals("", ((EditText) vault.findViewById(R.id.vault_password)).getText().toString());
        SQLiteDatabase db = new VaultDatabaseHelper(vault).getReadableDatabase();
        // The check row lives at _id 0; decrypting its content under KEY must give a non-null
        // result.
        Cursor check = db.rawQuery("SELECT CONTENT FROM VaultEntries WHERE _id=0", null);
        assertTrue(check.moveToFirst());
        assertTrue(AdvancedActivity.decryptText(new StringBuilder(check.getString(0)), new StringBuilder(KEY)) != null);
        check.close();
        String helpTitle = vault.getString(R.string.vault_entry_help_title);
        // The help entry is stored encrypted, so its raw content differs from the help string, yet
        // the list shows the plaintext.
        assertNotEquals(vault.getString(R.string.vault_entry_help_content), storedContent(helpTitle));
        assertEquals(KEY, list.getIntent().getStringExtra("key"));
        assertEquals(1, rows(list, R.id.vault_item_title).size());
        assertEquals(vault.getString(R.string.vault_entry_help_content), rows(list, R.id.vault_item_content).get(0));
    }

    @Test
    public void createVaultRejectsBadKeysAndUnlockChecksTheKey() {
        VaultActivity vault = AppTestSupport.start(VaultActivity.class);
        // "short" fails the length rule and a differing repeat fails the match rule; neither
        // creates the vault.
        assertNull(login(vault, "short", "short"));
        assertEquals(vault.getString(R.string.key_length_warning), AppTestSupport.snackbarText(vault));
        assertNull(login(vault, KEY, KEY + "x"));
        assertEquals(vault.getString(R.string.keys_mismatch), AppTestSupport.snackbarText(vault));
        assertFalse(SettingsActivity.vaultExists);
        createVault(vault);

        VaultActivity again = AppTestSupport.start(VaultActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.vault_password_2_wrapper).getVisibility());
        // "wrongkey1" has the same nine characters as KEY, so this rejection comes from the key
        // check, not the length rule.
        assertNull(login(again, "wrongkey1", ""));
        assertEquals(again.getString(R.string.incorrect_vault_key), AppTestSupport.snackbarText(again));
        Intent opened = login(again, KEY, "");
        assertEquals(VaultListActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void listShowsNewestFirstAndSearchFiltersByTitle() throws Exception {
        createVault(AppTestSupport.start(VaultActivity.class));
        // The far past and far future dates put Shopping first and Bank last, with the help entry
        // created with the vault between them: three rows in all.
        addRow("Bank", "pin 1234", "2001-01-01 10:00:00");
        addRow("Shopping", "milk", "2999-05-06 10:00:00");
        VaultListActivity list = AppTestSupport.start(VaultListActivity.class, new Intent().putExtra("key", KEY));

        List<String> titles = rows(list, R.id.vault_item_title);
        assertEquals("Shopping", titles.get(0));
        assertEquals("Bank", titles.get(2));
        assertEquals("pin 1234", rows(list, R.id.vault_item_content).get(2));
        // The list shows only the date part of the stored timestamp.
        assertEquals("2001-01-01", rows(list, R.id.vault_item_modified).get(2));

        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_by).getActionView();
        // "ank" matches Bank by substring and matches nothing in the help title, leaving one row.
        search.setQuery("ank", false);
        assertEquals(1, rows(list, R.id.vault_item_title).size());
        assertEquals("Bank", rows(list, R.id.vault_item_title).get(0));
        // A whitespace-only query brings back all three rows.
        search.setQuery("  ", false);
        assertEquals(3, rows(list, R.id.vault_item_title).size());
    }

    @Test
    public void addEntrySavesItEncryptedAndWarnsOnEmptyFields() {
        VaultListActivity list = createVault(AppTestSupport.start(VaultActivity.class));
        list.addNewListEntry(null);
        NewVaultEntryActivity form = next(list, NewVaultEntryActivity.class);
        EditText title = form.findViewById(R.id.new_title);
        EditText content = form.findViewById(R.id.new_content);

        // The empty title is reported first; only once a title is set is the empty content
        // reported, and neither attempt stores anything.
        shadowOf(form).clickMenuItem(R.id.new_entry_okay);
        assertEquals(form.getString(R.string.title_too_short), AppTestSupport.snackbarText(form));
        title.setText("Mail");
        shadowOf(form).clickMenuItem(R.id.new_entry_okay);
        assertEquals(form.getString(R.string.text_too_short), AppTestSupport.snackbarText(form));
        assertNull(storedContent("Mail"));

        content.setText("password hint");
        shadowOf(form).clickMenuItem(R.id.new_entry_okay);
        // A valid save finishes the form; the list, still open, shows the new entry without being
        // restarted.
        assertTrue(form.isFinishing());
        assertNotEquals("password hint", storedContent("Mail"));
        assertTrue(rows(list, R.id.vault_item_title).contains("Mail"));
        assertTrue(rows(list, R.id.vault_item_content).contains("password hint"));
    }

    @Test
    public void viewEditAndDeleteAnEntry() throws Exception {
        createVault(AppTestSupport.start(VaultActivity.class));
        addRow("Bank", "pin 1234", "2999-01-01 10:00:00");
        VaultListActivity list = AppTestSupport.start(VaultListActivity.class, new Intent().putExtra("key", KEY));
        clickRow(list, "Bank");
        VaultEntryViewActivity view = next(list, VaultEntryViewActivity.class);
        assertEquals("Bank", ((TextView) view.findViewById(R.id.view_entry_title)).getText().toString());
        // The entry view shows the full stored timestamp with a prefix, unlike the list's
        // date-only text.
        assertEquals("Last modified: 2999-01-01 10:00:00", ((TextView) view.findViewById(R.id.view_entry_modified)).getText().toString());
        assertEquals("pin 1234", ((TextView) view.findViewById(R.id.view_entry_content)).getText().toString());

        shadowOf(view).clickMenuItem(R.id.entry_edit);
        // Editing reuses the new-entry form, with the edit title and the current values filled in.
        NewVaultEntryActivity form = next(view, NewVaultEntryActivity.class);
        assertEquals(form.getString(R.string.edit_entry), form.getSupportActionBar().getTitle().toString());
        assertEquals("Bank", ((EditText) form.findViewById(R.id.new_title)).getText().toString());
        ((EditText) form.findViewById(R.id.new_content)).setText("pin 9876");
        shadowOf(form).clickMenuItem(R.id.new_entry_okay);
        assertTrue(rows(list, R.id.vault_item_content).contains("pin 9876"));

        clickRow(list, "Bank");
        view = next(list, VaultEntryViewActivity.class);
        shadowOf(view).clickMenuItem(R.id.entry_delete);
        // Cancelling the delete dialog keeps the row; confirming it finishes the view and removes
        // the row from both the list and the table.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rows(list, R.id.vault_item_title).contains("Bank"));
        shadowOf(view).clickMenuItem(R.id.entry_delete);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(view.isFinishing());
        assertFalse(rows(list, R.id.vault_item_title).contains("Bank"));
        assertNull(storedContent("Bank"));
    }

    @Test
    public void databaseHelperUpdateAndDeleteRules() {
        SQLiteDatabase db = new VaultDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long id = VaultDatabaseHelper.insertEntry(db, null, "Title", "old", "2020-01-01 00:00:00");
        // Inserting with an id that already exists returns -1 instead of a row id.
        assertEquals(-1, VaultDatabaseHelper.insertEntry(db, (int) id, "Again", "x", "2020-01-01 00:00:00"));

        // Null title and date leave those columns unchanged, so only the content becomes "new" and
        // the date stays 2020-01-01 00:00:00.
        assertTrue(VaultDatabaseHelper.updateEntry(db, String.valueOf(id), null, "new", null));
        Cursor cursor = db.rawQuery("SELECT TITLE, CONTENT, DATE_MODIFIED FROM VaultEntries WHERE _id=?", new String[]{String.valueOf(id)});
        assertTrue(cursor.moveToFirst());
        assertEquals("Title", cursor.getString(0));
        assertEquals("new", cursor.getString(1));
        assertEquals("2020-01-01 00:00:00", cursor.getString(2));
        cursor.close();
        // Updating or deleting an id with no row returns false.
        assertFalse(VaultDatabaseHelper.updateEntry(db, "999", "T", "c", null));

        assertFalse(VaultDatabaseHelper.deleteEntry(db, "999"));
        assertTrue(VaultDatabaseHelper.deleteEntry(db, String.valueOf(id)));
    }
}
