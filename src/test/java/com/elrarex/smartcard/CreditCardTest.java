package com.elrarex.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.elrarex.ccid.BTReader;
import com.elrarex.ccid.IReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;

import standin.cardreader.CardReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private CreditCard connect(String cardFile) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setUuids(new ParcelUuid[] {new ParcelUuid(SPP)});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP));
        new CardReaderDevice(getClass().getResourceAsStream(cardFile))
                .serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        IReader reader = BTReader.getReaders(adapter).get(0);
        reader.Open();
        return (CreditCard) reader.ConnectCard(CreditCard.class.getName(), (byte) 2);
    }

    @Test
    public void pseCardAnswersPdolAndIsReadOnce() throws Exception {
        CreditCard card = connect("pse.card");
        card.ReadCard();
        assertEquals("5413330089600010", card.CardNumber);
        assertEquals("1230", card.ValidToDate);
        assertEquals("LEE/A", card.CardHolderName);
        assertEquals(3, card.GetPinTry());
        card.VerifyMyPin("1234");
        SCException again = assertThrows(SCException.class, card::ReadCard);
        assertTrue(again.getMessage().startsWith("Application already initialized"));
    }

    @Test
    public void cardWithoutPseIsFoundByAidAndReadFromTrack2() throws Exception {
        CreditCard card = connect("visa.card");
        card.ReadCard();
        assertEquals("4761739001010010", card.CardNumber);
        assertEquals("1228", card.ValidToDate);
        assertEquals("AB", card.CardHolderName);
    }
}
