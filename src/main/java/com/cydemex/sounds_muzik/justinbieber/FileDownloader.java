/*
 * Each request is handled on the IntentService worker thread. The service refuses an existing
 * target unless OVERWRITE is set, then opens the connection and checks the status code and content
 * type. It then copies the body in 8 KB chunks, polling the cancelled flag that onDestroy sets.
 * The outcome is chosen only after the connection is closed, and every broadcast comes from
 * message.
 */
package com.cydemex.sounds_muzik.justinbieber;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Service that downloads FROM_URI over HTTP or HTTPS into TO_PATH. It reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry the extras of its
 * request. A failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.exampledev.sounds_muzik.justinbieber.";

    // Set when the service is stopped
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while the copy loop runs on the worker thread, and the
        // loop sees the volatile flag before its next read.
        cancelled = true;
        super.onDestroy();
    }

    // Build a result broadcast that carries the request's extras
    private Intent message(Intent request, String name) {
        Intent message = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers can match a result to its
        // FROM_URI and TO_PATH.
        message.putExtras(request);
        return message;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File toFile = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // This early ERROR is sent without DOWNLOADING, and unlike the failure path below it
        // leaves the existing file in place.
        if (toFile.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(message(intent, "ERROR")
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", "File already exists: " + toFile));
            return;
        }
        broadcastManager.sendBroadcast(message(intent, "DOWNLOADING"));

        String error = null;
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(from).openConnection();
            // For a non-HTTP scheme such as file:, openConnection returns another URLConnection
            // type, and throwing sends it down the ERROR path.
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Not an HTTP address: " + from);
            connection = (HttpURLConnection) urlConnection;
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            List<String> badTypes = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division keeps the hundreds digit, so 200 and 206 pass while 404 gives 4 and
            // becomes an error. The type is cut at its first semicolon, trimmed and lower-cased,
            // so "Audio/MPEG; charset=x" matches a list entry "audio/mpeg".
            if (code / 100 != 2)
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + from;
            else if (type != null && badTypes != null
                    && badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                error = "Unacceptable type " + type + ": " + from;
            else {
                // This is -1 when the server sends no length, and it goes out unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long bytes = 0;
                long shownAt = 0;
                // The FileOutputStream creates or truncates TO_PATH, and both streams close before
                // finally disconnects.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(toFile)) {
                    byte[] buffer = new byte[8192];
                    // A cancel stops the copy before the next read and leaves error null.
                    for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Report progress at most four times a second
                        if (System.currentTimeMillis() - shownAt >= 250) {
                            shownAt = System.currentTimeMillis();
                            broadcastManager.sendBroadcast(message(intent, "PROGRESS")
                                    .putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        }
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // An error wins over a cancel, and a cancel without an error falls to the else branch.
        if (error == null && !cancelled)
            broadcastManager.sendBroadcast(message(intent, "DOWNLOADED"));
        else {
            // This also runs after an HTTP or type error, when TO_PATH was never opened, and with
            // OVERWRITE set it removes the file that was there before.
            toFile.delete();
            broadcastManager.sendBroadcast(error != null
                    ? message(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", error)
                    : message(intent, "CANCELLED"));
        }
    }

}
