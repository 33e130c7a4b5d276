/*
 * Unchecked error, as it extends RuntimeException, so callers need not declare it.
 */
package com.elrarex.smartcard.command;

public final class CardRuntimeException extends RuntimeException {

	public CardRuntimeException() {
		super();
	}

	public CardRuntimeException(String message) {
		super(message);
	}

}
