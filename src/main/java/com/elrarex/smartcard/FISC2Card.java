/*
 * Builds ISO 7816 command APDUs and sends each one through the inherited Transmit with 0x9000 as
 * the expected status. Files are reached by a path: SelectPF, then SelectDF, then SelectEF, in the
 * order ICASHCard calls them before each ReadRecord. Each integer file-ID overload splits its int
 * into a big-endian high and low byte before delegating to its byte-array version. Read commands
 * return the response with the trailing two status bytes removed.
 */
package com.elrarex.smartcard;

public class FISC2Card extends Card
{	
	public static final byte FISC2_CARD_AID[] = {(byte) 0xa0, 0x00, 0x00, 0x01, 0x72, (byte) 0x95, 0x00, 0x01};

	/**
	 * These type codes go into P1 of SELECT FILE, and SelectFile rejects any other value.
	 */
	private final byte dfType = 0x01, efType = 0x02, pfType = 0x03;

	@Override
	public boolean IdentifyCard(byte[] ATR)
	{
		try
		{
			SelectApplication(FISC2_CARD_AID);
			return true;
		}
		catch(SCException e)
		{			
		}
		return false;
	}
	
	public void SelectFile(byte Type, byte[] FID) throws SCException
	{
		byte[] apdu;
		// A PF select is a bare 4-byte header with no file ID. DF and EF selects carry Lc=2
		// followed by the two ID bytes.
		if (Type == pfType)
		{
			apdu = new byte[4];
			apdu[1] = (byte) 0xA4;
			apdu[2] = Type;
		}
		else if ((Type == dfType) || (Type == efType))
		{
			apdu = new byte[7];
			apdu[1] = (byte) 0xA4;
			apdu[4] = 0x02;
			apdu[2] = Type;
			apdu[5] = FID[0];
			apdu[6] = FID[1];
		}
		else
		{
			throw new SCException("file type incorrect");
		}
		try
		{
			Transmit(apdu, 0x9000, "SELECT FILE");
		}
		catch(SCException e)
		{
			// FID is null for a PF select, so the message omits the ID in that case. The card's
			// exception is kept as the cause.
			throw new SCException("no file: 0x" + (FID == null ? "" : String.format("", FID[0], FID[1])), e);
		}
	}
	
	public void SelectPF() throws SCException
	{
		SelectFile(pfType, null);
	}
	
	public void SelectDF(byte[] FID) throws SCException
	{
		SelectFile(dfType, FID);
	}
	
	public void SelectDF(int FID) throws SCException
	{
		// For example, 0x7110 becomes {0x71, 0x10}; bits above the low 16 are discarded.
		SelectDF(new byte[]{(byte) ((FID >> 8) & 0xFF), (byte) (FID & 0xFF)});
	}
	
	public void SelectEF(byte[] FID) throws SCException
	{
		SelectFile(efType, FID);
	}
	
	public void SelectEF(int FID) throws SCException
	{
		SelectEF(new byte[]{(byte) ((FID >> 8) & 0xFF), (byte) (FID & 0xFF)});
	}
	
	public void VerifyPIN(byte[] PIN) throws SCException
	{
		byte[] apdu;
		apdu = new byte[13];
		apdu[1] = 0x20;
		apdu[3] = 0x10;
		int i, len;		
		len = 8;
		apdu[4] = (byte) len;
		// Fills the 8-byte PIN field with 0xFF so that a shorter PIN is padded. A PIN longer than
		// 8 bytes is cut to 8 by the copy below.
		for (i = 0; i < len; i++)
		{
			apdu[5 + i] = (byte) 0xFF;
		}
		len = PIN.length;
		len = len <= 8 ? len : 8;
		System.arraycopy(PIN, 0, apdu, 5, len);
		Transmit(apdu, 0x9000, "VERIFY PIN");
	}
	
	public void VerifyPIN(String PIN) throws SCException
	{
		// Parses hex pairs, so "1234" gives {0x12, 0x34}. An odd trailing character is ignored,
		// and non-hex text throws NumberFormatException.
		byte[] b = new byte[PIN.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = Integer.valueOf(PIN.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		VerifyPIN(b);
	}
	
	public byte[] ReadRecord(byte RecNo, int LEn) throws SCException
	{
		byte[] apdu;
		apdu = new byte[5];
		apdu[1] = (byte) 0xB2;
		apdu[3] = 0x04;
		// The requested length plus 2 must fit in the one-byte Le.
		if (LEn > 254) throw new SCException("max read lenght > 254");
		apdu[2] = RecNo;
		// Asks for two bytes more than LEn, so LEn 0x50 gives Le 0x52. The copy below drops 2
		// leading bytes and the 2 trailing status bytes, so a full answer yields exactly LEn
		// bytes.
		apdu[4] = (byte) (LEn + 2 & 0xFF);
		byte[] response = Transmit(apdu, 0x9000, "READ RECORD");
		// A response shorter than 4 bytes gives a negative array size and throws.
		byte[] data = new byte[response.length - 4];
		System.arraycopy(response, 2, data, 0, response.length - 4);
		return data;
	}
	
	public void UpdateRecord(byte RecNo, byte[] Data) throws SCException
	{
		if (Data == null) throw new NullPointerException("data must not be null");
		byte[] apdu;
		apdu = new byte[5 + Data.length];
		apdu[0] = 0;
		apdu[1] = (byte) 0xD2;
		apdu[2] = RecNo;
		apdu[3] = 0x04;
		apdu[4] = (byte) Data.length;
		System.arraycopy(Data, 0, apdu, 5, Data.length);
		Transmit(apdu, 0x9000, "UPDATE RECORD");
	}
	
	public void WriteRecord(byte RecNo, byte[] Data) throws SCException
	{
		if (Data == null) throw new NullPointerException("data must not be null");
		byte[] apdu;
		// The data field is prefixed by the record number and the data length, so Lc is
		// Data.length + 2.
		apdu = new byte[7 + Data.length];
		apdu[0] = 0;
		apdu[1] = (byte) 0xD2;
		apdu[2] = 0;
		apdu[3] = 0x05;
		apdu[4] = (byte) (Data.length + 2);
		apdu[5] = RecNo;
		apdu[6] = (byte) Data.length;
		System.arraycopy(Data, 0, apdu, 7, Data.length);
		Transmit(apdu, 0x9000, "WRITE RECORD");
	}
	
	public byte[] ReadData(byte[] FID, byte LEN) throws SCException
	{
		byte[] apdu;
		apdu = new byte[5];
		apdu[1] = (byte) 0xCA;
		apdu[2] = FID[0];
		apdu[3] = FID[1];
		apdu[4] = (byte) (LEN & 0xFF);
		byte[] response = Transmit(apdu, 0x9000, "READ DATA");
		// Removes the trailing status word and keeps the bytes before it.
		byte[] data = new byte[response.length - 2];
		System.arraycopy(response, 0, data, 0, response.length - 2);
		return data;
	}	
	
	public byte[] ReadData(int FID, int LEN) throws SCException
	{
		return ReadData(new byte[]{(byte) ((FID >> 8) & 0xFF), (byte) (FID & 0xFF)}, (byte) (LEN & 0xFF));
	}
	
	public void UpdateData(byte[] FID, byte[] Data) throws SCException
	{
		if (Data == null) throw new NullPointerException("data must not be null");
		byte[] apdu;
		apdu = new byte[5 + Data.length];
		apdu[0] = 0;
		apdu[1] = (byte) 0xD6;
		apdu[2] = FID[0];
		apdu[3] = FID[1];
		apdu[4] = (byte) Data.length;
		System.arraycopy(Data, 0, apdu, 5, Data.length);
		Transmit(apdu, 0x9000, "UPDATE DATA");
	}	
	
	public void UpdateData(int FID, byte[] Data) throws SCException
	{
		UpdateData(new byte[]{(byte) ((FID >> 8) & 0xFF), (byte) (FID & 0xFF)}, Data);
	}
	
	public byte[] WriteRecord_W_SNUM_TAC(byte[] FID, byte[] Data) throws SCException
	{
		if ((FID == null) || (Data == null)) throw new NullPointerException("file id or data must not be null");
		byte[] apdu;
		// One extra byte after the data serves as Le=0. The response minus its last two bytes is
		// returned.
		apdu = new byte[6 + Data.length];
		apdu[0] = 0;
		apdu[1] = (byte) 0xE2;
		apdu[2] = FID[0];
		apdu[3] = FID[1];
		apdu[4] = (byte) Data.length;		
		apdu[apdu.length - 1] = 0;
		System.arraycopy(Data, 0, apdu, 5, Data.length);
		byte[] response = Transmit(apdu, 0x9000, "UPDATE DATA");
		byte[] data = new byte[response.length - 2];
		System.arraycopy(response, 0, data, 0, response.length - 2);
		return data;
	}	
	
	public byte[] WriteRecord_W_SNUM_TAC(int FID, byte[] Data) throws SCException
	{
		byte[] bFID = new byte[]{(byte) ((FID >> 8) & 0xFF), (byte) (FID & 0xFF)};
		return WriteRecord_W_SNUM_TAC(bFID, Data);
	}
	
	public byte[] ReadBinary() throws SCException
	{
		byte[] apdu;
		apdu = new byte[5];
        apdu[1] = (byte) 0xB0;
        apdu[3] = 0x04;
        apdu[4] = 0x08;
		byte[] response = Transmit(apdu, 0x9000, "READ BINARY");		
        byte[] data = new byte[8];
        // Exactly 8 bytes are copied, so a shorter response throws an IndexOutOfBoundsException.
        System.arraycopy(response, 0, data, 0, 8);
        return data;
	}
		
    public byte[] GenerateRandom() throws SCException
    {
        byte[] apdu;
        apdu = new byte[5];
        apdu[1] = (byte) 0x86;
        apdu[4] = 0x08;
        byte[] response = Transmit(apdu, 0x9000, "GENERATE RANDOM");
        byte[] random = new byte[8];
        System.arraycopy(response, 0, random, 0, 8);
        return random;
    }
    
	public void TerminalAuthentication(byte KeyRef, byte[] RD) throws SCException
	{
		byte[] apdu;
		apdu = new byte[13];
        apdu[1] = (byte) 0x82;
        apdu[4] = 0x08;
        // Shifts the key reference into the upper bits of P2, so KeyRef 2 gives 0x10. RD must hold
        // at least 8 bytes, and only the first 8 are sent.
        apdu[3] = (byte) (KeyRef << 3);
        System.arraycopy(RD, 0, apdu, 5, 8);
		Transmit(apdu, 0x9000, "TERMINAL AUTHENTICATION");
    }
}
