/*
 * Tests, under Robolectric, how the audio cache service saves its map to a named file, loads it
 * back, merges another file into it and routes downloads. Each test drives the service through
 * `onStartCommand` or direct calls, then starts the queued worker service (saver, loader,
 * downloader or updater) with `Host.startNext` and waits for the matching broadcast that `got`
 * collects. Services are torn down after every test.
 */
package com.cydemex.sounds_muzik.justinbieber;

import static com.cydemex.sounds_muzik.justinbieber.Host.CACHE;
import static com.cydemex.sounds_muzik.justinbieber.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cydemex.sounds_muzik.justinbieber.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    /**
     * Collects the SAVED, LOADED, ERROR and DOWNLOADED broadcasts in arrival order; later checks
     * such as `got.size() == 2` count entries here.
     */
    private final List<Intent> got = Host.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
            CACHE + "broadcast.ERROR", CACHE + "broadcast.DOWNLOADED");

    /**
     * Capacity 8 is enough for the few entries these tests write; the map reads the named file
     * straight from the app's storage, without going through a service.
     */
    private static AudioCacheMap readCacheFile(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.load(Host.app(), name);
        return map;
    }

    @After
    public void destroyServices() {
        Host.destroyServices();
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        AudioCacheService first = Host.newService();
        first.setItemStatus("http://a/1.mp3", ItemStatus.DOWNLOADED);
        first.cacheMap.setPath("http://a/1.mp3", "/cache/1");
        first.setItemStatus("http://a/2.mp3", ItemStatus.ERROR);
        first.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 1);
        // The status set after this pause comes after the save request, which is why the map still
        // counts as changed for the ONLY_IF_CHANGED save below.
        Thread.sleep(5);
        first.setItemStatus("http://a/3.mp3", ItemStatus.READY);
        Host.startNext(AudioCacheSaver.class);
        assertEquals("saved", Host.awaitAction(got, CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // changed while that save ran: saved again, then unchanged: no new save starts
        Intent ifChanged = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        first.onStartCommand(ifChanged, 0, 2);
        Host.startNext(AudioCacheSaver.class);
        // One SAVED broadcast came from the first save, so a second entry means the
        // ONLY_IF_CHANGED save really ran.
        Host.await(() -> got.size() == 2);
        first.onStartCommand(ifChanged, 0, 3);
        // With nothing changed since the last save, the request must not queue another saver.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // a load of a name that is not current leaves that name free for the next load
        for (int i = 0; i < 2; i++) {
            first.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 4);
            AudioCacheLoader loader = Host.startNext(AudioCacheLoader.class);
            // The loader stops itself when done; idling the main looper then runs any work it
            // posted back. The second pass needs the same LOAD_CACHE request to start a loader
            // again.
            Host.await(() -> shadowOf(loader).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
        }

        // a new process knows no registered map
        AudioCacheService.registerMap("saved", null);
        AudioCacheService second = Host.newService();
        second.switchToCache("saved", false);
        Host.startNext(AudioCacheLoader.class);
        assertEquals("saved", Host.awaitAction(got, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/cache/1", second.getItemPath("http://a/1.mp3"));
        assertEquals(ItemStatus.DOWNLOADED, second.getItem("http://a/1.mp3").status);
        // Statuses round-trip through the file, including ERROR, not just DOWNLOADED.
        assertEquals(ItemStatus.ERROR, second.getItem("http://a/2.mp3").status);
    }

    @Test
    public void loadingMissingFileIsError() throws Exception {
        Host.newService().onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"), 0, 1);
        Host.startNext(AudioCacheLoader.class);
        // Loading a name that was never saved must end in an ERROR broadcast rather than LOADED.
        assertEquals("", Host.awaitAction(got, CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mergeFoldsOtherCacheFileIntoCurrent() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus("http://a/old.mp3", ItemStatus.DOWNLOADED);
        old.save(Host.app(), "old");
        AudioCacheService service = Host.newService();
        service.setItemStatus("http://a/new.mp3", ItemStatus.READY);

        // With MERGE_AND_DELETE, the loader adds the entries from "old" to the current map instead
        // of switching to it.
        Intent merge = new Intent(Host.app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);

        assertEquals("old", Host.awaitAction(got, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Both the merged entry and the one set before the merge must be present.
        assertTrue(service.isCached("http://a/old.mp3") && service.isCached("http://a/new.mp3"));
        Host.await(() -> !Host.app().getFileStreamPath("old").exists());
        // After the file is deleted, the service records in its preferences that "old" is gone,
        // and it drops the registered map.
        assertTrue(Host.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
        assertNull(AudioCacheService.getMap("old"));
    }

    @Test
    public void downloadForAnotherCacheIsWrittenToItsFile() throws Exception {
        HttpServer server = Host.serve();
        String url = Host.url(server, "/song.mp3");
        AudioCacheService service = Host.newService();
        // The download below starts while "earlier" is the current cache.
        service.switchToCache("earlier", false);
        Host.startNext(AudioCacheLoader.class);
        assertTrue(service.download(url));
        // Switching away before the downloader runs means the result belongs to a cache that is no
        // longer current.
        service.switchToCache("later", false);
        FileDownloader downloader = Host.startNext(FileDownloader.class);
        Host.await(() -> shadowOf(downloader).isStoppedBySelf());
        Host.startNext(AudioCacheLoader.class);

        // The updater writes the download result into the file of the cache it was started for.
        Host.startNext(AudioCacheUpdater.class);
        Intent downloaded = Host.awaitAction(got, CACHE + "broadcast.DOWNLOADED");
        server.stop(0);

        AudioCacheMap earlier = readCacheFile("earlier");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, earlier.getPath(url));
        assertEquals(ItemStatus.DOWNLOADED, earlier.getItem(url).status);
        assertTrue(earlier.getItem(url).flag);
        // The current cache, "later", must not gain the entry.
        assertFalse(service.isCached(url));
    }

}
