package com.elrarex.smartcard.emv;

/** A directory definition file (the PSE); its directory is read from the SFI it names. */
public class DDF {
	SFI sfi;

	public SFI getSFI() {
		return sfi;
	}
}
