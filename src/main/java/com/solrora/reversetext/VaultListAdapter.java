/*
 * Runs a query on the VaultEntries table and feeds the resulting cursor to a RecyclerView, one row
 * per entry. The constructor and applyFilter both go through queryEntries, which closes the old
 * cursor, opens a new one and stores its row count for getItemCount. Each bind moves the cursor to
 * its row and passes the stored content through AdvancedActivity.decryptText with the static key
 * shared by all adapters. It then sets a click that hands the built entry to the owning activity.
 */
package com.solrora.reversetext;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrora.reversetext.database.VaultDatabaseHelper;
import com.solrora.reversetext.database.VaultEntry;

import java.util.HashMap;

// Binds vault entries from the database to screen
public class VaultListAdapter extends RecyclerView.Adapter<VaultListAdapter.VaultItemViewHolder> {
    // The vault key, passed to AdvancedActivity.decryptText together with each entry's stored content
    private static StringBuilder vaultKey = new StringBuilder();
    private static int maxLength = 30;
    private final VaultListActivity activity;
    private Cursor cursor = null;
    private HashMap<String, String> cache = new HashMap<>();
    /**
     * Row count of the current cursor, refreshed by every query.
     */
    private long count = 0;

    /**
     * Resolved once in the constructor; every query uses the same projection, so these stay valid
     * after re-querying.
     */
    private int idColumn = 0;
    private int titleColumn = 0;
    private int contentColumn = 0;
    private int dateColumn = 0;

    /**
     * errorText replaces content that throws while being decoded.
     */
    private String errorText = null;
    private String lastModifiedText = null;

    private long lastId = 0;

    VaultListAdapter(Context context, VaultListActivity activity) {
        this.activity = activity;
        // Must run first, since the index lookups below read the cursor it creates;
        // getColumnIndexOrThrow throws if a column is absent.
        loadEntries(context);

        idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        titleColumn = cursor.getColumnIndexOrThrow("TITLE");
        contentColumn = cursor.getColumnIndexOrThrow("CONTENT");
        dateColumn = cursor.getColumnIndexOrThrow("DATE_MODIFIED");
        errorText = context.getString(R.string.error_reading_vault_entry);
        lastModifiedText = context.getString(R.string.last_modified_text);
    }

    /**
     * Replaces the shared static key for every adapter. Only rows bound after this call use the
     * new value.
     */
    static void setVaultKey(String value) {
        vaultKey = new StringBuilder(value);
    }


    @Override
    public int getItemCount() {
        return (int) count;
    }

    @Override
    public VaultItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vault_item_row, parent, false);

        return new VaultItemViewHolder(itemView);
    }

    void closeCursor() {
        if (cursor != null) {
            cursor.close();
        }
    }

    void loadEntries(Context context) {
        queryEntries(context, null);
    }

    void queryEntries(Context context, String filterText) {
        // Releases the previous cursor before the field is overwritten.
        closeCursor();

        VaultDatabaseHelper dbHelper = new VaultDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "TITLE",
                "CONTENT",
                "DATE_MODIFIED"
        };

        // Always leaves out the row whose _id is 0.
        String selection = BaseColumns._ID + "!=?";
        String[] selectionArgs = {"0"};

        // Example: filterText "cat" adds TITLE LIKE '%cat%', matching any title containing cat.
        if (filterText != null) {
            selection += " AND " + "TITLE" + " LIKE ?";
            selectionArgs = new String[]{"0", "%" + filterText + "%"};

        }

        // Used directly as the ORDER BY clause, so a settings change applies from the next query
        // on.
        String sortOrder = SettingsActivity.sortOrder;

        cursor = db.query(
                "VaultEntries",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        count = cursor.getCount();
    }

    @Override
    public void onBindViewHolder(VaultItemViewHolder holder, int position) {
        // If the cursor can't move to the holder's position, the holder keeps what it last showed.
        if (cursor.moveToPosition(holder.getAdapterPosition())) {
            final VaultEntry entry = new VaultEntry();

            // Decode content
            entry.content = null;
            try {
                // Any exception here, including from a null stored value, makes the row show
                // errorText instead of failing the bind.
                entry.content = AdvancedActivity.decryptText(
                        new StringBuilder(cursor.getString(contentColumn)),
                        vaultKey);
            } catch (Exception e) {
                entry.content = errorText;
            }

            entry.title = cursor.getString(titleColumn);
            entry.id = cursor.getString(idColumn);
            entry.dateModified = cursor.getString(dateColumn);

            holder.titleView.setText(entry.title);
            holder.contentView.setText(entry.content);
            // Shows the first ten characters of the stored date, so each stored value must be at
            // least that long.
            holder.dateView.setText(entry.dateModified.substring(0, 10));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.openEntryView(entry, position);
                }
            });
        }
    }

    void applyFilter(String s) {
        // Whitespace-only input means no filter, and "  cat " becomes "cat"; notifyDataSetChanged
        // then rebinds rows from the new cursor.
        queryEntries(activity, s.trim().length() > 0 ? s.trim() : null);
        notifyDataSetChanged();
    }

    /**
     * Finds the three text views once per inflated row, so each bind only sets text.
     */
    public class VaultItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView contentView;
        public TextView dateView;

        public VaultItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.vault_item_title);
            contentView = (TextView) itemView.findViewById(R.id.vault_item_content);
            dateView = (TextView) itemView.findViewById(R.id.vault_item_modified);
        }
    }
}
