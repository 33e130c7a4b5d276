/*
 * Reads a FeliCa card through a PC/SC reader's class-0xFF pseudo-APDUs. IdentifyCard accepts any
 * card and records its ATR as hex. ReadCard then gets the card ID with GET DATA, reads one block
 * without encryption and assembles the ATR, ID, raw block and decoded balance into a single text
 * report. parseBalance also keeps the formatted value in balanceText.
 */
package com.elrarex.smartcard;

public class FelicaCard extends ISO7816Card
{	
	public String CardATR;

	private String balanceText; 
	
	@Override
	public boolean IdentifyCard(byte[] atr)
	{
		CardATR = toHexString(atr);
		return true;
	}
	
	/* PC/SC extension. */
	public byte[] getData(byte type) throws SCException
	{
		// -1 and -54 are the bytes 0xFF and 0xCA. The type byte goes into P1, and getlDm passes 0.
		byte[] apdu = new byte[] {-1, -54, type, 0, 0};
		return Transmit(apdu, 0x9000, "GET DATA");
	}

	/* Get Manufacture ID */
	public byte[] getlDm() throws SCException
	{
		byte[] response = getData((byte) 0);		
		// Drops the trailing status word so only the ID bytes remain.
		byte[] idm = new byte[response.length - 2];
		System.arraycopy(response, 0, idm, 0, idm.length);		
		return idm;
	}
	
	public byte[] readWithoutEncryption() throws SCException {
		byte[] readParams = {0x01, 0x17, 0x01, 0x01, (byte) 0x80, 0x00};
		
		byte[] apdu = new byte[11];		
		apdu[4] = 6;
		System.arraycopy(readParams, 0, apdu, 5, 6);
		apdu[0] = -1;
		// -1 and -80 are 0xFF and 0xB0, and the six parameter bytes follow Lc=6.
		apdu[1] = -80;
		apdu[2] = 0;
		apdu[3] = 0;

		byte[] response = Transmit(apdu, 0x9000, "READ BINARY");
		byte[] data = new byte[response.length - 2];
		System.arraycopy(response, 0, data, 0, data.length);

		// The block is what remains after two final bytes are dropped twice: once for the status
		// word, then two more.
		byte[] block = new byte[data.length - 2];
		System.arraycopy(data, 0, block, 0, block.length);

		return block;
	}
	
	@Override
	protected byte[] SelectByID(byte[] id) throws SCException
	{
		if (id == null) throw new NullPointerException("id must not be null");
		byte[] apdu = new byte[id.length + 6];
		apdu[0] = 0;
		apdu[1] = (byte) 0xA4;
		apdu[2] = 0;
		apdu[3] = 0;
		apdu[4] = (byte) id.length;		
		apdu[apdu.length - 1] = 0;
		System.arraycopy(id, 0, apdu, 5, id.length);
		return Transmit(apdu, 0x9000, "SELECT BY ID");		
	}
	
	public String ReadCard() throws SCException
	{
		String msg = "";
		msg += CardATR + "\n\n";
		
        byte[] dm = this.getlDm();
        msg += "" + toHexString(dm) + "\n\n";
		
		byte[] block0 = readWithoutEncryption();
		msg += "Block0: " + toHexString(block0) + "\n\n";

		msg += parseBalance(block0)+"\n";
        return msg;
	}
	
	protected String parseBalance(byte[] b)
	{
		// A block shorter than 4 bytes yields an empty line and clears balanceText.
		if (b.length < 4) {
			balanceText = null;
			return "";
		}
		// Reads bytes 1 to 4 as a big-endian int. A value outside ±100000 has Integer.MIN_VALUE
		// subtracted, which wraps around, so 0x80000064 becomes 100.
		int v = toInt(b, 1, 4);
		if (v > 100000 || v < -100000) {
			v -= Integer.MIN_VALUE;
		}
		// Subtracts 350 and scales by tenths, so a raw 1350 becomes 1000 and is shown as 100.0.
		v -= 35*10;
		
		balanceText = String.format("", (float)(v)/10.f);

		return "Balance: $" + balanceText;
	}

	public static int toInt(byte[] bRefArr, int iOff, int iGroupSize)
	{
	    int iRet = 0;
	    int iTmp;

	    for (int i=iOff; i<iGroupSize+iOff; i++)
	    {
	        iTmp = bRefArr [i] & 0xff; // Erase leading ff from byte promotion
	        iRet = iRet << 8; // SHL the int, no side effects from above
	        iRet = iRet | iTmp; // Add the next byte.
	    }

	    return iRet;
	}

	private static String toHexString(byte[] p)
    {
        String s="";
        for (int i=0; i < p.length; i++)
        {
        	s += " " + String.format("", p[i]);
        }
        return s;
    }
}
