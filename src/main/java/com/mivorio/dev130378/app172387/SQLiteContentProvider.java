package com.mivorio.dev130378.app172387;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of a provider over one SQLite database. Every insert, update, delete and bulk insert runs
 * in one transaction. The URIs passed to notifyChange inside it are told to observers once the
 * transaction has ended, so an observer that queries again sees the written rows.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    protected SQLiteOpenHelper openHelper;

    /**
     * The URIs changed by the transaction running on this thread; null outside a transaction.
     */
    private final ThreadLocal<Set<Uri>> changedUris = new ThreadLocal<Set<Uri>>();

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri insertInTransaction(Uri uri, ContentValues values);

    public abstract int updateInTransaction(Uri uri, ContentValues values, String where, String[] whereArgs);

    public abstract int deleteInTransaction(Uri uri, String where, String[] whereArgs);

    @Override
    public boolean onCreate() {
        openHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = beginTransaction();
        try {
            Uri result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
            return result;
        } finally {
            endTransaction(db);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = beginTransaction();
        try {
            for (ContentValues value : values) {
                insertInTransaction(uri, value);
            }
            db.setTransactionSuccessful();
            return values.length;
        } finally {
            endTransaction(db);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = beginTransaction();
        try {
            int count = updateInTransaction(uri, values, where, whereArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            endTransaction(db);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = beginTransaction();
        try {
            int count = deleteInTransaction(uri, where, whereArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            endTransaction(db);
        }
    }

    /**
     * Inside a transaction the URI is kept until it ends; outside one, observers are told at once.
     */
    protected void notifyChange(Uri uri) {
        Set<Uri> changed = changedUris.get();
        if (changed != null) {
            changed.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private SQLiteDatabase beginTransaction() {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        changedUris.set(new LinkedHashSet<Uri>());
        return db;
    }

    private void endTransaction(SQLiteDatabase db) {
        db.endTransaction();
        Set<Uri> changed = changedUris.get();
        changedUris.remove();
        for (Uri uri : changed) {
            notifyChange(uri);
        }
    }
}
