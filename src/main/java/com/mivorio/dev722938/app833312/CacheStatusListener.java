package com.mivorio.dev722938.app833312;

import com.mivorio.dev722938.app833312.CacheItem.CacheState;

/**
 * Told by an {@link AudioCacheMap} whenever the state of one of its entries changes.
 */
public interface CacheStatusListener {
	void onStatusChanged(String id, CacheState status);
}
