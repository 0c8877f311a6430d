/*
 * Keeps in-memory lists of account and shared-account items in step with two SQLite tables,
 * accounts and sharedAccounts, reached through the static DatabaseHelper.getDatabase. The two add
 * methods replace a table's contents with a new batch and then replace the matching list with the
 * items they inserted. loadAccountItemsFromCache goes the other way, rebuilding both lists from
 * the tables. The getters and find methods read only the in-memory lists, so they return nothing
 * until an add or a load has run. All list access is guarded by one lock object, and
 * removeDatabase empties both tables and both lists.
 */
package com.elrilio.android.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elrilio.android.model.db.DatabaseHelper;
import com.elrilio.android.model.eventbus.AccountItem;
import com.elrilio.android.model.eventbus.SharedAccountItem;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;

public class DatabaseDAO {
    /**
     * Single lock for both cached lists. Every reader and writer of either list synchronizes on
     * it.
     */
    private final Object m_AccountItemsSyncObject;
    /**
     * In-memory copy of the accounts table. Writers never fill it in place: they build a local
     * list first, then clear and refill this one under the lock.
     */
    private LinkedList<AccountItem> m_AccountItemsList;
    private LinkedList<SharedAccountItem> m_SharedAccountItemList;
    private boolean m_LoadUrlItemsYet;

    public DatabaseDAO(Context context) {
        m_AccountItemsSyncObject = new Object();
        m_AccountItemsList = new LinkedList<>();
        m_SharedAccountItemList = new LinkedList<>();
        m_LoadUrlItemsYet = false;
        // The returned helper is not kept; every other method reaches the database through
        // DatabaseHelper.getDatabase instead.
        DatabaseHelper.getInstance(context);
    }

    public void addAccountItems(LinkedList<AccountItem> accountItems) {
        // This clears the accounts table before the transaction begins, so a later rollback does
        // not restore the deleted rows. The shared accounts are left to addSharedAccountItems.
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        // Collects the items actually passed to insert, so the cache can be set from them once the
        // transaction ends.
        LinkedList<AccountItem> storedItems = new LinkedList<>();
        database.execSQL("delete from accounts");
        database.beginTransaction();
        try {
            for (AccountItem currentItem : accountItems) {
                // Both accountId and signPass are required. An item lacking either is logged and
                // skipped, so it reaches neither the table nor the cache, and the rest of the
                // batch still goes in.
                if (currentItem.accountId != null && currentItem.signPass != null) {
                    ContentValues values = new ContentValues();
                    values.put("account_id", currentItem.accountId);
                    values.put("pass_sign", currentItem.signPass);
                    // Optional fields that are null are left out of the ContentValues, so the
                    // insert sets no value for those columns.
                    if (currentItem.url != null)
                        values.put("url", currentItem.url);
                    if (currentItem.email != null)
                        values.put("email", currentItem.email);
                    if (currentItem._accountId != null)
                        values.put("_account_id", currentItem._accountId);
                    if (currentItem.key != null)
                        values.put("key", currentItem.key);
                    if (currentItem.rev != null)
                        values.put("rev", currentItem.rev);
                    if (currentItem._rev != null)
                        values.put("_rev", currentItem._rev);
                    if (currentItem.owner != null)
                        values.put("owner", currentItem.owner);
                    if (currentItem.icon != null)
                        values.put("icon", currentItem.icon);
                    if (currentItem.notes != null)
                        values.put("notes", currentItem.notes);
                    // The two timestamps are put without a null check, unlike the optional fields
                    // around them.
                    values.put("last_used_at", currentItem.lastUsedAt);
                    values.put("last_password_update", currentItem.lastPasswordUpdate);
                    if (currentItem.categoriesJson != null)
                        values.put("categories", currentItem.categoriesJson);
                    if (currentItem.type != null)
                        values.put("type", currentItem.type);
                    if (currentItem.createdAt != null)
                        values.put("created_at", currentItem.createdAt);
                    if (currentItem.updatedAt != null)
                        values.put("updated_at", currentItem.updatedAt);
                    if (currentItem.favorite != null)
                        values.put("favorite", currentItem.favorite);
                    if (currentItem.subdomainOnly != null)
                        values.put("subdomain_only", currentItem.subdomainOnly);
                    if (currentItem.signOldPasswordsJson != null)
                        values.put("old_passwords_sign", currentItem.signOldPasswordsJson);
                    database.insert("accounts", null, values);
                    storedItems.add(currentItem);
                } else {
                    Log.e("DatabaseInsertProblem", "Missing account id or sign pass for account " + currentItem.accountId);
                }
            }
            // Reached only if every item in the loop was handled without throwing. Any exception
            // skips this call, so endTransaction rolls back all inserts of this batch, but not the
            // delete that ran before beginTransaction.
            database.setTransactionSuccessful();
        } catch (Exception exc) {
            exc.getStackTrace();
            storedItems.clear();
        } finally {
            database.endTransaction();
            // The cache takes only the items that were inserted and committed, so it holds what
            // the table holds: none after a rollback, and no item skipped for a missing accountId
            // or signPass.
            synchronized (m_AccountItemsSyncObject) {
                m_AccountItemsList.clear();
                m_AccountItemsList.addAll(storedItems);
            }
        }
    }

    /**
     * Mirrors addAccountItems for the sharedAccounts table: it deletes all rows outside the
     * transaction, inserts the batch inside it, and replaces the shared cache with what was
     * inserted.
     */
    public void addSharedAccountItems(LinkedList<SharedAccountItem> sharedAccountItems) {
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        LinkedList<SharedAccountItem> storedItems = new LinkedList<>();
        database.execSQL("delete from sharedAccounts");
        database.beginTransaction();
        try {
            for (SharedAccountItem currentItem : sharedAccountItems) {
                // Only accountId is required here. The json value is stored as given, with no null
                // check.
                if (currentItem.accountId != null) {
                    ContentValues values = new ContentValues();
                    values.put("account_id", currentItem.accountId);
                    values.put("json", currentItem.json);
                    database.insert("sharedAccounts", null, values);
                    storedItems.add(currentItem);
                } else {
                    Log.e("DatabaseInsertProblem", "Missing account id or sign pass for account " + currentItem.accountId);
                }
            }
            // As in addAccountItems, an exception skips this call, which rolls back the inserts
            // and leaves the shared cache empty.
            database.setTransactionSuccessful();
        } catch (Exception exc) {
            exc.getStackTrace();
            storedItems.clear();
        } finally {
            database.endTransaction();
            // As with the accounts, only inserted and committed items reach the cache. This shares
            // the same lock as the account list, so readers never see one list swapped while the
            // other is mid-change.
            synchronized (m_AccountItemsSyncObject) {
                m_SharedAccountItemList.clear();
                m_SharedAccountItemList.addAll(storedItems);
            }
        }
    }

    /**
     * Returns an empty list for null text. Otherwise it returns a new AccountItem built from each
     * cached account whose matchSearch accepts the text, in cache order.
     */
    public LinkedList<AccountItem> findAccountItems(String aText) {
        LinkedList<AccountItem> accountItems = new LinkedList<>();
        if (aText != null) {
            // Holding the lock while iterating keeps a concurrent add or load from clearing the
            // list mid-loop.
            synchronized (m_AccountItemsSyncObject) {
                for (Iterator<AccountItem> i = m_AccountItemsList.iterator(); i.hasNext(); ) {
                    AccountItem item = i.next();
                    if (item.matchSearch(aText)) {
                        accountItems.add(new AccountItem(item));
                    }
                }
            }
        }
        return accountItems;
    }

    /**
     * Reads every row of accounts and replaces the account cache with them. Column indexes are
     * looked up once before the loop, then reused for every row.
     */
    private void loadNotSharedAccountsItemsFromCache(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM accounts", null);
        // On a null cursor the method returns at once, leaving the current cache untouched.
        if (cursor == null)
            return;

        int urlField, emailField, passSignField, idField, accountIdField, keyField, revField,
                ownerField, uAccountIdField, uRevField, iconField, notesField, typeField,
                categoriesField, lastUsedAtField, lastPasswordUpdateField, createdAtField,
                updatedAtField, favoriteField, subdomainOnlyField, oldPassField;
        urlField = cursor.getColumnIndex("url");
        emailField = cursor.getColumnIndex("email");
        passSignField = cursor.getColumnIndex("pass_sign");

        idField = cursor.getColumnIndex("_id");
        accountIdField = cursor.getColumnIndex("account_id");
        keyField = cursor.getColumnIndex("key");
        revField = cursor.getColumnIndex("rev");
        ownerField = cursor.getColumnIndex("owner");
        uAccountIdField = cursor.getColumnIndex("_account_id");
        uRevField = cursor.getColumnIndex("_rev");
        iconField = cursor.getColumnIndex("icon");
        notesField = cursor.getColumnIndex("notes");
        typeField = cursor.getColumnIndex("type");
        categoriesField = cursor.getColumnIndex("categories");
        lastUsedAtField = cursor.getColumnIndex("last_used_at");
        lastPasswordUpdateField = cursor.getColumnIndex("last_password_update");
        createdAtField = cursor.getColumnIndex("created_at");
        updatedAtField = cursor.getColumnIndex("updated_at");
        favoriteField = cursor.getColumnIndex("favorite");
        subdomainOnlyField = cursor.getColumnIndex("subdomain_only");
        oldPassField = cursor.getColumnIndex("old_passwords_sign");

        LinkedList<AccountItem> localAccountItemsList = new LinkedList<>();
        // moveToFirst returns false on an empty table, so the loop body never runs and the cache
        // below is cleared to empty.
        for (boolean bMoveToFirst = cursor.moveToFirst(); bMoveToFirst; bMoveToFirst = cursor.moveToNext()) {
            AccountItem accountItem;
            try {
                String url, email, passSign, id, accountId, key, owner, uAccountId, icon, notes, categories, type, oldPassSign, rev, uRev;
                Long lastUsedAt, lastPasswordUpdate, createdAt, updatedAt;
                Boolean favorite, subdomainOnly;

                url = loadStringFromCursor(cursor, urlField);
                email = loadStringFromCursor(cursor, emailField);
                passSign = loadStringFromCursor(cursor, passSignField);

                // The _id column is read as a string and passed to the constructor alongside
                // account_id.
                id = loadStringFromCursor(cursor, idField);
                accountId = loadStringFromCursor(cursor, accountIdField);
                key = loadStringFromCursor(cursor, keyField);
                rev = loadStringFromCursor(cursor, revField);
                owner = loadStringFromCursor(cursor, ownerField);
                uAccountId = loadStringFromCursor(cursor, uAccountIdField);
                uRev = loadStringFromCursor(cursor, uRevField);
                icon = loadStringFromCursor(cursor, iconField);
                notes = loadStringFromCursor(cursor, notesField);
                categories = loadStringFromCursor(cursor, categoriesField);
                lastUsedAt = loadLongFromCursor(cursor, lastUsedAtField);
                lastPasswordUpdate = loadLongFromCursor(cursor, lastPasswordUpdateField);
                type = loadStringFromCursor(cursor, typeField);
                createdAt = loadLongFromCursor(cursor, createdAtField);
                updatedAt = loadLongFromCursor(cursor, updatedAtField);
                favorite = loadBooleanFromCursor(cursor, favoriteField);
                subdomainOnly = loadBooleanFromCursor(cursor, subdomainOnlyField);

                oldPassSign = loadStringFromCursor(cursor, oldPassField);

                // Two constructor arguments are passed as null; no column is read for them.
                accountItem = new AccountItem(url, email, null, passSign,
                        id, accountId, key, rev, owner, uAccountId, uRev, icon, notes, categories, lastUsedAt, lastPasswordUpdate, type,
                        createdAt, updatedAt, favorite, subdomainOnly,
                        null, oldPassSign);
                localAccountItemsList.add(accountItem);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        cursor.close();
        // Building in a local list first means the lock is held only for the swap, and readers see
        // either the old list or the full new one.
        synchronized (m_AccountItemsSyncObject) {
            m_AccountItemsList.clear();
            m_AccountItemsList.addAll(localAccountItemsList);
        }
    }

    /**
     * Same pattern as the accounts load, but each row carries only account_id and json.
     */
    private void loadSharedAccountItemsFromCache(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM sharedAccounts", null);
        if (cursor == null)
            return;

        int accountIdField, jsonField;

        accountIdField = cursor.getColumnIndex("account_id");
        jsonField = cursor.getColumnIndex("json");

        LinkedList<SharedAccountItem> localSharedAccountItemsList = new LinkedList<>();
        for (boolean bMoveToFirst = cursor.moveToFirst(); bMoveToFirst; bMoveToFirst = cursor.moveToNext()) {
            SharedAccountItem sharedAccountItem;
            try {
                String accountId, json;
                accountId = loadStringFromCursor(cursor, accountIdField);
                json = loadStringFromCursor(cursor, jsonField);
                sharedAccountItem = new SharedAccountItem(accountId, json);
                localSharedAccountItemsList.add(sharedAccountItem);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        cursor.close();
        synchronized (m_AccountItemsSyncObject) {
            m_SharedAccountItemList.clear();
            m_SharedAccountItemList.addAll(localSharedAccountItemsList);
        }
    }

    /**
     * Loads accounts, then shared accounts; each call replaces only its own cache.
     */
    public void loadAccountItemsFromCache() {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        loadNotSharedAccountsItemsFromCache(db);
        loadSharedAccountItemsFromCache(db);
    }

    /**
     * Turns SQL NULL into a Java null rather than reading the cell, so an unset column comes back
     * as null in the rebuilt item.
     */
    private String loadStringFromCursor(Cursor cursor, int index) {
        if (cursor.isNull(index))
            return null;
        return cursor.getString(index);
    }

    /**
     * Returns a boxed Long so that a NULL cell stays distinguishable from a stored 0.
     */
    private Long loadLongFromCursor(Cursor cursor, int index) {
        if (cursor.isNull(index))
            return null;
        return cursor.getLong(index);
    }

    /**
     * Any nonzero integer reads as true: 1 or 2 give true, 0 gives false, and NULL gives null.
     */
    private Boolean loadBooleanFromCursor(Cursor cursor, int index) {
        if (cursor.isNull(index))
            return null;
        return cursor.getInt(index) != 0;
    }

    /**
     * Clears the tables first and then the cache. A failure while deleting is only printed, so the
     * cache is cleared even if rows remain.
     */
    public void removeDatabase() {
        removeAccountItemDatabase();
        removeAccountItemCache();
    }

    private void removeAccountItemCache() {
        synchronized (m_AccountItemsSyncObject) {
            m_AccountItemsList.clear();
            m_SharedAccountItemList.clear();
        }
    }

    private void removeAccountItemDatabase() {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        try {
            // Both deletes share one try block, so if the first throws, sharedAccounts is not
            // cleared. They do not run in a transaction.
            db.execSQL("delete from accounts");
            db.execSQL("delete from sharedAccounts");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns a new list with a new AccountItem built from each cached item. Callers can change
     * the list without touching the cache.
     */
    public LinkedList<AccountItem> getAllAccounts() {
        LinkedList<AccountItem> accountItemsList = new LinkedList<>();
        synchronized (m_AccountItemsSyncObject) {
            for (AccountItem item : m_AccountItemsList) {
                accountItemsList.add(new AccountItem(item));
            }
        }
        return accountItemsList;
    }

    /**
     * The list is new, but it holds the cached SharedAccountItem objects themselves rather than
     * newly built ones.
     */
    public LinkedList<SharedAccountItem> getAllSharedAccounts() {
        LinkedList<SharedAccountItem> sharedAccountItemsList = new LinkedList<>();
        synchronized (m_AccountItemsSyncObject) {
            sharedAccountItemsList.addAll(m_SharedAccountItemList);
        }
        return sharedAccountItemsList;
    }

    /**
     * Returns a new AccountItem built from the first cached account whose accountId equals aID. It
     * returns null for a null aID or when nothing matches.
     */
    public AccountItem findAccountItemsForId(String aID) {
        if (aID != null) {
            synchronized (m_AccountItemsSyncObject) {
                for (Iterator<AccountItem> i = m_AccountItemsList.iterator(); i.hasNext(); ) {
                    AccountItem item = i.next();
                    if (aID.equals(item.accountId)) {
                        return new AccountItem(item);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lookup over the shared cache: the first match by accountId becomes a new
     * SharedAccountItem, and there is no result for null or no match.
     */
    public SharedAccountItem findSharedAccountItemsForId(String aID) {
        if (aID != null) {
            synchronized (m_AccountItemsSyncObject) {
                for (Iterator<SharedAccountItem> i = m_SharedAccountItemList.iterator(); i.hasNext(); ) {
                    SharedAccountItem item = i.next();
                    if (aID.equals(item.accountId))
                        return new SharedAccountItem(item);
                }
            }
        }
        return null;
    }
}
