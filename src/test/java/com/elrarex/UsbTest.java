package com.elrarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrarex.ccid.IT100MUR;
import com.elrarex.example.HealthCardActivity;
import com.elrarex.smartcard.FelicaCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

import standin.cardreader.CardReaderDevice;

/** USB readers, with the card reader stand-in answering their bulk transfers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.Connection.class)
public class UsbTest {
    static CardReaderDevice device;

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            writeIncomingData(device.process(Arrays.copyOf(buffer, length)));
            return length;
        }
    }

    static UsbDevice attach(String cardFile, String model, boolean permitted) throws Exception {
        device = new CardReaderDevice(UsbTest.class.getResourceAsStream("/cards/" + cardFile));
        UsbDevice usb = device.usbDevice(model);
        shadowOf(manager()).addOrUpdateUsbDevice(usb, permitted);
        return usb;
    }

    static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void exampleWaitsForReaderAndCardThenShowsHealthCard() throws Exception {
        UsbDevice usb = attach("health.txt", "IT-101MU", false);
        HealthCardActivity activity = Robolectric.setupActivity(HealthCardActivity.class);
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(text, "WAITING_READER_CONNECT");
        shadowOf(manager()).addOrUpdateUsbDevice(usb, true);
        String shown = waitFor(text, "APPLICATION_EVENT");
        assertTrue(shown, shown.contains("READER_CONNECTED\nRUN_COMMANDS_BEFORE\nWAITING_CARD_INSERT\nCARD_INSERTED\n"
                + "卡號:000012345678\n身分證號:A123456789\n出生日期:0790101\n性別:M\n發卡日期:1050601\nRUN_COMMANDS_AFTER"));
    }

    private static String waitFor(TextView text, String line) throws InterruptedException {
        for (int i = 0; i < 200 && !text.getText().toString().contains(line); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    @Test
    public void it100murSetsNfcLedAndBuzzerThenReadsFelica() throws Exception {
        attach("felica.txt", "IT-100MU", true);
        IT100MUR reader = new IT100MUR(null, manager(), true);
        reader.Open();
        reader.LEDControl((byte) 1);
        reader.BuzzerControl((byte) 1);
        assertArrayEquals(new byte[][] {{3, 1}, {1, 1}, {2, 1}}, device.escapes.toArray(new byte[0][]));
        FelicaCard card = (FelicaCard) reader.ConnectCard(FelicaCard.class.getName(), (byte) 3);
        assertArrayEquals(new byte[] {1, 0x2E, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99}, card.getlDm());
        assertArrayEquals(new byte[] {0, 0, 0, 0x27, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, card.readWithoutEncryption());
        // the hex and balance formats are blank strings, so only the labels are left
        assertTrue(card.ReadCard().contains("Block0: "));
        reader.Close();
    }
}
