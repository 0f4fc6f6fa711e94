/*
 * Runs an Android content provider that keeps RSS channels and their entries in two SQLite tables
 * and keeps entry thumbnail paths in a directory under the external cache. Incoming URIs are
 * turned into numeric codes by the static matcher, and each operation switches on that code to
 * choose a table and, for single-row codes, an _id filter taken from the path. Writes go through
 * the transaction hooks of SQLiteContentProvider, using its openHelper, which this class supplies
 * through getDatabaseHelper. Inserting an entry first looks for an existing row, by guid and then
 * by title and thumb, and updates that row only when fields differ. The nested helper builds and
 * upgrades the schema, sets the shared thumbDir, and trims long channels each time it is
 * constructed.
 */
package com.mivorio.dev130378.app172387;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider
{
    /**
     * Maps content URIs to codes: 1 is all channels, 2 is one channel, 3 is all entries, 4 is one
     * entry, and 5 is the entries of one channel; URIs that match no pattern get NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Column maps used only for the list queries (codes 1, 3 and 5), so callers can ask only for
     * these names there.
     */
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;
    private DatabaseHelper dbHelper;
    /**
     * Shared by every provider instance; set by the DatabaseHelper constructor, so it stays null
     * until a helper exists and also when external storage has no cache directory.
     */
    private static File thumbDir;

    public RSSFeedProvider() {
    }

    /**
     * Returns column 0 of the first matching row, which is _id given the column order in onCreate,
     * or null when no channel has exactly this title and link.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Cursor cursor = null;
        Long channelId = null;

        try {
            cursor = db.rawQuery(
                "SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
                    new String[] { title, link });

            if (cursor.moveToFirst()) {
                channelId = cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return channelId;
    }

    /**
     * Returns null at once for a null or empty guid, so the caller falls back to the
     * title-and-thumb lookup; a null title drops the title condition and matches on guid and
     * channel only.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title) {
        Cursor cursor = null;
        Map<String, String> values = null;

        try {
            if (guid == null || guid.length() == 0)
                return values;

            ArrayList<String> args = new ArrayList();
            args.add(guid);
            args.add(Long.toString(channelId));

            String sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";

            if (title != null) {
                args.add(title);
                sql += " AND title=?";
            }

            cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));

            // The map holds _id plus every other column as a string, so insertInTransaction can
            // compare stored values with new ones without further queries.
            if (cursor.moveToFirst()) {
                Long id = cursor.getLong(0);
                values = new HashMap<String, String>();
                values.put("_id", Long.toString(id));
                values.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));

                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    values.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return values;
    }

    /**
     * Finds an entry in one channel by exact title and thumb; passing a null pubDate leaves the
     * date out of the match, so the same title and thumb on another date still counts as the same
     * entry.
     */
    private static Map<String, String> findEntryByTitleAndThumb(SQLiteDatabase db, long channelId, String title, String pubDate, String thumb) {
        Cursor cursor = null;
        Map<String, String> values = null;

        try {
            ArrayList<String> args = new ArrayList<String>();
            args.add(title);
            args.add(Long.toString(channelId));
            args.add(thumb);

            String sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";

            if (pubDate != null) {
                args.add(pubDate);
                sql += " AND pubdate=?";
            }

            cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));

            if (cursor.moveToFirst()) {
                Long id = cursor.getLong(0);
                values = new HashMap<String, String>();
                values.put("_id", Long.toString(id));
                values.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));

                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    values.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return values;
    }

    /**
     * Returns true if any listed column differs between the stored string map and the new values;
     * it checks every column and does not stop early. An empty list gives false. Example: stored
     * title "A" and new title "A" count as no change; stored null and new "" count as a change, as
     * do two values of different types that are never equal.
     */
    @SuppressWarnings("RedundantIfStatement")
    private static boolean hasChangedValues(final Map<String, String> map, ContentValues values, List<String> columns) {
        boolean hasChanges = false;

        for (String column : columns) {
            Object o1 = map.get(column);
            Object o2 = values.get(column);

            boolean hasChange = (o1 == null || o2 == null) ?
                (o1 != o2) :    // Null check
                !o1.equals(o2); // Equality check

            if (hasChange) {
                hasChanges = true;
            }
        }

        return hasChanges;
    }

    @Override
    public final int updateInTransaction(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        String table;

        SQLiteDatabase db = openHelper.getWritableDatabase();

        // Codes 2 and 4 narrow the caller's filter to one row: for .../channels/5 with where
        // "title=?", the filter becomes "_id=5 AND (title=?)". The # pattern in the matcher only
        // matches digits, so the id goes in as a number.
        switch (uriMatcher.match(uri)) {
        case 1:
            table = "rssfeed_channel";
            break;

        case 2:
            table = "rssfeed_channel";

            where = "_id=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            break;

        case 3:
            table = "rssfeed_entry";
            break;

        case 4:
            table = "rssfeed_entry";

            where = "_id=" + uri.getPathSegments().get(1)
                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            break;

        // Updates by channel (code 5) are rejected along with anything unmatched.
        case 5:
        case 6:
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count = db.update(table, values, where, whereArgs);

        // Observers of the given URI are notified even when no row changed.
        notifyChange(uri);

        return count;
    }

    @Override
    public final int deleteInTransaction(Uri uri, String where, String[] whereArgs)
    {
        String table;

        SQLiteDatabase db = openHelper.getWritableDatabase();

        // Same table choice and id narrowing as updateInTransaction; code 2 with where "link=?"
        // deletes only if row 5 also matches "_id=5 AND (link=?)".
        switch (uriMatcher.match(uri)) {
        case 1:
            table = "rssfeed_channel";
            break;

        case 2:
            table = "rssfeed_channel";

            where = "_id=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            break;

        case 3:
            table = "rssfeed_entry";
            break;

        case 4:
            table = "rssfeed_entry";

            where = "_id=" + uri.getPathSegments().get(1)
                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            break;

        case 5:
        case 6:
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count = db.delete(table, where, whereArgs);

        notifyChange(uri);

        return count;
    }

    /**
     * Creates the helper lazily and once per provider. Creating it also sets thumbDir and trims
     * old entries, so that happens on first database use.
     */
    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }

        return dbHelper;
    }

    @Override
    public final Uri insertInTransaction(Uri uri, ContentValues values)
    {
        // Handle has_date flag
        Boolean hasDate = values.getAsBoolean("has_date");
        if (hasDate == null) {
            hasDate = true;
        }

        // Works on a copy, so filling in defaults and removing has_date never changes the caller's
        // ContentValues.
        ContentValues v = (values != null) ? new ContentValues(values) : new ContentValues();
        if (v.containsKey("has_date")) v.remove("has_date");

        String table;
        Uri contentUri;
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = openHelper.getWritableDatabase();

        switch (match)
        {
            case 1:
                table = "rssfeed_channel";
                contentUri = RSSFeedContract.ChannelsTable.CONTENT_URI;

                if (!v.containsKey("title")) {
                    v.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }

                if (!v.containsKey("link")) {
                    v.put("link", "");
                }

                if (!v.containsKey("last_update")) {
                    v.put("last_update", "");
                }

                // A channel that already exists, same title and same link, is returned by its id
                // with no write and no change notification.
                Long channelId = findChannelId(
                        db,
                        (String)v.get("title"),
                        (String)v.get("link"));

                if (null == channelId) {
                    // db.insert returns -1 on a constraint conflict, which ends in the exception
                    // below.
                    long rowId = db.insert(table, "title", v);

                    if (rowId >= 0)
                    {
                        Uri _uri = ContentUris.withAppendedId(contentUri, rowId);

                        assert _uri != null;
                        notifyChange(_uri);
                        return _uri;
                    }

                    throw new IllegalStateException("could not insert content values: " + v);
                }
                else {
                    // Already exists, no need to insert.
                    return ContentUris.withAppendedId(contentUri, channelId);
                }

            // Code 2 and unmatched URIs fall here. Code 3 is placed after default, which Java
            // allows, and still handles entry inserts.
            case 2:
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

            case 3:
                table = "rssfeed_entry";
                contentUri = RSSFeedContract.ItemsTable.CONTENT_URI;

                // A missing channel_id becomes 0. The rest of the method reads it back with a cast
                // to Long, so a caller-supplied value must also be a Long.
                if (!v.containsKey("channel_id")) {
                    v.put("channel_id", 0L);
                }

                if (!v.containsKey("title")) {
                    v.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }

                if (!v.containsKey("description")) {
                    v.put("description", "");
                }

                if (!v.containsKey("summary")) {
                    v.put("summary", "");
                }

                if (!v.containsKey("content")) {
                    v.put("content", "");
                }

                if (!v.containsKey("link")) {
                    v.put("link", "");
                }

                if (!v.containsKey("pubdate")) {
                    v.put("pubdate", DateUtils.getCurrentDateString());
                }

                if (!v.containsKey("updated")) {
                    v.put("updated", "");
                }

                if (!v.containsKey("thumb")) {
                    v.put("thumb", "");
                }

                if (!v.containsKey("has_been_read")) {
                    v.put("has_been_read", false);
                }

                // True only when the caller gave a non-empty "updated". Such an entry carries its
                // own revision stamp, and the branch after the lookup uses that stamp alone to
                // decide whether to notify.
                boolean updateEntry = !v.get("updated").equals("");

                if (!v.containsKey("media_link")) {
                    v.put("media_link", "");
                }

                if (!v.containsKey("guid")) {
                    v.put("guid", "");
                }

                // An empty last_update is replaced as well as a missing one, so every stored entry
                // gets a current date string.
                if ((!v.containsKey("last_update")) || v.get("last_update").equals("")) {
                    v.put("last_update", DateUtils.getCurrentDateString());
                }

                Map<String, String> fields = null;
                Long id = null;
                Long prevChannelId = (Long)v.get("channel_id");
                String title = (String)v.get("title");
                String guid = (String)v.get("guid");
                String thumb = (String)v.get("thumb");

                // Deduplication runs in two steps: guid together with title first, then title and
                // thumb, adding pubdate unless has_date was false. Either lookup stays inside the
                // same channel_id.
                fields = findEntryByGuid(db, prevChannelId, guid, title);

                if (fields == null) {
                    fields = findEntryByTitleAndThumb(db, prevChannelId, title,
                        hasDate ? (String) v.get("pubdate") : null, thumb);
                }

                if (fields == null) {
                    try {
                        long rowId = db.insert(table, "title", v);

                        if (rowId >= 0L) {
                            Uri _uri = ContentUris.withAppendedId(RSSFeedContract.ItemsTable.CONTENT_URI, rowId);

                            // The path needs the new rowId, so it is built after the insert and
                            // written by a second update. Example: rowId 42 gives
                            // thumbDir/thumb_42.bmp. Only the path is stored here; openFile later
                            // serves whatever file sits there. With no thumb or no thumbDir, _data
                            // is set to "".
                            if (thumb != null && !thumb.equals("") && thumbDir != null) {
                                if (!thumbDir.exists()) thumbDir.mkdirs();
                                File file = new File(thumbDir, "thumb_" + rowId + ".bmp");
                                v.put("_data", file.getPath());
                            }
                            else {
                                v.put("_data", "");
                            }

                            db.update(table, v, "_id=?", new String[] { String.valueOf(rowId) });

                            assert _uri != null;
                            notifyChange(_uri);
                            return _uri;
                        }

                        throw new IllegalStateException("could not insert content values: " + v);
                    }
                    catch (Exception exception) {
                        throw new IllegalStateException("could not insert content values: " + v, exception);
                    }
                }
                else {
                    // An existing row was found; its id is used by both update branches below.
                    String idStr = fields.get("_id");
                    id = (idStr != null) ? Long.parseLong(idStr) : null;
                }

                boolean useUpdateTime = updateEntry;

                // For entries that carry "updated", the stored row is always overwritten with the
                // new values. Observers are told only when the stamp changed, or when no stamp was
                // stored: stored "A" with new "A" means a silent rewrite, and stored "A" with new
                // "B" means a rewrite and a notification.
                if (useUpdateTime && (null != id)) {
                    String prevUpdate = fields.get("updated");
                    String nextUpdate = (String)v.get("updated");

                    Uri _uri = ContentUris.withAppendedId(RSSFeedContract.ItemsTable.CONTENT_URI, id);
                    db.update(table, v, "_id=?", new String[] { String.valueOf(id) });

                    assert _uri != null;

                    boolean updated = true;

                    if (prevUpdate != null) updated = !prevUpdate.equals(nextUpdate);
                    if (prevUpdate != null && prevUpdate.equals(nextUpdate)) {
                        updated = false;
                    }

                    if (updated) notifyChange(_uri);
                    return _uri;
                }

                // Only the first group of columns decides whether observers hear about the change.
                // A difference in the second group alone, such as a new summary, rewrites the row
                // silently. When the caller omits last_update, a generated date string that
                // differs from the stored one is enough to cause such a silent rewrite.
                boolean updated = hasChangedValues(fields, v, Arrays.asList(
                        "title",
                        "pubdate",
                        "updated",
                        "thumb",
                        "media_link"));

                if (updated || hasChangedValues(fields, v, Arrays.asList(
                        "description",
                        "summary",
                        "content",
                        "link",
                        "author",
                        "last_update"))) {
                    Uri _uri = ContentUris.withAppendedId(RSSFeedContract.ItemsTable.CONTENT_URI, id);
                    db.update(table, v, "_id=?", new String[]{String.valueOf(id)});

                    assert _uri != null;
                    if (updated) notifyChange(_uri);
                    return _uri;
                }

                // Nothing differs, so the existing row is returned without a write or a
                // notification.
                return ContentUris.withAppendedId(RSSFeedContract.ItemsTable.CONTENT_URI, id);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case 1:
            return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";

        case 2:
            return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";

        case 3:
            return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";

        case 4:
            return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";

        // Code 5 lists entries, so it reports the same directory type as code 3.
        case 5:
            return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";

        case 6:
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        // Only a single entry (code 4) can have a file. openFileHelper reads that row's _data
        // column to find the path, which insertInTransaction sets to a thumb_<id>.bmp file or to
        // "".
        if (uriMatcher.match(uri) != 4) {
            throw new IllegalArgumentException("openFile only supported for entry id");
        }

        try {
            return openFileHelper(uri, mode);
        }
        catch (FileNotFoundException e) {
            // The rethrown exception carries no message, so the path in the original message does
            // not reach the caller.
            throw new FileNotFoundException();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defSortOrder = null;

        switch (uriMatcher.match(uri)) {
        case 1:
            qb.setTables("rssfeed_channel");
            qb.setProjectionMap(channelProjectionMap);
            break;

        case 2:
            qb.setTables("rssfeed_channel");
            // Single-row queries set no projection map, so the caller's projection goes to SQLite
            // unchecked.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;

        case 3:
            qb.setTables("rssfeed_entry");
            qb.setProjectionMap(entryProjectionMap);
            // pubdate is TEXT, so the default newest-first order compares strings and follows the
            // date format that DateUtils and the feeds produce.
            defSortOrder = "pubdate DESC";
            break;

        case 4:
            qb.setTables("rssfeed_entry");
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;

        case 5:
            qb.setTables("rssfeed_entry");
            // Code 5 filters by the channel id in the path; like the _id filters, the # pattern in
            // the matcher guarantees it is numeric.
            qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
            qb.setProjectionMap(entryProjectionMap);
            defSortOrder = "pubdate DESC";
            break;

        case 6:
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;

        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defSortOrder;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = openHelper.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Ties the cursor to the requested URI, so notifyChange on that URI tells the cursor its
        // data changed. Changes notified under the child URIs of single entries also reach list
        // cursors, because the resolver by default notifies descendants.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.mivorio.dev130378.app172387.provider.RSSFeed", "channels", 1);
        uriMatcher.addURI("com.mivorio.dev130378.app172387.provider.RSSFeed", "channels/#", 2);
        uriMatcher.addURI("com.mivorio.dev130378.app172387.provider.RSSFeed", "channels/#/icon", 7);
        uriMatcher.addURI("com.mivorio.dev130378.app172387.provider.RSSFeed", "entries", 3);
        uriMatcher.addURI("com.mivorio.dev130378.app172387.provider.RSSFeed", "entries/#", 4);
        uriMatcher.addURI("com.mivorio.dev130378.app172387.provider.RSSFeed", "entrieslist/#", 5);

        // Each name maps to itself. The maps act as allow-lists of the columns that list queries
        // may return, not as renames.
        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put("_id",         "_id");
        channelProjectionMap.put("title",       "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link",        "link");

        entryProjectionMap = new HashMap();
        entryProjectionMap.put("_id",           "_id");
        entryProjectionMap.put("channel_id",    "channel_id");
        entryProjectionMap.put("title",         "title");
        entryProjectionMap.put("description",   "description");
        entryProjectionMap.put("summary",       "summary");
        entryProjectionMap.put("content",       "content");
        entryProjectionMap.put("guid",          "guid");
        entryProjectionMap.put("link",          "link");
        entryProjectionMap.put("pubdate",       "pubdate");
        entryProjectionMap.put("updated",       "updated");
        entryProjectionMap.put("author",        "author");
        entryProjectionMap.put("thumb",         "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update",   "last_update");
        entryProjectionMap.put("media_link",    "media_link");
        entryProjectionMap.put("_data", "_data");
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade. Any new version needs a
         * matching case in that switch, or it falls into the drop-and-recreate path.
         */
        private static final int DATABASE_VERSION = 4;

        DatabaseHelper(Context context) {
            super(context, "rssfeed.db", null, DATABASE_VERSION);

            // getExternalCacheDir returns null when external storage is unavailable; every user of
            // thumbDir checks for null.
            RSSFeedProvider.thumbDir = context.getExternalCacheDir();
            // trimOldEntries calls getWritableDatabase, so building the helper opens the database
            // right away and runs onCreate or onUpgrade if needed.
            trimOldEntries();
        }

        // This has to be run after deleting the database to clean up
        // the external thumbnail cache.

        private static void deleteThumbnails() {
            // Removes every file in the directory, not only thumb_ files, because the whole
            // external cache is treated as the thumbnail store.
            if (RSSFeedProvider.thumbDir != null && RSSFeedProvider.thumbDir.isDirectory()) {
                String thumbs[] = RSSFeedProvider.thumbDir.list();
                for (int i = 0; i < thumbs.length; i++) {
                    new File(RSSFeedProvider.thumbDir, thumbs[i]).delete();
                }
            }
        }

        // Delete older entries
        private void trimOldEntries() {
            // A channel is trimmed only once it holds more than MAX_ALLOWED entries, and then down
            // to its newest TRIM_TO. With 250 entries, 150 are removed; with exactly 200, none
            // are. Only channels listed in rssfeed_channel are checked, so entries whose
            // channel_id matches no channel, for example the default 0, are never trimmed.
            final int MAX_ALLOWED = 200;
            final int TRIM_TO = 100;
            // Identify entries to delete, remove their thumbnail files, then delete them.

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = null;
            Cursor channelCursor = null;

            SQLiteStatement sql = null;
            long count = 0;

            try {
            channelCursor = db.rawQuery(
                    "SELECT * FROM rssfeed_channel", null);

            if (channelCursor != null && channelCursor.moveToFirst()) {
                do {
                    // Column 0 is _id, following the order in onCreate.
                    long channel = channelCursor.getLong(0);

                    sql = db.compileStatement(
                            "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channel);

                    try {
                        count = sql.simpleQueryForLong();
                    }
                    finally {
                        sql.close();
                    }

                    if (count > MAX_ALLOWED) {
                        // The cursor from the previous channel is closed before it is reused; the
                        // finally block closes the last one.
                        if (cursor != null) cursor.close();
                        // LIMIT -1 OFFSET 100 means all rows after skipping the newest 100 by
                        // pubdate. The files are deleted before the rows, while their _data paths
                        // can still be read.
                        cursor = db.rawQuery(
                                "SELECT * FROM rssfeed_entry WHERE _id in"
                                + "( SELECT _id FROM rssfeed_entry"
                                    + " WHERE channel_id=" + channel
                                    + " ORDER BY pubdate DESC"
                                    + " LIMIT -1 OFFSET " + TRIM_TO + ")", null);

                        if (cursor.moveToFirst()) {
                            do {
                                int dIndex = cursor.getColumnIndex("_data");
                                if (dIndex != -1) {
                                    // For an entry stored with an empty _data, this makes a File
                                    // for "", which does not exist, so nothing is deleted.
                                    String data = cursor.getString(dIndex);
                                    File file = new File(data);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                            while (cursor.moveToNext());
                        }

                        // Uses the same subquery as the file pass above, so it deletes exactly the
                        // rows whose files were just removed.
                        db.execSQL("DELETE FROM rssfeed_entry WHERE _id in"
                                + "( SELECT _id FROM rssfeed_entry"
                                + " WHERE channel_id=" + channel
                                + " ORDER BY pubdate DESC"
                                + " LIMIT -1 OFFSET " + TRIM_TO + ")");
                    }
                }
                while (channelCursor.moveToNext());
            }

            }
            finally {
                if (channelCursor != null) channelCursor.close();
                if (cursor != null) cursor.close();
            }
        }

        @Override
        public final void onCreate(SQLiteDatabase db)
        {
            // A channel is its title and link together, so two channels may share either value.
            db.execSQL("CREATE TABLE rssfeed_channel ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT,"
                + "link TEXT,"
                + "last_update TEXT,"
                + "UNIQUE (title, link)"
                + ");");

            // has_been_read is declared boolean, which SQLite stores as an integer. _data holds
            // the thumbnail path that openFileHelper reads.
            db.execSQL("CREATE TABLE rssfeed_entry ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "channel_id INTEGER,"
                + "title TEXT,"
                + "description TEXT,"
                + "summary TEXT,"
                + "content TEXT,"
                + "link TEXT,"
                + "pubdate TEXT,"
                + "updated TEXT,"
                + "author TEXT,"
                + "thumb TEXT,"
                + "has_been_read boolean,"
                + "media_link TEXT,"
                + "guid TEXT,"
                + "last_update TEXT,"
                + "_data" + " TEXT"
                + ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            assert newVersion == DATABASE_VERSION;

            // A version outside the known range loses all data: both tables and every thumbnail
            // file go, and the schema is rebuilt at the current version.
            if ((newVersion != DATABASE_VERSION) || (oldVersion <= 0) || (oldVersion > DATABASE_VERSION)) {
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteThumbnails();
                onCreate(db);
                return;
            }

            // The cases fall through on purpose, so each old version applies every later step.
            // From 1, media_link, guid and last_update are added; from 3, only last_update is
            // added.
            switch (oldVersion) {
            case 1:
                try {
                    db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                }
                catch (SQLException e) {
                    // Ignore - field probably already exists...
                }

            case 2:
                try {
                    db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                }
                catch (SQLException e) {
                    // Ignore - field probably already exists...
                }

            case 3:
                try {
                    db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                }
                catch (SQLException e) {
                    // Ignore - field probably already exists...
                }

            case 4:
                break;
            }
        }
    }
}
