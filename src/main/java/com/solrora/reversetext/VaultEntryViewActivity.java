/*
 * Shows one vault entry whose title, modified time, content and id arrive as intent extras, and
 * offers edit and delete from the action bar. Edit hands the same extras plus an edit flag to the
 * entry editor and closes this screen. Delete asks for confirmation, removes the row by the id
 * extra, tells the vault list to refresh, then goes back.
 */
package com.solrora.reversetext;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.solrora.reversetext.database.VaultDatabaseHelper;

public class VaultEntryViewActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Captured because inside the anonymous dialog listener "this" is the listener, not the
     * activity.
     */
    private Context activityContext = this;

    private void showHomeButton() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void openEditEntry() {
        Intent editEntryActivity = new Intent(this, NewVaultEntryActivity.class);
        Bundle bundle = new Bundle();
        // Copying every extra passes id, title and content through unchanged, so the editor opens
        // on the same entry.
        bundle.putAll(getIntent().getExtras());
        bundle.putBoolean("isEdit", true);
        editEntryActivity.putExtras(bundle);
        startActivity(editEntryActivity);
        // Finished so that leaving the editor does not return to this view showing stale text.
        finish();
    }

    private void confirmDelete() {
        android.support.v7.app.AlertDialog.Builder deleteConfirmDialog = new android.support.v7.app.AlertDialog.Builder(this);
        deleteConfirmDialog.setMessage(R.string.delete_confirmation);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons; anything other than the negative button is
                // treated as confirmation.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // In case of No, dismiss the dialog
                    dialog.dismiss();
                } else {
                    // In case of Yes
                    VaultDatabaseHelper vaultDatabaseHelper = new VaultDatabaseHelper(activityContext);
                    SQLiteDatabase vaultDatabase = vaultDatabaseHelper.getWritableDatabase();
                    // Deletes by the id extra this screen was opened with; the database is closed
                    // after either outcome below.
                    if (VaultDatabaseHelper.deleteEntry(vaultDatabase, getIntent().getExtras().getString("id"))) {
                        dialog.dismiss();
                        // The list is refreshed before going back, so the deleted entry no longer
                        // shows there.
                        VaultListActivity.refreshAdapter(activityContext, 2);
                        onBackPressed();
                    } else {
                        dialog.dismiss();
                        Snackbar.make(findViewById(R.id.vault_entry_layout), getString(R.string.problem_in_deleting_entry) + " "
                                + getString(R.string.error_contact_developer), Snackbar.LENGTH_SHORT).show();
                    }
                    vaultDatabase.close();
                    vaultDatabaseHelper.close();
                }
            }
        };
        deleteConfirmDialog.setPositiveButton(R.string.ok_text, dialogClickListener);
        deleteConfirmDialog.setNegativeButton(R.string.cancel_text, dialogClickListener);
        deleteConfirmDialog.create().show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault_entry_view);
        showHomeButton();
        Bundle bundle = getIntent().getExtras();
        TextView viewEntryTitle = (TextView) findViewById(R.id.view_entry_title);
        TextView viewEntryLastModified = (TextView) findViewById(R.id.view_entry_modified);
        TextView viewEntryContent = (TextView) findViewById(R.id.view_entry_content);
        viewEntryTitle.setText(bundle.getString("title"));
        // The modified value is shown as received, after the localized label.
        viewEntryLastModified.setText(getString(R.string.last_modified_text) +
                ": " + bundle.getString("modified"));
        viewEntryContent.setText(bundle.getString("content"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_entry, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                onBackPressed();
                break;
            case R.id.entry_edit:
                openEditEntry();
                break;
            case R.id.entry_delete:
                confirmDelete();
                break;
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }
}
