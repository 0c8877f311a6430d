/*
 * Defines the sharedAccounts SQLite table: onCreate builds it, and onUpgrade drops it and builds
 * it again.
 */
package com.elrilio.android.model.db;

import android.database.sqlite.SQLiteDatabase;

public class SharedAccountsTable implements BaseTable {
    public static final String Name = "sharedAccounts";

    /**
     * Inserting a row whose account_id already exists replaces the old row, because of the UNIQUE
     * … ON CONFLICT REPLACE clause.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per shared account: its id and the decrypted account JSON.
        db.execSQL("CREATE TABLE sharedAccounts (" +
                " _id INTEGER PRIMARY KEY," +
                " account_id VARCHAR(255), " +
                " json TEXT," +
                " UNIQUE (account_id) ON CONFLICT REPLACE" +
                " );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change throws away every stored shared account.
        db.execSQL("DROP TABLE IF EXISTS sharedAccounts");
        onCreate(db);
    }
}
