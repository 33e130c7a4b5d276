package com.elrarex.smartcard.emv;

import java.util.Date;

/** An EMV application as found in the PSE or its FCI, and what its records gave. */
public class Application {
	AID aid;
	String label;
	int priority;
	DOL pdol;
	byte[] aip;
	ApplicationFileLocator afl;
	PAN pan;
	Date expirationDate;
	String cardholderName;
	private boolean initializedOnICC = false;

	public AID getAID() {
		return aid;
	}

	public DOL getPDOL() {
		return pdol;
	}

	public ApplicationFileLocator getApplicationFileLocator() {
		return afl;
	}

	public PAN getPAN() {
		return pan;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	public boolean isInitializedOnICC() {
		return initializedOnICC;
	}

	public void setInitializedOnICC() {
		initializedOnICC = true;
	}
}
