/*
 * Keeps an in-memory copy of the device's audio library as read from MediaStore: albums, artists,
 * playlists, all music tracks, and track lists per album, per artist and per playlist. Each
 * request method counts itself into a shared scanning counter, runs its query on a new thread, and
 * refills a list and its id map under their locks. Each such change sits between a pair of native
 * "about to" and "done" callbacks, so native code can keep its views in step. Readers use the
 * count, position and id lookups, which lock the same collections. Playlists can be created,
 * edited in memory and written back with savePlaylist, and clear() cancels running scans and
 * empties everything.
 */
package com.soldelio.meerun;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request methods return at once and do their work on a new thread per call, while every getter
 * locks the collection it reads, so callers may use one instance from several threads.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MusicDatabase
{
    // Number of request threads still running. clear() forces it to zero, so every running worker
    // sees isScanning() as false at its next check and drops its results. clear() also moves on the
    // generation, so the workers it cancelled are not counted off again when they stop.
    private AtomicInteger m_scanningCount = new AtomicInteger(0);
    // Read and written only while holding this object's monitor: in clear(), _startScanning and
    // _stopScanning. Each worker gets the value in _startScanning and hands it back to
    // _stopScanning.
    private int m_scanningGeneration = 0;

    // Albums in MediaStore's default album order. This list's monitor also guards
    // m_albumsAvailable, as albumsAvailable() shows.
    private final ArrayList<AlbumItem> m_albums = new ArrayList<>();
    private final ArrayList<ArtistItem> m_artists = new ArrayList<>();
    private final ArrayList<PlaylistItem> m_playlists = new ArrayList<>();
    // Playlists made by createPlaylist that are in m_playlistMap but not yet in m_playlists.
    // savePlaylist moves one into m_playlists, and removePlaylist drops one from here without any
    // native removal callback.
    private final HashSet<PlaylistItem> m_unsavedPlaylists = new HashSet<>();
    // All tracks whose IS_MUSIC is nonzero, sorted case-insensitively by artist, then album, then
    // by track number.
    private final ArrayList<MusicItem> m_allItems = new ArrayList<>();

    // Each flag becomes true only after a full query has refilled its list, and clear() resets it.
    // A flag is written while the helper holds its list's lock and is read under that same lock.
    private boolean m_albumsAvailable = false,
                    m_artistsAvailable = false,
                    m_playlistsAvailable = false,
                    m_allItemsAvailable = false;

    // Id lookups that mirror the lists above for the findX methods. Each map is cleared and
    // refilled together with its list, except m_playlistMap, which also gets playlists from
    // createPlaylist.
    private final HashMap<Long, ArtistItem> m_artistMap = new HashMap<>();
    private final HashMap<Long, AlbumItem> m_albumMap = new HashMap<>();
    private final HashMap<Long, PlaylistItem> m_playlistMap = new HashMap<>();
    // Filled by every track query (all items, album, artist and playlist) and never cleared except
    // by clear(). This lets addPlaylistItem and removePlaylistItem find any track that has been
    // loaded through any of these paths.
    private final HashMap<Long, MusicItem> m_itemMap = new HashMap<>();

    // Track lists keyed by album, artist or playlist id. A key appears only once a request for
    // that id has finished while scanning was on, or for playlists once addPlaylistItem has
    // created it. The xItemsAvailable methods test exactly this.
    private final HashMap<Long, ArrayList<MusicItem>> m_itemsByAlbum = new HashMap<>();
    private final HashMap<Long, ArrayList<MusicItem>> m_itemsByArtist = new HashMap<>();
    private final HashMap<Long, ArrayList<MusicItem>> m_itemsByPlaylist = new HashMap<>();


    // Supplies the ContentResolver for every query, insert, update and delete.
    private final Activity m_activity;
    // Handed back by getCppId and not otherwise used in this class.
    private final long m_cppId;

    // Runs no query, so every list stays empty and every flag false until a request method is
    // called.
    public MusicDatabase(Activity activity, long cppId)
    {
        super();

        m_activity = activity;
        m_cppId = cppId;
    }

    // Workers check this after their query and again inside the locks, so results are only stored
    // while some request is still counted.
    public final boolean isScanning()
    {
        return m_scanningCount.get() > 0;
    }

    // Takes every collection lock in one fixed order (lists, then id maps, then per-group maps),
    // so no reader or worker sees a half-emptied state. The native about-to-clear and cleared
    // callbacks are sent outside all of these locks.
    public void clear()
    {
        onAboutToBeClearedNative();

        synchronized(m_albums) {
            synchronized(m_artists) {
                synchronized(m_playlists) {
                    synchronized(m_unsavedPlaylists) {
                        synchronized(m_allItems) {

                            synchronized(m_albumMap) {
                                synchronized(m_artistMap) {
                                    synchronized(m_playlistMap) {
                                        synchronized(m_itemMap) {

                                            synchronized(m_itemsByAlbum) {
                                                synchronized(m_itemsByArtist) {
                                                    synchronized(m_itemsByPlaylist) {

                                                        // Zeroing the counter cancels running workers. Their
                                                        // later _stopScanning calls belong to an old generation
                                                        // and leave the counter alone.
                                                        int oldScanningCount;
                                                        // Uses the same monitor as _startScanning and
                                                        // _stopScanning, so moving the generation on and
                                                        // zeroing the count happen as a single step for
                                                        // them.
                                                        synchronized(MusicDatabase.this) {
                                                            m_scanningGeneration++;
                                                            oldScanningCount = m_scanningCount.getAndSet(0);
                                                        }
                                                        // Notifies only if scanning was on, in keeping with
                                                        // the start and stop rule. Example: with two workers
                                                        // running, the old count is 2, one notification goes
                                                        // out here, and both later stops are ignored.
                                                        if(oldScanningCount > 0) onScanningChangedNative();

                                                        m_albums.clear();
                                                        m_artists.clear();
                                                        m_playlists.clear();
                                                        m_unsavedPlaylists.clear();
                                                        m_allItems.clear();

                                                        m_albumMap.clear();
                                                        m_artistMap.clear();
                                                        m_playlistMap.clear();
                                                        m_itemMap.clear();

                                                        m_itemsByAlbum.clear();
                                                        m_itemsByArtist.clear();
                                                        m_itemsByPlaylist.clear();

                                                        // With the flags false, the next requestAlbums or
                                                        // requestAllItems also reloads the artists and
                                                        // albums it depends on.
                                                        m_albumsAvailable = false;
                                                        m_artistsAvailable = false;
                                                        m_playlistsAvailable = false;
                                                        m_allItemsAvailable = false;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        onClearedNative();
    }

    public final long getCppId()
    {
        return m_cppId;
    }

    // The request is counted on the calling thread before the worker starts, so isScanning() is
    // already true when this returns. Artists are loaded first when missing, because album rows
    // are linked to artist ids by artist name.
    public void requestAlbums()
    {
        final int generation = _startScanning();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Fetching albums (thread)...");

                // Runs in the same thread under the same count, so one start and stop notification
                // pair covers both queries.
                if(!artistsAvailable()) {
                    _requestArtistsHelper();
                }

                _requestAlbumsHelper();
                _stopScanning(generation);
            }
        });
        thread.start();
    }
    // Queries every album, then replaces m_albums and m_albumMap in one locked pass. If the query
    // fails or scanning has stopped, the old lists stay as they were and no callbacks are sent.
    private void _requestAlbumsHelper()
    {
        Cursor cursor = null;
        try {
            cursor = m_activity.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    AlbumItem.projection,
                    null,
                    null,
                    MediaStore.Audio.Albums.DEFAULT_SORT_ORDER
            );
            // If query returns a null cursor, getCount throws here, and the catch below turns that
            // into the same cursor-null exit.
            System.out.println("-> done (found " + cursor.getCount() + " items)");
        }
        catch(Throwable t) {
            t.printStackTrace();
            cursor = null;
        }

        if(cursor == null || !isScanning()) {
            if(cursor != null) cursor.close();
            return;
        }

        // Snapshot of artist name to id, taken under m_artists alone, so the album locks are not
        // held while artists are read. When several artists share a name, the one latest in list
        // order wins.
        HashMap<String, Long> artistNameToId = new HashMap<>();
        synchronized (m_artists){
            for(ArtistItem item : m_artists) {
                artistNameToId.put(item.name, item.id);
            }
        }

        if(isScanning()) {
            onAlbumsAboutToBeResetNative();
            synchronized(m_albums) {
                synchronized(m_albumMap) {
                    // Checked again inside the locks because clear() may have run while this
                    // thread waited for them. The native pair is still sent in full even if this
                    // check fails.
                    if (isScanning()) {
                        m_albums.clear();
                        m_albumMap.clear();
                        while (cursor.moveToNext()) {
                            // The column is looked up by name because AlbumItem reads only its
                            // first two columns. An album whose ARTIST text matches no loaded
                            // artist name gets artistId -1.
                            String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
                            Long artistIdObject = artistNameToId.get(artistName);
                            long artistId = artistIdObject == null ? -1 : artistIdObject;
                            AlbumItem item = new AlbumItem(cursor, artistId);
                            m_albums.add(item);
                            m_albumMap.put(item.id, item);
                        }

                        m_albumsAvailable = true;
                    }
                }
            }
            onAlbumsResetNative();
        }
        // Closed only after the rows have been copied, since AlbumItem reads straight from the
        // cursor.
        cursor.close();
    }

    public void requestArtists()
    {
        final int generation = _startScanning();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Fetching artists (thread)...");

                _requestArtistsHelper();
                _stopScanning(generation);
            }
        });
        thread.start();
    }
    // Queries every artist and replaces m_artists and m_artistMap in one locked pass, with the
    // same failure and cancellation exits as the album helper.
    private void _requestArtistsHelper()
    {
        Cursor cursor = null;
        try {
            cursor = m_activity.getContentResolver().query(
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    ArtistItem.projection,
                    null,
                    null,
                    MediaStore.Audio.Artists.DEFAULT_SORT_ORDER
            );
            System.out.println("-> done (found " + cursor.getCount() + " items)");
        }
        catch(Throwable t) {
            t.printStackTrace();
            cursor = null;
        }

        if(cursor == null || !isScanning()) {
            if(cursor != null) cursor.close();
            return;
        }

        // Sent before the locks are taken, and always followed by onArtistsResetNative even if the
        // check inside the locks fails.
        onArtistsAboutToBeResetNative();
        synchronized(m_artists) {
            synchronized(m_artistMap) {
                if(isScanning()) {

                    m_artists.clear();
                    m_artistMap.clear();
                    while (cursor.moveToNext()) {
                        ArtistItem item = new ArtistItem(cursor);
                        m_artists.add(item);
                        m_artistMap.put(item.id, item);
                    }

                    m_artistsAvailable = true;
                }
            }
        }
        onArtistsResetNative();

        cursor.close();
    }

    public void requestPlaylists()
    {
        final int generation = _startScanning();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Fetching playlists (thread)...");

                _requestPlaylistsHelper();
                _stopScanning(generation);
            }
        });
        thread.start();
    }
    // Queries every playlist row and replaces m_playlists and m_playlistMap. Because the map is
    // cleared too, afterwards it holds only what this query returned.
    private void _requestPlaylistsHelper()
    {
        Cursor cursor = null;
        try {
            cursor = m_activity.getContentResolver().query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    PlaylistItem.projection,
                    null,
                    null,
                    MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER
            );
            System.out.println("-> done (found " + cursor.getCount() + " items)");
        }
        catch(Throwable t) {
            t.printStackTrace();
            cursor = null;
        }

        if(cursor == null || !isScanning()) {
            if(cursor != null) cursor.close();
            return;
        }

        onPlaylistsAboutToBeResetNative();
        synchronized(m_playlists) {
            synchronized(m_playlistMap) {
                if(isScanning()) {

                    m_playlists.clear();
                    m_playlistMap.clear();
                    while (cursor.moveToNext()) {
                        PlaylistItem item = new PlaylistItem(cursor);
                        m_playlists.add(item);
                        m_playlistMap.put(item.id, item);
                    }

                    m_playlistsAvailable = true;
                }
            }
        }
        onPlaylistsResetNative();

        cursor.close();
    }

    // Loads artists and then albums first when either is missing, all inside one counted request.
    // A caller therefore sees one scanning start and one stop for up to three queries.
    public void requestAllItems()
    {
        final int generation = _startScanning();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Fetching all items (thread)...");

                if(!artistsAvailable()) {
                    _requestArtistsHelper();
                }
                if(!albumsAvailable()) {
                    _requestAlbumsHelper();
                }

                _requestAllItemsHelper();
                _stopScanning(generation);
            }
        });
        thread.start();
    }
    // Rebuilds m_allItems under its lock and then takes m_itemMap inside it. m_itemMap is added to
    // but not cleared, so entries from album, artist and playlist queries remain.
    private void _requestAllItemsHelper()
    {
        Cursor cursor = null;
        try {
            cursor = m_activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicItem.projection,
                    MediaStore.Audio.Media.IS_MUSIC + "!=0",
                    null,
                    "LOWER(" + MediaStore.Audio.Media.ARTIST + ") ASC, " +
                    "LOWER(" + MediaStore.Audio.Media.ALBUM + ") ASC, " +
                    MediaStore.Audio.Media.TRACK + " ASC"
            );
            System.out.println("-> done (found " + cursor.getCount() + " items)");
        }
        catch(Throwable t) {
            t.printStackTrace();
            cursor = null;
        }

        if(cursor == null || !isScanning()) {
            if(cursor != null) cursor.close();
            return;
        }

        onAllItemsAboutToBeResetNative();
        synchronized (m_allItems) {

            if(isScanning()) {

                m_allItems.clear();
                synchronized (m_itemMap) {

                    while(cursor.moveToNext()) {
                        MusicItem item = new MusicItem(cursor);
                        m_allItems.add(item);
                        m_itemMap.put(item.id, item);
                    }
                }
                m_allItemsAvailable = true;
            }
        }
        onAllItemsResetNative();

        cursor.close();
    }

    public void requestAlbumItems(final long albumId)
    {
        final int generation = _startScanning();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Fetching album items (thread)...");

                _requestAlbumItemsHelper(albumId);
                _stopScanning(generation);
            }
        });
        thread.start();
    }
    // Reads one album's tracks into a fresh list, registering each in m_itemMap, then swaps the
    // list in with a single put. Readers therefore see either the old list or the whole new one.
    private void _requestAlbumItemsHelper(long id)
    {
        final String idStr = Long.toString(id);
        // The id is passed as a bound argument for the "?" in the selection, not spliced into the
        // SQL text.
        final String[] IDLookupCondition = { idStr };

        Cursor cursor = null;
        try {
            cursor = m_activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicItem.projection,
                    MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " +
                    MediaStore.Audio.Media.ALBUM_ID + "=?",
                    IDLookupCondition,
                    MediaStore.Audio.Media.TRACK + " ASC"
            );
            System.out.println("-> done (found " + cursor.getCount() + " items)");
        }
        catch(Throwable t) {
            t.printStackTrace();
            cursor = null;
        }

        if(cursor == null || !isScanning()) {
            if(cursor != null) cursor.close();
            return;
        }

        ArrayList<MusicItem> items = new ArrayList<MusicItem>();

        synchronized (m_itemMap)
        {
            if (isScanning()) {
                while (cursor.moveToNext()) {
                    MusicItem item = new MusicItem(cursor);
                    items.add(item);
                    m_itemMap.put(item.id, item);
                }
            }
        }

        // If scanning stopped while the rows were being read, items stays empty and the put below
        // is skipped, but the native pair is still sent.
        onAlbumItemsAboutToBeResetNative(id);
        synchronized (m_itemsByAlbum) {

            if(isScanning()) {

                // Replaces any earlier list for this album. Per-album lists are emptied only by
                // clear().
                m_itemsByAlbum.put(id, items);
            }
        }
        onAlbumItemsResetNative(id);

        cursor.close();
    }

    public void requestArtistItems(final long id)
    {
        final int generation = _startScanning();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Fetching artist items (thread)...");

                _requestArtistItemsHelper(id);
                _stopScanning(generation);
            }
        });
        thread.start();
    }
    // Same pattern as the album helper, keyed by artist id. The tracks come sorted
    // case-insensitively by album and then by track number.
    private void _requestArtistItemsHelper(long id)
    {
        final String idStr = Long.toString(id);
        final String[] IDLookupCondition = { idStr };

        Cursor cursor = null;
        try {
            cursor = m_activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicItem.projection,
                    MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " +
                    MediaStore.Audio.Media.ARTIST_ID + "=?",
                    IDLookupCondition,
                    "LOWER(" + MediaStore.Audio.Media.ALBUM + ") ASC, " +
                    MediaStore.Audio.Media.TRACK + " ASC"
            );
            System.out.println("-> done (found " + cursor.getCount() + " items)");
        }
        catch(Throwable t) {
            t.printStackTrace();
            cursor = null;
        }

        if(cursor == null || !isScanning()) {
            if(cursor != null) cursor.close();
            return;
        }

        ArrayList<MusicItem> items = new ArrayList<MusicItem>();

        synchronized (m_itemMap)
        {
            if (isScanning()) {
                while (cursor.moveToNext()) {
                    MusicItem item = new MusicItem(cursor);
                    items.add(item);
                    m_itemMap.put(item.id, item);
                }
            }
        }

        onArtistItemsAboutToBeResetNative(id);
        synchronized (m_itemsByArtist) {

            if(isScanning()) {

                m_itemsByArtist.put(id, items);
            }
        }
        onArtistItemsResetNative(id);

        cursor.close();
    }

    public void requestPlaylistItems(final long playlistId)
    {
        final int generation = _startScanning();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Fetching playlist items (thread)...");

                _requestPlaylistItemsHelper(playlistId);
                _stopScanning(generation);
            }
        });
        thread.start();
    }
    // Reads one playlist's member rows in the provider's default member order and stores them
    // under the playlist id. Any in-memory edits made with addPlaylistItem or removePlaylistItem
    // that were not saved are replaced.
    private void _requestPlaylistItemsHelper(long playlistId)
    {
        final String playlistIdStr = Long.toString(playlistId);
        final String[] IDLookupCondition = { playlistIdStr };

        Cursor cursor = null;
        try {
            // This URI addresses the member table of this one playlist, and the selection filters
            // on the same playlist id as well.
            final Uri playlistItemsUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            cursor = m_activity.getContentResolver().query(
                    playlistItemsUri,
                    MusicItem.projection,
                    MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " +
                    MediaStore.Audio.Playlists.Members.PLAYLIST_ID + "=?",
                    IDLookupCondition,
                    MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER
            );
            System.out.println("-> done (found " + cursor.getCount() + " items)");
        }
        catch(Throwable t) {
            t.printStackTrace();
            cursor = null;
        }

        if(cursor == null || !isScanning()) {
            if(cursor != null) cursor.close();
            return;
        }

        ArrayList<MusicItem> items = new ArrayList<MusicItem>();

        synchronized (m_itemMap)
        {
            if (isScanning()) {
                while (cursor.moveToNext()) {
                    MusicItem item = new MusicItem(cursor);
                    items.add(item);
                    m_itemMap.put(item.id, item);
                }
            }
        }

        onPlaylistItemsAboutToBeResetNative(playlistId);
        synchronized (m_itemsByPlaylist) {

            if(isScanning()) {

                m_itemsByPlaylist.put(playlistId, items);
            }
        }
        onPlaylistItemsResetNative(playlistId);

        cursor.close();
    }

    // Only the change from 0 to 1 notifies. Example: three overlapping requests give one
    // notification at the first start and one at the last stop. Returns the generation that the
    // worker passes to _stopScanning.
    private final synchronized int _startScanning()
    {
        // getAndIncrement returns the value before the increment, so 0 means this is the only
        // request now counted.
        if(m_scanningCount.getAndIncrement() == 0) {
            onScanningChangedNative();
        }
        // Read under the same monitor that clear() uses to move it on, so the worker gets the
        // generation its count was added to.
        return m_scanningGeneration;
    }
    private final synchronized void _stopScanning(int generation)
    {
        // clear() already took a worker of an older generation off the count, which may now be
        // that of newer workers, so within a generation the count never goes below 0.
        if(generation != m_scanningGeneration) {
            return;
        }
        // Example: going from 2 to 1 sends nothing, while going from 1 to 0 sends the stop
        // notification.
        final int newCount = m_scanningCount.decrementAndGet();
        if(newCount == 0) {
            onScanningChangedNative();
        }
    }

    // Each flag is read under the lock its helper held when setting it, so a true result means the
    // list is fully filled.
    public final boolean albumsAvailable()
    {
        synchronized (m_albums) { return m_albumsAvailable; }
    }
    public final boolean artistsAvailable()
    {
        synchronized (m_artists) { return m_artistsAvailable; }
    }
    public final boolean playlistsAvailable()
    {
        synchronized (m_playlists) { return m_playlistsAvailable; }
    }
    public final boolean allItemsAvailable()
    {
        synchronized (m_allItems) { return m_allItemsAvailable; }
    }
    // True once a request for this id has stored a list, even an empty one, when the album has no
    // music tracks.
    public final boolean albumItemsAvailable(long id)
    {
        synchronized (m_itemsByAlbum) { return m_itemsByAlbum.containsKey(id); }
    }
    public final boolean artistItemsAvailable(long id)
    {
        synchronized (m_itemsByArtist) { return m_itemsByArtist.containsKey(id); }
    }
    // Also true after addPlaylistItem has created a list for this id, even if no query has run for
    // it.
    public final boolean playlistItemsAvailable(long id)
    {
        synchronized (m_itemsByPlaylist) { return m_itemsByPlaylist.containsKey(id); }
    }

    public final int albumCount()
    {
        synchronized (m_albums) { return m_albums.size(); }
    }
    public final int artistCount()
    {
        synchronized (m_artists) { return m_artists.size(); }
    }
    public final int playlistCount()
    {
        synchronized (m_playlists) { return m_playlists.size(); }
    }
    public final int itemCount()
    {
        synchronized (m_allItems) { return m_allItems.size(); }
    }
    // An id never requested gives 0, the same as an album with no tracks. Use albumItemsAvailable
    // to tell the two apart.
    public final int albumItemCount(long id)
    {
        synchronized(m_itemsByAlbum)
        {
            ArrayList<MusicItem> items = m_itemsByAlbum.get(id);
            return items == null ? 0 : items.size();
        }
    }
    public final int artistItemCount(long id)
    {
        synchronized(m_itemsByArtist)
        {
            ArrayList<MusicItem> items = m_itemsByArtist.get(id);
            return items == null ? 0 : items.size();
        }
    }
    public final int playlistItemCount(long id)
    {
        synchronized(m_itemsByPlaylist)
        {
            ArrayList<MusicItem> items = m_itemsByPlaylist.get(id);
            return items == null ? 0 : items.size();
        }
    }

    // pos must not be negative. A position past the end gives null, but a negative one reaches
    // ArrayList.get, which throws IndexOutOfBoundsException.
    public final AlbumItem albumAt(int pos)
    {
        synchronized(m_albums) {
            return pos >= m_albums.size() ? null : m_albums.get(pos);
        }
    }
    // Null when the id is unknown or albums have not been loaded.
    public final AlbumItem findAlbum(long id)
    {
        synchronized(m_albumMap) {
            return m_albumMap.get(id);
        }
    }

    public final ArtistItem artistAt(int pos)
    {
        synchronized(m_artists) {
            return pos >= m_artists.size() ? null : m_artists.get(pos);
        }
    }
    public final ArtistItem findArtist(long id)
    {
        synchronized(m_artistMap) {
            return m_artistMap.get(id);
        }
    }

    public final PlaylistItem playlistAt(int pos)
    {
        synchronized(m_playlists) {
            return pos >= m_playlists.size() ? null : m_playlists.get(pos);
        }
    }
    public final PlaylistItem findPlaylist(long id)
    {
        synchronized(m_playlistMap) {
            return m_playlistMap.get(id);
        }
    }

    public final MusicItem itemAt(int pos)
    {
        synchronized(m_allItems) {
            return pos >= m_allItems.size() ? null : m_allItems.get(pos);
        }
    }


    // Null when this album's list has not been loaded or pos is past its end. The same
    // negative-position rule as albumAt applies.
    public final MusicItem albumItemAt(long id, int pos)
    {
        synchronized(m_itemsByAlbum)
        {
            ArrayList<MusicItem> items = m_itemsByAlbum.get(id);
            return items == null || pos >= items.size() ? null : items.get(pos);
        }
    }
    public final MusicItem artistItemAt(long id, int pos)
    {
        synchronized(m_itemsByArtist)
        {
            ArrayList<MusicItem> items = m_itemsByArtist.get(id);
            return items == null || pos >= items.size() ? null : items.get(pos);
        }
    }
    public final MusicItem playlistItemAt(long id, int pos)
    {
        synchronized(m_itemsByPlaylist)
        {
            ArrayList<MusicItem> items = m_itemsByPlaylist.get(id);
            return items == null || pos >= items.size() ? null : items.get(pos);
        }
    }


    // Scans the list in order and returns the position of the first matching id, or -1. Example:
    // ids [7, 3, 9] and id 3 give 1.
    public final int indexOfAlbum(long id)
    {
        int out = 0;
        synchronized(m_albums) {
            for(AlbumItem item : m_albums) {
                if(item.id == id) {
                    return out;
                }
                out++;
            }
        }
        return -1;
    }
    public final int indexOfArtist(long id)
    {
        int out = 0;
        synchronized(m_artists) {
            for(ArtistItem item : m_artists) {
                if(item.id == id) {
                    return out;
                }
                out++;
            }
        }
        return -1;
    }
    public final int indexOfPlaylist(long id)
    {
        int out = 0;
        synchronized(m_playlists) {
            for(PlaylistItem item : m_playlists) {
                if(item.id == id) {
                    return out;
                }
                out++;
            }
        }
        return -1;
    }

    // Inserts a playlist row under a name not yet in use and reads that row back into a
    // PlaylistItem. The item is kept only in m_unsavedPlaylists and m_playlistMap, and joins
    // m_playlists on its first savePlaylist. Returns the new id, or -1 when the name search, the
    // insert or the read-back fails.
    public long createPlaylist(String name_)
    {
        PlaylistItem item = null;

        try {
            // A name already in use gets underscores appended. Example: "Mix" becomes "Mix_" if
            // "Mix" exists.
            String name = _findFreePlaylistName(name_);
            if(name == null) { return -1; }

            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Audio.Playlists.NAME, name);
            values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());

            Uri playlistUri = m_activity.getContentResolver().insert(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values);
            if(playlistUri == null) {
                return -1;
            }

            Cursor cursor = m_activity.getContentResolver().query(playlistUri, null, null, null, null);
            // Only a read-back of exactly one row builds the item. Any other result leaves item
            // null, so the method returns -1.
            if(cursor.getCount() == 1)
            {
                cursor.moveToFirst();
                item = new PlaylistItem(cursor);
            }
            cursor.close();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }

        if(item == null) {
            return -1;
        }
        else
        {
            synchronized(m_unsavedPlaylists) {
                m_unsavedPlaylists.add(item);
            }
            synchronized(m_playlistMap) {
                m_playlistMap.put(item.id, item);
            }

            System.out.println("JAVA - Playlist created: ID = " + item.id);
            return item.id;
        }
    }

    // Checks only the in-memory list, unsaved edits included. A playlist with no list here reports
    // false.
    public boolean playlistContains(long playlistId, long itemId)
    {
        synchronized(m_itemsByPlaylist) {

            ArrayList<MusicItem> playlistItems = m_itemsByPlaylist.get(playlistId);
            if( playlistItems != null) {
                for(MusicItem otherItem : playlistItems) {
                    if(otherItem.id == itemId) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // Appends a track, found by id in m_itemMap, to a playlist's in-memory list. Nothing reaches
    // MediaStore until savePlaylist. Negative ids are ignored, and a track added twice appears
    // twice.
    public void addPlaylistItem(long playlistId, long itemId)
    {
        if(playlistId < 0 || itemId < 0) {
            return;
        }

        ArrayList<MusicItem> playlistItems;
        synchronized(m_itemsByPlaylist) {
            // The empty list is created before the track is looked up, so an unknown track still
            // leaves this playlist reported as available with 0 items.
            playlistItems = m_itemsByPlaylist.get(playlistId);
            if(playlistItems == null) {
                playlistItems = new ArrayList<MusicItem>();
                m_itemsByPlaylist.put(playlistId, playlistItems);
            }
        }

        MusicItem musicItem;
        synchronized(m_itemMap) {
            musicItem = m_itemMap.get(itemId);
        }

        if(musicItem == null)
        {
            System.out.println("Cannot add a non-existing item to a playlist!");
        }
        else
        {
            // The insert position is the old size, so the native calls name one new row. Example:
            // a list of 4 gives start and end 4.
            int insertPos = playlistItems.size();
            onPlaylistItemsAboutToBeInsertedNative(playlistId, insertPos, insertPos);
            synchronized(m_itemsByPlaylist) {
                playlistItems.add(musicItem);
            }
            onPlaylistItemsInsertedNative(playlistId, insertPos, insertPos);

            System.out.println("JAVA - Playlist item added: ID = " + itemId);
        }
    }

    // Removes the first occurrence of a track from a playlist's in-memory list, between the native
    // remove callbacks. Nothing is written to MediaStore until savePlaylist.
    public void removePlaylistItem(long playlistId, long itemId)
    {
        if(playlistId < 0 || itemId < 0) {
            return;
        }

        ArrayList<MusicItem> playlistItems;
        synchronized(m_itemsByPlaylist) {
            playlistItems = m_itemsByPlaylist.get(playlistId);
        }

        if(playlistItems == null)
        {
            System.out.println("Cannot add an item to a non-existing playlist!");
        }
        else
        {
            MusicItem musicItem;
            synchronized(m_itemMap) {
                musicItem = m_itemMap.get(itemId);
            }

            if(musicItem == null)
            {
                System.out.println("Cannot add a non-existing item to a playlist!");
            }
            else
            {
                // MusicItem does not override equals, so indexOf matches by identity. The track is
                // found only if the list holds the very object that m_itemMap now stores for
                // itemId.
                int removePos = playlistItems.indexOf(musicItem);
                if(removePos >= 0) {
                    onPlaylistItemsAboutToBeRemovedNative(playlistId, removePos, removePos);
                    synchronized(m_itemsByPlaylist) {
                        playlistItems.remove(removePos);
                    }
                    onPlaylistItemsRemovedNative(playlistId, removePos, removePos);
                }
            }
        }
    }

    // Saves without renaming.
    public boolean savePlaylist(long playlistId) {
        return savePlaylist(playlistId, "");
    }
    // Writes a playlist back to MediaStore. An unsaved playlist is moved into m_playlists; the row
    // is optionally renamed to a free name and its modified date updated; then its member rows are
    // rewritten from the in-memory list. Any failure, including an exception, returns false.
    public boolean savePlaylist(long playlistId, String newName)
    {

        try {
            PlaylistItem item;
            synchronized(m_playlistMap) {
                item = m_playlistMap.get(playlistId);
            }
            if(item == null) {
                System.out.println("Cannot save a non-existing playlist!");
                return false;
            }

            boolean isUnsaved;
            synchronized(m_unsavedPlaylists) {
                // remove reports whether the item was there, so saving the same playlist again
                // does not insert it into m_playlists a second time.
                isUnsaved = m_unsavedPlaylists.remove(item);
            }

            System.out.println("WAS UNSAVED ? -> " + isUnsaved);
            if(isUnsaved) {
                // A newly saved playlist goes to the top of the list, so the native insert covers
                // row 0 alone.
                int insertPos = 0;
                onPlaylistsAboutToBeInsertedNative(insertPos, insertPos);
                synchronized(m_playlists) {
                    m_playlists.add(insertPos, item);
                }
                onPlaylistsInsertedNative(insertPos, insertPos);
            }

            boolean renaming = false;
            String name = null;
            // A null, empty or unchanged name means no rename, and only the modified date is
            // updated.
            if(newName != null && !newName.isEmpty() && !newName.equals(item.name))
            {
                renaming = true;
                name = _findFreePlaylistName(newName);
                if(name == null) return false;
            }

            ContentValues values = new ContentValues(renaming ? 2 : 1);
            if(renaming) {
                name = _findFreePlaylistName(name); // a secondary test is necessary
                values.put(MediaStore.Audio.Playlists.NAME, name);
            }
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());

            String playlistIdStr = Long.toString(playlistId);
            String[] IDLookupCondition = { playlistIdStr };

            // Matches the playlist row by _ID. If no row changes, false is returned before the
            // cached name or the members are touched.
            int rowsChanged = m_activity.getContentResolver().update(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.MediaColumns._ID + "=?",
                    IDLookupCondition
            );

            if(rowsChanged <= 0)
            {
                return false;
            }
            // The cached name changes only after the provider has accepted the update.
            if(renaming) {
                item.name = name;
            }

            // Update playlist items
            if(!_savePlaylistMembers(playlistId))
            {
                return false;
            }

            return true;
        }
        catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    // Replaces all member rows of the playlist with the current in-memory list. It deletes every
    // row for the playlist, then inserts one row per track with PLAY_ORDER counting up from 1 in
    // list order. A playlist with no in-memory list ends up with no members.
    @SuppressWarnings("WrongConstant")
    private boolean _savePlaylistMembers(long playlistId)
    {
        ContentProviderClient client = null;
        try {
            final Uri playlistItemsUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            if (playlistItemsUri == null) {
                return false;
            }
            final ContentResolver contentResolver = m_activity.getContentResolver();
            if (contentResolver == null) {
                return false;
            }

            // Released on both the success path and the exception path below.
            client = contentResolver.acquireContentProviderClient(playlistItemsUri);
            if(client == null) {
                return false;
            }

            // Remove
            final String playlistIdStr = Long.toString(playlistId);
            final String[] IDLookupCondition = { playlistIdStr };
            contentResolver.delete(
                    playlistItemsUri,
                    MediaStore.Audio.Playlists.Members.PLAYLIST_ID + "=?",
                    IDLookupCondition
            );

            // Add
            {
                // Example: in-memory tracks [A, B, C] are written with play orders 1, 2 and 3.
                int playOrder = 1;

                ArrayList<MusicItem> playlistItems;
                // The lock is held across all inserts, so addPlaylistItem and removePlaylistItem
                // cannot change the list while it is being written.
                synchronized (m_itemsByPlaylist) {
                    playlistItems = m_itemsByPlaylist.get(playlistId);

                    if (playlistItems != null && !playlistItems.isEmpty()) {
                        for (MusicItem item : playlistItems) {

                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
                            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, item.id);
                            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
                            contentResolver.insert(playlistItemsUri, values);

                            ++playOrder;
                        }
                    }
                }
            }

            client.release();
            return true;
        }
        catch(Throwable t) {
            t.printStackTrace();
            if(client != null) client.release();
            return false;
        }
    }

    // Deletes the playlist row from MediaStore first, then drops the playlist from memory. An
    // unsaved playlist is only taken out of m_unsavedPlaylists, with no native callback, since it
    // never appeared in m_playlists. A saved one is removed from m_playlists between the native
    // remove callbacks. Its track list in m_itemsByPlaylist is left in place.
    public void removePlaylist(long playlistId)
    {
        try {
            String playlistIdStr = Long.toString(playlistId);
            String[] IDLookupCondition = { playlistIdStr };

            m_activity.getContentResolver().delete(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Playlists._ID + "=?",
                    IDLookupCondition
            );

            PlaylistItem item;
            synchronized(m_playlistMap) {
                item = m_playlistMap.remove(playlistId);
            }

            if(item == null)
            {
                System.out.println("Cannot remove a non-existing playlist!");
            }
            else
            {
                synchronized(m_unsavedPlaylists) {
                    if(m_unsavedPlaylists.remove(item))
                    {
                        return;
                    }
                }

                int removePos = m_playlists.indexOf(item);
                if(removePos >= 0) {
                    onPlaylistsAboutToBeRemovedNative(removePos, removePos);
                    synchronized(m_playlists) {
                        m_playlists.remove(removePos);
                    }
                    onPlaylistsRemovedNative(removePos, removePos);
                }
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    // Looks for a playlist with this exact name and appends one underscore for each clash until no
    // row matches. Example: with "Mix" and "Mix_" taken, "Mix" gives "Mix__". Returns null if a
    // query returns no cursor.
    private final String _findFreePlaylistName(String name_)
    {
        String name = name_;
        String[] cols = { MediaStore.Audio.Playlists._ID };

        while(true) {
            String[] selectionArg = { name };
            Cursor cursor = m_activity.getContentResolver().query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    cols,
                    MediaStore.Audio.Playlists.NAME + "=?",
                    selectionArg,
                    null
            );

            if(cursor == null) {
                return null;
            }

            boolean nameExists = cursor.getCount() > 0;
            cursor.close();
            if (!nameExists) {
                return name;
            }

            name += "_";
        }
    }

    // One album row. The constructor reads the first two projection columns by position, so their
    // order must match. The third column is read by name in the album helper, and artistId comes
    // from the caller.
    public static class AlbumItem
    {
        public final static String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST
        };

        public final long id;
        public final String name;
        public final long artistId;

        AlbumItem(Cursor cursor, long aArtistId)
        {
            super();

            id = cursor.getInt(0);
            name = cursor.getString(1);
            artistId = aArtistId;
        }
    }
    // One artist row, read by position from the first two projection columns.
    public static class ArtistItem
    {
        public final static String[] projection = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST
        };

        public final long id;
        public final String name;

        ArtistItem(Cursor cursor)
        {
            super();

            id = cursor.getInt(0);
            name = cursor.getString(1);
        }
    }
    // One playlist row, read by position in projection order: _ID, DATA, NAME.
    public static class PlaylistItem
    {
        public final static String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Playlists.NAME
        };

        public final long id;
        public final String path;
        // Not final: savePlaylist renames it.
        public String name;

        PlaylistItem(Cursor cursor)
        {
            super();
            id = cursor.getInt(0);
            path = cursor.getString(1);
            name = cursor.getString(2);
        }

        /**
         * Builds an item without a query, with an empty path.
         */
        PlaylistItem(long id_, String name_)
        {
            super();
            id = id_;
            path = "";
            name = name_;
        }
    }
    // One track row. The constructor reads all five projection columns by position, so the
    // projection order and the constructor must change together.
    public static class MusicItem
    {
        public final static String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM_ID
        };

        public final long id;
        public final String path;
        public final String title;
        public final long artistId;
        public final long albumId;

        MusicItem(Cursor cursor)
        {
            super();

            id = cursor.getInt(0);
            path = cursor.getString(1);
            title = cursor.getString(2);
            artistId = cursor.getInt(3);
            albumId = cursor.getInt(4);
        }
    }



    //NATIVE CALLBACKS
    public native void onAboutToBeClearedNative();
    // Native counterpart of onAboutToBeClearedNative. clear() calls that one before taking any
    // lock and this one after releasing them all.
    public native void onClearedNative();

    // Called when the count goes from 0 to 1 on the requesting thread, when it goes from 1 to 0 on
    // a worker thread, and from clear() when it cancels running workers.
    public native void onScanningChangedNative();

    // Each about-to and reset pair wraps the wholesale replacement of one list. Both calls are
    // made on the worker thread, outside that list's lock.
    public native void onAlbumsAboutToBeResetNative();
    public native void onAlbumsResetNative();
    public native void onArtistsAboutToBeResetNative();
    public native void onArtistsResetNative();
    public native void onPlaylistsAboutToBeResetNative();
    public native void onPlaylistsResetNative();
    public native void onAllItemsAboutToBeResetNative();
    public native void onAllItemsResetNative();
    // The per-group pairs carry the album, artist or playlist id whose track list is being
    // replaced.
    public native void onAlbumItemsAboutToBeResetNative(long id);
    public native void onAlbumItemsResetNative(long id);
    public native void onArtistItemsAboutToBeResetNative(long id);
    public native void onArtistItemsResetNative(long id);
    public native void onPlaylistItemsAboutToBeResetNative(long playlistId);
    public native void onPlaylistItemsResetNative(long playlistId);

    // Every call in this class passes start equal to end, naming a single row.
    public native void onPlaylistsAboutToBeInsertedNative(int start, int end);
    public native void onPlaylistsInsertedNative(int start, int end);
    public native void onPlaylistItemsAboutToBeInsertedNative(long playlistId, int start, int end);
    public native void onPlaylistItemsInsertedNative(long playlistId, int start, int end);

    // The positions passed are those the row held before it was removed.
    public native void onPlaylistsAboutToBeRemovedNative(int start, int end);
    public native void onPlaylistsRemovedNative(int start, int end);
    public native void onPlaylistItemsAboutToBeRemovedNative(long playlistId, int start, int end);
    public native void onPlaylistItemsRemovedNative(long playlistId, int start, int end);

}
