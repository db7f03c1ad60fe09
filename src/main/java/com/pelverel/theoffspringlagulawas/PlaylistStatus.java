/*
 * Every state a playlist manager passes through while loading, expanding and saving, plus the
 * unknown, stale and not-found outcomes.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Status of a playlist manager's last operation. The names are stored in preferences and sent as
 * the STATUS extra of the managers' broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
