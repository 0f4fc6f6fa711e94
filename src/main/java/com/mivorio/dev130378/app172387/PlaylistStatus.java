package com.mivorio.dev130378.app172387;

/**
 * The state of a station's playlist manager, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	CANCELLED_LOADING,
	ERROR_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
