package com.elrarex.smartcard.emv;

/** A primary account number; the F nibbles that pad it to whole bytes are dropped. */
public class PAN {
	private final String pan;

	public PAN(String digits) {
		pan = digits.replace("F", "");
	}

	public String getPanAsString() {
		return pan;
	}
}
