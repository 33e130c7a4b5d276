package com.elrarex.smartcard.t1;

import com.elrarex.smartcard.command.ChecksumException;

import java.util.Arrays;

/**
 * A T=1 block: NAD, PCB, LEN, INF and an LRC epilogue.
 */
public final class T1Block {
	private final byte[] bytes;

	/**
	 * @exception ChecksumException when the length or the LRC does not match
	 */
	public T1Block(byte[] data) throws ChecksumException {
		if (data.length < 4 || data.length != (data[2] & 0xFF) + 4
				|| lrc(data, data.length - 1) != data[data.length - 1])
			throw new ChecksumException("bad T=1 block");
		bytes = data;
	}

	/**
	 * @param sad  source address
	 * @param dad  destination address
	 * @param pcb  protocol control byte
	 * @param inf  information field, or null
	 */
	public T1Block(int sad, int dad, int pcb, byte[] inf) {
		int len = inf == null ? 0 : inf.length;
		bytes = new byte[len + 4];
		bytes[0] = (byte) ((sad & 7) << 4 | dad & 7);
		bytes[1] = (byte) pcb;
		bytes[2] = (byte) len;
		if (inf != null)
			System.arraycopy(inf, 0, bytes, 3, len);
		bytes[len + 3] = lrc(bytes, len + 3);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getPcb() {
		return bytes[1] & 0xFF;
	}

	public byte[] getInf() {
		return Arrays.copyOfRange(bytes, 3, bytes.length - 1);
	}

	private static byte lrc(byte[] b, int len) {
		byte x = 0;
		for (int i = 0; i < len; i++)
			x ^= b[i];
		return x;
	}
}
