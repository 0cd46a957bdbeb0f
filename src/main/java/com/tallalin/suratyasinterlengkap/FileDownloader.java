/*
 * Fetches one URL into a local file on the IntentService worker thread and reports each stage as a
 * broadcast tagged with FROM_URI. It checks the HTTP status and the MIME type, broadcasts
 * DOWNLOADING, copies the body, then broadcasts DOWNLOADED with TO_PATH and the AUTOPLAY flag. Any
 * IOException or RuntimeException on the way, including a malformed URL, ends in a single ERROR
 * broadcast with the exception text, and an opened connection is always disconnected.
 */
package com.tallalin.suratyasinterlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file over HTTP to a local path, off the main thread, and broadcasts its progress,
 * which {@link AudioCacheService.FileDownloaderReceiver} handles.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final String fromUri = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.tallalin.suratyasinterlengkap.extra.UNACCEPTABLE_MIME_TYPES");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

            final int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 or 206 give 2 and pass, while 404
            // gives 4 and throws before any file is opened.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            // The content type without its parameters, such as "; charset=utf-8"
            final String contentType = connection.getContentType();
            // For example, "text/html; charset=utf-8" becomes "text/html"; a reply without a
            // Content-Type gives "".
            final String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            // The list is compared with the lower-cased type, so only lower-case entries can
            // match; a null list accepts every type.
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) throw new IOException("Unacceptable content type " + contentType);

            final Intent downloading = broadcast("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloading.putExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            // A partly written file is not left behind
            final File file = new File(toPath);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // count bytes just read.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) out.write(buffer, 0, count);
            } catch (IOException e) {
                file.delete();
                throw e;
            }

            final Intent downloaded = broadcast("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.DOWNLOADED", fromUri);
            downloaded.putExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH", toPath);
            downloaded.putExtra("com.tallalin.suratyasinterlengkap.extra.AUTOPLAY", intent.getBooleanExtra("com.tallalin.suratyasinterlengkap.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);

        } catch (IOException | RuntimeException e) {
            final Intent error = broadcast("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.ERROR", fromUri);
            // toString gives the exception's class name followed by any message, so the text is
            // never empty.
            error.putExtra("com.tallalin.suratyasinterlengkap.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds the shared part of every broadcast: the action, the default category and FROM_URI,
     * which receivers use to tell downloads apart.
     */
    private static Intent broadcast(final String action, final String fromUri) {
        Intent intent = new Intent();
        intent.setAction(action); // Intent action
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI", fromUri);
        return intent;
    }
}
