package com.soldelio.meerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import com.soldelio.meerun.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicDatabaseTest
{
    private final MediaStoreProvider m_provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    private final Activity m_activity = Robolectric.buildActivity(MeeRunActivity.class).setup().get();
    private final ContentResolver m_resolver = m_activity.getContentResolver();
    private final List<String> m_log = Collections.synchronizedList(new ArrayList<String>());
    private final long m_alpha = track("Alpha", "The Beatles", "Abbey Road", 2, 1);
    private final long m_beta = track("Beta", "The Beatles", "Abbey Road", 1, 1);
    private final long m_gamma = track("Gamma", "ABBA", "Gold", 1, 1);
    private final long m_noise = track("Noise", "ABBA", "Gold", 2, 0); // not music: no request lists it
    private Runnable m_onArtistsAboutToBeReset = null;

    private final MusicDatabase m_db = new MusicDatabase(m_activity, 9) {
        @Override public void onAboutToBeClearedNative() { m_log.add("clearing"); }
        @Override public void onClearedNative() { m_log.add("cleared"); }
        @Override public void onScanningChangedNative() { m_log.add("scanning " + isScanning()); }
        @Override public void onAlbumsAboutToBeResetNative() { m_log.add("albums about"); }
        @Override public void onAlbumsResetNative() { m_log.add("albums reset"); }
        @Override public void onArtistsAboutToBeResetNative() {
            m_log.add("artists about");
            if (m_onArtistsAboutToBeReset != null) m_onArtistsAboutToBeReset.run();
        }
        @Override public void onArtistsResetNative() { m_log.add("artists reset"); }
        @Override public void onPlaylistsAboutToBeResetNative() { m_log.add("playlists about"); }
        @Override public void onPlaylistsResetNative() { m_log.add("playlists reset"); }
        @Override public void onAllItemsAboutToBeResetNative() { m_log.add("items about"); }
        @Override public void onAllItemsResetNative() { m_log.add("items reset"); }
        @Override public void onAlbumItemsAboutToBeResetNative(long id) { m_log.add("album about " + id); }
        @Override public void onAlbumItemsResetNative(long id) { m_log.add("album reset " + id); }
        @Override public void onArtistItemsAboutToBeResetNative(long id) { m_log.add("artist about " + id); }
        @Override public void onArtistItemsResetNative(long id) { m_log.add("artist reset " + id); }
        @Override public void onPlaylistItemsAboutToBeResetNative(long id) { m_log.add("playlist about " + id); }
        @Override public void onPlaylistItemsResetNative(long id) { m_log.add("playlist reset " + id); }
        @Override public void onPlaylistsAboutToBeInsertedNative(int start, int end) { m_log.add("playlists insert " + start + "-" + end); }
        @Override public void onPlaylistsInsertedNative(int start, int end) { m_log.add("playlists inserted"); }
        @Override public void onPlaylistItemsAboutToBeInsertedNative(long id, int start, int end) { m_log.add("insert " + start + "-" + end); }
        @Override public void onPlaylistItemsInsertedNative(long id, int start, int end) { m_log.add("inserted"); }
        @Override public void onPlaylistsAboutToBeRemovedNative(int start, int end) { m_log.add("playlists remove " + start + "-" + end); }
        @Override public void onPlaylistsRemovedNative(int start, int end) { m_log.add("playlists removed"); }
        @Override public void onPlaylistItemsAboutToBeRemovedNative(long id, int start, int end) { m_log.add("remove " + start + "-" + end); }
        @Override public void onPlaylistItemsRemovedNative(long id, int start, int end) { m_log.add("removed"); }
    };

    private long track(String title, String artist, String album, int number, int isMusic)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.TRACK, number);
        values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        values.put(MediaStore.MediaColumns.DATA, "/sdcard/Music/" + title + ".mp3");
        return Long.parseLong(m_resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
    }

    // Runs one request and returns the callbacks it made, once its worker has finished.
    private List<String> request(Runnable request) throws InterruptedException
    {
        m_log.clear();
        request.run();
        await("scanning false");
        return new ArrayList<>(m_log);
    }

    // Waits for a callback that a worker thread makes.
    private void await(String callback) throws InterruptedException
    {
        for (int i = 0; i < 500 && !m_log.contains(callback); i++) {
            Thread.sleep(10);
        }
    }

    private List<String> titles(int count, java.util.function.IntFunction<MusicDatabase.MusicItem> itemAt)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) titles.add(itemAt.apply(i).title);
        return titles;
    }

    @Test
    public void requestsReadTheLibraryAndReportTheirResets() throws Exception
    {
        assertEquals(Arrays.asList("scanning true", "artists about", "artists reset", "scanning false"), request(m_db::requestArtists));
        assertEquals(2, m_db.artistCount());
        assertEquals("ABBA", m_db.artistAt(0).name);
        long beatles = m_db.artistAt(1).id;
        assertEquals("The Beatles", m_db.findArtist(beatles).name);
        assertEquals(1, m_db.indexOfArtist(beatles));
        assertEquals(-1, m_db.indexOfArtist(77));
        assertEquals(null, m_db.artistAt(2));

        assertEquals(Arrays.asList("scanning true", "albums about", "albums reset", "scanning false"), request(m_db::requestAlbums));
        MusicDatabase.AlbumItem abbeyRoad = m_db.albumAt(0);
        assertEquals("Abbey Road", abbeyRoad.name);
        assertEquals(beatles, abbeyRoad.artistId);
        assertEquals("Gold", m_db.findAlbum(m_db.albumAt(1).id).name);
        assertEquals(1, m_db.indexOfAlbum(m_db.albumAt(1).id));

        assertEquals(Arrays.asList("scanning true", "items about", "items reset", "scanning false"), request(m_db::requestAllItems));
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), titles(m_db.itemCount(), m_db::itemAt));
        assertTrue(m_db.allItemsAvailable());

        assertFalse(m_db.albumItemsAvailable(abbeyRoad.id));
        assertEquals(Arrays.asList("scanning true", "album about " + abbeyRoad.id, "album reset " + abbeyRoad.id, "scanning false"),
                request(() -> m_db.requestAlbumItems(abbeyRoad.id)));
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(m_db.albumItemCount(abbeyRoad.id), i -> m_db.albumItemAt(abbeyRoad.id, i)));

        long abba = m_db.artistAt(0).id;
        assertEquals(Arrays.asList("scanning true", "artist about " + abba, "artist reset " + abba, "scanning false"),
                request(() -> m_db.requestArtistItems(abba)));
        assertEquals(Arrays.asList("Gamma"), titles(m_db.artistItemCount(abba), i -> m_db.artistItemAt(abba, i)));
    }

    @Test
    public void playlistIsEditedSavedRenamedReloadedAndRemoved() throws Exception
    {
        request(m_db::requestAllItems);
        long id = m_db.createPlaylist("Run");
        long other = m_db.createPlaylist("Run");
        assertEquals("Run_", m_db.findPlaylist(other).name);
        assertEquals(0, m_db.playlistCount());

        m_log.clear();
        m_db.addPlaylistItem(id, m_gamma);
        m_db.addPlaylistItem(id, m_alpha);
        m_db.addPlaylistItem(id, 4242); // never loaded
        m_db.addPlaylistItem(id, -1);
        m_db.addPlaylistItem(id, m_beta);
        assertEquals(Arrays.asList("insert 0-0", "inserted", "insert 1-1", "inserted", "insert 2-2", "inserted"), m_log);
        assertTrue(m_db.playlistContains(id, m_alpha));
        assertEquals(3, m_db.playlistItemCount(id));

        m_log.clear();
        assertTrue(m_db.savePlaylist(id));
        m_db.removePlaylistItem(id, m_gamma);
        assertFalse(m_db.playlistContains(id, m_gamma));
        assertTrue(m_db.savePlaylist(id, "Morning"));
        assertEquals("Morning", m_db.findPlaylist(id).name);
        assertEquals(Arrays.asList("playlists insert 0-0", "playlists inserted", "remove 0-0", "removed"), m_log);
        assertEquals(1, m_db.playlistCount());

        m_db.clear();
        request(m_db::requestPlaylists);
        assertEquals("Morning", m_db.playlistAt(0).name);
        assertEquals("Run_", m_db.playlistAt(1).name);
        request(m_db::requestAllItems);
        assertEquals(Arrays.asList("scanning true", "playlist about " + id, "playlist reset " + id, "scanning false"),
                request(() -> m_db.requestPlaylistItems(id)));
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(m_db.playlistItemCount(id), i -> m_db.playlistItemAt(id, i)));

        m_log.clear();
        m_db.removePlaylist(id);
        assertEquals(Arrays.asList("playlists remove 0-0", "playlists removed"), m_log);
        assertEquals(-1, m_db.indexOfPlaylist(id));
        try (Cursor rows = m_resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        try (Cursor members = m_resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null, null, null)) {
            assertEquals(0, members.getCount());
        }
    }

    @Test
    public void clearWhileARequestRunsDropsItsResult() throws Exception
    {
        m_onArtistsAboutToBeReset = m_db::clear;
        request(m_db::requestArtists);
        await("artists reset");
        assertEquals(Arrays.asList("scanning true", "artists about", "clearing", "scanning false", "cleared", "artists reset"), m_log);
        assertFalse(m_db.artistsAvailable());
        assertEquals(0, m_db.artistCount());
        assertFalse(m_db.isScanning());
    }

    @Test
    public void aRequestStartedAfterClearOutlivesTheOldWorker() throws Exception
    {
        List<Thread> workers = Collections.synchronizedList(new ArrayList<Thread>());
        CountDownLatch newWorkerRuns = new CountDownLatch(1);
        m_onArtistsAboutToBeReset = () -> {
            workers.add(Thread.currentThread());
            try {
                if (workers.size() == 1) {
                    m_db.clear();
                    m_db.requestAlbums(); // loads the artists again first
                    newWorkerRuns.await(5, TimeUnit.SECONDS);
                } else {
                    newWorkerRuns.countDown();
                    workers.get(0).join(); // the old worker stops while the new one runs
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        m_db.requestArtists();
        newWorkerRuns.await(5, TimeUnit.SECONDS);
        workers.get(1).join(5000);
        assertEquals(Arrays.asList("albums about", "albums reset", "scanning false"), m_log.subList(m_log.size() - 3, m_log.size()));
        assertEquals(2, m_db.albumCount());
        assertFalse(m_db.isScanning());
    }
}
