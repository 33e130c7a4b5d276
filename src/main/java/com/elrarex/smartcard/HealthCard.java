/*
 * Reads one holder record. IdentifyCard accepts the card when its application selects. ReadCard
 * issues a single GET DATA for tag 0x11 and slices fixed-width fields out of the reply into the
 * public strings.
 */
package com.elrarex.smartcard;

import java.io.UnsupportedEncodingException;

public class HealthCard extends Card
{	
	/* card header */
	public static final byte HC_CARD_AID[] = {
		(byte) 0xd1, 0x58, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x00};
	public static final byte HCARD_ATR1[] = {
		0x3b, (byte) 0xff, 0x18, 0x00, (byte) 0xff, (byte) 0x81, 0x31, (byte) 0xfe, 0x45, 0x54, 0x48, 0x43, 0x43, 
		0x31, 0x30, 0x54, 0x45, 0x43, 0x4f, 0x47, 0x44, 0x48, 0x4e, 0x32, 0x24};
	public static final byte HCARD_ATR2[] = {
		0x3b, (byte) 0xfd, 0x13, 0x00, 0x00, (byte) 0x81, 0x31, (byte) 0xfe, 0x45, 0x4a, 0x43, 0x4f, 0x50, 
		0x32, 0x31, 0x76, 0x32, 0x33, 0x31, 0x47, 0x44, 0x54, (byte) 0xe1};
	public static final byte HCARD_ATR3[] = {
		0x3b, (byte) 0xee, 0x00, 0x00, (byte) 0x81, 0x31, (byte) 0xfe, 0x45, (byte) 0x80, 
		0x31, (byte) 0x80, 0x66, 0x40, (byte) 0x90, (byte) 0x93, 0x06, 0x0f, 0x17, (byte) 0x83, 
		0x0f, (byte) 0x90, 0x00, (byte) 0xf3};
	/* card data */
	public String CardNumber, Name, ID, BirthDay, IssuedDate, Gender;
	
	public HealthCard() {
		super();	
	}
	
	@Override
	public boolean IdentifyCard(byte[] atr)
	{
		try {
			SelectApplication(HC_CARD_AID);
			return true;
		} catch (SCException e) {			
		}
		return false;
	}
	
	public byte[] GetData(byte Tag1, byte Tag2, byte[] ID) throws SCException
	{
		byte[] apdu;
		// The 8-byte APDU is the header, Lc=2, the two ID bytes and a trailing 0 byte as Le.
		apdu = new byte[8];
        apdu[1] = (byte) 0xca;
        apdu[2] = Tag1;
        apdu[3] = Tag2;
        apdu[4] = (byte) 0x02;
        apdu[5] = ID[0];
        apdu[6] = ID[1];       
    	byte response[] = Transmit(apdu, 0x9000, "GET DATA");
    	// Drops the trailing status word.
    	byte[] data = new byte[response.length - 2];
    	System.arraycopy(response, 0, data, 0, response.length - 2);
		return data;
	}
	
	public void ReadCard() throws SCException
	{
		// The reply is laid out as: number at 0–11, name at 12–31, ID at 32–41, birth date at
		// 42–48, gender at 49 and issue date at 50–56, so it must hold at least 57 bytes.
		byte[] data = GetData((byte) 0x11, (byte) 0, new byte[]{0, 0});
		int len = 0, i;
		/* Card number */
		byte[] numberBytes = new byte[12];
		System.arraycopy(data, 0, numberBytes, 0, 12);
		// The one-argument String constructor decodes with the platform default charset.
		this.CardNumber = new String(numberBytes);
		/* Name */
		for (i = 12; i < 32; i++)
			if (data[i] == 0) {
				len = i - 12;
				break;
			} else len = 20;
		byte[] nameBytes = new byte[len];
		System.arraycopy(data, 12, nameBytes, 0, len);
		try {
			this.Name = new String(nameBytes, "");
		} catch (UnsupportedEncodingException e) {
		}
		/* ID */
		byte[] idBytes = new byte[10];
		System.arraycopy(data, 32, idBytes, 0, 10);
		this.ID = new String(idBytes);
		/* Birthdate */
		byte[] birthDayBytes = new byte[7];
		System.arraycopy(data, 42, birthDayBytes, 0, 7);
		this.BirthDay = new String(birthDayBytes);
		/* Gender */
		byte[] genderBytes = new byte[1];
		System.arraycopy(data, 49, genderBytes, 0, 1);
		this.Gender = new String(genderBytes);
		/* Issued date */
		byte[] issuedDateBytes = new byte[7];
		System.arraycopy(data, 50, issuedDateBytes, 0, 7);
		this.IssuedDate = new String(issuedDateBytes);
	}
}
