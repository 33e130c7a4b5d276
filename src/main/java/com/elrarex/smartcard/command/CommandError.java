/*
 * Unchecked error whose package-private constructor means only classes in this package can create
 * it.
 */
package com.elrarex.smartcard.command;

public final class CommandError extends RuntimeException {

	CommandError(String message) {
		super(message);
	}

}
