/*
 * Drives a contactless card through a reader by building APDUs with class byte 0xFF and passing
 * them to the inherited Transmit, mainly to read, write and adjust value blocks that hold a 32-bit
 * integer. Private helpers build the raw commands, and the public block and value methods wrap
 * them. The balance methods read block 0x14, decode its first four bytes as a little-endian
 * two's-complement number, and write back a whole value block. ReadCard shows the call order:
 * activateCard(true), load a key and authenticate, read and change the value, then
 * activateCard(false) in a finally block.
 */
package com.elrarex.smartcard;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MifareClassic extends ISO7816Card {
	/**
	 * Register that activateCard(true) reads, changes and writes back; its high and low bytes go
	 * into the register commands.
	 */
	private final int registerAddress = 0x03B7;
	/**
	 * Key-type byte placed in the MifareAuthenticate command; KeyAuthority compares its type
	 * argument against keyTypeB instead.
	 */
	private final byte keyTypeA = 0x60;
	private final byte keyTypeB = 0x61;

	private byte[] switchRfField(byte onoff) throws SCException {
		byte[] cmd = {};

		cmd = Transmit(cmd, 0x9000, "RF FIELD");

		return cmd;
	}

	/**
	 * Builds FF E1 02 00 02 followed by the big-endian register address (03 B7 here), then drops
	 * the trailing two bytes of the response, which are the ISO 7816 status word.
	 */
	private byte[] readRegistry() throws SCException {
		byte[] cmd = {};

		cmd = new byte[7];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0xE1;
		cmd[2] = (byte) 0x02;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x02;
		for (int i = 0; i <= 0; i++) {
			cmd[5] = (byte) (registerAddress >> 8 & 0xFF);
			cmd[6] = (byte) (registerAddress & 0xFF);
		}

		byte[] ret = Transmit(cmd, 0x9000, "READ REGISTRY");

		cmd = new byte[ret.length - 2];
		System.arraycopy(ret, 0, cmd, 0, ret.length - 2);

		return cmd;
	}

	/**
	 * Each value byte becomes a triple of address high, address low and data byte, with the
	 * address rising by one per byte. For example, index 0x03B7 and two bytes give 03 B7 v0 03 B8
	 * v1 with Lc 6. Lc is a single byte, so more than 85 value bytes do not fit.
	 */
	private byte[] writeRegistry(int index, byte[] value) throws SCException {
		byte[] cmd = {};

		cmd = new byte[5 + value.length * 3];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0xE1;
		cmd[2] = (byte) 0x02;
		cmd[3] = (byte) 0x01;
		cmd[4] = (byte) (3 * value.length);

		for (int i = 0; i < value.length; i++) {
			cmd[5 + i * 3] = (byte) (index >> 8 & 0xff);
			cmd[5 + i * 3 + 1] = (byte) (index & 0xff);
			cmd[5 + i * 3 + 2] = value[i];
			index++;
		}
		cmd = Transmit(cmd, 0x9000, "WRITE REGISTRY");

		return cmd;
	}

	/**
	 * With true, this reads the register, sets its first byte to 0x08, writes it back and reads it
	 * again. With false, it runs the deactivate steps; ReadCard calls it with false from its
	 * finally block.
	 */
	private void activateCard(boolean yes) throws SCException {
		if (yes) {
			Transmit(new byte[] {}, 0x9000, "SET PARAMETER");
			switchRfField((byte) 0x00);
			Transmit(new byte[] {}, 0x9000, "IN ACTIVE DEACTIVE CARD");
			byte[] bret = readRegistry();
			bret[0] = (byte) 0x08;
			writeRegistry(registerAddress, bret);
			bret = readRegistry();
		} else {
			Transmit(new byte[] {}, 0x9000, "IN ACTIVE DEACTIVE CARD");
			switchRfField((byte) 0x01);
		}
	}

	/**
	 * READ BINARY with the block address in P1/P2 and Le 0x10, which asks for one 16-byte block.
	 * The last two response bytes are removed, as in readRegistry.
	 */
	private byte[] readBinary(int addr) throws SCException {
		byte[] cmd = {};

		cmd = new byte[5];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0xB0;
		cmd[2] = (byte) (addr >> 8 & 0xFF);
		cmd[3] = (byte) (addr & 0xFF);
		cmd[4] = (byte) 0x10;

		byte[] ret = Transmit(cmd, 0x9000, "READ BINARY");

		cmd = new byte[ret.length - 2];
		System.arraycopy(ret, 0, cmd, 0, ret.length - 2);

		return cmd;
	}

	/**
	 * Lc is data.length, so callers pass the full 16-byte block, as WriteValue and WriteBlock do.
	 */
	private void writeBinary(int addr, byte[] data) throws SCException {
		byte[] cmd = {};

		cmd = new byte[5 + data.length];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0xD6;
		cmd[2] = (byte) (addr >> 8 & 0xFF);
		cmd[3] = (byte) (addr & 0xFF);
		cmd[4] = (byte) (data.length);

		System.arraycopy(data, 0, cmd, 5, data.length);
        Transmit(cmd, 0x9000, "UPDATE BINARY");
	}

	public void WriteBlock(int addr, byte[] data) throws SCException {
		writeBinary(addr, data);
	}

	public byte[] ReadBlock(int addr) throws SCException {
		return readBinary(addr);
	}

	/**
	 * Builds a value block: the value little-endian, its bitwise complement, the value again, then
	 * addr, ~addr, addr, ~addr. For data=5 and addr=1 this gives 05 00 00 00 FA FF FF FF 05 00 00
	 * 00 01 FE 01 FE.
	 */
	public void WriteValue(int addr, int data) throws SCException {
		byte[] cmd = {};

		cmd = new byte[16];
		cmd[0] = (byte) (data & 0x00FF);
		cmd[1] = (byte) (data >> 8 & 0x00FF);
		cmd[2] = (byte) (data >> 16 & 0x00FF);
		cmd[3] = (byte) (data >> 24 & 0x00FF);

		cmd[4] = (byte) (~cmd[0]);
		cmd[5] = (byte) (~cmd[1]);
		cmd[6] = (byte) (~cmd[2]);
		cmd[7] = (byte) (~cmd[3]);

		cmd[8] = cmd[0];
		cmd[9] = cmd[1];
		cmd[10] = cmd[2];
		cmd[11] = cmd[3];

		cmd[12] = (byte) addr;
		cmd[13] = (byte) (~addr);
		cmd[14] = (byte) addr;
		cmd[15] = (byte) (~addr);
		writeBinary(addr, cmd);
	}

	/**
	 * Reassembles the first four bytes little-endian. Masking after each shift keeps sign
	 * extension out, and byte 3 sets the sign, so bytes 05 00 00 00 give 5 and FF FF FF FF give
	 * -1.
	 */
	public int ReadValue(int addr) throws SCException {
		byte[] block = readBinary(addr);
		return (block[0] & 0xff) + (block[1] << 8 & 0xff00)
				+ (block[2] << 16 & 0xff0000) + (block[3] << 24 & 0xff000000);
	}

	public void ErasePR533EEProm() throws SCException {
		writeRegistry(0xa000, new byte[] { (byte) 0xff });
	}

	/**
	 * Loads the all-0xFF key as key A for block 1 and rewrites block 1 in value format with its
	 * current value. It then pairs each increment or decrement with TransferValue before reading
	 * back, so the logged values should be v, v+1 and v. Any failure is rethrown as an SCException
	 * carrying only the message.
	 */
	public void ReadCard() throws SCException {
		try {
			activateCard(true);

			KeyAuthority(1, keyTypeA, new byte[] { (byte) 0xFF, (byte) 0xFF,
					(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });

			int value = ReadValue(1);
			Log.d("mylog", "value=" + value + "\n");
			WriteValue(1, value);
			IncreaseValue(1, 1);
			TransferValue(1);
			Log.d("mylog", "value=" + ReadValue(1) + "\n");
			DecreaseValue(1, 1);
			TransferValue(1);
			Log.d("mylog", "value=" + ReadValue(1) + "\n");

		} catch (Exception ex) {
			throw new SCException("Read card fail: " + ex.getMessage());
		} finally {
			activateCard(false);
		}
	}

	/**
	 * Loads six 0xFF key bytes with P2 0x00, the same command KeyAuthority builds for key type A.
	 */
	public byte[] LoadKeys() throws SCException {
		byte[] cmd = {};

		cmd = new byte[11];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0x82;
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x06;
		cmd[5] = (byte) 0xFF;
		cmd[6] = (byte) 0xFF;
		cmd[7] = (byte) 0xFF;
		cmd[8] = (byte) 0xFF;
		cmd[9] = (byte) 0xFF;
		cmd[10] = (byte) 0xFF;

		return Transmit(cmd, 0x9000, "LOAD KEYS");
	}

	/**
	 * Five data bytes follow the header, with block 0x14 in byte 7 and the key-type A byte in byte
	 * 8.
	 */
	public byte[] MifareAuthenticate() throws SCException {

		byte[] cmd;

		cmd = new byte[10];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0x86;
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) 0x05;
		cmd[5] = (byte) 0x01;
		cmd[6] = (byte) 0x00;
		cmd[7] = (byte) 0x14;
		cmd[8] = keyTypeA;
		cmd[9] = (byte) 0x00;

		return Transmit(cmd, 0x9000, "AUTHENTICATE MIFARE");
	}

	/**
	 * Reads block 0x14 without an expected status and formats its first four bytes with
	 * toValueformat.
	 */
	public String ReadMifareCard() throws SCException {
		byte[] createcmd = {};
		createcmd = new byte[5];
		createcmd[0] = (byte) 0xFF;
		createcmd[1] = (byte) 0xB0;
		createcmd[2] = (byte) 0x00;
		createcmd[3] = (byte) 0x14;
		createcmd[4] = (byte) 0x10;

		byte[] bret;
		bret = Transmit(createcmd);
		String readvalue = toHexString(bret);
		Log.d("mylog", "value" + "=" + readvalue);
		return "Read Balance : $ " + toValueformat(readvalue);

	}

	/**
	 * New balance = decoded stored balance + parsed amount; a non-numeric amount throws
	 * NumberFormatException. Success means the response hex contains "9000". The success string is
	 * the amount followed directly by the balance, so 10 on a balance of 5 gives "1015".
	 */
	public String AddValueCard(String value) throws SCException {
		byte[] createcmd = {};
		createcmd = new byte[5];
		createcmd[0] = (byte) 0xFF;
		createcmd[1] = (byte) 0xB0;
		createcmd[2] = (byte) 0x00;
		createcmd[3] = (byte) 0x14;
		createcmd[4] = (byte) 0x10;

		String valueformat = toHexString(Transmit(createcmd));
		valueformat = toValueformat(valueformat);
		int creditvalue = Integer.parseInt(value);

		Log.d("mylog", "creditvalue = " + creditvalue);
		int balanceafter = Integer.parseInt(valueformat) + creditvalue;
		Log.d("mylog", "SUM = " + balanceafter);
		int balanceafternot = ~balanceafter;
		Log.d("mylog", "notcreditvalue = " + balanceafternot);
		byte[] bret = MifareValueOperation(balanceafter, balanceafternot);
		return toHexString(bret).contains("9000") ? creditvalue + ""
				+ balanceafter : "加值失敗 \n Error Code = " + toHexString(bret);
	}

	/**
	 * Mirrors AddValueCard but subtracts: 3 from a balance of 10 writes 7 and returns "37".
	 */
	public String DebitValueCard(String value) throws SCException {
		byte[] createcmd = {};
		createcmd = new byte[5];
		createcmd[0] = (byte) 0xFF;
		createcmd[1] = (byte) 0xB0;
		createcmd[2] = (byte) 0x00;
		createcmd[3] = (byte) 0x14;
		createcmd[4] = (byte) 0x10;

		String valueformat = toHexString(Transmit(createcmd));
		valueformat = toValueformat(valueformat);
		int debitvalue = Integer.parseInt(value);

		Log.d("mylog", "creditvalue = " + debitvalue);
		int balanceafter = Integer.parseInt(valueformat) - debitvalue;
		Log.d("mylog", "SUM = " + balanceafter);
		int balanceafternot = ~balanceafter;
		Log.d("mylog", "notcreditvalue = " + balanceafternot);
		byte[] bret = MifareValueOperation(balanceafter, balanceafternot);
		return toHexString(bret).contains("9000") ? debitvalue + ""
				+ balanceafter : "扣款失敗 \n Error Code = " + toHexString(bret);
	}

	/**
	 * Writes the int's bytes least significant first, so 258 becomes [2, 1, 0, 0]; it also prints
	 * them to standard output.
	 */
	public static byte[] convertBigEndianToLittleEndianByteArray(
			int value) {
		ByteBuffer buff = null;
		buff = ByteBuffer.allocate(4);

		buff.order(ByteOrder.LITTLE_ENDIAN).putInt(value);
		byte[] bytes = buff.array();

		System.out.print("Little endian buffer of " + value + " = ");
		for (int m = 0; m < bytes.length; m++) {
			System.out.print(bytes[m] + " ");
		}
		System.out.println();
		return bytes;
	}

	/**
	 * Writes the 16 bytes to block 0x14 with UPDATE BINARY. The address bytes are 0x14 and its
	 * complement 0xEB, so value 15 gives 0F 00 00 00 F0 FF FF FF 0F 00 00 00 14 EB 14 EB. Callers
	 * pass ~value as invertedValue.
	 */
	public byte[] MifareValueOperation(int value, int invertedValue) throws SCException {
		// Value block layout: value | ~value | value | addr ~addr addr ~addr
		byte[] cmd = {};

		cmd = new byte[21];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0xD6;
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x14;
		cmd[4] = (byte) 0x10;

		byte[] valueBytes = convertBigEndianToLittleEndianByteArray(value);
		byte[] invertedBytes = convertBigEndianToLittleEndianByteArray(invertedValue);
		byte[] valueCopyBytes = convertBigEndianToLittleEndianByteArray(value);

		for (int i = 0; i < 4; i++) {
			cmd[5 + i] = valueBytes[i];
			cmd[9 + i] = invertedBytes[i];
			cmd[13 + i] = valueCopyBytes[i];
		}

		cmd[17] = (byte) 0x14;
		cmd[18] = (byte) 0xeb;
		cmd[19] = (byte) 0x14;
		cmd[20] = (byte) 0xeb;

		Log.d("mylog", "" + toHexString(cmd));
		byte[] bret = Transmit(cmd);
		Log.d("mylog", "" + toHexString(bret));

		return bret;
	}

	/**
	 * Takes the first eight hex digits and reverses their byte order, so "05000000…" becomes
	 * "00000005", which is 5. If the top bit is set, the bits are flipped and one is added. For
	 * example, "feffffff" becomes "fffffffe", which flips to 1, plus 1 gives "-2".
	 */
	public String toValueformat(String valueHex) {
		String databuff = valueHex.substring(6, 8);
		databuff += valueHex.substring(4, 6);
		databuff += valueHex.substring(2, 4);
		databuff += valueHex.substring(0, 2);
		Log.d("mylog", "databuff=" + databuff);
		String value = hexToBinary(databuff);

		int sign = Integer.parseInt(value.substring(0, 1));
		StringBuilder builder;

		if (sign == 1) {
			builder = new StringBuilder();
			String negative = "";
			// 2's Complement
			int complement = 1;
			for (int index = 0; index < value.length(); ++index) {
				builder.append((char) ((value.charAt(index)) ^ 1));
				negative = builder.toString();
			}
			complement += Integer.parseInt(negative, 2);
			Log.d("mylog", "complement = " + complement);

			return "-" + complement;
		}
		return "" + Integer.parseInt(databuff, 16);
	}

	// 轉字串
	private static String toHexString(byte[] b) {
		// Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex
		// digits, and each pair is also printed.
		StringBuilder sb = new StringBuilder("");
		if (b == null || b.length <= 0) {
			return null;
		}
		char[] buffer = new char[2];

		for (int i = 0; i < b.length; i++) {

			buffer[0] = Character.forDigit((b[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(b[i] & 0x0F, 16);

			System.out.println(buffer);

			sb.append(buffer);
		}
		return sb.toString();

	}

	/**
	 * Pads each hex digit to four bits, so "a1" gives "10100001". toValueformat needs these full
	 * 32 bits so that the first character is the sign bit.
	 */
	private static String hexToBinary(String hex) {
		hex = hex.trim();
		String value = "";
		hex = hex.replaceFirst("", "");
		for (int i = 0; i < hex.length(); i++) {
			String bin = Integer.toBinaryString(Integer.parseInt("" + hex.charAt(i), 16));
			while (bin.length() < 4) {
				bin = "0" + bin;
			}
			value += bin;
		}
		return value;
	}

	public byte[] GetCardID() throws SCException {
		byte[] cmd = {};

		byte[] cmdi = {};

		cmd = Transmit(cmdi, 0x9000, "GET DATA");

		// Strips the two-byte status word and keeps only the data.
		cmdi = new byte[cmd.length - 2];
		System.arraycopy(cmd, 0, cmdi, 0, cmd.length - 2);

		return cmdi;
	}

	/**
	 * Only keyTypeB selects P2 0x01; any other type loads the key as type 0x00. A key longer than
	 * six bytes overflows the 11-byte command, and a shorter one leaves zeros. It returns true
	 * unless a Transmit call throws.
	 */
	public boolean KeyAuthority(int addr, byte type, byte[] data)
			throws SCException {
		boolean key;
		if (type == keyTypeB) {
			key = true;
		} else {
			key = false;
		}

		byte[] cmd = {};

		cmd = new byte[11];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0x82;
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) (key ? 0x01 : 0x00);// type
		cmd[4] = (byte) 0x06;

		System.arraycopy(data, 0, cmd, 5, data.length);

		Transmit(cmd, 0x9000, "LOAD KEY");

		byte blockaddr = (byte) addr;

		byte[] cmdi = new byte[0];

		Transmit(cmdi, 0x9000, "GENERAL AUTHENTICATE");

		return true;
	}

	/**
	 * INCREMENT (INS 0xF1) with the block address in P1/P2 and a 4-byte little-endian operand, so
	 * val=1 sends 01 00 00 00. 0x6300 is the status passed to Transmit.
	 */
	public void IncreaseValue(int addr, int val) throws SCException {
		byte[] cmd = {};

		// operand in little-endian order
		byte[] operand = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(val).array();
		cmd = new byte[9];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0xF1;
		cmd[2] = (byte) (addr >> 8 & 0xFF);
		cmd[3] = (byte) (addr & 0xFF);
		cmd[4] = 0x04;
		System.arraycopy(operand, 0, cmd, 5, 4);

		Transmit(cmd, 0x6300, "MIFARE INCREMENT");
	}

	/**
	 * Same layout as IncreaseValue but with INS 0xF0.
	 */
	public void DecreaseValue(int addr, int val) throws SCException {
		byte[] cmd = {};

		// operand in little-endian order
		byte[] operand = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(val).array();
		cmd = new byte[9];
		cmd[0] = (byte) 0xFF;
		cmd[1] = (byte) 0xF0;
		cmd[2] = (byte) (addr >> 8 & 0xFF);
		cmd[3] = (byte) (addr & 0xFF);
		cmd[4] = 0x04;
		System.arraycopy(operand, 0, cmd, 5, 4);

		Transmit(cmd, 0x6300, "MIFARE DECREMENT");
	}

	public void TransferValue(int addr) throws SCException {
		byte[] cmd = {};

		Transmit(cmd, 0x6300, "MIFARE TRANSFER");
	}

	public void RestoreValue(int addr) throws SCException {
		byte[] cmd = {};

		Transmit(cmd, 0x6300, "MIFARE RESTORE");
	}
}
