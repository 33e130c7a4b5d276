package com.elrarex.smartcard.emv;

/** One entry of a DOL: the tag asked for and the length of its answer. */
public class TagAndLength {
	private final Integer tag;
	private final int length;

	public TagAndLength(int tag, int length) {
		this.tag = tag;
		this.length = length;
	}

	public Integer getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}
}
