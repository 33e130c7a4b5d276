package com.elrarex.smartcard;

import com.elrarex.ccid.IReader;

/**
 * A card reached through the reader that connected it.
 */
public abstract class Card {
	protected IReader reader;

	public Card() {
	}

	/**
	 * Called by the reader before IdentifyCard.
	 */
	public void AttachReader(IReader reader) {
		this.reader = reader;
	}

	/**
	 * @param atr  the card's answer to reset
	 * @return     true when this is a card of this class; a class that makes no check takes any card
	 */
	public boolean IdentifyCard(byte[] atr) {
		return true;
	}

	/**
	 * @return the raw response, status word included
	 */
	public byte[] Transmit(byte[] apdu) throws SCException {
		return reader.Transmit(apdu);
	}

	/**
	 * @return the whole response, status word included
	 * @exception SCException when the status word is not sw
	 */
	public byte[] Transmit(byte[] apdu, int sw, String name) throws SCException {
		byte[] response = Transmit(apdu);
		if (response == null || response.length < 2)
			throw new SCException(name + ": no status word");
		int got = (response[response.length - 2] & 0xFF) << 8 | response[response.length - 1] & 0xFF;
		if (got != sw)
			throw new SCException(name + " fail: " + String.format("%04X", got));
		return response;
	}

	/**
	 * SELECT by application name (00 A4 04 00 Lc aid).
	 * @return the whole response, status word included
	 */
	public byte[] SelectApplication(byte[] aid) throws SCException {
		byte[] apdu = new byte[aid.length + 5];
		apdu[1] = (byte) 0xA4;
		apdu[2] = 0x04;
		apdu[4] = (byte) aid.length;
		System.arraycopy(aid, 0, apdu, 5, aid.length);
		return Transmit(apdu, 0x9000, "SELECT APPLICATION");
	}
}
