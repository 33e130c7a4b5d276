package com.elrarex.smartcard;

import java.util.Arrays;

/**
 * ISO 7816-4 file commands. Select and ReadRecord throw on a bad status word; Select_1PAY_SYS_DDF01,
 * ReadBinary and ReadRecords give null instead. All of them return the data without the status word.
 */
public abstract class ISO7816Card extends Card {
	private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();

	/**
	 * SELECT by name (00 A4 04 00 Lc aid 00).
	 * @return the file control information
	 */
	public byte[] Select(byte[] aid) throws SCException {
		byte[] apdu = new byte[aid.length + 6];
		apdu[1] = (byte) 0xA4;
		apdu[2] = 0x04;
		apdu[4] = (byte) aid.length;
		System.arraycopy(aid, 0, apdu, 5, aid.length);
		return data(Transmit(apdu, 0x9000, "SELECT"));
	}

	/**
	 * @return the payment system environment's FCI, or null when the card has none
	 */
	public byte[] Select_1PAY_SYS_DDF01() {
		try {
			return Select(PSE);
		} catch (SCException e) {
			return null;
		}
	}

	/**
	 * SELECT by file identifier (00 A4 00 00 Lc id).
	 * @return the whole response, status word included
	 */
	protected byte[] SelectByID(byte[] id) throws SCException {
		byte[] apdu = new byte[id.length + 5];
		apdu[1] = (byte) 0xA4;
		apdu[4] = (byte) id.length;
		System.arraycopy(id, 0, apdu, 5, id.length);
		return Transmit(apdu, 0x9000, "SELECT BY ID");
	}

	/**
	 * READ BINARY of the file with short identifier sfi (00 B0 80|sfi 00 00).
	 * @return the file's content, or null
	 */
	public byte[] ReadBinary(byte sfi) {
		return readOrNull(new byte[] {0, (byte) 0xB0, (byte) (0x80 | sfi), 0, 0}, "READ BINARY");
	}

	/**
	 * READ RECORD(S) of all records of file sfi at once (00 B2 01 sfi<<3|5 00).
	 * @return the records one after the other, or null
	 */
	public byte[] ReadRecords(byte sfi) {
		return readOrNull(new byte[] {0, (byte) 0xB2, 1, (byte) (sfi << 3 | 5), 0}, "READ RECORDS");
	}

	/**
	 * READ RECORD rec of file sfi (00 B2 rec sfi<<3|4 le).
	 * @return the record
	 */
	public byte[] ReadRecord(byte sfi, byte rec, int le) throws SCException {
		byte[] apdu = {0, (byte) 0xB2, rec, (byte) (sfi << 3 | 4), (byte) le};
		return data(Transmit(apdu, 0x9000, "READ RECORD"));
	}

	private byte[] readOrNull(byte[] apdu, String name) {
		try {
			return data(Transmit(apdu, 0x9000, name));
		} catch (SCException e) {
			return null;
		}
	}

	private static byte[] data(byte[] response) {
		return Arrays.copyOf(response, response.length - 2);
	}
}
