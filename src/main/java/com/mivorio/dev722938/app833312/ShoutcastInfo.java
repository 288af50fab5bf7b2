package com.mivorio.dev722938.app833312;

/**
 * The status of a live stream as its stream server reports it (see StreamInfoTask).
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the stream has a source (is on air), 0 when not.
     */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * The one instance that stands for "no status could be read"; callers compare by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now on air; "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
