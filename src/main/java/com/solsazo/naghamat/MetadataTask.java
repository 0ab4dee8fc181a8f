package com.solsazo.naghamat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups that the activity keeps while its progress dialog is up, so it
 * can cancel any of them.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    interface TrackInfoCallback {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * The title, album, artist and year tags of the retriever's data source, each null when
     * missing, or all null when they can't be read. The retriever is released.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
