/*
 * Lists the stages of loading, expanding and saving a playlist, each with its outcomes, plus
 * UNKNOWN.
 */
package net.talnevik.soundtrackofpes2013;

/**
 * The state of the playlist manager, kept in its shared preferences under STATUS.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
