/*
 * Drives AudioCacheService against a local HTTP server. A download request makes the service start
 * FileDownloader, which the test runs through Host.startNext, and the service's local broadcasts
 * are recorded and awaited on the main looper. One test follows a file from download, through a
 * second request answered from the cache, to deletion, checking the file on disk and the item's
 * status and flag at each step. The other checks that a 404 and an HTML answer both end as errors
 * with no file left behind. Each test instance gets its own server, service and recorder, and
 * these are torn down after it.
 */
package com.cydemex.sounds_muzik.justinbieber;

import static com.cydemex.sounds_muzik.justinbieber.Host.CACHE;
import static com.cydemex.sounds_muzik.justinbieber.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.cydemex.sounds_muzik.justinbieber.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final HttpServer server = Host.serve();
    private final AudioCacheService service = Host.newService();
    private final List<Intent> got = Host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED");

    /**
     * Declared only so that the field initializers may throw, since Host.serve throws a checked
     * exception.
     */
    public DownloadTest() throws Exception {
    }

    @After
    public void stopServerAndServices() {
        // Stopping with a zero delay frees the port at once, and destroying the services keeps
        // this test's service from receiving the next test's broadcasts.
        server.stop(0);
        Host.destroyServices();
    }

    // Asks the service for the file and runs the downloader that it starts
    private void download(String url, PendingIntent play) {
        // AUTOPLAY is true exactly when a PendingIntent is given, and every download request here
        // uses start id 1.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", play != null).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        Host.startNext(FileDownloader.class);
    }

    @Test
    public void downloadsIntoCacheOnce() throws Exception {
        String url = Host.url(server, "/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        download(url, play);

        Intent downloaded = Host.awaitAction(got, CACHE + "broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = service.getItemPath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(Host.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(ItemStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.getItem(url).flag);
        // After the download the service fires the autoplay PendingIntent, so the first broadcast
        // the app sent is the "play" one.
        assertEquals("play", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

        // A second request for the same URL is answered from the cache, and no downloader is run
        // for it.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        Intent already = Host.awaitAction(got, CACHE + "broadcast.ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra(EXTRA + "TO_PATH"));

        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 3);
        assertEquals(path, Host.awaitAction(got, CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).flag);
    }

    @Test
    public void failedDownloadsAreErrors() throws Exception {
        // No context serves /missing.mp3, so the server answers 404; /page answers 200 but as
        // text/html, and both must end in an error.
        for (String page : new String[] {"/missing.mp3", "/page"}) {
            // Clearing keeps awaitAction from finding the previous iteration's ERROR.
            got.clear();
            String url = Host.url(server, page);
            download(url, null);
            String message = Host.awaitAction(got, CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(page.equals("/page") ? "text/html" : "404"));
            assertEquals(ItemStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

}
