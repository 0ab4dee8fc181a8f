/*
 * Sets a track as the default ringtone, notification or alarm sound in one pass: pick the folder,
 * media store flag and label from the type; derive a file name; open the source from assets, the
 * download cache or HTTP; copy it through the media store (Android Q and later) or a file path;
 * then register it and make it the default. Every failure in that chain ends in the catch and
 * becomes an ERROR broadcast instead of RINGTONE_SET.
 */
package com.solsazo.naghamat;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of its type. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR (with a MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys and the broadcast actions.
     */
    private static final String PREFIX = "com.solsazo.naghamat.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than NOTIFICATION or ALARM keeps the ringtone folder, column and label
        // chosen below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int labelId = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            labelId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
            labelId = R.string.alarm_sound;
        }

        // Starts as the success broadcast and is replaced only in the catch.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // The file takes its name from the title, or else from the uri, and the source's
            // extension: "Morning Bell" from ".../bell.mp3?x=1" becomes "Morning Bell.mp3".
            String segment = Uri.parse(item.uri).getLastPathSegment();
            if (segment == null)
                segment = "";
            // dot > 0 means a name starting with its only dot has no extension: ".hidden" keeps
            // the name ".hidden", while a blank title with "a:b.ogg" gives ".ogg", name "a:b" and
            // file "a_b.ogg".
            int dot = segment.lastIndexOf('.');
            String extension = (dot > 0) ? segment.substring(dot) : "";
            String name = (item.title != null && item.title.trim().length() > 0)
                    ? item.title.trim() : segment.substring(0, segment.length() - extension.length());
            String fileName = name.replaceAll("[\\\\/:*?\"<>|]", "_") + extension;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.length() > 0 ? extension.substring(1).toLowerCase() : "");

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(column, true);
            ContentResolver resolver = getContentResolver();
            // Opened before anything is inserted or created, so an unreadable source fails without
            // leaving a media store entry or file behind.
            InputStream in = openTrack(item, folder);
            try {
                Uri uri = null;
                OutputStream out;
                String path = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store refuses a DATA path; it makes the file in
                    // the folder itself and hands out its stream.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                        throw new IOException("Not added to the media store: " + fileName);
                    out = resolver.openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The mkdirs result is not checked; if the folder is missing, FileOutputStream
                    // throws FileNotFoundException, an IOException, and the ERROR path runs.
                    dir.mkdirs();
                    path = new File(dir, fileName).getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    out = new FileOutputStream(path);
                }
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; )
                        out.write(buffer, 0, count);
                } finally {
                    // Closed before the pre-Q insert so the file is complete when the media store
                    // records it.
                    out.close();
                }
                // Only the pre-Q branch sets path; on Q the uri already came from the earlier
                // insert.
                if (path != null)
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                if (uri == null)
                    throw new IOException("Not added to the media store: " + path);
                // Writes the new entry as the system default for this type.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // Runs even when the copy, insert or default setting fails.
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a missing AUDIO_ITEM extra, surfacing as a
            // NullPointerException at item.uri, also yields an ERROR broadcast.
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "MESSAGE", getString(R.string.unable_to_set, getString(labelId)));
        }
        // Local receivers must list CATEGORY_DEFAULT in their filter, since every category on an
        // intent has to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is opened from the playlist folder. A remote track is read from its cache file
     * when it is downloaded, else fetched from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // With folder "tones" and uri "a.mp3" the asset is "tones/a.mp3"; a null or empty folder
        // opens "a.mp3".
        if (item.isAsset())
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);

        // The cache is used only when the map exists, marks the uri downloaded and the file is
        // still present; otherwise the track is fetched.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
            File cached = new File(cacheMap.getPath(item.uri));
            if (cached.exists())
                return new FileInputStream(cached);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // A timeout throws SocketTimeoutException, an IOException, which the caller turns into
        // ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        // Any 2xx passes; 404 gives 4 and 301 gives 3, both disconnect and throw.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
