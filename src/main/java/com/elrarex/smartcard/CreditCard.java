/*
 * Identifies an EMV payment card and reads its number, expiry and cardholder name. IdentifyCard
 * first tries the payment system directory: it parses the directory's FCI, reads directory records
 * until a read fails, and selects the first application listed. If that fails, or the directory is
 * absent, it tries the Visa, Mastercard and JCB AIDs in that order. Each path leaves the selected
 * application's parsed FCI in the application field, which ReadCard relies on. ReadCard runs GET
 * PROCESSING OPTIONS, answering any PDOL with values from getTerminalResidentData. It then reads
 * every record the file locator lists and copies the parsed PAN, expiry and name into the public
 * strings.
 */
package com.elrarex.smartcard;

import com.elrarex.smartcard.emv.Application;
import com.elrarex.smartcard.emv.ApplicationElementaryFile;
import com.elrarex.smartcard.emv.DDF;
import com.elrarex.smartcard.emv.DOL;
import com.elrarex.smartcard.emv.EMVTags;
import com.elrarex.smartcard.emv.EMVUtil;
import com.elrarex.smartcard.emv.PAN;
import com.elrarex.smartcard.emv.TagAndLength;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CreditCard extends EMVCard {
	public static final byte CARD_VISA = 1;
	public static final byte CARD_MASTER = 2;
	public static final byte CARD_JCB = 3;
	public static final byte[] VISA_AID    = new byte[]{(byte) 0xA0,0,0,0,3,0x10,0x10};
	public static final byte[] MASTER_AID  = new byte[]{(byte) 0xA0,0,0,0,4,0x10,0x10};
	public static final byte[] JCB_AID     = new byte[]{(byte) 0xA0,0,0,0,0x65,0x10,0x10};
	
	public String CardATR;
	
	public String CardNumber;
	public String ValidToDate;
	public String CardHolderName;
	
	private boolean pseRead=false;
	private byte cardType=0;
	
	List<Application> applications = new ArrayList<Application>();
	private Application application=null;
	private DDF ddf=null;
	
	@Override
	public boolean IdentifyCard(byte[] atr) {
	
		String atrString = "";
		for(int i=0;i<atr.length;i++)
		{
			atrString+=" "+String.format("%02X",atr[i]);
		}
		CardATR = atrString;

		
		byte[] fci;
		// When readPse fails, the AIDs below are tried as without a PSE.
		if ((fci=Select_1PAY_SYS_DDF01()) != null) {
			//PSE
			pseRead = true;
			try {
				readPse(fci);
				return true;
			} catch (SCException e) {
				System.out.println("ReadPSE fail\n"+e.toString());
			}
		}else{
			System.out.println("Select 1.1PAY_SYS_DDF01 not found\n");
		}
		
		try {
			//VISA application (VISA_AID)
			ReadApplication(Select(VISA_AID));
			return true;
		} catch (SCException e) {
			System.out.println("Select VISA_AID not found\n"+e.toString());
		}
		
		try {
			//Master application (MASTER_AID)
			ReadApplication(Select(MASTER_AID));
			return true;
		} catch (SCException e) {
			System.out.println("Select MASTER_AID not found\n"+e.toString());
		}
		
		try {
			//JCB application (JCB_AID)
			fci=Select(JCB_AID);
			// cardType is set only after the JCB select succeeds, before its FCI is parsed.
			cardType=CARD_JCB;
			ReadApplication(fci);
			return true;
		} catch (SCException e) {
			System.out.println("Select CARD_JCB not found\n"+e.toString());
		}
		return false;
	}

	private void readPse(byte[] fci) throws SCException 
	{
		byte nRec;
		ddf = EMVUtil.parseFCIDDF(fci);
		// The directory records are read from the SFI given in the directory FCI.
		byte sfi = (byte)ddf.getSFI().getValue();
		// The loop has no bound. Only an SCException from reading or parsing a record ends it, and
		// that exception marks the end of the records.
		for(nRec=1;;++nRec){
			try {
				List<Application> appList=EMVUtil.parsePSERecord(ReadRecord(sfi,nRec,0));
				applications.addAll(appList);
			} catch (SCException e) {
				if(applications.size()!=0){
					// The first collected application is selected, whatever the others are. With
					// none collected, the throw sends IdentifyCard to the AID fallback.
					byte[] aid = applications.get(0).getAID().getAIDBytes(); 
					System.out.println(String.format("%d ", applications.size())+ "applications found, Select first application in default\n");
					fci=Select(aid);
					ReadApplication(fci);
					break;
				}else{
					throw new SCException("no application found in PSE");
				}
			}
		}
	}
	
	public void ReadApplication(byte[] fci){
		application = EMVUtil.parseFCIADF(fci);
	}
	
	public static byte[] getTerminalResidentData(TagAndLength tl) {
		// Country code and currency code both get the fixed two bytes 08 86. Any other tag gets
		// zeros of the requested length, e.g. a 6-byte tag gets six 00 bytes.
		if (tl.getTag().equals(EMVTags.TERMINAL_COUNTRY_CODE)) {
			//Terminal country code (tag 0x9f1a)
			return new byte[] {8,(byte) 0x86};
		}else if (tl.getTag().equals(EMVTags.TRANSACTION_CURRENCY_CODE)) {
			//Transaction currency code (tag 0x5f2a)
			return new byte[] {8,(byte) 0x86};
		}else{
			byte[] responseBuffer=new byte[tl.getLength()];
			Arrays.fill(responseBuffer,(byte) 0);
			return responseBuffer;
		}
	}
	
	public static byte[] constructDOLResponse(DOL dol) {
		// Values are concatenated in DOL order with no tags or lengths, which is the layout a DOL
		// response uses.
		ByteArrayOutputStream dolBAOS=new ByteArrayOutputStream();
		for(TagAndLength tl:dol.getTagAndLengthList()) {
			byte[] responseBuffer=getTerminalResidentData(tl);
			dolBAOS.write(responseBuffer,0,responseBuffer.length);
		}
		return dolBAOS.toByteArray();
	}

	
	public void initiateApplicationProcessing(Application app) throws SCException{
		if(app==null){
			throw new SCException("No application selected.");
		}
		
		// A second initialization of the same application is rejected rather than re-sent to the
		// card.
		if(app.isInitializedOnICC()) {
			throw new SCException("Application already initialized for processing. AID="+app.getAID());
		}

		byte[] responseData,pdolResponse;
		
		DOL pdol = app.getPDOL();
		// An absent or empty PDOL sends GET PROCESSING OPTIONS with null data.
		if(pdol!=null && pdol.getTagAndLengthList().size()>0){
			//PDOL Related Request
			pdolResponse=constructDOLResponse(pdol);
			responseData=GetProcessingOptions(pdolResponse);
		}else {
			responseData=GetProcessingOptions(null);
		}
		
		// Parsing the response stores the processing options, including the file locator that
		// ReadCard walks, into app.
		EMVUtil.parseProcessingOpts(responseData, app);
	
		app.setInitializedOnICC();
	}
	
	public int GetPinTry() throws SCException {
		return GetPinTryCounter();
	}
	
	public void VerifyMyPin(String pin) throws SCException {
		VerifyPIN(pin, true);
	}
	
	public void initiateApplication() throws SCException{
		this.initiateApplicationProcessing(application);
	}
	public void ReadCard() throws SCException {
		
		this.initiateApplicationProcessing(application);

		//Read Application Data
		byte[] responseData;
		// Every record from start to end, inclusive, of each listed file is read and merged into
		// application.
		for(ApplicationElementaryFile aef:application.getApplicationFileLocator().getApplicationElementaryFiles()) {
			int start=aef.getStartRecordNumber();
			int end=aef.getEndRecordNumber();
			for(int recNo=start;recNo<=end;recNo++) {
				responseData=ReadRecord((byte)aef.getSFI().getValue(), (byte)recNo,0);
				EMVUtil.parseAppRecord(responseData, application);
			}
		}
		
		Date expirationDate=null;
		PAN pan=application.getPAN();
		// The expiry is fetched only when a PAN was parsed. Without a PAN, the public fields keep
		// their previous values.
		if(pan!=null) {
			expirationDate=application.getExpirationDate();
		}
		
		if(pan!=null) {
			CardNumber = pan.getPanAsString();
			// The expiry is formatted as a two-digit month followed by a two-digit year.
			SimpleDateFormat expiryFormat = new SimpleDateFormat("MMyy");
			ValidToDate=expiryFormat.format(expirationDate);
			CardHolderName = application.getCardholderName();
		}
	}

}
