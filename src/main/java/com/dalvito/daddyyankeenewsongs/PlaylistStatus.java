package com.dalvito.daddyyankeenewsongs;

/** What a playlist manager last did with its playlist; stored by name in its preferences. */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant makes saved statuses unreadable; reordering them is
     * harmless.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING,
    ERROR_EXPANDING, SAVED, EXPANDED, CANCELLED_LOADING, CANCELLED_EXPANDING
}
