/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

public class AdError {

    public enum ErrorCode { INTERNAL_ERROR, REQUEST_ERROR, NETWORK_ERROR, NO_FILL }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
