package com.mivorio.dev722938.app833312;

/**
 * Receives the result of a StreamInfoTask.
 */
public interface ShoutcastInfoListener {
    /**
     * Called on the UI thread with the stream's status, or ShoutcastInfo.empty() when it could not
     * be read.
     */
    void shoutcastInfoUpdated(ShoutcastInfo info);
}
