/*
 * Permission-denied exception that always tags itself with the PERMISSIONS_ERROR type, using a
 * fixed default message unless a message is given.
 */
package com.bellemex.exception;

public class InsufficientPermissionException extends WSException {
	
	private static final String EXCEPTION_MESSAGE = "Not enough permission is given to the application.";
	
	public InsufficientPermissionException() {
		super(EXCEPTION_MESSAGE);
		this.setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
	}

	public InsufficientPermissionException(String message) {
		super(message);
		this.setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
	}
}
