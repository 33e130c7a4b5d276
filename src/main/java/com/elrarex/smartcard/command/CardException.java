/*
 * Common parent of the card errors here, built on SCException, with an optional message.
 */
package com.elrarex.smartcard.command;

import com.elrarex.smartcard.SCException;

public class CardException extends SCException {

	public CardException() {
	}

	public CardException(String message) {
		super(message);
	}

}
