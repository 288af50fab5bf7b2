package com.mivorio.dev722938.app833312;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset. Execute with its URL: an http(s) URL, a file://
 * URI or a plain path.
 */
public class FileInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Missing file or not a media file the retriever can read
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        listener.trackInfoUpdated(info);
    }
}
