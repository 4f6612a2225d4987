/*
 * Keeps one SQLite database file, photo_sync.db, shared through the lazily created instance
 * returned by getInstance. onCreate builds the synced table keyed by media_id. Its indexes let
 * lookups by hash or by transfer id avoid scanning the whole table.
 */
package com.renlevo.dragy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Local record of synced media: one row per media id with its hash, size,
// state and transfer id.
public final class PhotoSyncDatabase extends SQLiteOpenHelper {
    public static PhotoSyncDatabase instance;

    public static synchronized PhotoSyncDatabase getInstance(Context context) {
        // Only the application context is kept, so the shared helper holds no activity. Because
        // the method is synchronized, concurrent first calls create a single helper.
        if (instance == null) instance = new PhotoSyncDatabase(context.getApplicationContext(), "photo_sync.db", null, 1);
        return instance;
    }

    public PhotoSyncDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE synced (media_id INTEGER PRIMARY KEY, hash TEXT NOT NULL, size INTEGER NOT NULL, state TEXT NOT NULL, transfer_id TEXT, at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX synced_hash ON synced(hash)");
        database.execSQL("CREATE INDEX synced_transfer ON synced(transfer_id)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
}
