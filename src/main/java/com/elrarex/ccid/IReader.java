package com.elrarex.ccid;

import com.elrarex.smartcard.Card;
import com.elrarex.smartcard.SCException;

/**
 * A smart-card reader as the activities and the app use it.
 */
public interface IReader {

	void logLevel(int logFlags);

	void Open() throws SCException;

	/** Never fails; closing a reader that is not open does nothing. */
	void Close();

	boolean isCardPresent() throws SCException;

	void WaitCardEvent(int event) throws SCException;

	Card ConnectCard(String className, byte protocolMask) throws SCException;

	byte[] Transmit(byte[] apdu) throws SCException;

	void DisConnectCard() throws SCException;
}
