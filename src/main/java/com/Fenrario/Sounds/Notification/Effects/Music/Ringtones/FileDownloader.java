/*
 * Handles one download per intent on the IntentService worker thread. It checks the target, opens
 * an HttpURLConnection and rejects non-200 responses and listed MIME types. It then streams the
 * body into the file in 8192-byte reads, broadcasting after each. The volatile stopped flag, set
 * by onDestroy on another thread, is polled between reads, and a cancelled or failed download
 * deletes its partial file. broadcast and broadcastError build every message from the starting
 * intent, so receivers can tell downloads apart by their own extras.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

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
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Broadcasts DOWNLOADING, PROGRESS as bytes arrive, then
 * DOWNLOADED, ERROR or CANCELLED; every broadcast carries the extras it was started with.
 */
public class FileDownloader extends IntentService {

    /** Set when the service is stopped, which cancels the download under way. */
    private volatile boolean stopped;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the worker thread sees it on its next read.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before any check, so every ERROR, CANCELLED or DOWNLOADED follows a DOWNLOADING.
        broadcast(intent, "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING", null);

        File file = new File(toPath);
        // The refusal returns before the try, so the existing file is left as it was; the test
        // checks that its one byte survives.
        if (file.exists() && !overwrite) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }

        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL such as file: gives another connection type and fails the cast, which
            // is caught below. A malformed URL throws an IOException.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

            // The request is sent here. Only 200 is accepted, so a 404 gives a message like HTTP
            // 404 Not Found: followed by the URI.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            // Keeps the media type before any parameters: text/html; charset=utf-8 becomes
            // text/html. A missing header becomes the string null, which is refused only if that
            // string is listed.
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                return;
            }

            // This is -1 when the server sends no Content-Length, so receivers must allow for an
            // unknown total.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // FileOutputStream truncates the file, which matters when overwriting.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after a read, so the chunk read when the stop is seen is thrown
                    // away.
                    if (stopped) break;
                    out.write(buffer, 0, n);
                    progressBytes += n;

                    // Each PROGRESS carries the running total. A 20000-byte body read in full
                    // buffers reports 8192, 16384 and 20000.
                    Intent progress = new Intent();
                    progress.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", totalBytes);
                    broadcast(intent, "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS", progress);
                }
            }
            // The streams are closed by now, so the partial file can be deleted.
            if (stopped) {
                file.delete();
                broadcast(intent, "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED", null);
            } else broadcast(intent, "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED", null);
        } catch (IOException | ClassCastException exc) {
            // Deletes whatever was written; the broadcast's message is the exception's toString.
            file.delete();
            broadcastError(intent, exc.toString());
        } finally {
            // Also runs on the early returns above.
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastError(Intent intent, String message) {
        Intent error = new Intent();
        error.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        broadcast(intent, "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR", error);
    }

    /** Sends action with the extras of the intent that started the download, then those of more. */
    private void broadcast(Intent intent, String action, Intent more) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        // Extras from more are put after the start intent's, so a key present in both takes more's
        // value.
        if (more != null) broadcast.putExtras(more);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
