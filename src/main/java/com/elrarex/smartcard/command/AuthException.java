/*
 * Card error under CardException that can be built with or without a message.
 */
package com.elrarex.smartcard.command;

public final class AuthException extends CardException {

	public AuthException() {
		super();
	}

	public AuthException(String message) {
		super(message);
	}

}
