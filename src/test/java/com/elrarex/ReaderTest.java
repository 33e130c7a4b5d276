/*
 * Builds a Bluetooth card reader from Robolectric shadows, with a CardReaderDevice serving the
 * socket and answering from a card file. The tests cover T=1 block exchange with a health card,
 * resending after bad checksums, T=0 responses and the error paths. open is shared with CardsTest
 * and CreditCardTest.
 */
package com.elrarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.elrarex.ccid.BTReader;
import com.elrarex.smartcard.HealthCard;
import com.elrarex.smartcard.SCException;
import com.elrarex.smartcard.command.ChecksumException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.HashSet;
import java.util.List;

import standin.cardreader.CardReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The class name string that ConnectCard takes to build a HealthCard.
     */
    static final String HEALTH = "com.elrarex.smartcard.HealthCard";

    /** A bonded Bluetooth reader holding the card of the card file (plus extra lines), opened. */
    public static BTReader open(String cardFile, String extra) throws Exception {
        // Two devices are bonded but only the second offers the Serial Port Profile UUID, so
        // getReaders has to skip the other and return exactly one reader.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(headset, device)));
        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
        // A null card file gives an empty stream, which makes a reader with no card. The extra
        // lines come after a newline, so they start on a fresh line.
        InputStream card = new SequenceInputStream(cardFile == null ? InputStream.nullInputStream()
                : ReaderTest.class.getResourceAsStream("/cards/" + cardFile), new ByteArrayInputStream(("\n" + extra).getBytes()));
        // The device reads what the reader code writes to the socket and feeds its answers back as
        // the socket's input.
        new CardReaderDevice(card).serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        List<BTReader> readers = BTReader.getReaders(adapter);
        assertEquals(1, readers.size());
        // The reader is opened before it is returned, so callers can call ConnectCard at once.
        readers.get(0).Open();
        return readers.get(0);
    }

    @Test
    public void readsHealthCardOverBluetoothInT1Blocks() throws Exception {
        BTReader reader = open("health.txt", "");
        assertTrue(reader.isCardPresent());
        HealthCard card = (HealthCard) reader.ConnectCard(HEALTH, (byte) 3);
        card.ReadCard();
        assertEquals("000012345678", card.CardNumber);
        assertEquals("A123456789", card.ID);
        assertEquals("0790101", card.BirthDay);
        assertEquals("M", card.Gender);
        assertEquals("1050601", card.IssuedDate);
        // the charset name HealthCard gives is blank, so the name is not decoded
        assertNull(card.Name);
        // The raw Transmit still works after ReadCard and returns the whole response; 36 bytes
        // come back for this read.
        byte[] read = reader.Transmit(new byte[] {0, (byte) 0xB0, 0, 0, 0});
        assertEquals(36, read.length);
        assertEquals(0x61, read[31]);
        reader.DisConnectCard();
        reader.Close();
    }

    @Test
    public void t1AsksAgainForABadBlockAndGivesUpWithChecksumException() throws Exception {
        // With these extra lines the health card is still read in full, so T=1 recovers from the
        // bad blocks and the waiting-time request.
        HealthCard card = (HealthCard) open("health.txt", "BADLRC 3\nWTX 02").ConnectCard(HEALTH, (byte) 3);
        card.ReadCard();
        assertEquals("A123456789", card.ID);

        BTReader reader = open("health.txt", "BADLRC 9");
        // ConnectCard with only the byte connects without building a card class.
        reader.ConnectCard((byte) 3);
        // With "BADLRC 9" the resends run out and Transmit throws ChecksumException.
        assertThrows(ChecksumException.class, () -> reader.Transmit(new byte[] {0, (byte) 0xCA, 0x11, 0, 2, 0, 0}));
    }

    @Test
    public void t0CardAtBlockLevelGetsResponseAndRetriesWithLe() throws Exception {
        BTReader reader = open("t0.txt", "");
        // ConnectCard without a class returns the ATR bytes.
        assertArrayEquals(new byte[] {0x3B, 0x00}, reader.ConnectCard((byte) 3));
        // On T=0 the response data is fetched for the caller, so one Transmit returns the data
        // with 90 00 after it.
        assertArrayEquals(new byte[] {0x6F, 0x01, (byte) 0x90, 0}, reader.Transmit(new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x3F, 0}));
        // A read sent with Le 0 is sent again with the length the card asks for, which gives 3
        // data bytes.
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0x90, 0}, reader.Transmit(new byte[] {0, (byte) 0xB0, 0, 0, 0}));
    }

    @Test
    public void noCardWrongStatusWordAndWrongCardEndInSCException() throws Exception {
        BTReader empty = open(null, "");
        assertFalse(empty.isCardPresent());
        // With no card, ConnectCard returns null rather than throwing, while Transmit throws.
        assertNull(empty.ConnectCard(HEALTH, (byte) 3));
        assertThrows(SCException.class, () -> empty.Transmit(new byte[] {0, (byte) 0xB0, 0, 0, 0}));

        HealthCard card = (HealthCard) open("health.txt", "00 CA 11 00 02 00 00 00 => 6A 82").ConnectCard(HEALTH, (byte) 3);
        // The failing status word appears in the message as "6A82".
        assertTrue(assertThrows(SCException.class, card::ReadCard).getMessage().contains("6A82"));

        // Connecting a T=0 card as HealthCard is refused with a message containing "is not".
        SCException e = assertThrows(SCException.class, () -> open("t0.txt", "").ConnectCard(HEALTH, (byte) 3));
        assertTrue(e.getMessage().contains("is not"));
    }
}
