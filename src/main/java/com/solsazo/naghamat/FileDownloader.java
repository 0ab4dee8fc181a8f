/*
 * Runs downloads on the IntentService's single worker thread, so requests wait their turn in
 * arrival order, and reports each stage as a local broadcast. onStartCommand marks a cancel at
 * once in a synchronized set, and the worker checks that set before a download starts and before
 * it writes each chunk. Each download streams into a ".part" file beside TO_PATH, which is renamed
 * onto TO_PATH only after the stream ends.
 */
package com.solsazo.naghamat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file renamed at the
 * end. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each echoing the
 * request's FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME and TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.solsazo.naghamat.extra.";
    private static final String ACTION_CANCEL = "com.solsazo.naghamat.FileDownloader.action.CANCEL";

    /**
     * URIs with a CANCEL waiting in the queue: every download of them queued before it stops or
     * is skipped. The CANCEL intent's own turn clears the mark.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is marked here on the main thread because the worker takes intents one by one
        // and would only see CANCEL after the running download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) cancelledUris.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clearing the mark only now, after every earlier request for this URI has had its
            // turn, lets later requests for it download again.
            cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (TextUtils.isEmpty(fromUri) || TextUtils.isEmpty(toPath)) {
            sendError(intent, getString(R.string.error_download_failed, fromUri));
            return;
        }
        // A download cancelled before its turn is reported without opening any connection.
        if (cancelledUris.contains(fromUri)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        File file = new File(toPath);
        // Only a complete download is ever renamed to TO_PATH, so without OVERWRITE a non-empty
        // file there is kept as the download.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.length() > 0) {
            send(result(intent, "DOWNLOADED"));
            return;
        }
        // A separate file keeps a partial download from ever sitting at TO_PATH, where the length
        // check above would take it for a finished one.
        File tempFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // DOWNLOADING goes out before connecting, so listeners already see it during the
            // connect, which may take up to the 15-second connect timeout.
            send(result(intent, "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 ends in ERROR carrying the code and the reason phrase,
            // e.g. "404 Not Found".
            if (code < 200 || code > 299) {
                sendError(intent, getString(R.string.error_download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Only the media type before any parameters counts, lower-cased: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so the entries of UNACCEPTABLE_MIME_TYPES must
                // be lower case to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, getString(R.string.error_download_unacceptable_type, mimeType));
                    return;
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Returning here still runs both finally blocks, which close the streams,
                    // disconnect and delete the partial file, so TO_PATH is left untouched.
                    if (cancelledUris.contains(fromUri)) {
                        send(result(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress goes out at most twice a second.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends PROGRESS.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // When the plain rename fails, the old target is deleted and the rename is tried once
            // more. If that also fails, the IOException reports ERROR.
            if (!tempFile.renameTo(file) && !(file.delete() && tempFile.renameTo(file))) {
                throw new IOException("Unable to write " + toPath);
            }
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            e.printStackTrace();
            sendError(intent, getString(R.string.error_download_failed,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename no temporary file remains, so this only removes what a
            // cancelled or failed download left behind.
            tempFile.delete();
        }
    }

    /**
     * Names the broadcast by its suffix, e.g. "…broadcast.PROGRESS". A missing TIMESTAMP is sent
     * as 0 and a missing AUTOPLAY as false.
     */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent("com.solsazo.naghamat.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "TIMESTAMP", request.getLongExtra(EXTRA + "TIMESTAMP", 0));
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
