/*
 * Contract for one table's schema creation and upgrade, driven by DatabaseHelper.
 */
package com.elrilio.android.model.db;

import android.database.sqlite.SQLiteDatabase;

public interface BaseTable {
    void onCreate(SQLiteDatabase db);
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
