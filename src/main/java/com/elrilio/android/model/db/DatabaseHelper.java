/*
 * Opens the elrilio.db SQLite database and delegates schema work to the registered BaseTable list.
 * getInstance lazily builds one shared helper on the application context, and getDatabase then
 * returns that helper's writable database, so getDatabase must follow a getInstance call. Creation
 * and upgrade each loop over the tables inside a single transaction.
 */
package com.elrilio.android.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "elrilio.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which here
     * empties and recreates every table.
     */
    private static final int DATABASE_VERSION = 6;
    private static DatabaseHelper Instance;
    /**
     * Tables are created and upgraded in insertion order; the capacity of 4 is only an initial
     * size.
     */
    private static ArrayList<BaseTable> s_Tables = new ArrayList<>(4);

    static {
        s_Tables.add(new AccountsTable());
        s_Tables.add(new SharedAccountsTable());
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    public synchronized static DatabaseHelper getInstance(Context context) {
        if(Instance == null)
            Instance = new DatabaseHelper(context.getApplicationContext());
        return Instance;
    }

    public synchronized static SQLiteDatabase getDatabase() {
        // Throws NullPointerException if getInstance has not run yet, since Instance is null until
        // then.
        return Instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All tables are created in one transaction. If any table throws, setTransactionSuccessful
        // is skipped, endTransaction rolls back every table and the error fails the open.
        db.beginTransaction();

        try{
            for (BaseTable table : s_Tables) {
                table.onCreate(db);
            }

            db.setTransactionSuccessful();
        }catch (Throwable e){
            e.printStackTrace();
            throw e;
        }finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same all-or-nothing pattern as onCreate: one failing table rolls back the drops and
        // recreations of all tables, and the exception propagates.
        db.beginTransaction();

        try{
            for (BaseTable table : s_Tables) {
                table.onUpgrade(db, oldVersion, newVersion);
            }

            db.setTransactionSuccessful();
        }catch (Throwable e){
            e.printStackTrace();
            throw e;
        }finally {
            db.endTransaction();
        }
    }
}
