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
		apdu = new byte[8];
        apdu[1] = (byte) 0xca;
        apdu[2] = Tag1;
        apdu[3] = Tag2;
        apdu[4] = (byte) 0x02;
        apdu[5] = ID[0];
        apdu[6] = ID[1];       
    	byte rd[] = Transmit(apdu, 0x9000, "GET DATA");
    	byte[] rd2 = new byte[rd.length - 2];
    	System.arraycopy(rd, 0, rd2, 0, rd.length - 2);
		return rd2;
	}
	
	public void ReadCard() throws SCException
	{
		byte[] rd = GetData((byte) 0x11, (byte) 0, new byte[]{0, 0});
		int len = 0, i;
		/* Card number */
		byte[] dt0 = new byte[12];
		System.arraycopy(rd, 0, dt0, 0, 12);
		this.CardNumber = new String(dt0);
		/* Name */
		for (i = 12; i < 32; i++)
			if (rd[i] == 0) {
				len = i - 12;
				break;
			} else len = 20;
		byte[] dt1 = new byte[len];
		System.arraycopy(rd, 12, dt1, 0, len);
		try {
			this.Name = new String(dt1, "");
		} catch (UnsupportedEncodingException e) {
		}
		/* ID */
		byte[] dt2 = new byte[10];
		System.arraycopy(rd, 32, dt2, 0, 10);
		this.ID = new String(dt2);
		/* Birthdate */
		byte[] dt3 = new byte[7];
		System.arraycopy(rd, 42, dt3, 0, 7);
		this.BirthDay = new String(dt3);
		/* Gender */
		byte[] dt4 = new byte[1];
		System.arraycopy(rd, 49, dt4, 0, 1);
		this.Gender = new String(dt4);
		/* Issued date */
		byte[] dt5 = new byte[7];
		System.arraycopy(rd, 50, dt5, 0, 7);
		this.IssuedDate = new String(dt5);
	}
}
