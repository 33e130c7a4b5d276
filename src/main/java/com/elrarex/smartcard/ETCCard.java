/*
 * Reads an ETC stored-value card. IdentifyCard accepts the card when selecting its application
 * succeeds. ReadETC then selects EF 0x6999, issues one log-read command and decodes the balance,
 * last balance and a status code from fixed offsets into public fields.
 */
package com.elrarex.smartcard;

public class ETCCard extends FISC2Card
{	
	public static final byte ETC_CARD_AID[] = {(byte) 0xa0, 0x00, 0x00, 0x03, 0x04, 0x00, 0x00, 0x01};

	/* card data */
	public String CardNumber, ValidFromDate, ValidToDate;
	public String[] TxnLog;
	public int Point, Balance, LastBalance;
	
	public ETCCard()
	{
		super();
		TxnLog = new String[5]; 
	}
	
	@Override
	public boolean IdentifyCard(byte[] ATR)
	{
		try
		{
			SelectApplication(ETC_CARD_AID);
			return true;
		}
		catch(SCException e)
		{			
		}
		return false;
	}
	
	public byte[] ReadLog() throws SCException
	{
		byte[] apdu = new byte[]{0, (byte) 0xAE, 0, 0, (byte) 0x88};
		return Transmit(apdu, 0x9000, "READ LOG");
	}
	
	public void ReadETC() throws SCException
	{
		SelectEF(0x6999);
		byte rd[] = ReadLog();		
		// Each value is two bytes, low byte first: the low byte is masked and the high byte is
		// sign-extended. For example, rd[64]=0x10 and rd[65]=0x02 give 2*256+16 = 528.
		this.Balance = 256 * rd[65] + (rd[64] & 0xFF);
		this.LastBalance = 256 * rd[105] + (rd[104] & 0xFF);
		int stcode = 256 * rd[119] + (rd[118] & 0xFF);
		String log;
		if (stcode == 0x28) {
			log = "";
		} else {
			log = "";
		}
		log += String.format("", stcode);
		this.TxnLog[0] = log;
		this.CardNumber = String.format("", rd[128], rd[129], rd[130], rd[131], rd[132], rd[133], rd[134], rd[135]);
	}
}
