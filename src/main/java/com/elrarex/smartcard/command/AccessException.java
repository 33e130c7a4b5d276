/*
 * Card error with only the implicit no-argument constructor, so it never carries a message.
 */
package com.elrarex.smartcard.command;

public final class AccessException extends CardException {

}
