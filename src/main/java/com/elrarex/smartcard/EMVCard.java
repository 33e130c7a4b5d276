package com.elrarex.smartcard;

/**
 * The EMV commands on an ISO 7816 card: GET PROCESSING OPTIONS, the PIN try counter and VERIFY
 * with a plain-text PIN.
 */
public abstract class EMVCard extends ISO7816Card {

	/**
	 * GET PROCESSING OPTIONS with the PDOL data in tag 83; null sends 83 00.
	 * @return the answer with its status word
	 */
	public byte[] GetProcessingOptions(byte[] pdolData) throws SCException {
		if (pdolData == null) {
			pdolData = new byte[0];
		}
		// 80 A8 00 00 Lc 83 L data Le
		byte[] apdu = new byte[pdolData.length + 8];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xA8;
		apdu[4] = (byte) (pdolData.length + 2);
		apdu[5] = (byte) 0x83;
		apdu[6] = (byte) pdolData.length;
		System.arraycopy(pdolData, 0, apdu, 7, pdolData.length);
		return Transmit(apdu, 0x9000, "GET PROCESSING OPTIONS");
	}

	/** GET DATA 9F17: the PIN tries left. */
	public int GetPinTryCounter() throws SCException {
		byte[] apdu = new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x17, 0};
		byte[] response = Transmit(apdu, 0x9000, "GET DATA");
		// 9F 17 01 nn, then the status word
		return response[3] & 0xFF;
	}

	/**
	 * VERIFY with the plain-text PIN block: 2 and the PIN length, the digits, F to 8 bytes. An
	 * enciphered PIN is not offered.
	 */
	public void VerifyPIN(String pin, boolean plainText) throws SCException {
		if (!plainText) {
			throw new SCException("enciphered PIN not supported");
		}
		byte[] apdu = new byte[13];
		apdu[1] = 0x20;
		apdu[3] = (byte) 0x80;
		apdu[4] = 8;
		String block = "2" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF";
		for (int i = 0; i < 8; i++) {
			apdu[5 + i] = (byte) Integer.parseInt(block.substring(2 * i, 2 * i + 2), 16);
		}
		Transmit(apdu, 0x9000, "VERIFY");
	}
}
