package com.mivorio.dev722938.app833312;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog: StreamInfoTask for live streams,
 * AssetInfoTask and FileInfoTask for the tags of a track. Cancelling a task drops its result; its
 * listener is then not called.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Title, artist, album, year and genre of the retriever's data source, "" for each missing tag.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = retriever.extractMetadata(keys[i]);
            tags[i] = (value != null) ? value : "";
        }
        return tags;
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to release
        }
    }
}
