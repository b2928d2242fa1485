package com.mivorio.dev710560.app928037;

/** Where a playlist manager's load, expand or save work stands; kept by name in preferences. */
public enum PlaylistStatus
{
	/**
	 * Stored by name, so renaming a constant makes a saved value unreadable.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
