package com.mivorio.dev722938.app833312;

/**
 * State of a playlist manager's last request, kept by name in its shared preferences and sent
 * as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
