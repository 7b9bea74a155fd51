package com.cydemex.sounds_muzik.justinbieber;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the cache map registered under a name to the app's private
 * file of that name, and broadcasts SAVED, ERROR or CANCELLED with the name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.exampledev.sounds_muzik.justinbieber.";

    // Set when the service is stopped
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of a cache service in the foreground
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    // A service started through startForegroundService has to enter the foreground at once
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            if (cancelled)
                result = "CANCELLED";
            else {
                try {
                    map.save(this, filename);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent message = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        stopForeground(true);
    }

}
