package com.elrarex.smartcard.emv;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the BER-TLV answers of an EMV card. Tags are searched through constructed objects; a
 * trailing status word 90 00 reads as one more empty object.
 */
public class EMVUtil {

	/** The PSE's FCI: the SFI of its directory (tag 88). */
	public static DDF parseFCIDDF(byte[] data) {
		DDF ddf = new DDF();
		ddf.sfi = new SFI(find(data, EMVTags.SFI)[0]);
		return ddf;
	}

	/** A PSE record: one application per template 61 (AID, label, priority). */
	public static List<Application> parsePSERecord(byte[] data) {
		List<Application> apps = new ArrayList<Application>();
		List<byte[]> templates = new ArrayList<byte[]>();
		collect(data, EMVTags.APPLICATION_TEMPLATE, templates);
		for (byte[] t : templates) {
			Application app = new Application();
			app.aid = new AID(find(t, EMVTags.AID_CARD));
			app.label = text(find(t, EMVTags.APPLICATION_LABEL));
			byte[] priority = find(t, EMVTags.APPLICATION_PRIORITY_INDICATOR);
			if (priority != null) {
				app.priority = priority[0] & 0xFF;
			}
			apps.add(app);
		}
		return apps;
	}

	/** An ADF's FCI: AID (84), label and PDOL. */
	public static Application parseFCIADF(byte[] data) {
		Application app = new Application();
		app.aid = new AID(find(data, EMVTags.DEDICATED_FILE_NAME));
		app.label = text(find(data, EMVTags.APPLICATION_LABEL));
		byte[] pdol = find(data, EMVTags.PDOL);
		if (pdol != null) {
			app.pdol = new DOL(pdol);
		}
		return app;
	}

	/** The GPO answer, format 1 (80: AIP then AFL) or format 2 (77 with 82 and 94). */
	public static void parseProcessingOpts(byte[] data, Application app) {
		byte[] v = find(data, EMVTags.RESPONSE_MESSAGE_TEMPLATE_1);
		if (v != null) {
			app.aip = new byte[]{v[0], v[1]};
			byte[] afl = new byte[v.length - 2];
			System.arraycopy(v, 2, afl, 0, afl.length);
			app.afl = new ApplicationFileLocator(afl);
		} else {
			app.aip = find(data, EMVTags.APPLICATION_INTERCHANGE_PROFILE);
			app.afl = new ApplicationFileLocator(find(data, EMVTags.APPLICATION_FILE_LOCATOR));
		}
	}

	/**
	 * An application record. The track 2 equivalent data (PAN, separator D, YYMM, ...) gives the
	 * PAN and expiry only while 5A and 5F24 have not.
	 */
	public static void parseAppRecord(byte[] data, Application app) {
		byte[] v;
		if ((v = find(data, EMVTags.PAN)) != null) {
			app.pan = new PAN(toHex(v));
		}
		if ((v = find(data, EMVTags.APPLICATION_EXPIRATION_DATE)) != null) {
			app.expirationDate = date(toHex(v), "yyMMdd");
		}
		if ((v = find(data, EMVTags.CARDHOLDER_NAME)) != null) {
			app.cardholderName = text(v).trim();
		}
		if ((v = find(data, EMVTags.TRACK_2_EQUIVALENT_DATA)) != null) {
			String track2 = toHex(v);
			int sep = track2.indexOf('D');
			if (app.pan == null) {
				app.pan = new PAN(track2.substring(0, sep));
			}
			if (app.expirationDate == null) {
				app.expirationDate = date(track2.substring(sep + 1, sep + 5), "yyMM");
			}
		}
	}

	/** The value of the first object with this tag, or null. */
	static byte[] find(byte[] data, int tag) {
		List<byte[]> found = new ArrayList<byte[]>();
		collect(data, tag, found);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Adds the values of all objects with this tag, looking inside constructed objects. */
	static void collect(byte[] data, int tag, List<byte[]> found) {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		while (in.available() > 0) {
			in.mark(0);
			int first = in.read();
			if (first == 0x00 || first == 0xFF) {
				continue; // padding between objects
			}
			in.reset();
			int t = readTag(in);
			byte[] value = new byte[readLength(in)];
			in.read(value, 0, value.length);
			if (t == tag) {
				found.add(value);
			} else if ((first & 0x20) != 0) {
				collect(value, tag, found);
			}
		}
	}

	/** A tag of one or more bytes: 1F in the first byte says more follow, while bit 8 is set. */
	static int readTag(ByteArrayInputStream in) {
		int tag = in.read();
		if ((tag & 0x1F) == 0x1F) {
			int b;
			do {
				b = in.read();
				tag = (tag << 8) | b;
			} while (b > 0x7F);
		}
		return tag;
	}

	/** A length of one byte, or 81 / 82 followed by one or two length bytes. */
	static int readLength(ByteArrayInputStream in) {
		int len = in.read();
		if (len > 0x80) {
			int n = len & 0x7F;
			for (len = 0; n > 0; n--) {
				len = (len << 8) | in.read();
			}
		}
		return len;
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static String text(byte[] v) {
		return v == null ? null : new String(v, StandardCharsets.US_ASCII);
	}

	private static Date date(String digits, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(digits);
		} catch (ParseException e) {
			return null;
		}
	}
}
