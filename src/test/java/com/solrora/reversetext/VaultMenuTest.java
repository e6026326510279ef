/*
 * Robolectric tests for the vault list's options menu: sort, change key, reset, backup and
 * restore. setUp resets static state, logs in on a VaultActivity with VaultTest.KEY typed twice,
 * which creates the vault, and starts the list with the returned intent. Later logins leave the
 * second field empty. Actions that finish the list pass their result back through returnToVault,
 * and the assertions then check the vault screen. Backup and restore work on real files under
 * Robolectric's external storage directory, reached through a symbolic link to the test database's
 * folder.
 */
package com.solrora.reversetext;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrora.reversetext.database.VaultDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VaultMenuTest {

    private VaultActivity vault;
    private VaultListActivity list;
    /**
     * Kept so the list can be started again, and so returnToVault can hand back the same intent as
     * the original request.
     */
    private Intent listIntent;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        vault = AppTestSupport.start(VaultActivity.class);
        listIntent = VaultTest.login(vault, VaultTest.KEY, VaultTest.KEY);
        list = AppTestSupport.start(VaultListActivity.class, listIntent);
    }

    private void menu(int item) {
        // Idling lets any dialog, snackbar or toast posted by the menu handler appear before the
        // test inspects it.
        shadowOf(list).clickMenuItem(item);
        AppTestSupport.idle();
    }

    /** Hands the list's result back to the vault screen, as the system does when the list finishes. */
    private void returnToVault() {
        assertTrue(list.isFinishing());
        // receiveResult delivers the list's result code and data to the vault screen's result
        // callback, matched to the request by the intent.
        shadowOf(vault).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Gives this host the device layout that backup and restore expect for the database. */
    private File grantStorageAndLinkDatabase() throws Exception {
        // With WRITE_EXTERNAL_STORAGE granted, backup and restore go past the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File database = list.getDatabasePath("VaultReader.db");
        // The path is data/<package>/databases under Environment.getDataDirectory(). Any old link
        // is deleted first, because createSymbolicLink fails when the path already exists.
        Path link = new File(Environment.getDataDirectory(), "data/" + list.getPackageName() + "/databases").toPath();
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, database.getParentFile().toPath());
        return database;
    }

    @Test
    public void sortDialogSavesTheChoiceAndResortsTheList() throws Exception {
        VaultTest.addRow("Zoo", "z", "2001-01-01 10:00:00");
        VaultTest.addRow("Alpha", "a", "2000-01-01 10:00:00");
        // The rows were added after setUp started the list, so the list is started again to show
        // them.
        list = AppTestSupport.start(VaultListActivity.class, listIntent);
        menu(R.id.sort_by);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup column = dialog.findViewById(R.id.sort_by_column);
        RadioGroup order = dialog.findViewById(R.id.sort_by_order);
        assertEquals(R.id.sort_by_last_modified, column.getCheckedRadioButtonId());
        assertEquals(R.id.sort_descending, order.getCheckedRadioButtonId());
        column.check(R.id.sort_by_title);
        order.check(R.id.sort_ascending);
        // The negative button drops the choice: rows stay newest-modified first, so the help entry
        // created at login comes before Zoo (2001) and Alpha (2000).
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(list.getString(R.string.vault_entry_help_title), "Zoo", "Alpha"),
                VaultTest.rows(list, R.id.vault_item_title));

        menu(R.id.sort_by);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.sort_by_column)).check(R.id.sort_by_title);
        ((RadioGroup) dialog.findViewById(R.id.sort_by_order)).check(R.id.sort_ascending);
        // The positive button applies title ascending and saves it, which places the help entry's
        // title between Alpha and Zoo.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.preference_saved), AppTestSupport.snackbarText(list));
        assertEquals(Arrays.asList("Alpha", list.getString(R.string.vault_entry_help_title), "Zoo"),
                VaultTest.rows(list, R.id.vault_item_title));

        // Resetting static state and logging in again proves the order was stored, not only held
        // in memory.
        AppTestSupport.resetAppState();
        Intent afterRestart = VaultTest.login(AppTestSupport.start(VaultActivity.class), VaultTest.KEY, "");
        VaultListActivity restarted = AppTestSupport.start(VaultListActivity.class, afterRestart);
        assertEquals("Alpha", VaultTest.rows(restarted, R.id.vault_item_title).get(0));
    }

    @Test
    public void changeKeyChecksTheFieldsThenReencryptsEveryRow() {
        // The change-key dialog validates in place. Each failed check leaves the dialog open and
        // writes the reason into its message view.
        menu(R.id.change_vault_key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.change_vault_key_message);
        ((EditText) dialog.findViewById(R.id.new_vault_password_1)).setText("short");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(list.getString(R.string.key_length_warning), message.getText().toString());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.new_vault_password_1)).setText("newvaultkey");
        ((EditText) dialog.findViewById(R.id.new_vault_password_2)).setText("newvaultkex");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(list.getString(R.string.keys_mismatch), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());

        ((EditText) dialog.findViewById(R.id.new_vault_password_2)).setText("newvaultkey");
        // Matching keys re-encrypt the rows and finish the list, and the vault screen reports the
        // change.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnToVault();
        assertEquals(vault.getString(R.string.vault_key_changed), AppTestSupport.snackbarText(vault));

        // A null login result goes with the incorrect-key message. The old key now fails, while
        // the new key opens the vault and the help entry still decrypts.
        assertNull(VaultTest.login(vault, VaultTest.KEY, ""));
        assertEquals(vault.getString(R.string.incorrect_vault_key), AppTestSupport.snackbarText(vault));
        VaultListActivity reopened = AppTestSupport.start(VaultListActivity.class, VaultTest.login(vault, "newvaultkey", ""));
        assertEquals(Arrays.asList(vault.getString(R.string.vault_entry_help_content)), VaultTest.rows(reopened, R.id.vault_item_content));
    }

    @Test
    public void changeKeyChangesNoRowWhenOneDoesNotDecrypt() throws Exception {
        // Adds a row encrypted under a different key, so the current key cannot decrypt it.
        SQLiteDatabase db = new VaultDatabaseHelper(list).getWritableDatabase();
        VaultDatabaseHelper.insertEntry(db, null, "Other", AdvancedActivity.encryptText(
                new StringBuilder("x"), new StringBuilder("otherkey1")), "2001-01-01 10:00:00");
        // The help row's stored cipher text is captured so the test can show that it has not
        // changed.
        String help = VaultTest.storedContent(list.getString(R.string.vault_entry_help_title));
        menu(R.id.change_vault_key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_vault_password_1)).setText("newvaultkey");
        ((EditText) dialog.findViewById(R.id.new_vault_password_2)).setText("newvaultkey");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnToVault();
        // One row that fails aborts the whole change: the error shows, the help row's stored text
        // is identical, and the old key still logs in.
        assertEquals(vault.getString(R.string.error_changing_vault_key) + " " + vault.getString(R.string.please_contact_developer),
                AppTestSupport.snackbarText(vault));
        assertEquals(help, VaultTest.storedContent(vault.getString(R.string.vault_entry_help_title)));
        assertNotNull(VaultTest.login(vault, VaultTest.KEY, ""));
    }

    @Test
    public void resetAsksThenDeletesEverythingAndReturnsToCreateMode() {
        menu(R.id.reset_vault);
        // Negative on the confirmation keeps the list open and the vault in place.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(list.isFinishing());
        assertTrue(SettingsActivity.vaultExists);

        menu(R.id.reset_vault);
        // Positive deletes every entry, clears vaultExists and finishes the list. The vault screen
        // then returns to create mode, with the second password field shown and a create button.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnToVault();
        assertFalse(SettingsActivity.vaultExists);
        assertNull(VaultTest.storedContent(vault.getString(R.string.vault_entry_help_title)));
        assertEquals(vault.getString(R.string.vault_reset_successful), AppTestSupport.snackbarText(vault));
        assertEquals(View.VISIBLE, vault.findViewById(R.id.vault_password_2_wrapper).getVisibility());
        assertEquals(vault.getString(R.string.create_vault), ((Button) vault.findViewById(R.id.vault_login_button)).getText().toString());
    }

    @Test
    public void backupAsksForThePermissionThenCopiesTheDatabase() throws Exception {
        // Without the permission, backup copies nothing, shows a toast asking for it and requests
        // WRITE_EXTERNAL_STORAGE.
        menu(R.id.backup_vault);
        assertEquals(list.getString(R.string.grant_storage_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);

        File database = grantStorageAndLinkDatabase();
        menu(R.id.backup_vault);
        assertEquals(list.getString(R.string.backup_complete), ShadowToast.getTextOfLatestToast());
        // Exactly one file lands in ReverseText/backup. It ends in .rtdb, has no colon in its name
        // and matches the database byte for byte.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "ReverseText/backup").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".rtdb"));
        assertFalse(backups[0].getName().contains(":"));
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(backups[0].toPath()));
    }

    @Test
    public void restoreCopiesTheBackupOverTheDatabaseOrSaysItIsMissing() throws Exception {
        File database = grantStorageAndLinkDatabase();
        menu(R.id.restore_vault);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With no backup file present, restore reports that the file was not found.
        assertEquals(list.getString(R.string.restore_file_not_found), ShadowToast.getTextOfLatestToast());

        File backup = new File(Environment.getExternalStorageDirectory(), "ReverseText/backup/restore.rtdb");
        backup.getParentFile().mkdirs();
        // The content need not be a valid database: restore copies the bytes as they are over the
        // database file and then finishes the list.
        Files.write(backup.toPath(), "restored vault".getBytes());
        menu(R.id.restore_vault);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.restore_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("restored vault", new String(Files.readAllBytes(database.toPath())));
        assertTrue(list.isFinishing());
    }
}
