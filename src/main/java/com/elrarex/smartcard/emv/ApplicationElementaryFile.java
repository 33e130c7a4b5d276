package com.elrarex.smartcard.emv;

/** One AFL entry: a file and the range of its records to read, both ends included. */
public class ApplicationElementaryFile {
	private final SFI sfi;
	private final int startRecordNumber;
	private final int endRecordNumber;

	public ApplicationElementaryFile(SFI sfi, int startRecordNumber, int endRecordNumber) {
		this.sfi = sfi;
		this.startRecordNumber = startRecordNumber;
		this.endRecordNumber = endRecordNumber;
	}

	public SFI getSFI() {
		return sfi;
	}

	public int getStartRecordNumber() {
		return startRecordNumber;
	}

	public int getEndRecordNumber() {
		return endRecordNumber;
	}
}
