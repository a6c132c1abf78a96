/*
 * Worker service that handles one download at a time. If the target already exists it answers at
 * once; otherwise it streams the HTTP body to a side file, broadcasting DOWNLOADING, then PROGRESS
 * after each chunk, then DOWNLOADED, CANCELLED or ERROR. A failed status code or a listed content
 * type aborts before any byte is written. Destroying the service stops the copy at the next chunk
 * and drops the partial file.
 */
package com.elnobex.eno.songs;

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
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time. The body goes to a ".part" file
 * that is renamed to TO_PATH only when complete. Every answer carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix shared by every extra name this service reads and writes.
     */
    private static final String EXTRA = "com.elnobex.eno.songs.extra.";

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private Intent answer(Intent request, String result) {
        return new Intent()
                .setAction("com.elnobex.eno.songs.FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as done unless OVERWRITE is true, and then no request is made.
        if (to.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(answer(intent, "DOWNLOADED"));
            return;
        }
        // The side file means an interrupted copy never leaves a truncated file under the real
        // name.
        File part = new File(to.getPath() + ".part");
        try {
            send(answer(intent, "DOWNLOADING"));
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Example: 304 and 404 both fail here; only 200 to 299 continue.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // Is -1 when the length is unknown, and is passed on unchanged in TOTAL_BYTES.
                long total = connection.getContentLength();
                long progress = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    // The cancel flag is checked between chunks, so a cancel takes effect after at
                    // most one more read.
                    for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        progress += n;
                        // One broadcast per chunk of up to 16 KiB; a 1 MiB body sends at least 64
                        // PROGRESS answers.
                        send(answer(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Also reached after a cancel, because the loop exits normally; the partial file is
            // then dropped.
            if (cancelled) {
                part.delete();
                send(answer(intent, "CANCELLED"));
            } else if (part.renameTo(to)) {
                send(answer(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            // Also covers a bad FROM_URI, since MalformedURLException is an IOException;
            // ERROR_MESSAGE may be null.
            part.delete();
            send(answer(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }
}
