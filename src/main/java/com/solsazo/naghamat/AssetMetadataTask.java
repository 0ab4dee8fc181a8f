package com.solsazo.naghamat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its descriptor, which is closed afterwards. The callback
 * is answered once on the main thread, with all tags null when the asset can't be read, and not
 * at all when the task was cancelled.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return new String[4];
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
