/*
 * Unchecked exception that adds nothing to RuntimeException: each constructor passes its arguments
 * straight to the matching superclass constructor.
 */
package com.vaadin.modernization.common;

public class OneIsEnoughException extends RuntimeException {
	/**
	 * Fixed serial version for this serializable exception type.
	 */
	private static final long serialVersionUID = 1L;

	public OneIsEnoughException() {
		super();
	}

	public OneIsEnoughException(String message) {
		super(message);
	}

	public OneIsEnoughException(Throwable cause) {
		super(cause);
	}

	public OneIsEnoughException(String message, Throwable cause) {
		super(message, cause);
	}

	public OneIsEnoughException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
