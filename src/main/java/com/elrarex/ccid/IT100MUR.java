package com.elrarex.ccid;

import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

import com.elrarex.smartcard.SCException;

/**
 * The IT-100MU(R) USB reader, with a contactless (NFC) interface beside the contact slot. Its LED,
 * buzzer and configuration are set by CCID escapes: {0x01, on}, {0x02, on} and {0x03, config};
 * bit 0 of config turns the contactless interface on.
 */
public class IT100MUR extends IT101MU {
	private final boolean nfc;

	/**
	 * @param nfc  read contactless cards instead of the contact slot
	 */
	public IT100MUR(PendingIntent permissionIntent, UsbManager manager, boolean nfc) {
		super(permissionIntent, manager, "IT-100MU");
		this.nfc = nfc;
		features = 0x000400FE;			// extended APDU level, automatic PPS and parameters
		maxMessageLength = 522;
		clockRate = 4800;
		maxRate = 412903;
	}

	@Override
	public void Open() throws SCException {
		super.Open();
		Config((byte) (nfc ? 0x01 : 0x00));
	}

	public void LEDControl(byte on) throws SCException {
		Escape(new byte[] {0x01, on});
	}

	public void BuzzerControl(byte on) throws SCException {
		Escape(new byte[] {0x02, on});
	}

	public void Config(byte config) throws SCException {
		Escape(new byte[] {0x03, config});
	}
}
