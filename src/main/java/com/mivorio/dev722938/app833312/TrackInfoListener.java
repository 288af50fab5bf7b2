package com.mivorio.dev722938.app833312;

/**
 * Receives the result of an AssetInfoTask or FileInfoTask.
 */
public interface TrackInfoListener {
    /**
     * Called on the UI thread with title, artist, album, year and genre, in that order ("" for a
     * missing tag), or null when the track could not be read.
     */
    void trackInfoUpdated(String[] info);
}
