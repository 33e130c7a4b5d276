package com.elrarex.ccid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import com.elrarex.smartcard.SCException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A CCID reader reached over a Bluetooth serial port (RFCOMM) link. It exchanges T=1 blocks with
 * the card, so the reader's PPS and SetParameters are made here.
 */
public class BTReader extends CcidReader {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private BluetoothSocket socket;
	private InputStream in;
	private OutputStream out;

	private BTReader(BluetoothDevice device) {
		this.device = device;
		features = 0x0001003E;			// block level, automatic voltage, clock and baud rate
		maxMessageLength = 271;
		clockRate = 4000;
		maxRate = 344086;
	}

	/**
	 * Card readers are the bonded devices that offer the serial port profile.
	 */
	public static List<BTReader> getReaders(BluetoothAdapter adapter) {
		List<BTReader> readers = new ArrayList<BTReader>();
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			ParcelUuid[] uuids = device.getUuids();
			if (uuids != null && Arrays.asList(uuids).contains(new ParcelUuid(SPP_UUID)))
				readers.add(new BTReader(device));
		}
		return readers;
	}

	@Override
	public void Open() throws SCException {
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			Close();
			throw new SCException("open " + device.getAddress() + " fail", e);
		}
	}

	@Override
	public void Close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	@Override
	protected void Write(byte[] data) throws SCException {
		if ((logFlags & LOG_CCID) == LOG_CCID)
			logHex("SEND:", data);
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new SCException("write fail", e);
		}
	}

	/**
	 * Reads one message: the 10-byte header, then the data length it gives.
	 */
	@Override
	protected byte[] Read() throws SCException {
		try {
			byte[] message = readFully(new byte[10], 0);
			int len = (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16 | (message[4] & 0xFF) << 24;
			message = readFully(Arrays.copyOf(message, 10 + len), 10);
			if ((logFlags & LOG_CCID) == LOG_CCID)
				logHex("RECV:", message);
			return message;
		} catch (IOException e) {
			throw new SCException("read fail", e);
		}
	}

	private byte[] readFully(byte[] b, int off) throws IOException {
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0)
				throw new IOException("connection closed");
			off += n;
		}
		return b;
	}

	@Override
	protected void logData(String message) {
		Log.d("BTReader", message);
	}
}
