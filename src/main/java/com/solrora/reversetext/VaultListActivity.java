/*
 * Lists the vault entries and handles the toolbar actions: search by title, sort, back up or
 * restore the database file on external storage, delete every entry, and change the key by
 * re-encrypting every stored entry. The current key comes in the launching intent's extras under
 * "key" and is passed on to the entry view and new-entry screens. The list adapter sits in a
 * static field so other screens can call refreshAdapter while this activity lives; onCreate sets
 * it and onDestroy closes and clears it. The caller learns the outcome from the result code: 2
 * after a reset, 3 or 4 after a key change.
 */
package com.solrora.reversetext;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solrora.reversetext.database.VaultDatabaseHelper;
import com.solrora.reversetext.database.VaultEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class VaultListActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Null whenever no list screen exists, which turns refreshAdapter into a no-op. Each onCreate
     * overwrites it, so only the latest instance is tracked.
     */
    private static VaultListAdapter listAdapter = null;
    /**
     * Captured at construction so the anonymous dialog listeners can reach the activity, since
     * inside them this refers to the listener.
     */
    private Context activityContext = this;

    /**
     * Always reloads entries from the database first, then notifies: 1 marks every current row as
     * changed, as after re-sorting; 2 or 3 signal a full data change. Any other code reloads
     * without notifying the view.
     */
    static void refreshAdapter(Context context, int operationType) {
        if (listAdapter != null) {
            listAdapter.loadEntries(context);

            if (operationType == 1) {
                listAdapter.notifyItemRangeChanged(0, listAdapter.getItemCount());
            } else if (operationType == 2 || operationType == 3) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Re-encrypts every stored entry: it decrypts each row with the key from the intent extras,
     * encrypts the trimmed plain text with the new password, and writes it back by id. It then
     * sets the result code and closes this screen either way.
     */
    private void reencryptEntries(String password) {
        Bundle bundle = getIntent().getExtras(); // Fetch current saved key passed to the activity
        String currentKey = bundle.getString("key");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.please_wait);
        alertBuilder.setView(R.layout.change_vault_key_progress);
        final AlertDialog alertDialog = alertBuilder.create();
        // The progress dialog cannot be cancelled, so the user cannot leave it while rows are
        // being rewritten.
        alertDialog.setCancelable(false);
        alertDialog.show();
        // The view is looked up only after show, because the dialog inflates its layout when it is
        // shown.
        TextView loadingMessage = (TextView) alertDialog.findViewById(R.id.updating_vault_key_message);

        // Get all entries in the database
        VaultDatabaseHelper databaseHelper = new VaultDatabaseHelper(this);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // Total used for the progress text; with 5 entries the third row shows the message
        // followed by "3", then the localized "of" and "5".
        long entryCount = DatabaseUtils.queryNumEntries(database, "VaultEntries");
        String message = getString(R.string.do_not_exit_the_app_updating);
        String suffix = " " + getString(R.string.of_text) + " " + entryCount;
        // Ascending id order keeps the progress counter in the same order as the rows.
        Cursor cursor = database.query("VaultEntries", new String[]{"_id", "CONTENT"},
                null, null, null, null, "_id ASC");
        // Starts at 1 so the progress text counts the way a person would.
        int counter = 1;
        int reencryptionStatus; // 3 = Re-encryption successful, 4 = Re-encryption failed
        int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
        int contentColumnIndex = cursor.getColumnIndexOrThrow("CONTENT");

        database.beginTransaction(); // Rows change together: if one fails, all keep the current key
        try {
            while (cursor.moveToNext()) {
                loadingMessage.setText(message + counter + suffix); // Update message to show progress
                String encryptedText = cursor.getString(contentColumnIndex);
                // Each call gets fresh StringBuilders, so whatever the helpers do to their
                // arguments cannot carry over between rows.
                String decryptedText = AdvancedActivity.decryptText(new StringBuilder(encryptedText), new StringBuilder(currentKey));
                encryptedText = AdvancedActivity.encryptText(new StringBuilder(decryptedText.trim()), new StringBuilder(password));
                final String id = cursor.getString(idColumnIndex);
                VaultDatabaseHelper.updateEntry(database, id, null, encryptedText, null);
                counter++;
            }
            // Reached only when every row succeeded; any exception skips it, and endTransaction
            // then rolls back all rows.
            database.setTransactionSuccessful();
            reencryptionStatus = 3;
        } catch (Exception ex) {
            reencryptionStatus = 4;
        }
        // Outside the try so it always runs, committing or rolling back depending on whether the
        // transaction was marked successful.
        database.endTransaction();

        // The cursor is closed before its database, and the helper last.
        cursor.close();
        database.close();
        databaseHelper.close();

        Intent intent = new Intent();
        // The caller reads 3 or 4 from the result code; the intent carries no data.
        setResult(reencryptionStatus, intent);
        alertDialog.dismiss();
        finish();
    }

    // Method to confirm and restore the backup of vault
    private void confirmRestore() {
        // hasStoragePermission may start an asynchronous request and return false, so after
        // granting, the user must choose Restore again.
        if (hasStoragePermission()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(R.string.restore_confirmation);
            alertBuilder.setPositiveButton(R.string.ok_text, onRestoreClickListener); // Confirming the restore
            alertBuilder.setNegativeButton(R.string.cancel_text, onRestoreClickListener); // Cancel the restore
            final AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
        } else {
            Toast.makeText(this, getString(R.string.grant_storage_permission), Toast.LENGTH_LONG).show();
        }
    }

    // Click listener for restore confirmation alert dialog
    private DialogInterface.OnClickListener onRestoreClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            // Perform required action if user has clicked on 'Ok' or 'Cancel'
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss(); // Returns to entries list without any action
            } else {
                restoreVault(); // Performs the restore operation
            }
        }
    };

    // Method to take backup of vault
    private void backupVault() {
        if (hasStoragePermission()) {
            performBackup();
        } else {
            Toast.makeText(this, getString(R.string.grant_storage_permission), Toast.LENGTH_LONG).show();
        }
    }

    // Method to restore the vault backup
    private void restoreVault() {
        // Create connection from the SD card file to Vault database
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // If external storage is not writable, the method ends without any message.
            if (sd.canWrite()) {
                // Setting up path of Vault database and path of the backup
                String currentDBPath = "//data//" + getPackageName() + "//databases//VaultReader.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, "//ReverseText//backup//" + "restore.rtdb");

                // Copying the backup file to Vault database using file streams
                if (backupDB.exists()) {
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    // Copies from position 0 for the source's full size; opening the
                    // FileOutputStream has already truncated the old database.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    Toast.makeText(this, getString(R.string.restore_complete), Toast.LENGTH_LONG).show();
                    // Leaves this screen after a successful restore, and return skips the error
                    // toasts below.
                    onBackPressed();
                    return;
                } else {
                    // Thrown on purpose so a missing backup reaches the specific not-found message
                    // rather than the generic one.
                    throw new FileNotFoundException();
                }
            }
        } catch (FileNotFoundException fe) {
            Toast.makeText(this, getString(R.string.restore_file_not_found), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any other failure shows the exception text itself.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    // Method to take backup of vault database into SD card
    private void performBackup() {
        // Create connection from Vault database to file in SD card
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // Setting up path of Vault database and path of the backup
                String currentDBPath = "//data//" + getPackageName() + "//databases//VaultReader.db";
                File currentDB = new File(data, currentDBPath);
                File destination = new File(sd, "//ReverseText//backup//");
                File backupDB = new File(sd, "//ReverseText//backup//" + Calendar.getInstance().getTime().toString().replace(':', '-') + ".rtdb");

                // Copying the data using file streams
                if (!destination.exists()) {
                    // Creates the backup folder and any missing parents on the first backup.
                    destination.mkdirs();
                }

                // A missing database file makes this open fail, and the catch below shows the
                // exception text.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                // As with restore, nothing is shown when storage is not writable.
                Toast.makeText(this, getString(R.string.backup_complete), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // Method to confirm and delete all Vault entries
    private void confirmResetVault() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.reset_vault_confirmation);
        alertBuilder.setPositiveButton(R.string.ok_text, onResetClickListener); // Delete operation confirmed
        alertBuilder.setNegativeButton(R.string.cancel_text, onResetClickListener); // Delete operation cancelled
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    // Click listener for imposing an action based on confirmation by user
    private DialogInterface.OnClickListener onResetClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) // If 'Cancel' was clicked, do nothing
            {
                dialog.dismiss();
            } else // Else, 'OK' was clicked, so delete all entries from database
            {
                // Get writable database from the database helper class
                VaultDatabaseHelper databaseHelper = new VaultDatabaseHelper(activityContext);
                SQLiteDatabase database = databaseHelper.getWritableDatabase();
                VaultDatabaseHelper.deleteAll(database); // Delete all entries from database
                database.close();
                databaseHelper.close();
                // Marks that no vault exists any more, alongside deleting its rows.
                SettingsActivity.saveBooleanPreference("vault_exist", false);
                Intent in = new Intent();
                setResult(2, in); // Result code 2 tells the caller that entries were deleted
                finish(); // Close the activity
            }
        }
    };

    // Method to open dialog to change key
    private void showChangeKeyDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.change_vault_key);
        alertBuilder.setView(R.layout.change_valut_key_dialog);
        alertBuilder.setPositiveButton(R.string.ok_text, onKeyChangeClickListener);
        alertBuilder.setNegativeButton(R.string.cancel_text, onKeyChangeClickListener);
        final AlertDialog dialog = alertBuilder.create();
        dialog.show();
        // getButton returns the button only after show, so this must come after dialog.show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    TextView messageView = (TextView) dialog.findViewById(R.id.change_vault_key_message);
                    String keyChange1 = ((EditText) dialog.findViewById(R.id.new_vault_password_1)).getText().toString();
                    boolean isValidPassword = VaultActivity.isValidPassword(keyChange1);
                    if (!isValidPassword) {
                        messageView.setText(getString(R.string.key_length_warning));
                        messageView.setVisibility(View.VISIBLE);
                        // The throw only leaves the handler early; the empty catch swallows it and
                        // the dialog stays open showing the warning.
                        throw new Exception();
                    } else {
                        String keyChange2 = ((EditText) dialog.findViewById(R.id.new_vault_password_2)).getText().toString();
                        // Compared exactly with no trimming, so entries that differ only in spaces
                        // count as a mismatch.
                        if (!keyChange1.equals(keyChange2)) {
                            messageView.setText(R.string.keys_mismatch);
                            messageView.setVisibility(View.VISIBLE);
                            throw new Exception();
                        } else {
                            // Dismissed before re-encryption, which then shows its own progress
                            // dialog and finishes the activity.
                            dialog.dismiss();
                            reencryptEntries(keyChange1);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    // Click listener for the change key dialog buttons
    private DialogInterface.OnClickListener onKeyChangeClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Perform required action if user has clicked on 'Ok' or 'Cancel'
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss(); // Returns to entries list without any action
            }
        }
    };

    /**
     * Shows the sort column and direction choices, preselected from the saved preferences. OK
     * saves both preferences and re-sorts the list through refreshAdapter.
     */
    private void showSortDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.sort_by);
        alertBuilder.setView(R.layout.sort_by_dialog);
        alertBuilder.setPositiveButton(R.string.ok_text, onSortingClickListener);
        alertBuilder.setNegativeButton(R.string.cancel_text, onSortingClickListener);
        final AlertDialog dialog = alertBuilder.create();
        dialog.show();
        final RadioGroup columnRadioGroup = (RadioGroup) dialog.findViewById(R.id.sort_by_column);
        final RadioGroup orderRadioGroup = (RadioGroup) dialog.findViewById(R.id.sort_by_order);

        // Restore the selected radio buttons from existing preferences
        String sortColumn = SettingsActivity.getPreferenceString("sortByColumnName", "DATE_MODIFIED");
        // Direction values keep their leading space; the equality check below compares against "
        // DESC".
        String sortOrder = SettingsActivity.getPreferenceString("sortOrderDirection", " DESC");
        // Any saved column other than DATE_MODIFIED preselects title; any direction other than "
        // DESC" preselects ascending.
        boolean dateSelected = sortColumn.equals("DATE_MODIFIED");
        int columnButtonId = dateSelected ? R.id.sort_by_last_modified : R.id.sort_by_title;
        columnRadioGroup.check(columnButtonId);
        boolean descendingSelected = sortOrder.equals(" DESC");
        int orderButtonId = descendingSelected ? R.id.sort_descending : R.id.sort_ascending;
        orderRadioGroup.check(orderButtonId);
        // Captured because inside the View listener this refers to the listener.
        final Context adapterContext = this;

        // Apply sorting preference on positive button click
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final int columnButtonSelection = columnRadioGroup.getCheckedRadioButtonId();
                    final int orderButtonSelection = orderRadioGroup.getCheckedRadioButtonId();
                    String sortOrder, sortColumn;

                    // Anything other than ascending, including no selection (-1), is saved as
                    // descending.
                    if (orderButtonSelection == R.id.sort_ascending) {
                        sortOrder = " ASC";
                    } else {
                        sortOrder = " DESC";
                    }

                    // In the same way, anything other than the title button is saved as
                    // DATE_MODIFIED.
                    if (columnButtonSelection == R.id.sort_by_title) {
                        sortColumn = "TITLE";
                    } else {
                        sortColumn = "DATE_MODIFIED";
                    }

                    // Save the new choices to application preferences
                    SettingsActivity.saveStringPreference("sortByColumnName", sortColumn);
                    SettingsActivity.saveStringPreference("sortOrderDirection", sortOrder);
                    dialog.dismiss();

                    // Refresh the entries sorted according to new sort preferences
                    refreshAdapter(adapterContext, 1); // With operationType=1 it refresh the whole list with new sorting
                    Snackbar.make(findViewById(R.id.vault_list_layout),
                            getString(R.string.preference_saved), Snackbar.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Snackbar.make(findViewById(R.id.vault_list_layout),
                            getString(R.string.error_contact_developer), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    // Click listener for the sort dialog buttons
    private DialogInterface.OnClickListener onSortingClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Perform required action if user has clicked on 'Ok' or 'Cancel'
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        }
    };

    // Opens the given entry in the entry view screen
    public void openEntryView(VaultEntry vaultEntry, int position) {
        Intent openVaultEntryViewIntent = new Intent(this, VaultEntryViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", vaultEntry.title);
        bundle.putString("modified", vaultEntry.dateModified);
        bundle.putString("content", vaultEntry.content);
        bundle.putString("id", vaultEntry.id);
        bundle.putInt("position", position);
        Bundle extras = getIntent().getExtras(); // Fetch current saved key passed to the activity
        String currentKey = extras.getString("key"); // Save it into the bundle before calling another activity
        bundle.putString("key", currentKey);
        openVaultEntryViewIntent.putExtras(bundle);
        startActivity(openVaultEntryViewIntent);
    }

    public void addNewListEntry(View view) {
        Intent addNewEntryIntent = new Intent(this, NewVaultEntryActivity.class);
        Bundle bundle = getIntent().getExtras(); // Fetch current saved key passed to the activity
        // Forwards the whole extras bundle, which carries the key; the View parameter fits the
        // signature of a layout onClick handler.
        addNewEntryIntent.putExtras(bundle); // Save it into the bundle before calling another activity
        startActivity(addNewEntryIntent); // Start a new Activity for adding entries into Vault
    }

    /**
     * Returns true immediately below Android M. On M and above, if the permission is missing it
     * starts a request with code 2 and returns false without waiting for the user's answer.
     */
    public boolean hasStoragePermission() {
        boolean isPermitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted. Request necessary permissions
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                isPermitted = false;
            }
        }

        return isPermitted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before the toolbar and the list are looked up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); // Setting toolbar as action bar
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // Show back button arrow
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.vault_recycler_view_list);
        // Replaces any earlier static adapter, so refreshAdapter from other screens now targets
        // this instance.
        listAdapter = new VaultListAdapter(this, this); // Instantiate a new list adapter

        // The application context is used for the layout manager, so it does not depend on the
        // activity.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(listAdapter); // Set the list adapter
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vault_entries, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.search_by);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Only the hint refers to titles; what applyFilter matches on is decided by the adapter.
        searchView.setQueryHint(getString(R.string.search_by_title));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit only hides the keyboard, because filtering already happens on every
                // change below.
                try {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        getCurrentFocus().clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, so the list narrows while typing.
                listAdapter.applyFilter(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The cursor is closed before the field is cleared, and after that refreshAdapter calls
        // from other screens do nothing.
        listAdapter.closeCursor();
        listAdapter = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case android.R.id.home: // Back button from top left corner of toolbar clicked
                onBackPressed();
                break;

            case R.id.backup_vault:
                backupVault();
                break;

            case R.id.change_vault_key:
                showChangeKeyDialog();
                break;

            case R.id.sort_by:
                showSortDialog();
                break;

            case R.id.restore_vault:
                confirmRestore();
                break;

            case R.id.reset_vault:
                confirmResetVault();
                break;

            default:
                break;
        }

        // Returns true for every item, including ids this switch does not handle.
        return true;
    }
}
