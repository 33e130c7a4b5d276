package com.elrarex.smartcard.emv;

import java.util.ArrayList;
import java.util.List;

/**
 * The AFL: 4 bytes per file, the SFI in the top five bits, the first and last record, and the
 * count of records for offline authentication.
 */
public class ApplicationFileLocator {
	private final List<ApplicationElementaryFile> files = new ArrayList<ApplicationElementaryFile>();

	public ApplicationFileLocator(byte[] afl) {
		for (int i = 0; i + 3 < afl.length; i += 4) {
			files.add(new ApplicationElementaryFile(new SFI((afl[i] & 0xFF) >> 3),
					afl[i + 1] & 0xFF, afl[i + 2] & 0xFF));
		}
	}

	public List<ApplicationElementaryFile> getApplicationElementaryFiles() {
		return files;
	}
}
