package com.cydemex.sounds_muzik.justinbieber;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.cydemex.sounds_muzik.justinbieber.CacheItem.ItemStatus;

import java.io.IOException;

/**
 * Foreground service that records a finished download in another cache: it marks KEY as
 * downloaded at PATH in the cache of AUDIO_CACHE_FILENAME, the map registered under that name or
 * else its file, writes that cache's file, and broadcasts SAVED, ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.exampledev.sounds_muzik.justinbieber.";

    // Set when the service is stopped
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // A service started through startForegroundService has to enter the foreground at once
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())
                && cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0) {
            AudioCacheMap map = AudioCacheService.getMap(cacheName);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (getFileStreamPath(cacheName).exists())
                        map.load(this, cacheName);
                }
                map.setStatus(key, ItemStatus.DOWNLOADED);
                map.setPath(key, path);
                map.setFlag(key, true);
                if (cancelled)
                    result = "CANCELLED";
                else {
                    map.save(this, cacheName);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent message = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(PREFIX + "extra.KEY", key);
        if ("SAVED".equals(result)) {
            message.putExtra(PREFIX + "extra.PATH", path);
            message.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            message.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        stopForeground(true);
    }

}
