/*
 * Tests the in-memory side of the audio cache service: status changes broadcast from setters,
 * reading items through the bound `CacheManager`, and eviction when a map reaches its capacity.
 * JUnit builds a new instance for each test, so each test gets a fresh service from the field
 * initializer.
 */
package com.cydemex.sounds_muzik.justinbieber;

import static com.cydemex.sounds_muzik.justinbieber.Host.CACHE;
import static com.cydemex.sounds_muzik.justinbieber.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cydemex.sounds_muzik.justinbieber.CacheItem.ItemStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheModelTest {

    private final AudioCacheService service = Host.newService();

    @After
    public void destroyServices() {
        Host.destroyServices();
    }

    @Test
    public void statusChangeIsBroadcast() throws Exception {
        List<Intent> got = Host.record(CACHE + "broadcast.STATUS_CHANGE");
        service.setItemStatus("http://a/1.mp3", ItemStatus.QUEUED);
        Intent change = Host.awaitAction(got, CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://a/1.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsItems() {
        // `onBind` returns a `ServiceBinder`; the cast gives the client-side view that reads the
        // same items the setters change.
        CacheManager manager = ((ServiceBinder<CacheManager>) service.onBind(new Intent())).getService();
        service.setItemStatus("http://a/1.mp3", ItemStatus.DOWNLOADED);
        service.setItemPriority("http://a/1.mp3", 7);
        service.setItemFlag("http://a/1.mp3", true);
        service.setItemFlag("http://a/2.mp3", true);
        CacheItem item = manager.getItem("http://a/1.mp3");
        assertEquals(ItemStatus.DOWNLOADED, item.status);
        assertEquals(7, item.priority);
        assertTrue(item.flag);
        // only setStatus adds an entry
        assertFalse(service.isCached("http://a/2.mp3"));
        // `getItem` on a url with no entry still returns an item instead of null, and that item's
        // key is not the url.
        assertEquals("", manager.getItem("http://a/2.mp3").key);
    }

    @Test
    public void fullMapDropsLowestPriorityAndDeletesItsFile() throws Exception {
        // A map registered under a name is used by `switchToCache` for that name; capacity 2 makes
        // the third entry force an eviction.
        AudioCacheService.registerMap("small", new AudioCacheMap(2, null));
        service.switchToCache("small", false);
        File kept = File.createTempFile("kept", ".mp3");
        File dropped = File.createTempFile("dropped", ".mp3");
        service.setItemStatus("http://a/kept", ItemStatus.DOWNLOADED);
        service.cacheMap.setPath("http://a/kept", kept.getPath());
        service.setItemStatus("http://a/dropped", ItemStatus.DOWNLOADED);
        service.cacheMap.setPath("http://a/dropped", dropped.getPath());
        // "dropped" keeps the priority that `setItemStatus` gave it, which the test expects to
        // rank below 5, so it becomes the one evicted.
        service.setItemPriority("http://a/kept", 5);
        List<Intent> got = Host.record(CACHE + "broadcast.DELETED");

        // A third entry exceeds capacity 2 and triggers the eviction checked below.
        service.setItemStatus("http://a/new", ItemStatus.QUEUED);

        Intent deleted = Host.awaitAction(got, CACHE + "broadcast.DELETED");
        assertEquals("http://a/dropped", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(dropped.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        // Eviction deletes the file at the entry's path, not just the entry, and reports both uri
        // and path in the DELETED broadcast.
        assertFalse(dropped.exists());
        assertTrue(kept.exists());
        assertTrue(service.hasItem("http://a/kept") && service.hasItem("http://a/new"));
        assertFalse(service.hasItem("http://a/dropped"));
        kept.delete();
    }

}
