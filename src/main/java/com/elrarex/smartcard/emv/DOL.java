/*
 * Parses a DOL into tag and length pairs, in order, using EMVUtil's BER tag and length readers; a
 * DOL carries no values, so nothing is skipped between entries.
 */
package com.elrarex.smartcard.emv;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/** A data object list: tags and lengths without values. */
public class DOL {
	private final List<TagAndLength> tagAndLengthList = new ArrayList<TagAndLength>();

	public DOL(byte[] data) {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		while (in.available() > 0) {
			int tag = EMVUtil.readTag(in);
			tagAndLengthList.add(new TagAndLength(tag, EMVUtil.readLength(in)));
		}
	}

	public List<TagAndLength> getTagAndLengthList() {
		return tagAndLengthList;
	}
}
