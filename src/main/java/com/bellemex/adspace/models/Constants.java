/*
 * Shared constants: the SDK version string, a fallback error message, waiting times, a default
 * style value, and string keys for expand directions and media types.
 */
package com.bellemex.adspace.models;

public class Constants {

  public static final String VERSION = "4.8.3";
  /**
   * Multiply a count of seconds by this to get milliseconds, e.g. 3 seconds becomes 3000.
   */
  public final static int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;
  public static final String DEFAULT_ERROR_MESSAGE = "Unknown SDK error occured.";
  public final static int DEFAULT_WAITING_TIME = 500;
  public final static int PROVISIONER_FAILED_WAITING_TIME = 5000;
  public static final int DEFAULT_DEF_STYLE = 0;
  public static final String EXPAND_DIRECTION_UP = "up";
  public static final String EXPAND_DIRECTION_DOWN = "down";
  public static final String MEDIA_TYPE_AUDIO = "audio";
  public static final String MEDIA_TYPE_VIDEO = "video";
  public static final String MEDIA_ERROR = "media_error";

}
