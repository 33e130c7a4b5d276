/*
 * Reads a stored-value card over ISO 7816 commands and renders its contents as display text.
 * IdentifyCard saves the ATR as hex and accepts the card only when Select_1PAY_SYS_DDF01 returns
 * data. ReadCard then reads binary files 4 and 5, selects the purse directory, fetches the balance
 * with the 0x5C command and collects 23-byte log records from SFI 24. The parse methods fill the
 * private fields, which each ReadCard call overwrites, and append labelled lines to the returned
 * text. toInt and bytesToHex do the big-endian and hex conversions for the parsers.
 */
package com.elrarex.smartcard;

import java.util.ArrayList;
import java.util.Arrays;

public class BeijingCard extends ISO7816Card {
	public String CardATR;
	private String cardNumber;
	private String version;
	private String validPeriod;
	private String usageCount; 
	private String balance;
	private String log;
	
	protected static final byte TRANS_CSU = 0x06;
	protected static final byte TRANS_CSU_CPX = 0x09;
	protected static final byte[] DFI_EP = new byte[] {0x10, 0x01};
	
	@Override
	public boolean IdentifyCard(byte[] atr) {
		String atrString = "";
		for(int i=0;i<atr.length;i++)
		{
			// Each byte becomes a space-prefixed hex pair, so ATR bytes 3B 8F give " 3B 8F".
			atrString+=" "+String.format("%02X",atr[i]);
		}
		CardATR = atrString;
	
		if (Select_1PAY_SYS_DDF01() != null) {
			return true;
		}else{
			System.out.println("Select 1.1PAY_SYS_DDF01 not found\n");
		}
		
		return false;
	}
	
	/**
	 * 取得北京通錢包餘額<br>
	 * 北京通是透過0x5C指令來取得餘額, 並非標準的0xB0指令
	 * @param blk use 2nd block of balance or not
	 * @return balance data without the status word
	 * @throws SCException
	 */
	public byte[] getBalance(boolean blk) throws SCException {
		//Get Balance(BEIJING Spec.)
		byte apdu[] = new byte[]{
				(byte) 0x80, /* Class */
				0x5C, /* Instruction: Get Balance */
				0x00, /* Instruction Parameter 1 */
				0x00, /* Instruction Parameter 2 */
				0x04 };
		// P2 picks the balance block: 0x02 when blk is true, 0x01 otherwise. Le asks for 4 bytes.
		if(blk) {
			apdu[3] = 0x02; //2nd block of balance
		}else {
			apdu[3] = 0x01;
		}
		byte[] rpdu = Transmit(apdu,0x9000,"GET BALANCE");
		// Drops the two trailing status word bytes, so a 6-byte response leaves the 4-byte
		// balance.
		byte[] rapdu = new byte[rpdu.length-2];
		System.arraycopy(rpdu, 0, rapdu, 0, rpdu.length-2);
		
		return rapdu;
	}
	
	@Override
	protected byte[] SelectByID(byte[] id) throws SCException {
		if(id == null){
			throw new NullPointerException("id must not be null");
		}

		// The APDU is the 5-byte header, then the id, then Le. A 2-byte id gives 8 bytes: 00 A4 00
		// 00 02 id id 00.
		byte[] apdu = new byte[id.length+6];
		apdu[0] = 0x00; 
		apdu[1] = (byte) 0xA4; /* Instruction: Select File */
		apdu[2] = 0x00; /* Instruction Parameter 1 */
		apdu[3] = 0x00; /* Instruction Parameter 2 */
		apdu[4] = (byte) id.length; /* Id length */
		System.arraycopy(id,0,apdu,5,id.length);
		apdu[apdu.length-1]=0x00;
		
		return Transmit(apdu,0x9000,"SELECT BY ID");
	}
	
	public String ReadCard() throws SCException {
		String text="";
		byte[] usageData,cardData;
		
		//Read 4		卡片資料:卡號、版本、金額有效期、使用次數
		cardData = ReadBinary((byte)0x04);
		
		// Without card data no other file is read, and an empty string is returned.
		if(cardData==null) {
			return text;
		}
		//Read 5		使用次數
		usageData = ReadBinary((byte)0x05);

		//Select electronic purse
		if(SelectByID(DFI_EP)==null) {
			return text;
		}
		
		//GET BALANCE=5C
		byte[] balData = getBalance(true);
		//READ RECORD REC24
		ArrayList<byte[]> logDataList = readLog(24);
		
		// Fewer than 32 bytes clears the four card fields, but balance and log text are still
		// appended.
		if(cardData.length<32) {
			cardNumber = null;
			version = null;
			validPeriod = null;
			usageCount = null;
		}else {
			//解析cardData
			cardNumber=bytesToHex(cardData, 0, 8);
			text = "卡號:" + cardNumber;
			
			// Bytes 8 to 10 are printed as hex, so 01 02 03 gives "01.0203".
			version = String.format("%02X.%02X%02X", cardData[8], cardData[9], cardData[10]);
			text += "\n" +"版本:"+version;
			
			// Bytes 24 to 31 hold two dates printed digit for digit as hex pairs, start first, in
			// the form YYYY.MM.DD.
			validPeriod = String.format("%02X%02X.%02X.%02X - %02X%02X.%02X.%02X",
					cardData[24], cardData[25], cardData[26], cardData[27], cardData[28], cardData[29], cardData[30], cardData[31]);
			text += "\n" +"有效期間:"+validPeriod;
			
			//1 byte:記號, 4 byte:次數
			usageCount=null;
			// At least 5 bytes are needed: a flag byte, then a 4-byte big-endian count.
			if(usageData!=null && usageData.length>4) {
				int count = toInt(usageData, 1, 4);
				if(usageData[0]==0x00)
					usageCount=String.format("%d ", count);
				else				//marked with '*' when the flag byte is set
					usageCount=String.format("%d* ", count);
			}
			System.out.println("count:"+usageCount);
			text += "\n" +"使用次數:"+usageCount;
		}		
		
		text+=parseBalance(balData);
		text+=parseLog(logDataList);
		return text;
	}

	/** convert from byte array to logDataList */
	protected static boolean addLog(byte[] data, ArrayList<byte[]> logDataList) {
		// limit is the offset of the last complete 23-byte record, and trailing partial bytes are
		// ignored. For example, 46 bytes give limit 23 and records at 0 and 23. Fewer than 23
		// bytes returns false.
		int limit = data.length-23;
		if(limit<0)
			return false;
		
		
		for(int i=0;i<=limit;i+=23) {
			logDataList.add(Arrays.copyOfRange(data, i, i+23));
		}
		return true;
	}
	
	/** read EP item log, return logDataList */
	protected ArrayList<byte[]> readLog(int sfi) throws SCException{
		final byte MAX_LOGRECORD = 10;
		ArrayList<byte[]> logDataList = new ArrayList<byte[]>(MAX_LOGRECORD);	
		// First tries a read of all records at once. If that yields null, it reads records 1 to 10
		// one by one and stops at the first one shorter than 23 bytes.
		byte[] records = ReadRecords((byte)sfi);
		if(records==null) {
			for(byte recordNo=1;recordNo<=MAX_LOGRECORD;recordNo++) {
				records=ReadRecord((byte)sfi, recordNo, 0);
				if(!addLog(records, logDataList))
					break;
			}
		}else {
			addLog(records, logDataList);
		}
		return logDataList;
	}	
	
	protected String parseBalance(byte[] data) {		
		String text = "";
		if(data.length<4) {
			balance = null;
			return text;
		}else {
			int bal = toInt(data, 0, 4);
			// Values beyond ±100000 (1000.00) have Integer.MIN_VALUE subtracted, which flips the
			// sign bit. For example, 0x800003E8 becomes 1000, shown as "10.00".
			if(bal>100000 || bal<-100000) {
				bal = bal - Integer.MIN_VALUE;
			}
			// Cents are shown as units with two decimals, e.g. 1234 becomes "12.34".
			balance = String.format("%.2f",bal/100f);
			System.out.println("balance:"+balance);
			text+="\n\n"+"餘額:"+balance;
		}
		return text;
	}

	/** 
	 * parse logs into text
	 * @return text for send log back App
	 */
	@SuppressWarnings("unchecked")
	protected String parseLog(ArrayList<byte[]>... paramsList) {
		String text = "";
		StringBuilder logs = new StringBuilder();
		// Null lists are skipped. A dashed separator goes before each later list once earlier
		// lists have produced output.
		for(ArrayList<byte[]> logDataList:paramsList) {
			if(logDataList==null)
				continue;
			if(logs.length()>0) {
				logs.append("\n"+"--------------");
			}
			for(byte[] logData : logDataList) {
				//交易金額
				int amount = toInt(logData, 5, 4);
				// Amount is bytes 5 to 8 big-endian. Records with a zero amount, or one read as
				// negative, are not listed.
				if(amount>0) {
					logs.append("\n");
					
					//Transaction datetime
					logs.append(String.format("%02X%02X.%02X.%02X %02X:%02X ",
							logData[16], logData[17], logData[18], logData[19], logData[20],
							logData[21], logData[22]));
					
					//Transaction type sign
					logs.append(logData[9]==TRANS_CSU||logData[9]==TRANS_CSU_CPX?'-':'+');
					//Transaction value
					logs.append(String.format("%.2f",amount/100f));

					//Discount
					int punishMoney = toInt(logData, 2, 3);		//優惠扣點
					// The discount, bytes 2 to 4, is shown only when positive.
					if(punishMoney>0) {
						logs.append(" [o:");
						logs.append(String.format("%.2f",punishMoney/100f));
						logs.append(']');
					}
					
					//Payer terminal ID
					logs.append(" [");
					// Bytes 10 to 15 form the terminal id, since the end index is exclusive.
					logs.append(bytesToHex(logData, 10, 16));
					logs.append(']');
				}
			}
		}
		// The log field is set even when no record qualified, leaving it empty.
		log = logs.toString();
		System.out.println("log:"+log);
		text+="\n\n"+"紀錄:"+log;
		return text;
	}

	/**
	 * Reads len unsigned bytes big-endian, so 00 00 01 2C gives 300. A 4-byte value with the top
	 * bit set comes out negative.
	 */
	public static int toInt(byte[] data, int offset, int len) {
		int value = 0;
		int limit = offset+len;
		for(int i=offset; i<limit;i++) {
			int cur = data[i] & 0xFF;
			value = (value<<8) | cur;
		}
		return value;
	}
	
	/**
	 * start is inclusive and end is exclusive.
	 */
	private static String bytesToHex(byte[] bytes,int start,int end){
		String hexString = "";

		for(int i=start;i<end;i++)
		{
			String d = String.format("%02X",bytes[i]);
			hexString += d;
		}
		return hexString;
	}
}
