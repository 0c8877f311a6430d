/*
 * Defines the SQLite schema for the accounts table, with one row per account kept unique by
 * account_id, and rebuilds the table empty on upgrade. DatabaseHelper drives onCreate and
 * onUpgrade through BaseTable.
 */
package com.elrilio.android.model.db;

import android.database.sqlite.SQLiteDatabase;

public class AccountsTable implements BaseTable {
    public static final String Name = "accounts";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (account_id) ON CONFLICT REPLACE makes an insert with an existing account_id
        // delete the old row first. The new row therefore gets a new _id and a fresh datetime
        // default, and CURRENT_TIMESTAMP is in UTC.
        db.execSQL("CREATE TABLE accounts (" +
                " _id INTEGER PRIMARY KEY," +
                " account_id VARCHAR(255), " +
                " key VARCHAR(255), " +
                " rev VARCHAR(255), " +
                " owner VARCHAR(255), " +
                " _account_id VARCHAR(255)," +
                " _rev VARCHAR(255)," +
                " url VARCHAR(255)," +
                " email VARCHAR(255)," +
                " icon VARCHAR(255)," +
                " notes TEXT," +
                " categories TEXT," +
                " last_used_at INTEGER," +
                " last_password_update INTEGER," +
                " type VARCHAR(255)," +
                " pass_sign TEXT," +
                " created_at INTEGER," +
                " updated_at INTEGER," +
                " favorite BOOLEAN," +
                " subdomain_only BOOLEAN," +
                " old_passwords_sign TEXT," +
                " datetime DATETIME DEFAULT CURRENT_TIMESTAMP," +
                " UNIQUE (account_id) ON CONFLICT REPLACE" +
                " );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both version numbers: every upgrade discards all stored accounts and recreates
        // the table empty.
        db.execSQL("DROP TABLE IF EXISTS accounts");
        onCreate(db);
    }
}
