/*
 * Finds and drives a USB CCID reader. Open scans the attached devices for one whose product name
 * contains model and that has a CSCID interface. It asks for permission once if needed, then
 * claims that interface and keeps its bulk endpoints. Write and Read then each make one bulk
 * transfer on those endpoints, and Close releases the interface and the connection. Write and Read
 * need a successful Open first, since they use connection directly.
 */
package com.elrarex.ccid;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.elrarex.smartcard.SCException;

import java.util.Arrays;

/**
 * The IT-101MU USB CCID reader: the attached device whose product name holds the model and that
 * has a smart-card (CCID) interface. Each message goes out and comes in as one bulk transfer.
 */
public class IT101MU extends CcidReader {
	/**
	 * Timeout in milliseconds for every bulk transfer, in both directions.
	 */
	private static final int TIMEOUT = 10000;

	private final PendingIntent permissionIntent;
	private final UsbManager manager;
	private final String model;
	private UsbDeviceConnection connection;
	private UsbInterface ccidInterface;
	private UsbEndpoint bulkOut;
	private UsbEndpoint bulkIn;
	/**
	 * Kept across Open calls and never reset, so the permission request is sent only on the first
	 * failing Open.
	 */
	private boolean permissionAsked;

	public IT101MU(PendingIntent permissionIntent, UsbManager manager) {
		this(permissionIntent, manager, "IT-101MU");
		features = 0x000200FE;			// short APDU level, automatic PPS and parameters
		maxMessageLength = 271;
		clockRate = 4000;
		maxRate = 344086;
	}

	/**
	 * Sets no reader parameters; IT100MUR sets features, maxMessageLength, clockRate and maxRate
	 * itself after calling this.
	 */
	protected IT101MU(PendingIntent permissionIntent, UsbManager manager, String model) {
		this.permissionIntent = permissionIntent;
		this.manager = manager;
		this.model = model;
	}

	/**
	 * Asks once for the permission when it is missing and fails; a later Open finds it granted.
	 */
	@Override
	public void Open() throws SCException {
		for (UsbDevice device : manager.getDeviceList().values()) {
			String product = device.getProductName();
			// Matching is by substring, so a longer product name that contains the model also
			// matches; a device with no product name is skipped.
			if (product == null || !product.contains(model))
				continue;
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID)
					continue;
				// The first device that matches and has a CSCID interface ends the scan, by
				// opening it or by throwing here.
				if (!manager.hasPermission(device)) {
					if (!permissionAsked)
						manager.requestPermission(device, permissionIntent);
					permissionAsked = true;
					throw new SCException("no permission for " + product);
				}
				open(device, intf);
				return;
			}
		}
		// Reached when no device both matches the model and has a CSCID interface, which includes
		// an empty device list.
		throw new SCException(model + " not found");
	}

	private void open(UsbDevice device, UsbInterface intf) throws SCException {
		connection = manager.openDevice(device);
		// Passing true forces the claim, detaching a kernel driver if needed. On failure, Close
		// drops the partly opened connection.
		if (connection == null || !connection.claimInterface(intf, true)) {
			Close();
			throw new SCException("cannot claim " + device.getProductName());
		}
		ccidInterface = intf;
		// If the interface has several bulk endpoints in one direction, the last one wins; with
		// none, that endpoint field keeps its previous value.
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint endpoint = intf.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
				bulkOut = endpoint;
			else
				bulkIn = endpoint;
		}
	}

	@Override
	public void Close() {
		if (connection != null) {
			// ccidInterface is set only after a successful claim, so an interface whose claim
			// failed is not released.
			if (ccidInterface != null)
				connection.releaseInterface(ccidInterface);
			connection.close();
		}
		connection = null;
		ccidInterface = null;
	}

	@Override
	protected void Write(byte[] data) throws SCException {
		if ((logFlags & LOG_CCID) == LOG_CCID)
			logHex("SEND:", data);
		if (connection.bulkTransfer(bulkOut, data, data.length, TIMEOUT) < 0)
			throw new SCException("bulk transfer fail");
	}

	/**
	 * @return the next message, or null on a timeout
	 */
	@Override
	protected byte[] Read() throws SCException {
		// The buffer holds maxMessageLength bytes, 271 for this model, so one transfer returns at
		// most that many.
		byte[] message = new byte[maxMessageLength];
		int len = connection.bulkTransfer(bulkIn, message, message.length, TIMEOUT);
		// A negative length means the transfer failed or timed out; unlike Write, this gives null
		// instead of throwing.
		if (len < 0)
			return null;
		// Trimmed to the bytes actually received, so a 10-byte reply gives a 10-byte array.
		message = Arrays.copyOf(message, len);
		if ((logFlags & LOG_CCID) == LOG_CCID)
			logHex("RECV:", message);
		return message;
	}

	@Override
	protected void logData(String message) {
		// The model string is used as the log tag, so a subclass logs under its own model.
		Log.d(model, message);
	}
}
