package standin.cardreader;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the card reader device: one plain CCID reader (Bluetooth serial or USB) holding
 * one card. It answers CCID messages: GetSlotStatus, IccPowerOn (the card's ATR), IccPowerOff,
 * SetParameters, GetParameters, Escape (kept in {@link #escapes}, answered with no data) and
 * XfrBlock: a PPS request is confirmed, then the card takes APDUs, or T=1 blocks once SetParameters
 * chose T=1 (I-blocks chained both ways, R-blocks, S-blocks IFS / WTX / RESYNCH, LRC epilogue).
 *
 * Card file (UTF-8 text; '#' starts a comment; bytes are hex, "text" for ASCII, XX*N for N times XX):
 *   ATR 3B 8E ...             the card's ATR; a file without it is an empty slot
 *   IFS 10                    T=1: before its first answer the card asks for this IFSC (hex)
 *   WTX 02                    T=1: before its first answer the card asks for this time extension
 *   BADLRC 1                  T=1: the next N blocks the card sends carry a wrong LRC (decimal)
 *   00 A4 04 00 02 3F 00 => 90 00      a C-APDU and the card's R-APDU (a later line for the same
 *                                      C-APDU wins); other C-APDUs get 6D 00
 *
 * Use: {@code CardReaderDevice device = new CardReaderDevice(cardFileStream);} then
 *   Bluetooth (Robolectric): {@code ShadowBluetoothSocket s = shadowOf(btDevice.createRfcommSocketToServiceRecord(uuid));
 *   device.serve(s.getOutputStreamSink(), s.getInputStreamFeeder());} answers on its own thread (the
 *   shadow hands out one socket until ShadowBluetoothDevice.reset(); the device needs the serial port
 *   UUID 00001101-0000-1000-8000-00805F9B34FB in setUuids to be listed by BTReader.getReaders)
 *   USB (Robolectric): {@code shadowOf(usbManager).addOrUpdateUsbDevice(device.usbDevice("IT-101MU"), true);}
 *   and a shadow of UsbDeviceConnection extending ShadowUsbDeviceConnection whose
 *   {@code bulkTransfer(endpoint, buffer, length, timeout)} keeps
 *   {@code device.process(Arrays.copyOf(buffer, length))} for an OUT transfer and hands it over in
 *   the next IN transfer
 * {@link #process(byte[])} takes one CCID message and gives the reply.
 */
public class CardReaderDevice {
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");
    private static final int IFSD = 32;

    /** The escapes received, in order. */
    public final List<byte[]> escapes = new ArrayList<>();

    private byte[] atr;
    private final Map<String, byte[]> answers = new HashMap<>();
    private final List<byte[]> preludes = new ArrayList<>();
    private int badBlocks;

    private boolean powered;
    private boolean t1;
    private byte[] parameters = new byte[5];
    // the card's T=1 side
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] answer = new byte[0];
    private int answered;
    private int prelude;
    private int ns;
    private byte[] lastBlock;

    public CardReaderDevice(InputStream cardFile) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(cardFile, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.replaceAll("#.*", "").trim();
            String[] word = line.split("\\s+", 2);
            if (line.isEmpty()) {
                continue;
            } else if (word[0].equals("ATR")) {
                atr = bytes(word[1]);
            } else if (word[0].equals("IFS")) {
                preludes.add(new byte[] {(byte) 0xC1, bytes(word[1])[0]});
            } else if (word[0].equals("WTX")) {
                preludes.add(new byte[] {(byte) 0xC3, bytes(word[1])[0]});
            } else if (word[0].equals("BADLRC")) {
                badBlocks = Integer.parseInt(word[1]);
            } else {
                int arrow = line.indexOf("=>");
                answers.put(Arrays.toString(bytes(line.substring(0, arrow))), bytes(line.substring(arrow + 2)));
            }
        }
    }

    private static byte[] bytes(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            String token = m.group();
            if (token.startsWith("\"")) {
                out.writeBytes(token.substring(1, token.length() - 1).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                String[] repeat = token.split("\\*");
                for (int n = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1; n > 0; n--)
                    out.write(Integer.parseInt(repeat[0], 16));
            }
        }
        return out.toByteArray();
    }

    /** Answers one CCID message (10-byte header and its data). */
    public synchronized byte[] process(byte[] message) {
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        byte[] out = new byte[0];
        int type = 0x80, error = 0, extra = 0;
        boolean failed = false;
        switch (message[0]) {
            case 0x65:      // GetSlotStatus
                type = 0x81;
                break;
            case 0x63:      // IccPowerOff
                type = 0x81;
                powered = false;
                break;
            case 0x62:      // IccPowerOn
                failed = atr == null;
                error = 0xFE;
                if (!failed) {
                    powered = true;
                    t1 = false;
                    resetT1();
                    out = atr;
                }
                break;
            case 0x61:      // SetParameters
                t1 = message[7] == 1;
                parameters = data;
                // fall through
            case 0x6C:      // GetParameters
                type = 0x82;
                extra = t1 ? 1 : 0;
                out = parameters;
                break;
            case 0x6B:      // Escape
                type = 0x83;
                escapes.add(data);
                break;
            case 0x6F:      // XfrBlock
                failed = !powered || data.length == 0;
                error = powered ? 0x01 : 0xFE;
                if (!failed)
                    out = isPps(data) ? data : t1 ? block(data) : answer(data);
                break;
            default:
                type = 0x81;
                failed = true;
        }
        byte[] reply = Arrays.copyOf(new byte[] {(byte) type, (byte) out.length, (byte) (out.length >> 8), 0, 0,
                message[5], message[6], (byte) ((atr == null ? 2 : powered ? 0 : 1) | (failed ? 0x40 : 0)),
                (byte) (failed ? error : 0), (byte) extra}, 10 + out.length);
        System.arraycopy(out, 0, reply, 10, out.length);
        return reply;
    }

    private static boolean isPps(byte[] data) {
        byte check = 0;
        for (byte b : data)
            check ^= b;
        return data[0] == (byte) 0xFF && check == 0 && data.length == 3 + Integer.bitCount(data[1] & 0x70);
    }

    private byte[] answer(byte[] apdu) {
        byte[] response = answers.get(Arrays.toString(apdu));
        return response != null ? response : new byte[] {0x6D, 0x00};
    }

    private void resetT1() {
        command.reset();
        answered = answer.length;
        ns = 0;
    }

    private byte[] block(byte[] b) {
        int pcb = b[1] & 0xFF;
        if ((pcb & 0x80) == 0) {                    // I-block
            command.write(b, 3, b.length - 4);
            if ((pcb & 0x20) != 0)
                return send(0x80 | ((pcb >> 6 & 1) ^ 1) << 4, null);
            answer = answer(command.toByteArray());
            answered = 0;
            command.reset();
            return next();
        }
        if ((pcb & 0xC0) == 0x80)                   // R-block: ask again, or take the next part
            return (pcb & 0x0F) != 0 || answered >= answer.length ? send(lastBlock) : next();
        if ((pcb & 0x3F) == 0) {                    // RESYNCH request
            resetT1();
            return send(0xE0, null);
        }
        return next();                              // IFS or WTX response
    }

    private byte[] next() {
        if (prelude < preludes.size()) {
            byte[] request = preludes.get(prelude++);
            return send(request[0] & 0xFF, new byte[] {request[1]});
        }
        int end = Math.min(answer.length, answered + IFSD);
        byte[] inf = Arrays.copyOfRange(answer, answered, end);
        answered = end;
        int pcb = ns << 6 | (end < answer.length ? 0x20 : 0);
        ns ^= 1;
        return send(pcb, inf);
    }

    private byte[] send(int pcb, byte[] inf) {
        int len = inf == null ? 0 : inf.length;
        byte[] b = new byte[len + 4];
        b[1] = (byte) pcb;
        b[2] = (byte) len;
        if (inf != null)
            System.arraycopy(inf, 0, b, 3, len);
        for (int i = 0; i < len + 3; i++)
            b[len + 3] ^= b[i];
        lastBlock = b;
        return send(b);
    }

    private byte[] send(byte[] block) {
        block = block.clone();
        if (badBlocks > 0) {
            badBlocks--;
            block[block.length - 1] ^= 0x5A;
        }
        return block;
    }

    /** Serves CCID messages read from the host on a daemon thread until the link ends. */
    public Thread serve(InputStream fromHost, OutputStream toHost) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    byte[] message = readFully(fromHost, new byte[10], 0);
                    int len = message[1] & 0xFF | (message[2] & 0xFF) << 8;
                    toHost.write(process(readFully(fromHost, Arrays.copyOf(message, 10 + len), 10)));
                    toHost.flush();
                }
            } catch (IOException e) {
                // the link is closed
            }
        }, "card reader stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static byte[] readFully(InputStream in, byte[] b, int off) throws IOException {
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0)
                throw new IOException("link closed");
            off += n;
        }
        return b;
    }

    /** The device as Android's USB host sees it: one CCID interface with bulk out, bulk in and interrupt in. */
    public UsbDevice usbDevice(String productName) {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {ccid});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0, 0, 0, 0, 0, null, productName, "1.00",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}
