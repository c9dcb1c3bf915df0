/*
 * Unchecked error holding an ErrorCode resolved from a numeric code; getMessage reports that
 * code's message in place of any cause's message.
 */
package com.quatenix.ocr.sdk;

public class OCRException extends RuntimeException {
	private ErrorCode errorStatus;

	OCRException() {
		errorStatus = ErrorCode.UNKNOWN;
	}

	OCRException(int code) {
		errorStatus = ErrorCode.getErrorStatus(code);
	}

	OCRException(int code, Throwable ex) {
		super(ex);
		errorStatus = ErrorCode.getErrorStatus(code);
	}

	@Override
	public String getMessage() {
		return errorStatus.getMessage();
	}

	public int getCode() {
		return errorStatus.getCode();
	}
}
