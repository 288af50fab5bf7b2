package com.mivorio.dev722938.app833312;

/**
 * One entry of an {@link AudioCacheMap}: the cache state of a track, whether its downloaded file
 * is kept (pinned), the file size and the file's name inside the map's cache directory.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean pinned;
	public int size;
	public String fileName = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
