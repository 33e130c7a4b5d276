package com.elrarex.smartcard;

public final class CardInfoParser {

	/**
	 * Index n holds n as four binary digits, e.g. index 5 gives "0101".
	 */
	static String[] nibbleStrings = new String[] { "0000", "0001", "0010",
			"0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010",
			"1011", "1100", "1101", "1110", "1111" };

	// raw bytes passed to the constructor
	private byte[] raw = null;

	public HexByte ts = null;
	public HexByte t0 = null;
	public HexByte ta[] = new HexByte[5];
	public HexByte tb[] = new HexByte[5];
	public HexByte tc[] = new HexByte[5];
	public HexByte td[] = new HexByte[5];

	// historical bytes after the interface bytes, count is the low nibble of t0
	public HexByte historical[] = null;

	// last byte, only read when a non-zero lastProtocol was seen
	public HexByte tck = null;

	// the last nibble in td, if any, to control tck
	private byte lastProtocol = 0x00;

	public byte defaultProtocol = 0x00;

	public byte supportedProtocols = 0x00;

	public boolean rateChangeRequested = false;

	public int fi = 0;

	public int di = 0;

	public byte ifsc = 0x20;

	public byte bwi = 0x00;
	public byte cwi = 0x00;

	public byte lrcChecksum = 0x01;

	public CardInfoParser(byte[] info) {
		this.raw = info;
		this.parse(this.raw);
	}

	private void parse(byte[] info) {

		// first byte and length byte
		this.ts = new HexByte(byteAt(info, 0));
		this.t0 = new HexByte(byteAt(info, 1));

		// the high nibble of indicator tells which interface bytes follow
		byte indicator = info[1];

		// Groups are stored from index 1, so index 0 of each group array stays null and at most
		// four groups fit.
		int index = 1;
		boolean trail = false;

		// i always points at the last byte consumed; each group read pre-increments it.
		int i = 1;
		while (i < info.length) {

			byte groupBits = (byte) ((indicator >> 4) & 0x0F);

			// Throws only when a fifth group would actually be read.
			if (groupBits != 0 && index >= this.ta.length) {
				throw new IllegalArgumentException(
						"too many interface byte groups in card info");
			}

			if ((groupBits & 0x01) > 0) {

				i++;
				this.ta[index] = new HexByte(byteAt(info, i));

				int[] fiTable = new int[16];
				fiTable[0] = 0x0174; // 372
				fiTable[1] = 0x0174; // 372
				fiTable[2] = 0x022E; // 558
				fiTable[3] = 0x02E8; // 744
				fiTable[4] = 0x045C; // 1116
				fiTable[5] = 0x05D0; // 1488
				fiTable[6] = 0x0744; // 1860
				fiTable[9] = 0x0200; // 512
				fiTable[10] = 0x0300;
				fiTable[11] = 0x0400;
				fiTable[12] = 0x0600;
				fiTable[13] = 0x0800;

				int[] diTable = new int[16];
				diTable[1] = 0x01;
				diTable[2] = 0x02;
				diTable[3] = 0x04;
				diTable[4] = 0x08;
				diTable[5] = 0x10;
				diTable[6] = 0x20;
				diTable[8] = 0x0C;
				diTable[9] = 0x14;

				if (index == 1) {

					int fiIndex = (this.ta[1].value >> 4) & 0x0F;
					int diIndex = this.ta[1].value & 0x0F;

					// Table slots left unset give 0, e.g. 0x11 gives fi 372 and di
					// 1.
					this.fi = fiTable[fiIndex];
					this.di = diTable[diIndex];

				} else if (index == 2) {

					// Runs after the first group's fourth byte, so it overrides the defaultProtocol set there
					// and replaces supportedProtocols outright.
					int specificProtocol = this.ta[2].value & 0x0F;
					if (specificProtocol == 0x00) {
						this.supportedProtocols = 0x01;
						this.defaultProtocol = 0x01;
					} else if (specificProtocol == 0x01) {
						this.supportedProtocols = 0x02;
						this.defaultProtocol = 0x02;
					}

				} else {

					if (index > 2) {
						// lastProtocol still holds the nibble of the previous group's fourth byte,
						// since this group's fourth byte is read later in the pass.
						if (this.lastProtocol == 0x01) {
							this.ifsc = this.ta[index].value;
						}
					}

				}
			}

			if ((groupBits & 0x02) > 0) {

				i++;
				this.tb[index] = new HexByte(byteAt(info, i));

				if (index > 2) {
					if (this.lastProtocol == 0x01) {
						this.bwi = (byte) ((this.tb[index].value >> 4) & 0x0F);
						this.cwi = (byte) (this.tb[index].value & 0x0F);
					}
				}

			}

			if ((groupBits & 0x04) > 0) {

				i++;
				this.tc[index] = new HexByte(byteAt(info, i));

				if (index != 1) {
					if (index > 2) {

						if (this.tc[index].value == 0x01) {
							// Values other than 0x00 and 0x01 leave lrcChecksum unchanged.
							this.lrcChecksum = 0x00;
						} else if (this.tc[index].value == 0x00) {
							this.lrcChecksum = 0x01;
						}

					}
				}

			}

			if ((groupBits & 0x08) > 0) {

				i++;
				// The high nibble of this byte picks which bytes the next pass reads.
				indicator = byteAt(info, i);
				this.td[index] = new HexByte(indicator);

				byte lastNibble = (byte) (this.td[index].value & 0x0F);

				if (index == 1) {
					if (lastNibble == 0x00) {
						this.defaultProtocol = 0x01;
					} else if (lastNibble == 0x01) {
						this.defaultProtocol = 0x02;
					}
				}

				if (lastNibble == 0x00) {
					this.supportedProtocols |= 0x01;
				} else if (lastNibble == 0x01) {
					this.supportedProtocols |= 0x02;
				} else if (lastNibble == 0x0F) {
					this.supportedProtocols |= 0x08;
				}

				// a non-zero nibble means a trailer byte is read at the end
				this.lastProtocol = lastNibble;
				if (this.lastProtocol != 0x00) {
					// Once set, trail stays true even if a later nibble is zero.
					trail = true;
				}

			} else {
				break;
			}

			index++;

		}

		// default when no mode was set
		if (this.defaultProtocol == 0x00) {
			this.defaultProtocol = 0x01;
			this.supportedProtocols |= 0x01;
		}
		
		
		// the items follow directly after the last group byte
		index = 0;
		// The count is 0 to 15, e.g. 0x95 gives five items.
		int count = this.t0.value & 0x0F;
		this.historical = new HexByte[count];
		while (index < count) {
			this.historical[index] = new HexByte(byteAt(info, i + 1 + index));
			index++;
		}

		
		// if card also has a trailer to parse
		if (trail) {
			// This is always the final byte of info, not the byte after the items.
			this.tck = new HexByte(info[info.length - 1]);
		}

	}

	private static byte byteAt(byte[] info, int index) {
		if (index < 0 || index >= info.length) {
			throw new IllegalArgumentException("card info is truncated");
		}
		return info[index];
	}

	public final class HexByte {

		public byte value;

		HexByte(byte b) {
			this.value = b;
		}

		public final String toString() {
			// Negative bytes still print as two digits, e.g. -1 gives "FF".
			return String.format("%02X", this.value);
		}

	}

}
