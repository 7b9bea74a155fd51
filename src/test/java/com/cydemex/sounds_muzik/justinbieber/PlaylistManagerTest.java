/*
 * Exercises PlaylistManager by starting a fresh service instance for each request through run(),
 * waiting for the local broadcasts it sends, and then checking the static current playlist and the
 * status that getStatus reads back. The tests cover a save followed by a load in a new instance;
 * load failures for a stale file, a missing file, a file that holds no playlist and an empty name;
 * expanding a playlist from resource arrays and saving it afterwards; saving with no current
 * playlist; and a cancel that stops a queued load. The current playlist is static, so each test
 * sets it before use.
 */
package com.cydemex.sounds_muzik.justinbieber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.cydemex.sounds_muzik.justinbieber.Playlist.PlaylistBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = PlaylistManager.ACTION_PREFIX;
    private static final String BROADCAST = PlaylistManager.BROADCAST_PREFIX;

    /**
     * The recorder is registered once per test instance, and run() clears it before each request.
     */
    private final List<Intent> got = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    // Starts a new manager with the request, as the host would, and waits for its broadcasts
    private Intent run(Intent request, String... broadcasts) throws Exception {
        // Clearing first makes got.get(0) the first broadcast of this request rather than of an
        // earlier one.
        got.clear();
        Robolectric.buildService(PlaylistManager.class, request).create().startCommand(0, 1);
        for (String broadcast : broadcasts)
            Host.awaitAction(got, BROADCAST + broadcast);
        // Returns the first broadcast recorded for this request, whichever of the names it
        // carries.
        return got.get(0);
    }

    private static Intent request(String action, String filename) {
        // Builds an explicit intent that names the manager and carries the action and the file
        // name.
        return new Intent(ACTION + action, null, Host.app(), PlaylistManager.class)
                .putExtra(PlaylistManager.FILENAME, filename);
    }

    private static PlaylistStatus status() {
        return PlaylistManager.getStatus(Host.app());
    }

    private static Playlist twoTracks() {
        PlaylistBuilder builder = new PlaylistBuilder("id7", "Mix");
        builder.author = "me";
        builder.artwork = "art.png";
        // The four arrays are parallel: entry i of each gives track i's file, title, description
        // and type.
        return builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"song", "talk"}).build();
    }

    @Test
    public void savedPlaylistLoadsFreshInNewInstance() throws Exception {
        PlaylistManager.setCurrentPlaylist(twoTracks());
        run(request("SAVE", "mix"), "PLAYLIST_SAVED");
        // Clearing the current playlist makes the values checked below come from the saved file
        // and not from memory.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(PlaylistManager.createLoadIntent(Host.app(), "mix"),
                "PLAYLIST_LOADED");
        assertEquals("id7", loaded.getStringExtra(PlaylistManager.PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix me art.png", playlist.name + " " + playlist.author + " " + playlist.artwork);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track second = playlist.tracks.get(1);
        assertEquals("b.mp3 B second talk", second.file + " " + second.title + " " + second.description + " " + second.type);
    }

    @Test
    public void unloadablePlaylistsAreReported() throws Exception {
        PlaylistManager.setCurrentPlaylist(twoTracks());
        run(request("SAVE", "old"), "PLAYLIST_SAVED");
        // The pause makes "old" older than the one-millisecond maximum age given to each load
        // below.
        Thread.sleep(5);
        try (OutputStream out = Host.app().openFileOutput("junk", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Each pair holds a file name and the STATUS extra expected in PLAYLIST_NOT_LOADED.
        String[][] cases = {{"old", "STALE"}, {"absent", "NOT_FOUND"}, {"junk", "ERROR_LOADING"}};
        for (String[] c : cases) {
            Intent load = request("LOAD", c[0]).putExtra(PlaylistManager.MAX_AGE_MILLISECS, 1L);
            Intent result = run(load, "PLAYLIST_NOT_LOADED");
            assertEquals(c[1], result.getStringExtra(PlaylistManager.STATUS));
        }
        // An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and the
        // status then reads ERROR_LOADING.
        run(request("LOAD", ""), "ERROR");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsTracksFromArraysAndSaves() throws Exception {
        PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("id9", "Empty").build());
        // One framework string array fills the files, titles, descriptions and types alike, so the
        // track count must equal its length.
        int array = android.R.array.emailAddressTypes;
        Intent expand = request("EXPAND", "expanded")
                .putExtra(PlaylistManager.FILES_RES_ID, array)
                .putExtra(PlaylistManager.TITLES_RES_ID, array)
                .putExtra(PlaylistManager.DESCRIPTIONS_RES_ID, array)
                .putExtra(PlaylistManager.TRACK_TYPES_RES_ID, array)
                .putExtra(PlaylistManager.SAVE_AFTER_EXPANDING, true);
        // SAVE_AFTER_EXPANDING makes the manager also save, so both broadcasts are awaited before
        // the result is checked.
        Intent expanded = run(expand, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("id9", expanded.getStringExtra(PlaylistManager.PLAYLIST_ID));
        String[] types = Host.app().getResources().getStringArray(array);
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(types.length, playlist.tracks.size());
        assertEquals(types[1], playlist.tracks.get(1).title);
        // The expanded playlist must also be the one AudioService holds.
        assertEquals(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void saveWithoutPlaylistIsError() throws Exception {
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", run(request("SAVE", "none"), "ERROR")
                .getStringExtra(PlaylistManager.STATUS));
        // A failed save must leave the current playlist null.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsLoad() throws Exception {
        PlaylistManager.setCurrentPlaylist(twoTracks());
        run(request("SAVE", "big"), "PLAYLIST_SAVED");
        // The manager is built without an intent, so the cancel and the load below can both be
        // given to the same instance.
        ServiceController<PlaylistManager> manager =
                Robolectric.buildService(PlaylistManager.class).create();
        got.clear();
        // the cancel reaches onStartCommand at once, ahead of the queued load
        manager.withIntent(request("CANCEL", null)).startCommand(0, 1);
        manager.withIntent(request("LOAD", "big")).startCommand(0, 2);
        // The cancelled load ends with an ERROR broadcast, and getStatus then reports
        // CANCELLED_LOADING.
        Host.awaitAction(got, BROADCAST + "ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

}
