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

	public HexByte firstByte = null;
	public HexByte lengthByte = null;
	public HexByte groupOne[] = new HexByte[5];
	public HexByte groupTwo[] = new HexByte[5];
	public HexByte groupThree[] = new HexByte[5];
	public HexByte groupFour[] = new HexByte[5];

	// bytes after the group bytes, count is the low nibble of lengthByte
	public HexByte items[] = null;

	// last byte, only read when a non-zero lastLevel was seen
	public HexByte trailer = null;

	// the last nibble in GroupFour, if any, to control trailer
	private byte lastLevel = 0x00;

	public byte mode = 0x00;

	public byte flagBits = 0x00;

	public boolean flagged = false;

	public int maxLength = 0;

	public int multiplier = 0;

	public byte defaultId = 0x20;

	public byte idHigh = 0x00;
	public byte idLow = 0x00;

	public byte toggle = 0x01;

	public CardInfoParser(byte[] info) {
		this.raw = info;
		this.parse(this.raw);
	}

	private void parse(byte[] info) {

		// first byte and length byte
		this.firstByte = new HexByte(byteAt(info, 0));
		this.lengthByte = new HexByte(byteAt(info, 1));

		// the high nibble of bitSet tells which group bytes follow
		byte bitSet = info[1];

		// Groups are stored from index 1, so index 0 of each group array stays null and at most
		// four groups fit.
		int counter = 1;
		boolean trail = false;

		// i always points at the last byte consumed; each group read pre-increments it.
		int i = 1;
		while (i < info.length) {

			byte groupBits = (byte) ((bitSet >> 4) & 0x0F);

			// Throws only when a fifth group would actually be read.
			if (groupBits != 0 && counter >= this.groupOne.length) {
				throw new IllegalArgumentException(
						"too many interface byte groups in card info");
			}

			if ((groupBits & 0x01) > 0) {

				i++;
				this.groupOne[counter] = new HexByte(byteAt(info, i));

				int[] maxFileSizes = new int[16];
				maxFileSizes[0] = 0x0174; // 372
				maxFileSizes[1] = 0x0174; // 372
				maxFileSizes[2] = 0x022E; // 558
				maxFileSizes[3] = 0x02E8; // 744
				maxFileSizes[4] = 0x045C; // 1116
				maxFileSizes[5] = 0x05D0; // 1488
				maxFileSizes[6] = 0x0744; // 1860
				maxFileSizes[9] = 0x0200; // 512
				maxFileSizes[10] = 0x0300;
				maxFileSizes[11] = 0x0400;
				maxFileSizes[12] = 0x0600;
				maxFileSizes[13] = 0x0800;

				int[] maxMultipliers = new int[16];
				maxMultipliers[1] = 0x01;
				maxMultipliers[2] = 0x02;
				maxMultipliers[3] = 0x04;
				maxMultipliers[4] = 0x08;
				maxMultipliers[5] = 0x10;
				maxMultipliers[6] = 0x20;
				maxMultipliers[8] = 0x0C;
				maxMultipliers[9] = 0x14;

				if (counter == 1) {

					int key1 = (this.groupOne[1].value >> 4) & 0x0F;
					int key2 = this.groupOne[1].value & 0x0F;

					// Table slots left unset give 0, e.g. 0x11 gives maxLength 372 and multiplier
					// 1.
					this.maxLength = maxFileSizes[key1];
					this.multiplier = maxMultipliers[key2];

				} else if (counter == 2) {

					// Runs after the first group's fourth byte, so it overrides the mode set there
					// and replaces flagBits outright.
					int key1 = this.groupOne[2].value & 0x0F;
					if (key1 == 0x00) {
						this.flagBits = 0x01;
						this.mode = 0x01;
					} else if (key1 == 0x01) {
						this.flagBits = 0x02;
						this.mode = 0x02;
					}

				} else {

					if (counter > 2) {
						// lastLevel still holds the nibble of the previous group's fourth byte,
						// since this group's fourth byte is read later in the pass.
						if (this.lastLevel == 0x01) {
							this.defaultId = this.groupOne[counter].value;
						}
					}

				}
			}

			if ((groupBits & 0x02) > 0) {

				i++;
				this.groupTwo[counter] = new HexByte(byteAt(info, i));

				if (counter > 2) {
					if (this.lastLevel == 0x01) {
						this.idHigh = (byte) ((this.groupTwo[counter].value >> 4) & 0x0F);
						this.idLow = (byte) (this.groupTwo[counter].value & 0x0F);
					}
				}

			}

			if ((groupBits & 0x04) > 0) {

				i++;
				this.groupThree[counter] = new HexByte(byteAt(info, i));

				if (counter != 1) {
					if (counter > 2) {

						if (this.groupThree[counter].value == 0x01) {
							// Values other than 0x00 and 0x01 leave toggle unchanged.
							this.toggle = 0x00;
						} else if (this.groupThree[counter].value == 0x00) {
							this.toggle = 0x01;
						}

					}
				}

			}

			if ((groupBits & 0x08) > 0) {

				i++;
				// The high nibble of this byte picks which bytes the next pass reads.
				bitSet = byteAt(info, i);
				this.groupFour[counter] = new HexByte(bitSet);

				byte lastNibble = (byte) (this.groupFour[counter].value & 0x0F);

				if (counter == 1) {
					if (lastNibble == 0x00) {
						this.mode = 0x01;
					} else if (lastNibble == 0x01) {
						this.mode = 0x02;
					}
				}

				if (lastNibble == 0x00) {
					this.flagBits |= (byte) 0x01;
				} else if (lastNibble == 0x01) {
					this.flagBits |= (byte) 0x02;
				} else if (lastNibble == 0x0F) {
					this.flagBits |= (byte) 0x08;
				}

				// a non-zero nibble means a trailer byte is read at the end
				this.lastLevel = lastNibble;
				if (this.lastLevel != 0x00) {
					// Once set, trail stays true even if a later nibble is zero.
					trail = true;
				}

			} else {
				break;
			}

			counter++;

		}

		// default when no mode was set
		if (this.mode == 0x00) {
			this.mode = 0x01;
			this.flagBits |= 0x01;
		}
		
		
		// the items follow directly after the last group byte
		counter = 0;
		// The count is 0 to 15, e.g. 0x95 gives five items.
		int count = ((int) this.lengthByte.value) & 0x0F;
		this.items = new HexByte[count];
		while (counter < count) {
			this.items[counter] = new HexByte(byteAt(info, i + 1 + counter));
			counter++;
		}

		
		// if card also has a trailer to parse
		if (trail) {
			// This is always the final byte of info, not the byte after the items.
			this.trailer = new HexByte(info[info.length - 1]);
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
			return String.format("%02X", (Byte) this.value);
		}

	}

}
