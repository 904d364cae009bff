package com.ralritec.djsayangjanganmarahmarah;

/**
 * The status of a playlist manager's last operation, persisted in its shared preferences.
 */
public enum LoadStatus {
    /**
     * Loading, expanding and saving each have their own in-progress, cancelled and error
     * constants.
     */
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
