package com.elrarex.ccid;

import com.elrarex.smartcard.Card;
import com.elrarex.smartcard.CardInfoParser;
import com.elrarex.smartcard.SCException;
import com.elrarex.smartcard.command.ChecksumException;
import com.elrarex.smartcard.t1.T1Block;
import com.elrarex.smartcard.t1.T1Reader;

public  abstract class CcidReader extends T1Reader implements IReader {
	private final int slotIndex = 0;			/**< Index of current Slot in use */
	private byte sequence = 1;					/**< Sequence number for command */
	private byte protocol = 0;					/**< Current Protocol T=0 or T=1 */
	protected int features = 0;					/**< Features of the reader */
	protected int maxMessageLength = 0;			/**< Max message Length of the reader */
	protected int sessionState = 0;

	protected int clockRate = 0;
	protected int maxRate = 0;

	private final int featureAutoVoltage = 0x00000008;	/**< Automatic voltage selection */
	private final int featureAutoPps = 0x00000040;		/**< Automatic PPS made by the CCID */
    private final int featureAutoParams = 0x00000080;	/**< Automatic Parameters configuration based on ATR data */

	// Exchange level
	private final int charLevelNone = 0x00000000;		/**< Character level for the exchange */
	private final int blockLevel = 0x00010000;			/**< Block level for the exchange */
	private final int shortApduLevel = 0x00020000;		/**< Short APDU level for the exchange */
	private final int extendedApduLevel = 0x00040000;	/**< Extended APDU level for the exchange */
	private final int exchangeLevelMask = 0x00070000;	/**< Mask of bits indicating the exchange level */
	private boolean powered = false;					/**< Is the card powered? */
	protected int logFlags = 0;							/**< Debugging/logging */
	private final int statusIndex = 7;							//< index of the status byte in messages */
	private final int errorIndex = 8;							//< index of the error byte in messages */

	// Possible protocols
	protected final int protocolNone = 0;				/**< No protocol*/
	protected final int protocolT0 = 1;					/**< T=0 protocol */
	protected final int protocolT1 = 2;					/**< T=1 protocol */

	private final int slotActive = 0;
	private final int slotInactive = 1;
	private final int slotAbsent = 2;
	private final int defaultFi = 372;
	private final int defaultDi = 1;

	public static int LOG_INFO = 1;									/**< Log Info or error message */
	public static int LOG_APDU = 2;									/**< Log APDU commands and responses */
	public static int LOG_CCID = 4;									/**< Log communication messages with the reader */
	public static int CARD_EVENT_DETECED = 1;						/**< A card has been detected */
	public static int CARD_EVENT_REMOVED = 2;						/**< A card has been removed from the reader */

	public CcidReader() {
		super(0, 0, 0);
	}

    /**
     * 設定記錄級別
     * @param logFlags  在LOG_INFO、LOG_APDU、LOG_CCID 中選擇
     */
	@Override
	public void logLevel(int logFlags)
	{
		this.logFlags = logFlags;
	}
	
	/**
	 * Messages are written only when LOG_CCID is set in logFlags.
	 */
	private void logCcid(String message) {
		if((logFlags & LOG_CCID) == LOG_CCID) 
			logData("CCID:" + message);
	}

    /**
     * Logs a labelled message when any logging is enabled.
     * @param mark
     * @param data
     */
	protected final void logLine(String mark, String data) {
		 // Any nonzero logFlags enables these lines.
		 if(logFlags > 0) 
			 logData(mark + ":" + data);
	 }
	
	/**
	 * Each of the first len bytes is written as two hex digits and a space; len must not exceed
	 * data.length.
	 */
	protected final void logHex(String mark, byte[] data, int len)
	{
		String strData = "";
		for (int i = 0; i < len; i++) {
			strData += String.format("%1$02X", data[i]) + " ";
		}
		logData(mark + strData);
	}
	
    protected final void logHex(String mark, byte[] data)
    {
        logHex(mark, data, data.length);
    }

	/**
	 * Sends a command of type other than data
	 *  
	 * @param  command Message command to be sent to the reader
	 * @throws SCException 
	 */
	private void sendCommand(byte[] command) throws SCException {
		byte[] apdu;
		
        apdu = new byte[command.length + 10];
        apdu[0] = 0x6f;
        writeLength(apdu,command.length);
        apdu[5] = (byte)slotIndex;
        // The byte sequence wraps from 127 to -128, and every message sent takes the next value.
        apdu[6] = sequence++;
        apdu[7] = (byte)getBlockWaitingTime();
        apdu[8] = 0;
        apdu[9] = 0;
        
        System.arraycopy(command, 0, apdu, 10, command.length);
	
		Write(apdu);
	}

	/**
	 * Executes an XOR to calculate checkSum for the argument passed 
	 * 
	 * @param b array of byte
	 * @param len array length
	 * @return  checksum for the passed array
	 */
    private static byte xorChecksum(byte[] b, int len) {
        byte x = b[0];

        for (int i = 1; i < len; i++) {
            x ^= b[i];
        }
        return x;
    }

    /**
     * 應答的判斷
     * @param atr                   應答數據
     * @param protocolParams
     * @throws SCException
     */
	private void negotiateProtocol(byte[] atr, byte protocolParams) throws SCException {
		byte[] requestData;
		int requestProtocol;
		CardInfoParser ci = new CardInfoParser(atr);
		protocol = ci.defaultProtocol;

		// Only protocols both the caller and the card allow are kept. Bit 0x02 (T=1) is preferred
		// over bit 0x01 (T=0).
		protocolParams &= ci.supportedProtocols;

		if((protocolParams & 0x02) > 0) { 
			requestProtocol = protocolT1; 
		} else if ((protocolParams & 0x01) > 0) {
			requestProtocol = protocolT0; 
		} else {
			throw new SCException("app wants unsupported protocol");
		}

		// automatic PPS made by CCID if supported, nothing to do in this case
		if ((features & featureAutoPps) > 0) {
			if (requestProtocol != protocolT1) {
				protocol = protocolT0;
			} else {
				protocol = protocolT1;
			}
			return;
		}

		byte[] pps = new byte[6];
		if((features & featureAutoPps) == 0)  {
			if (requestProtocol != protocolT1) {
				pps[1] |= 0x00;
			}
			else {
				pps[1] |= 0x01;
			}

			if (ci.ta[2] != null && pps[1] != (ci.ta[2].value & 0x0F))
				throw new SCException("Specific mode in T=" + (ci.ta[2].value & 0x0F) + " and T=" + pps[1] + " requested");

			if (ci.ta[1] != null) {
				int fi = ci.fi;
				int di = ci.di;

				if (fi == 0 || di == 0)
				{
					fi = defaultFi;
					di = defaultDi;
				}

				// data rate with the card's Fi/Di and with the default Fi/Di
				int clockFrequency = clockRate * 1000;
				// clockRate is multiplied by 1000, so it is taken as kHz. With clockRate 4000, fi
				// 372 and di 2 the rate is 8000000/372 = 21505, against a default of 4000000/372 =
				// 10752 (integer division).
				int dataRate = clockFrequency * di / fi;
				int defaultDataRate = clockFrequency * defaultDi / defaultFi;

				// ask for the faster rate if the reader supports it
				if(dataRate > defaultDataRate && dataRate <= maxRate) {
					pps[1] |= 0x10;
					pps[2] = ci.ta[1].value;
					ci.rateChangeRequested = true;
				}
			}

			pps[0] = (byte)0xff;
			// Send PPS when the protocol or the rate must change and the card
			// is not in specific mode
			if ((features & featureAutoParams) == 0) {
				if (ci.ta[2] == null) {
					int neededProtocol;
					// Low nibble 1 in pps[1] maps to the internal value 2 (protocolT1) so it can
					// be compared with ci.defaultProtocol.
					if ((pps[1] & 0x0F) == 1)
						neededProtocol = protocolT1;
					else
						neededProtocol = protocolT0;
					// A PPS exchange is made only when the card's mode differs from the wanted
					// protocol or a rate change was asked for.
					if ((neededProtocol != ci.defaultProtocol) || ((pps[1] & 0x10) > 0)) {
						int requestLen;
						if ((pps[1] & 0x10) > 0)
							requestLen = 4;
						else
							requestLen = 3;
						if ((pps[1] & 0x20) > 0)
							requestLen++;
						if ((pps[1] & 0x40) > 0)
							requestLen++;
						requestData = new byte[requestLen];
						System.arraycopy(pps, 0, requestData, 0, requestLen);
						// The last byte is replaced by the XOR of all bytes before it. With FF 01
						// and requestLen 3, the checksum is FF^01 = FE.
						requestData[requestLen - 1] = xorChecksum(pps,
								requestLen - 1);
						logCcid("PPS: Sending request & Receiving confirm");
						byte[] confirm = transceiveT0(requestData);

						pps[2] = 0x11;

						if ((pps[1] & 0x10) > 0) {

							if ((confirm[1] & 0x10) > 0)
								pps[2] = confirm[2];
						}
					}
				}
			}
		}

		protocol = (byte) requestProtocol;
		if (protocol == protocolT1) {
			requestData = new byte[7];
			requestData[0] = 0x11;
			requestData[1] = 0x10;
			requestData[2] = 0x00;
			requestData[3] = 0x4d;
			requestData[4] = 0x00;
			requestData[5] = 0x20;
			requestData[6] = 0x00;
			if(ci.rateChangeRequested)
				requestData[0] = ci.ta[1].value;
			if(ci.lrcChecksum == 0)
				requestData[1] |= 0x01;
			if(ci.ts.value == 0x3f)
				requestData[1] |= 0x02;
			if(ci.tc[1] != null)
				requestData[2] = ci.tc[1].value;
			// & binds tighter than |, so only cwi is masked here; bwi 4 and cwi 5 give
			// 0x45, and bwi alone also sets the block waiting time below.
			requestData[3] = (byte)((ci.bwi << 4)| ci.cwi & 0x0F);
			if(ci.ifsc != 32)
				requestData[5] = ci.ifsc;

            // Set parameters
            SetParameters((byte) 0x01, requestData);
            // Set protocol
            if ((features & exchangeLevelMask) == blockLevel)
                initT1Protocol(ci.ifsc);
            setBlockWaitingTime(ci.bwi);
		} else {
			// Set parameters for T=0
			requestData = new byte[5];
			requestData[0] = 0x11;
			requestData[1] = 0x00;
			requestData[2] = 0x00;
			// waiting time
			requestData[3] = 0x0a;
			requestData[4] = 0x00;

			if(ci.rateChangeRequested)
				requestData[0] = ci.ta[1].value;

			if(ci.ts.value == 0x3f)
				requestData[1] |= 0x02;
			if(ci.tc[1] != null)
				requestData[2] = ci.tc[1].value;
			if(ci.tc[2] != null)
				requestData[3] = ci.tc[2].value;

			SetParameters((byte)0x00, requestData);
		}
	}
	public final byte[] PowerOn() throws SCException
	{
		byte[] response;
		byte[] apdu;
		int responseLen;
                
        // Up to three attempts are made, and any SCException moves on to the next. Unless the
        // reader picks the voltage itself, the voltage byte counts down 3, 2, 1.
        for (byte i = 3; i > 0; i--) {
            try {
                apdu = new byte[10];

                // Header
                apdu[0] = 0x62;
                apdu[1] = 0x00;
                apdu[2] = 0x00;
                apdu[3] = 0x00;
                apdu[4] = 0x00;
                apdu[5] = (byte) slotIndex;

                apdu[6] = sequence++;
                apdu[7] = 0;

                apdu[9] = 0;
                apdu[8] = 0;
                apdu[7] = (byte) (((features & featureAutoVoltage) > 0) ? 0x00
                        : i);

                Write(apdu);
                response = Read();

                if (response.length < 8) {
                    throw new SCException("Not enough data received:"
                            + response.length + " bytes");
                }

                if ((response[statusIndex] & (byte) 0x40) != 0) {
                    throw new SCException("CCID communication error: 0x"
                            + String.format("%1$02X", response[errorIndex]));
                }

            } catch (SCException sce) {
                continue;
            }
            responseLen = readLength(response);
            if (responseLen > response.length)
                responseLen = response.length;

            byte[] atr = new byte[responseLen];
            // The ATR begins after the 10-byte header.
            System.arraycopy(response, 10, atr, 0, responseLen);

            powered = true;
            return atr;
        }
        throw new SCException("PowerOn fail");
	}

	public final void PowerOff() throws SCException {
		// Nothing is sent unless a PowerOn has succeeded.
		if(!powered)
			return;

		byte[] apdu = new byte[10];

		// Header
		apdu[0] = 0x63;
		apdu[1] = 0x00;
		apdu[2] = 0x00;
		apdu[3] = 0x00;
		apdu[4] = 0x00;
		apdu[5] = (byte)slotIndex;

		apdu[6] = sequence++;
		// Reserved for future use
		apdu[9] = 0;
		apdu[8] = 0;
		apdu[7] = 0;

		this.Write(apdu);

		// Now here we should wait to confirmation
		byte[] response = this.Read();
		if(response.length < 8)
			throw new SCException("Not enough data received:" + response.length + " bytes");

		if((response[statusIndex] & (byte)0x40) != 0)
			throw new SCException("CCID communication error: 0x"
					+ String.format("%1$02X", response[errorIndex]));
	}

	public final int GetSlotStatus() throws SCException {
		byte[] apdu = new byte[10];

		// Header
		apdu[0] = 0x65;
		apdu[1] = 0x00;
		apdu[2] = 0x00;
		apdu[3] = 0x00;
		apdu[4] = 0x00;
		// bSlot: Identifies the slot number for this command. 
		apdu[5] = (byte)slotIndex;

		apdu[6] = sequence++;
		apdu[9 ] = 0;
		apdu[8 ] = 0;
		apdu[7] = 0;
		this.Write(apdu);

		byte[] response = this.Read();
		if(response.length < 8)
			throw new SCException("Not enough data received:" + response.length + " bytes");

		if((response[statusIndex] & 0x40) != 0)
		{
			// Error 0xFE does not fail this call, so the slot bits are still returned.
			if(response[errorIndex] != (byte)0xFE)
				throw new SCException("CCID communication error: 0x"
						+ String.format("%1$02X", response[errorIndex]));
		}
		// The low two bits give the slot state: 0 is active, 1 is inactive, 2 is absent.
		return response[statusIndex] & 0x03;
	}

	/**
	 * Takes all of first, then the first length bytes of second.
	 */
	private static byte[] concat(byte[] first, byte[] second, int length) {
		byte[] combined = new byte[first.length + length]; 
		System.arraycopy(first, 0, combined, 0, first.length);
		System.arraycopy(second, 0, combined, first.length, length);
		return combined;
	}

	private final byte[] transceiveT0(byte[] data) throws SCException {

		byte[] response;

		// Every message carries a 10-byte header, so the payload limit is maxMessageLength - 10.
		// For example, 271 leaves 261 bytes.
		if(data.length > (maxMessageLength -10))
			throw new SCException("Command too long ("+data.length+" bytes) for max: "+ (maxMessageLength -10) +" bytes");

		sendCommand(data);
		response = readResponse();
		byte sw1 = 0;
		byte sw2 = 0;
		if (response.length >= 2) {
			sw1 = (byte) (response[response.length - 2] & 0xFF);
			sw2 = (byte) (response[response.length - 1] & 0xFF);
			// Status 6Cxx means the length byte was wrong. The command is resent with its last
			// byte set to xx, which changes the caller's array.
			if( sw1 == 0x6c){
				data[data.length -1] = sw2;
				sendCommand(data);
				response = readResponse();
			} else if (sw1 == 0x61) {
				byte [] getResponseAPDU = new byte[5];
				getResponseAPDU[1] = (byte)0xC0;
				byte [] lastResponse = new byte [response.length -2];
				System.arraycopy(response, 0, lastResponse, 0, response.length -2);
				getResponseAPDU[4] = sw2;
				response =  transceiveT0(getResponseAPDU);
				if(response.length >= 2 && response[response.length-2] == 0x61)
					response =  concat(lastResponse, response, response.length -2);
				else 
					response =  concat(lastResponse, response, response.length);
			}
		}
		return response;
	}

	@Override
	protected final T1Block transceiveBlock(T1Block request)
			throws ChecksumException {
		byte[] sndData = request.getBytes();
		byte[] rcvData;
		try {
			sendCommand(sndData);
			rcvData = readResponse();
		} catch(SCException sce) {
			// Any transport failure reaches T1Reader as a ChecksumException.
			throw new ChecksumException("XfrBlockTPDU_T0 fail");
		}
		return new T1Block(rcvData);
	}

	public final byte[] XfrBlock(byte[] data) throws SCException
	{
		if(data == null)
			throw new NullPointerException();

		// The exchange level lives in bits 16..18 of features and decides how the data is carried.
		switch(features & exchangeLevelMask) {
		case charLevelNone: 
			throw new SCException("not support character level exchange");
		case blockLevel:
			if(protocol == protocolT0)			// T == 0
				return transceiveT0(data);
			else if(protocol == protocolT1)		// T == 1
				return transmitT1(data);
			else
				throw new SCException("IDF protocol not support");
		case shortApduLevel:
			return transceiveT0(data);
		case extendedApduLevel:
			logCcid("T=0 (extended): " + data.length + " bytes");
			// At extended level only payloads that fit one message are carried.
			if(data.length > (maxMessageLength -10))
				throw new SCException("XfrBlockAPDU_extended not implemented");
			return transceiveT0(data);
		default:
			throw new SCException("IDF communication error");
		}
	}

	
	
	/**
	 * 向卡發送APDU並接收回應
	 * @param      apdu             待傳資料 
	 * @return     byte []          接收資料
	 * @exception  SCException
	 */
	@Override
	public final byte[] Transmit(byte[] apdu) throws SCException
	{
		if ((logFlags & LOG_APDU) == LOG_APDU)
			logHex("APDU:", apdu);
		byte[] response = XfrBlock(apdu);
		if((logFlags & LOG_APDU) == LOG_APDU)
			logHex("RESP:", response);
		return response;
	}

	private static void writeLength(byte[] apdu, int len) {
		// Length goes into bytes 1..4 little-endian, so 300 (0x12C) becomes 2C 01 00 00.
		apdu[1] = (byte)(len & 0xFF);
		apdu[2] = (byte)(len >> 8 & 0xFF);
		apdu[3] = (byte)(len >> 16 & 0xFF);
		apdu[4] = (byte)(len >> 24 & 0xFF);
	}

	private static int readLength(byte[] apdu) {
		// This is the inverse of writeLength. Each byte is masked so sign extension cannot leak
		// into higher bits.
		return (apdu[1] & 0xFF) 
		+ (apdu[2] << 8 & 0xFF00) 
		+ (apdu[3] << 16 & 0xFF0000)
		+ (apdu[4] << 24 & 0xFF000000);
	}

	public final byte[] GetParameters() throws SCException {
		byte[] apdu = new byte[10];

		// Header
		apdu[0] = 0x6c;
		apdu[1] = 0x00;
		apdu[2] = 0x00;
		apdu[3] = 0x00;
		apdu[4] = 0x00;
		apdu[5] = (byte)slotIndex;
		apdu[6] = sequence++;
		// Reserved for future use
		apdu[7] = 0;
		apdu[9] = 0;
		apdu[8] = 0;

		this.Write(apdu);

		byte[] response = Read();
		if(response.length < 8)
			throw new SCException("Not enough data received:" + response.length + " bytes");

		if((response[statusIndex] & 0x40) != 0)
			throw new SCException("CCID communication error: 0x"
					+ String.format("%1$02X", response[errorIndex]));

		return response;
	}

	// Class 0x61
	public final void SetParameters(byte protocolNumber,byte[] data) throws SCException {

		byte[] apdu = new byte[data.length + 10];

		// Header
		apdu[0] = 0x61;
		writeLength(apdu,data.length);
		apdu[5] = (byte)slotIndex;
		apdu[6] = sequence++;
		// Protocol number
		apdu[7] = protocolNumber;
		apdu[9] = 0;
		apdu[8] = 0;

		// Append the parameters
		System.arraycopy(data, 0, apdu, 10, data.length);
		this.Write(apdu);
		byte[] response = this.Read();

		// Test to see if there is an error
		if(response.length < 8)
			throw new SCException("Not enough data received:" + response.length + " bytes");

		// If bmCommandStatus is `01'
		if((response[statusIndex] & 0x40) != 0)
		{	
			// errorNumber==0, means not supported
			if(response[errorIndex] == 0)
				throw new SCException("SetParameters not supported");
			else if(response[errorIndex] > 0 && response[errorIndex] <= 0x7f)
				return;
			else
				throw new SCException("CCID communication error: 0x"
						+ String.format("%1$02X", response[errorIndex]));
		}
	}

	// Class 0x6B
	public final byte[] Escape(byte[] content) throws SCException {
		// A null payload is rejected before anything is sent. The returned data is whatever
		// follows the 10-byte reply header.
		if(content == null)
			throw new NullPointerException();

		byte[] apdu = new byte[content.length + 10];

		// Header
		apdu[0] = 0x6b;                         // Command
		writeLength(apdu,content.length);
		apdu[5] = (byte)slotIndex;
		apdu[6] = sequence++;
		apdu[9] = 0;
		apdu[8] = 0;
		apdu[7] = 0;

		// Append the content
		System.arraycopy(content, 0, apdu, 10, content.length);

		this.Write(apdu);
		byte[] response = this.Read();

		// Test to see if there is an error
		if(response.length < 8)
			throw new SCException("Not enough data received:" + response.length + " bytes");

		if((response[statusIndex] & 0x40) != 0)
			throw new SCException("CCID communication error: 0x"
					+ String.format("%1$02X", response[errorIndex]));

		int datalength = readLength(response);
		if (datalength > response.length)
			datalength = response.length;
		byte[] data = new byte[datalength];
		System.arraycopy(response, 10, data, 0, datalength);
		return data;
	}

	/**
	 * 實現PowerOn的狀態處理，ATR的判斷。
	 * @param      protocolMask
	 * @return     ATR，無卡時為null
	 * @exception  SCException
	 */
	public final byte[] ConnectCard(byte protocolMask) throws SCException		{
		byte[] atr;

		// With no card this returns null without powering anything. Otherwise the ATR is read and
		// the protocol negotiated before return.
		if(GetSlotStatus() == slotAbsent)
			return null;                    ////// Empty

		atr = PowerOn();
        negotiateProtocol(atr, protocolMask);

		return atr;
	}


    /**
     * 實現ATR判斷處理，经過PowerOn的CCID，建立卡實例。
     * @param      className
     * @param      protocolMask
     * @return     card
     * @exception  SCException
     */
    @Override
    public final Card ConnectCard(String className, byte protocolMask) throws SCException
    {
        byte[] atr;

        if (GetSlotStatus() == slotAbsent)
            return null;                    ////// Empty

        atr = PowerOn();
        negotiateProtocol(atr, protocolMask);
        
        Card card;

        try
        {
            // The class needs an accessible no-argument constructor.
            card = (Card) Class.forName(className).newInstance();
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new SCException("class not found", cnfe);
        }
        catch (InstantiationException cnfe)
        {
            throw new SCException("instantiation fail", cnfe);
        }
        catch (IllegalAccessException iae)
        {
            throw new SCException("illegal access", iae);
        }

        // The reader must be attached before IdentifyCard. If identification fails, the card stays
        // powered until DisConnectCard.
        card.AttachReader(this);

        // Test if this is the right card
        // throws SCException if not
        if (!card.IdentifyCard(atr))
        {
            throw new SCException("this card is not " + className);
        }

        return card;
    }

    @Override
    public boolean isCardPresent() throws SCException
    {
        return GetSlotStatus() != slotAbsent;
    }

	/**
	 * 斷開卡，執行PowerOff。
	 * @exception  SCException
	 */
	@Override
	public final void DisConnectCard() throws SCException		{
		PowerOff();
		// Do not call the connected card methods here.
	}

	/**
	 * 等待卡的插入，或等待卡的取出
	 * @param     event  事件CARD_EVENT_DETECED或CARD_EVENT_REMOVED
	 * @exception SCException
	 */
	@Override
	public void WaitCardEvent(int event) throws SCException {
		int status;
		// Polling happens every 500 ms with no time limit. Any event other than CARD_EVENT_DETECED
		// waits for removal. An interrupt ends the wait with an SCException.
		while (true) {
			status = GetSlotStatus();

			if(event == CARD_EVENT_DETECED) {
				if(status == slotActive || status == slotInactive)
					return;
			} else {
				if(status == slotAbsent)
					return;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new SCException("wait card event interrupted", e);
			}
		}
	}

	private byte[] readResponse() throws SCException {
		byte[] response;
		byte[] xfrBlock;
		while (true) {
			response = this.Read();

			if(response == null) {
				throw new SCException("command timeout");
			}

			if(response.length < 8) {
				throw new SCException("Not enough data received:" + response.length + " bytes");
			}

			if ((response[statusIndex] & 0x40) != 0)
			{
				// These two error values come back as two-byte replies rather than exceptions, so
				// callers see them as status words.
				switch(response[errorIndex]) {
				case (byte)0xEF:
					xfrBlock = new byte[2];
					xfrBlock[0] = 0x64;
					xfrBlock[1] = 0x01;
					return xfrBlock;
				case (byte)0xF0:
					xfrBlock = new byte[2];
					xfrBlock[0] = 0x64;
					return xfrBlock;
				case (byte)0xFD:
					throw new SCException("Parity error");
				default:
					throw new SCException("CCID communication error: 0x"
							+ String.format("%1$02X", response[errorIndex]));
				}
			}

			// Bit 0x80 means the reader needs more time, so the reply is dropped and the next one
			// is read.
			if((response[statusIndex] & 0x80) != 0)
			{
				logCcid("Time extension requested: 0x" + String.format("%1$02X", response[errorIndex]));
				continue;
			}

			break;
		}

		int dataLen = readLength(response);

		// The header's declared length must fit in what was received after the 10-byte header.
		if(response.length - 10 < dataLen)
			throw new SCException("Can't read all data ("+(response.length - 10)+" out of " + dataLen + " expected)");

		byte[] data = new byte[dataLen];
		System.arraycopy(response, 10, data, 0, dataLen);

		return data;
	}

	@Override
	protected final void finalize() {
	}
	
	public String getVersion() { return "1.2.7 (2015/08/20)"; }
}
