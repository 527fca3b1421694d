/*
 * Lists the states that loading, expanding and saving a playlist pass through or end in.
 */
package com.dorretec.dancemonkey;

/**
 * What the playlist managers are doing, or how their last request ended.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
