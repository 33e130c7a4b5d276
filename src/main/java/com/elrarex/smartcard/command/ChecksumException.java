/*
 * Card error whose only constructor requires a message.
 */
package com.elrarex.smartcard.command;

public final class ChecksumException extends CardException {

	public ChecksumException(String message) {
		super(message);
	}

}
