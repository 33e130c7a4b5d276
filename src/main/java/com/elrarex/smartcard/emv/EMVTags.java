/*
 * Holds EMV tags as ints, with multi-byte tags packed big-endian the way EMVUtil.readTag builds
 * them, so parsed tags compare with these directly.
 */
package com.elrarex.smartcard.emv;

/** The EMV tags read or answered here, as their tag bytes. */
public class EMVTags {
	public static final int AID_CARD = 0x4F;
	public static final int APPLICATION_LABEL = 0x50;
	public static final int TRACK_2_EQUIVALENT_DATA = 0x57;
	public static final int PAN = 0x5A;
	public static final int APPLICATION_TEMPLATE = 0x61;
	public static final int RESPONSE_MESSAGE_TEMPLATE_1 = 0x80;
	public static final int APPLICATION_INTERCHANGE_PROFILE = 0x82;
	public static final int DEDICATED_FILE_NAME = 0x84;
	public static final int APPLICATION_PRIORITY_INDICATOR = 0x87;
	public static final int SFI = 0x88;
	public static final int APPLICATION_FILE_LOCATOR = 0x94;
	/**
	 * A two-byte tag such as 5F20 matches because readTag shifts each following byte into the low
	 * eight bits.
	 */
	public static final int CARDHOLDER_NAME = 0x5F20;
	public static final int APPLICATION_EXPIRATION_DATE = 0x5F24;
	public static final int TRANSACTION_CURRENCY_CODE = 0x5F2A;
	public static final int TERMINAL_COUNTRY_CODE = 0x9F1A;
	public static final int PDOL = 0x9F38;
}
