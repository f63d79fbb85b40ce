/*
 * Browser failure that carries an error code, an optional argument id and a detail text.
 * getErrorMessage builds the readable text from the code and the detail.
 */
package com.bellemex.internal.browser;

public class WSInternalBrowserException extends Exception {
  // Error code
  public enum ErrorCode {
    OK,
    INITIALIZATION_ERROR
  }

  private String errorArgumentId = "";
  /**
   * Defaults to OK, so an exception built without a code yields an empty message.
   */
  private ErrorCode errorCode = ErrorCode.OK;
  private String detailMessage = "";


  public WSInternalBrowserException() {
  }

  public WSInternalBrowserException(ErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  public WSInternalBrowserException(ErrorCode errorCode, String errorArgumentId) {
    this.errorCode = errorCode;
    this.errorArgumentId = errorArgumentId;
  }

  public String getErrorArgumentId() {
    return errorArgumentId;
  }

  public void setErrorArgumentId(String errorArgumentId) {
    this.errorArgumentId = errorArgumentId;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(ErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  public void setDetailMessage(String detailMessage) {
    this.detailMessage = detailMessage;
  }

  /**
   * OK yields an empty string, and INITIALIZATION_ERROR prefixes the detail text. For example,
   * detail "X" gives "WSInternal browser Initialization failed. X". The argument id never appears
   * in this message.
   */
  public String getErrorMessage() {
    String errorMessage = "";
    switch (errorCode) {
      case OK:
        break;
      case INITIALIZATION_ERROR:
        errorMessage = "WSInternal browser Initialization failed. " + detailMessage;
        break;
    }
    return errorMessage;
  }
}
