package com.elrarex.ccid;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.elrarex.smartcard.SCException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * The IT-101MU USB CCID reader: the attached device whose product name holds the model and that
 * has a smart-card (CCID) interface. Messages go out by bulk transfer and come in by requests on
 * the bulk-in endpoint.
 */
public class IT101MU extends CcidReader {
	private static final int TIMEOUT = 10000;

	private final PendingIntent permissionIntent;
	private final UsbManager manager;
	private final String model;
	private UsbDeviceConnection connection;
	private UsbInterface ccidInterface;
	private UsbEndpoint bulkOut;
	private UsbRequest bulkIn;
	private boolean permissionAsked;

	public IT101MU(PendingIntent permissionIntent, UsbManager manager) {
		this(permissionIntent, manager, "IT-101MU");
		features = 0x000200FE;			// short APDU level, automatic PPS and parameters
		maxMessageLength = 271;
		clockRate = 4000;
		maxRate = 344086;
	}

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
			if (product == null || !product.contains(model))
				continue;
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID)
					continue;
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
		throw new SCException(model + " not found");
	}

	private void open(UsbDevice device, UsbInterface intf) throws SCException {
		connection = manager.openDevice(device);
		if (connection == null || !connection.claimInterface(intf, true)) {
			Close();
			throw new SCException("cannot claim " + device.getProductName());
		}
		ccidInterface = intf;
		bulkIn = new UsbRequest();
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint endpoint = intf.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
				bulkOut = endpoint;
			else
				bulkIn.initialize(connection, endpoint);
		}
	}

	@Override
	public void Close() {
		if (bulkIn != null)
			bulkIn.close();
		if (connection != null) {
			if (ccidInterface != null)
				connection.releaseInterface(ccidInterface);
			connection.close();
		}
		bulkIn = null;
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
	 * Reads the 10-byte header, then the data length it gives.
	 */
	@Override
	protected byte[] Read() throws SCException {
		byte[] message = receive(10);
		if (message == null)
			return null;
		int len = (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16 | (message[4] & 0xFF) << 24;
		if (len > 0) {
			byte[] data = receive(len);
			if (data == null)
				return null;
			message = Arrays.copyOf(message, 10 + len);
			System.arraycopy(data, 0, message, 10, len);
		}
		if ((logFlags & LOG_CCID) == LOG_CCID)
			logHex("RECV:", message);
		return message;
	}

	private byte[] receive(int length) throws SCException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		if (!bulkIn.queue(buffer))
			throw new SCException("bulk request fail");
		try {
			connection.requestWait(TIMEOUT);
		} catch (TimeoutException e) {
			bulkIn.cancel();
			return null;
		}
		return buffer.array();
	}

	@Override
	protected void logData(String message) {
		Log.d(model, message);
	}
}
