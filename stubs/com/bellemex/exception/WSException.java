/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.exception;

public class WSException extends Exception {
    private ExceptionTypes exceptionType;

    public WSException(String message) {
        super(message);
    }

    public ExceptionTypes getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(ExceptionTypes exceptionType) {
        this.exceptionType = exceptionType;
    }
}
