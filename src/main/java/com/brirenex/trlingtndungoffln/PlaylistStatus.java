/*
 * Names the states of the three jobs. Only loading and expanding have a cancelled state, and
 * UNKNOWN belongs to none of them.
 */
package com.brirenex.trlingtndungoffln;

/**
 * The states PlaylistManager stores and broadcasts while loading, expanding and saving.
 */
public enum PlaylistStatus {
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
