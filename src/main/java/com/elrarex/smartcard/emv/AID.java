/*
 * Wraps an application identifier's bytes as given; toString shows them as uppercase hex.
 */
package com.elrarex.smartcard.emv;

/** An application identifier. */
public class AID {
	private final byte[] aid;

	public AID(byte[] aid) {
		this.aid = aid;
	}

	public byte[] getAIDBytes() {
		return aid;
	}

	@Override
	public String toString() {
		return EMVUtil.toHex(aid);
	}
}
