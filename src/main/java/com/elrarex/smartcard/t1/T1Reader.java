package com.elrarex.smartcard.t1;

import com.elrarex.smartcard.SCException;
import com.elrarex.smartcard.command.ChecksumException;
import com.elrarex.smartcard.command.CommandFactory;

import java.io.ByteArrayOutputStream;

/**
 * The T=1 block protocol (ISO 7816-3) for readers that exchange blocks with the card.
 */
public abstract class T1Reader {
	private final int sad;
	private final int dad;
	private int blockWaitingTime;
	private int wtx = 0;			// waiting time extension asked by the card for one exchange
	private int ifsc = 32;			// largest information field the card takes
	private int ns = 0;				// send sequence number of our next I-block
	private int nr = 0;				// sequence number of the card's next I-block

	/**
	 * @param sad               source address of the blocks sent
	 * @param dad               destination address of the blocks sent
	 * @param blockWaitingTime  block waiting time integer
	 */
	public T1Reader(int sad, int dad, int blockWaitingTime) {
		this.sad = sad;
		this.dad = dad;
		this.blockWaitingTime = blockWaitingTime;
	}

	protected abstract void Write(byte[] data) throws SCException;

	/**
	 * @return the next message, or null on a timeout
	 */
	protected abstract byte[] Read() throws SCException;

	protected abstract void logData(String message);

	/**
	 * Sends one block and returns the card's answer.
	 */
	protected abstract T1Block transceiveBlock(T1Block request) throws ChecksumException;

	/**
	 * Starts T=1 after the card was reset.
	 * @param ifsc  the card's information field size
	 */
	protected void initT1Protocol(int ifsc) {
		this.ifsc = ifsc & 0xFF;
		ns = 0;
		nr = 0;
	}

	/**
	 * @return the waiting time for the next exchange: the card's extension while one is asked
	 */
	public int getBlockWaitingTime() {
		return wtx > 0 ? wtx : blockWaitingTime;
	}

	public void setBlockWaitingTime(int blockWaitingTime) {
		this.blockWaitingTime = blockWaitingTime;
	}

	private T1Block iBlock(byte[] apdu, int from, int to) {
		byte[] inf = new byte[to - from];
		System.arraycopy(apdu, from, inf, 0, inf.length);
		T1Block block = new T1Block(sad, dad, ns << 6 | (to < apdu.length ? 0x20 : 0), inf);
		ns ^= 1;
		return block;
	}

	/**
	 * Sends an APDU in I-blocks chained by the card's IFSC and gathers the (chained) response.
	 * A bad block is asked again twice with an R-block, then the link is resynchronised once.
	 * @return the response APDU
	 */
	protected final byte[] transmitT1(byte[] apdu) throws SCException {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		int sent = Math.min(apdu.length, ifsc);
		T1Block last = iBlock(apdu, 0, sent);
		T1Block request = last;
		int errors = 0;
		while (true) {
			T1Block reply;
			try {
				reply = transceiveBlock(request);
			} catch (ChecksumException e) {
				if (++errors > 3)
					throw e;
				request = errors < 3 ? CommandFactory.buildCommand(sad, dad, nr, 1)
						: CommandFactory.buildCommand(sad, dad, 0, null);
				continue;
			} finally {
				wtx = 0;
			}
			int pcb = reply.getPcb();
			byte[] inf = reply.getInf();
			if ((pcb & 0x80) == 0) {
				// I-block: a part of the response
				nr = (pcb >> 6 & 1) ^ 1;
				response.write(inf, 0, inf.length);
				if ((pcb & 0x20) == 0)
					return response.toByteArray();
				request = CommandFactory.buildCommand(sad, dad, nr, 0);
			} else if ((pcb & 0x40) == 0) {
				// R-block: the card takes the next part, or asks again for the last one
				if ((pcb >> 4 & 1) == ns && sent < apdu.length) {
					int end = Math.min(apdu.length, sent + ifsc);
					last = iBlock(apdu, sent, end);
					sent = end;
				} else if (++errors > 3) {
					throw new SCException("T=1 block refused");
				}
				request = last;
			} else {
				switch (pcb & 0x3F) {
				case 0x20:	// RESYNCH response: start the command again
					ns = 0;
					nr = 0;
					response.reset();
					sent = Math.min(apdu.length, ifsc);
					last = iBlock(apdu, 0, sent);
					request = last;
					break;
				case 0x01:	// IFS request
					ifsc = inf[0] & 0xFF;
					request = CommandFactory.buildCommand(sad, dad, 0x21, inf);
					break;
				case 0x03:	// WTX request
					request = CommandFactory.buildCommand(sad, dad, 0x23, inf);
					wtx = inf[0] & 0xFF;
					break;
				default:
					throw new SCException("T=1 S-block " + String.format("%02X", pcb) + " not supported");
				}
			}
		}
	}
}
