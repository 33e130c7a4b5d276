/*
 * Reads an ICASH stored-value card, identified by selecting the same application AID as FISC2Card.
 * ReadICASH runs a fixed sequence: a balance read first, then SelectPF/SelectDF/SelectEF paths
 * with ReadRecord calls. These fill the card number, points, validity dates and TxnLog entries
 * 1–4. Any SCException is printed and rethrown, and fields already read stay set.
 */
package com.elrarex.smartcard;

public class ICASHCard extends FISC2Card
{
	/* card data */
	public String CardNumber, ValidFromDate, ValidToDate;
	public int Point, Balance;
	public String[] TxnLog;
	
	public ICASHCard()
	{
		super();
		TxnLog = new String[5]; 
	}
	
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
	
	public byte[] ReadBalance(int ID) throws SCException
	{
		byte[] idBytes = new byte[]{(byte) ((ID >> 8) & 0xFF), (byte) (ID & 0xFF)};		
		// Sends INS 0x5C with the balance ID as P1/P2 and Le=8, then strips the trailing two
		// status bytes.
		byte[] apdu = new byte[]{0, 0x5C, idBytes[0], idBytes[1], 0x08};
		
		byte[] response = Transmit(apdu, 0x9000, "READ BALANCE");
		byte[] data = new byte [response.length - 2];
		System.arraycopy(response, 0, data, 0, response.length - 2);
		return data;
	}
	
	private void parseTxnLog(int N, byte[] rd)
	{
		String txn = "";
		txn += String.format("", rd[10], rd[11], rd[12], rd[13]);
		if (rd[31] == 0x31 || rd[31] == 0x51)
			txn += "";
		else
			txn += "";
		byte[] bAmt = new byte[8]; 
		System.arraycopy(rd, 32, bAmt, 0, 8);
		// The amount is 8 ASCII decimal digits at offset 32; non-digit text throws
		// NumberFormatException.
		int amt = Integer.parseInt(new String(bAmt));
		txn += String.format("", amt);
		this.TxnLog[N] = txn;
	}
	
	public void ReadICASH() throws SCException
	{
		/* read balance */
		byte[] dt = null;
		try {
			dt = ReadBalance(0x9507);
			// The balance bytes are parsed as decimal text.
			this.Balance = Integer.parseInt(new String(dt));
			
			SelectPF();
			SelectDF(0x7110);
			SelectEF(0x7101);
			dt = this.ReadRecord((byte) 0x02, 0x50);
			this.CardNumber = new String(dt);
			
			SelectPF();
			SelectDF(0x7011);
			SelectEF(0x7003);
			dt = this.ReadRecord((byte) 0x01, 0x50);
			String pt = String.format("", dt[4], dt[5], dt[6], dt[7]);
			this.Point = Integer.parseInt(pt);
			dt = this.ReadRecord((byte) 0x02, 0x50);
			pt = String.format("", dt[4], dt[5], dt[6], dt[7]);
			// Points are the sum of records 1 and 2 of EF 0x7003.
			this.Point += Integer.parseInt(pt);
			
			// DF 0x7011 is still selected, so only the EF needs reselecting.
			SelectEF(0x7004);
			dt = this.ReadRecord((byte) 0x01, 0x50);
			this.ValidToDate = String.format("", dt[0], dt[1], dt[2], dt[3]);
			dt = this.ReadRecord((byte) 0x02, 0x50);
			this.ValidFromDate = String.format("", dt[0], dt[1], dt[2], dt[3]);
			
			SelectEF(0x7009);
			dt = this.ReadRecord((byte) 0x01, 0x50);
			// Record n is stored in TxnLog[n], so index 0 keeps its constructed value.
			this.parseTxnLog(1, dt);
			dt = this.ReadRecord((byte) 0x02, 0x50);
			this.parseTxnLog(2, dt);
			dt = this.ReadRecord((byte) 0x03, 0x50);
			this.parseTxnLog(3, dt);
			dt = this.ReadRecord((byte) 0x04, 0x50);
			this.parseTxnLog(4, dt);
		} catch (SCException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
