package com.elrarex.smartcard.command;

import com.elrarex.smartcard.t1.T1Block;

public final class CommandFactory {

	/**
	 * Odd nr gives 0x90 and even nr gives 0x80, then error is OR-ed in, so nr=1, error=2 gives 0x92.
	 */
	public static T1Block buildCommand(int sad, int dad, int nr, int error)
			throws CardException {
		nr %= 2;
		nr <<= 4;
		nr |= 0x80;
		nr = (nr & 0xFF) | error;
		return new T1Block(sad, dad, nr & 0xFF, null);
	}

	public static T1Block buildCommand(int sad, int dad, int type, byte[] inf)
			throws CardException {
		type |= 0xC0;
		return new T1Block(sad, dad, type & 0xFF, inf);
	}

}
