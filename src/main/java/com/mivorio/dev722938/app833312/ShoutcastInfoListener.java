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

    /**
     * Called on the UI thread just before shoutcastInfoUpdated(ShoutcastInfo.empty()) when the
     * status page of the stream at url failed: code -1 for an HTTP status other than 200, -3 for a
     * page that is not a status page (asking again mends neither), -2 for no answer.
     */
    void shoutcastInfoFailed(String url, int code);
}
