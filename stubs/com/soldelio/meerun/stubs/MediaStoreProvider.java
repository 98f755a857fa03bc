/*
 * Serves the track, artist, album, playlist and playlist-member URIs of the media authority from
 * an in-memory SQLite database. Artist and album rows are views over the tracks. When a track is
 * inserted, its artist and album ids are reused by name or taken as the next free number. Deleting
 * playlists also drops their members.
 */
package com.soldelio.meerun.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for Android's media provider (authority "media"), which is a host program that
 * Robolectric does not have. It keeps tracks, playlists and playlist members in Android's own
 * SQLite and serves just the URIs and columns that MusicDatabase uses. As on a device, artists and
 * albums come from the tracks. Register it with Robolectric.setupContentProvider(
 * MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider
{
    private static final int ARTISTS = 1, ALBUMS = 2, MEDIA = 3, PLAYLISTS = 4, PLAYLIST = 5, MEMBERS = 6;
    private static final UriMatcher s_matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        s_matcher.addURI("media", "external/audio/artists", ARTISTS);
        s_matcher.addURI("media", "external/audio/albums", ALBUMS);
        s_matcher.addURI("media", "external/audio/media", MEDIA);
        s_matcher.addURI("media", "external/audio/playlists", PLAYLISTS);
        s_matcher.addURI("media", "external/audio/playlists/#", PLAYLIST);
        s_matcher.addURI("media", "external/audio/playlists/#/members", MEMBERS);
    }

    private SQLiteOpenHelper m_helper;

    @Override
    public boolean onCreate()
    {
        // In memory: the library lives as long as the provider.
        m_helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                        + " artist TEXT, album TEXT, artist_id INTEGER, album_id INTEGER, track INTEGER,"
                        + " is_music INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, LOWER(artist) AS artist_key"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, LOWER(album) AS album_key, artist"
                        + " FROM audio GROUP BY album_id");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                // A member row shows its track, whose _id it gives.
                db.execSQL("CREATE VIEW members AS SELECT audio.*, playlist_members._id AS member_id, playlist_id,"
                        + " audio_id, play_order FROM playlist_members JOIN audio ON audio._id = audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String table;
        switch (s_matcher.match(uri)) {
            case ARTISTS: table = "artists"; break;
            case ALBUMS: table = "albums"; break;
            case MEDIA: table = "audio"; break;
            case PLAYLISTS: table = "playlists"; break;
            case PLAYLIST:
                table = "playlists";
                selection = DatabaseUtils.concatenateWhere("_id=?", selection);
                selectionArgs = withId(uri, selectionArgs);
                break;
            case MEMBERS:
                table = "members";
                selection = DatabaseUtils.concatenateWhere("playlist_id=?", selection);
                selectionArgs = withId(uri, selectionArgs);
                break;
            default: return null;
        }
        return m_helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = m_helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        String table;
        switch (s_matcher.match(uri)) {
            case MEDIA:
                table = "audio";
                row.put("artist_id", idFor(db, "artist_id", "artist", row.getAsString("artist")));
                row.put("album_id", idFor(db, "album_id", "album", row.getAsString("album")));
                break;
            case PLAYLISTS: table = "playlists"; break;
            case MEMBERS:
                table = "playlist_members";
                row.put("playlist_id", playlistId(uri));
                break;
            default: return null;
        }
        long id = db.insert(table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Only the playlists URI can be updated here; any other URI changes nothing and returns 0,
        // whereas Android's media provider also updates tracks.
        if (s_matcher.match(uri) != PLAYLISTS) {
            return 0;
        }
        return m_helper.getWritableDatabase().update("playlists", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = m_helper.getWritableDatabase();
        switch (s_matcher.match(uri)) {
            case PLAYLISTS:
                int count = db.delete("playlists", selection, selectionArgs);
                db.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
                return count;
            case MEMBERS:
                return db.delete("playlist_members", DatabaseUtils.concatenateWhere("playlist_id=?", selection),
                        withId(uri, selectionArgs));
            default: return 0;
        }
    }

    @Override
    public String getType(Uri uri)
    {
        // Always null in this stub, where Android's media provider returns a MIME type for its
        // URIs.
        return null;
    }

    // The playlist id of external/audio/playlists/<id>[/members].
    private static String playlistId(Uri uri)
    {
        return uri.getPathSegments().get(3);
    }

    // The playlist id, put before the caller's selection arguments.
    private static String[] withId(Uri uri, String[] selectionArgs)
    {
        String[] id = { playlistId(uri) };
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    // The id that tracks with this name already have, or the next free one.
    private static long idFor(SQLiteDatabase db, String idColumn, String nameColumn, String name)
    {
        return DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT " + idColumn + " FROM audio WHERE IFNULL("
                + nameColumn + ", '') = ? LIMIT 1), (SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio))",
                new String[] { name == null ? "" : name });
    }
}
