/*
 * Robolectric tests of the USB reader path. A shadow UsbDeviceConnection hands each bulk OUT
 * transfer to a CardReaderDevice and returns its answer on the next IN transfer. The tests drive
 * HealthCardActivity and an IT100MURActivity subclass until their card threads report events. They
 * also check that aborting a waiting card thread ends it, and that a failed read still closes the
 * connection.
 */
package com.elrarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrarex.example.HealthCardActivity;
import com.elrarex.smartcard.FelicaCard;
import com.elrarex.smartcard.SCException;
import com.elrarex.util.IT100MURActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.cardreader.CardReaderDevice;

/** USB readers, with the card reader stand-in answering their bulk transfers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.Connection.class)
public class UsbTest {
    /**
     * Static, because Robolectric creates the shadow objects; attach sets it anew in each test.
     */
    static CardReaderDevice device;

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        /**
         * Static, so the test can see a close made on any connection the activity's thread used.
         */
        static boolean closed;
        /**
         * The answer to the last OUT transfer, kept until the next IN transfer reads it.
         */
        private byte[] reply;

        @Implementation
        protected void close() {
            closed = true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // An OUT transfer is processed at once and reports all length bytes as sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                reply = device.process(Arrays.copyOf(buffer, length));
                return length;
            }
            // An IN transfer copies the whole stored reply, so the caller's buffer must be at
            // least that long.
            System.arraycopy(reply, 0, buffer, 0, reply.length);
            return reply.length;
        }
    }

    static UsbDevice attach(String cardFile, String model, boolean permitted) throws Exception {
        device = new CardReaderDevice(UsbTest.class.getResourceAsStream("/cards/" + cardFile));
        UsbDevice usb = device.usbDevice(model);
        // permitted false adds the device without permission granted.
        shadowOf(manager()).addOrUpdateUsbDevice(usb, permitted);
        return usb;
    }

    static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void exampleWaitsForReaderAndCardThenShowsHealthCard() throws Exception {
        // Attached without permission, so the activity reports that it is waiting for the reader
        // until permission is granted below.
        UsbDevice usb = attach("health.txt", "IT-101MU", false);
        HealthCardActivity activity = Robolectric.setupActivity(HealthCardActivity.class);
        // The first child of the content view is the TextView in which the activity writes its
        // events.
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(text, "WAITING_READER_CONNECT");
        // Granting permission on the device already attached lets the waiting card thread go on.
        shadowOf(manager()).addOrUpdateUsbDevice(usb, true);
        String shown = waitFor(text, "APPLICATION_EVENT");
        assertTrue(shown, shown.contains("READER_CONNECTED\nRUN_COMMANDS_BEFORE\nWAITING_CARD_INSERT\nCARD_INSERTED\n"
                + "卡號:000012345678\n身分證號:A123456789\n出生日期:0790101\n性別:M\n發卡日期:1050601\nRUN_COMMANDS_AFTER"));
    }

    private static String waitFor(TextView text, String line) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper so that messages
        // posted by the card thread reach the text.
        for (int i = 0; i < 200 && !text.getText().toString().contains(line); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the text even if the line never appeared, leaving the check to the caller.
        return text.getText().toString();
    }

    /** The example, with a way to abort its card thread. */
    public static class AbortableExample extends HealthCardActivity {
        private SCThread thread;

        @Override
        protected SCThread createSCThread() {
            // Keeps the thread the base class creates, so abortEnds can stop it.
            return thread = super.createSCThread();
        }

        boolean abortEnds() throws InterruptedException {
            thread.abort();
            // Waits up to 3 s; if the thread is no longer alive, abort ended it.
            thread.join(3000);
            return !thread.isAlive();
        }
    }

    /** An IT100MURActivity that turns NFC on, sets LED and buzzer, then reads a Felica card. */
    public static class FelicaActivity extends IT100MURActivity {
        /**
         * In order: the IDm bytes, the unencrypted read and the ReadCard text.
         */
        final List<Object> read = new ArrayList<>();
        boolean done;
        private SCThread thread;

        boolean abortEnds() throws InterruptedException {
            thread.abort();
            thread.join(3000);
            return !thread.isAlive();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // NFC is switched on before ExecuteCard starts the card thread.
            UseNFC(true);
            ExecuteCard();
        }

        @Override
        protected SCThread createSCThread() {
            return thread = new SCThread() {
                @Override
                protected void RunCommands() throws SCException {
                    LEDControl((byte) 1);
                    BuzzerControl((byte) 1);
                    FelicaCard card = (FelicaCard) ConnectCard(FelicaCard.class.getName(), (byte) 3);
                    read.add(card.getlDm());
                    read.add(card.readWithoutEncryption());
                    read.add(card.ReadCard());
                }
            };
        }

        @Override
        protected void handleSCMessage(Message msg) {
            // |= keeps done true once the event has been seen.
            done |= msg.what == Events.APPLICATION_EVENT.ordinal();
        }
    }

    @Test
    public void it100murActivitySetsNfcLedAndBuzzerThenReadsFelica() throws Exception {
        attach("felica.txt", "IT-100MU", true);
        FelicaActivity activity = Robolectric.setupActivity(FelicaActivity.class);
        for (int i = 0; i < 200 && !activity.done; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The device records every escape command, and exactly these three arrive, in this order.
        assertArrayEquals(new byte[][] {{3, 1}, {1, 1}, {2, 1}}, device.escapes.toArray(new byte[0][]));
        assertArrayEquals(new byte[] {1, 0x2E, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99}, (byte[]) activity.read.get(0));
        assertArrayEquals(new byte[] {0, 0, 0, 0x27, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, (byte[]) activity.read.get(1));
        // the hex and balance formats are blank strings, so only the labels are left
        assertTrue(((String) activity.read.get(2)).contains("Block0: "));
    }

    @Test
    public void abortEndsTheWaitForAReaderAndAFailedReadStillClosesTheReader() throws Exception {
        // no reader is plugged in, so both card threads wait for one until they are aborted
        assertTrue(Robolectric.setupActivity(AbortableExample.class).abortEnds());
        assertTrue(Robolectric.setupActivity(FelicaActivity.class).abortEnds());

        // A Felica card behind the IT-101MU model, so HealthCardActivity connects to the wrong
        // kind of card.
        attach("felica.txt", "IT-101MU", true);
        // Reset before the activity starts, so only a close in this run counts.
        Connection.closed = false;
        HealthCardActivity activity = Robolectric.setupActivity(HealthCardActivity.class);
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // a Felica card is not a health card
        assertTrue(waitFor(text, "RUN_COMMANDS_ERROR").contains("RUN_COMMANDS_ERROR: com.elrarex.smartcard.SCException: this card is not"));
        // The close happens on the card thread after the error, so it is polled for up to 2 s.
        for (int i = 0; i < 100 && !Connection.closed; i++) Thread.sleep(20);
        assertTrue(Connection.closed);
    }
}
