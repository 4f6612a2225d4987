/*
 * Keeps media rows in an in-memory SQLite table; add() records a file that already exists through
 * the content resolver, and query() rereads each file's size and time, then filters rows by the
 * uri's image or video type plus any item id.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's media store (the "media" authority): photos and videos are real files
 * on disk, listed in a SQLite table with MediaStore's columns, so queries run with their own
 * selection and sort, and an item's uri opens its file. add() is how a camera would record one.
 */
public final class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT NOT NULL,"
            + " _display_name TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
            + " bucket_id TEXT, bucket_display_name TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, _data TEXT)");
        return true;
    }

    /** Records a file as a new photo or video in the folder relativePath (e.g. "DCIM/Camera/"). */
    public static Uri add(Context context, File file, String mimeType, String relativePath, long dateAddedSec) {
        boolean video = mimeType.startsWith("video/");
        String folder = relativePath.replaceAll("/$", "");
        ContentValues values = new ContentValues();
        values.put("_display_name", file.getName());
        values.put("mime_type", mimeType);
        values.put("date_added", dateAddedSec);
        values.put("relative_path", relativePath);
        values.put("bucket_display_name", folder.substring(folder.lastIndexOf('/') + 1));
        values.put("bucket_id", String.valueOf(folder.toLowerCase().hashCode()));
        values.put("_data", file.getAbsolutePath());
        return context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String type(Uri uri) {
        return uri.getPathSegments().contains("video") ? "video" : "image";
    }

    private static boolean single(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file = new File(values.getAsString("_data"));
        row.put("media_type", type(uri));
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        Uri item = ContentUris.withAppendedId(uri, db.insert("files", null, row));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        refresh();
        java.util.List<String> args = new java.util.ArrayList<>();
        args.add(type(uri));
        StringBuilder where = new StringBuilder("media_type = ?");
        if (single(uri)) {
            where.append(" AND _id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null) where.append(" AND (").append(selection).append(')');
        if (selectionArgs != null) args.addAll(java.util.Arrays.asList(selectionArgs));
        return db.query("files", projection, where.toString(), args.toArray(new String[0]), null, null, sortOrder);
    }

    // A file's size and time are read from disk again, as the media scanner would see a change.
    private void refresh() {
        try (Cursor rows = db.rawQuery("SELECT _id, _data FROM files", null)) {
            while (rows.moveToNext()) {
                File file = new File(rows.getString(1));
                ContentValues values = new ContentValues();
                values.put("_size", file.length());
                values.put("date_modified", file.lastModified() / 1000);
                db.update("files", values, "_id = ?", new String[]{rows.getString(0)});
            }
        }
    }

    /**
     * The requested mode is ignored and the file always opens read-only, whereas MediaStore opens
     * an item for writing when asked.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = db.rawQuery("SELECT _data FROM files WHERE _id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))})) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return single(uri) && row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /**
     * Only the row goes and the selection is ignored; the file stays on disk and no change is
     * notified, unlike MediaStore, which deletes an item's file too.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    /**
     * Nothing is changed and 0 is returned, while MediaStore applies the values, such as clearing
     * is_pending.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
