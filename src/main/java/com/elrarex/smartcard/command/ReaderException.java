/*
 * Card error under CardException that can be built with or without a message.
 */
package com.elrarex.smartcard.command;

public final class ReaderException extends CardException {

	public ReaderException() {
		super();
	}

	public ReaderException(String message) {
		super(message);
	}

}
