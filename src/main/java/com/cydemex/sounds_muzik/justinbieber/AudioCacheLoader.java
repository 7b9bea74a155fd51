package com.cydemex.sounds_muzik.justinbieber;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that reads the app's private cache file of a name into a new cache map, registers the
 * map under that name, and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the name
 * and the MERGE_AND_DELETE flag of its request.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.exampledev.sounds_muzik.justinbieber.";

    // Set when the service is stopped
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.load(this, filename);
                if (cancelled)
                    result = "CANCELLED";
                else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent message = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(PREFIX + "extra.FILENAME", filename);
        message.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

}
