/*
 * Opens the SQLite database VaultReader.db and offers static helpers that write to its
 * VaultEntries table. onCreate builds the table when the file is first made. Callers get a
 * database from an instance and pass it to the helpers, which match rows by _id through bound
 * arguments.
 */
package com.solrora.reversetext.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class VaultDatabaseHelper extends SQLiteOpenHelper {
    public VaultDatabaseHelper(Context context) {
        super(context, "VaultReader.db",
                null, 1);
    }

    public static long insertEntry(SQLiteDatabase db,
                                   Integer id,
                                   String title,
                                   String content,
                                   String dateModified) {
        ContentValues values = new ContentValues();
        // With no id, SQLite gives _id the next rowid; insert returns the new row id, or -1 on
        // failure such as a duplicate id.
        if (id != null) {
            values.put(BaseColumns._ID, id);
        }
        values.put("TITLE", title);
        values.put("CONTENT", content);
        values.put("DATE_MODIFIED", dateModified);

        return db.insert("VaultEntries", null, values);
    }

    public static void deleteAll(SQLiteDatabase db) {
        // A null where clause removes every row.
        db.delete("VaultEntries", null, null);
    }

    public static boolean deleteEntry(SQLiteDatabase db, String id) {
        // True only when at least one row with that _id was removed.
        return db.delete("VaultEntries",
                BaseColumns._ID + "=?",
                new String[]{id}) > 0;
    }

    public static boolean updateEntry(SQLiteDatabase db,
                                      String id,
                                      String title,
                                      String content,
                                      String dateModified) {
        ContentValues values = new ContentValues();
        // CONTENT is always written, even when null; a null title or date leaves that column
        // unchanged.
        values.put("CONTENT", content);
        if (title != null) {
            values.put("TITLE", title);
        }
        if (dateModified != null) {
            values.put("DATE_MODIFIED", dateModified);
        }
        // True only when a row with that _id was found.
        return db.update("VaultEntries",
                values,
                BaseColumns._ID + "=?",
                new String[]{id}) > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE VaultEntries (_id INTEGER PRIMARY KEY,TITLE TEXT,CONTENT TEXT,DATE_MODIFIED TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
