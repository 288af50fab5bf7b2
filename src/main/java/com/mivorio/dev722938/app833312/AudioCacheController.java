/*
 * Declares the cache operations an audio screen calls: choosing and merging cache map files,
 * starting, cancelling and deleting downloads by id, and reading or updating a single cache entry.
 */
package com.mivorio.dev722938.app833312;

import android.app.PendingIntent;

import com.mivorio.dev722938.app833312.CacheItem.CacheState;

/**
 * The calls an audio screen makes on the bound {@link AudioCacheService}.
 */
public interface AudioCacheController {
	void selectFile(String filename);

	void mergeAndDelete(String filename);

	String getCachePath(String fileName);

	boolean download(String id, boolean force, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String id);

	void cancelDownload(String id);

	boolean deleteItem(String id);

	boolean hasItem(String id);

	CacheItem getItem(String id);

	void setItemSize(String id, int size);

	void setItemStatus(String id, CacheState status);

	void setItemFlag(String id, boolean flag);
}
