package com.elrarex.smartcard.emv;

/** A short file identifier. */
public class SFI {
	private final int value;

	public SFI(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
