package com.renlavik.radioetnoromania;

/** What a station's playlist manager is doing or last did, kept in its preferences by name. */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  SAVING,
  SAVED,
  EXPANDING,
  EXPANDED,
  ERROR_LOADING,
  ERROR_SAVING,
  ERROR_EXPANDING,
  CANCELLED_LOADING,
  CANCELLED_EXPANDING
}
