package com.elrarex.smartcard.command;

import com.elrarex.smartcard.t1.T1Block;

public final class CommandFactory {

	/**
	 * Odd k gives 0x90 and even k gives 0x80, then l is OR-ed in, so k=1, l=2 gives 0x92.
	 */
	public static T1Block buildCommand(int i, int j, int k, int l)
			throws CardException {
		k %= 2;
		k <<= 4;
		k |= 0x80;
		k = (k & 0xFF) | l;
		return new T1Block(i, j, k & 0xFF, null);
	}

	public static T1Block buildCommand(int i, int j, int k, byte[] bs)
			throws CardException {
		k |= 0xC0;
		return new T1Block(i, j, k & 0xFF, bs);
	}

}
