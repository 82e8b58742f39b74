/*
 * Unchecked exception that carries an optional ErrorCode beside the usual message and cause.
 * Constructors without an ErrorCode leave it null. ConnectionException narrows it to connection
 * failures and uses CLOSED_ERROR unless a code is passed.
 */
package com.jalrolix.imdb.common;

import com.jalrolix.imdb.ErrorCode;

/**
 *         {@link ClientException} provides the response of an invalid operation
 *         with optional error code and description.
 * 
 */
public class ClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private ErrorCode errorCode;

	public ClientException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ClientException(ErrorCode errorCode, Exception e) {
		super(e);
		this.errorCode = errorCode;
	}

	public ClientException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ClientException(String message, Exception e) {
		super(message, e);
	}

	public ClientException(String message) {
		super(message);
	}

	public ClientException(Throwable e) {
		super(e);
	}

	public ClientException() {
		super();
	}

	@Override
	public String toString() {
		// Only the error code is printed, not the message or cause, so an exception built without
		// a code reads ErrorCode:null.
		return "ClientException {ErrorCode:" + errorCode + "}";
	}

	public static final class ConnectionException extends ClientException {

		public ConnectionException(String message) {
			// Both single-argument forms fix the code to CLOSED_ERROR.
			super(ErrorCode.CLOSED_ERROR, message);
		}

		public ConnectionException(Exception e) {
			super(ErrorCode.CLOSED_ERROR, e);
		}

		public ConnectionException(ErrorCode resultCode, String message) {
			super(resultCode, message);
		}

	}

	public final ErrorCode getErrorCode() {
		return errorCode;
	}

}
