/*
 * Exercises how the professional main screen fills its patient-id dialog, either from a card in a
 * paired Bluetooth reader or from text recognized by the camera capture activity. startMain grants
 * the Bluetooth and camera permissions and opens the professional edition in offline mode.
 * pairReader then bonds one device whose RFCOMM socket is served by a CardReaderDevice reading a
 * card file. readCard presses the set-id button and waits for the toast that ends a read, and the
 * dialog fields are checked afterward. Reader work finishes off the main thread, so each wait
 * polls while idling the main looper.
 */
package com.valranix.heartbeat_30;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.ParcelUuid;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.valranix.heartbeat_30.activity.MainActivityProfessional;
import com.valranix.heartbeat_30.activity.OcrCaptureActivity;
import com.valranix.heartbeat_30.util.VersionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.cardreader.CardReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class PatientIdTest {

    /**
     * Permissions are granted and the professional edition saved before the activity is built, so
     * setup() runs with Bluetooth and the camera already allowed.
     */
    private MainActivityProfessional startMain() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA);
        new VersionUtil(getApplication()).setProVersion();
        Intent intent = new Intent(getApplication(), MainActivityProfessional.class).putExtra("mode", "offline");
        return Robolectric.buildActivity(MainActivityProfessional.class, intent).setup().get();
    }

    /** A paired Bluetooth card reader holding the card of the card file (none: an empty slot). */
    private static void pairReader(String cardFile) throws Exception {
        // Creates a shadow device for the adapter to report as bonded.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        // 00001101-0000-1000-8000-00805F9B34FB is the standard Serial Port Profile UUID, so the
        // device advertises a serial link.
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        // The bonded set holds only this device, so it is the one reader the app can find.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        ShadowBluetoothDevice.reset();
        // The socket the app will open on this device is wired to the CardReaderDevice, which
        // answers on its streams with the card file's contents.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
        // A null card file becomes an empty stream, which stands for a reader with no card in it.
        InputStream card = cardFile == null ? InputStream.nullInputStream() : PatientIdTest.class.getResourceAsStream(cardFile);
        new CardReaderDevice(card).serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, roughly 10 s, idling the main looper each time so
     * results posted from the reader's thread get handled.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // The final check fails the test if the condition never became true within those tries.
        assertTrue(condition.getAsBoolean());
    }

    private static String readCard(Activity main) throws InterruptedException {
        // Clearing toasts first ensures the toast returned is the one from this read, not an
        // earlier one.
        ShadowToast.reset();
        main.findViewById(R.id.setIdButton).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean checked(Dialog dialog, int id) {
        return ((RadioButton) dialog.findViewById(id)).isChecked();
    }

    /**
     * A health card in the reader must show the success toast and leave the set-id dialog open
     * with name, id, birth and sex filled.
     */
    @Test
    public void healthCardFillsTheSetIdDialog() throws Exception {
        MainActivityProfessional main = startMain();
        pairReader("/cards/health.txt");
        assertEquals("讀卡成功", readCard(main));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("王小明", text(dialog, R.id.nameEditText));
        assertEquals("A123456789", text(dialog, R.id.idEditText));
        assertEquals("790101", text(dialog, R.id.birthEditText));
        assertTrue(checked(dialog, R.id.maleRadioButton));
    }

    /**
     * Walks through each failure in turn on one screen; Bluetooth support is switched off last
     * because that shadow setting is static.
     */
    @Test
    public void noBluetoothNoPairedReaderAndNoCardEachSaySo() throws Exception {
        MainActivityProfessional main = startMain();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, reading shows a toast and also asks the system to enable
        // Bluetooth.
        assertEquals("請開啟藍芽", readCard(main));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("未找到已配對之藍芽讀卡機", readCard(main));

        // A paired reader with no card in it gives a toast that mentions the missing card.
        pairReader(null);
        assertTrue(readCard(main).contains("無卡片"));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("藍芽無法使用", readCard(main));
    }

    @Test
    public void ocrFillsTheDialogCancelLeavesItAndTheModeIsKept() throws Exception {
        // Switching the read-card mode on one main screen must survive into a second main screen,
        // which shows the changed label.
        NavigationView drawer = startMain().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_switch_read_card_mode, 0);

        MainActivityProfessional main = startMain();
        assertEquals("輸入\n資料", ((TextView) main.findViewById(R.id.setIdButtonTextView)).getText().toString());
        // In this mode the dialog's read button starts the capture activity with AutoFocus set.
        main.findViewById(R.id.setIdButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.readCardButton).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertTrue(capture.getBooleanExtra("AutoFocus", false));

        // Frames are separated by "---"; their id and date lines have to be pieced together across
        // frames into one result.
        File frames = File.createTempFile("frames", ".txt");
        Files.writeString(frames.toPath(), "中華民國國民身分證\n姓名 陳美麗\n---\n發證日期 民國 108 年 12 月 5 日\n統一編號 F223456789\n"
                + "---\n出生年月日\n民國68年5月12日\n");
        // The property names the frames file for the capture activity and is cleared once it
        // finishes, since system properties are shared by the whole JVM.
        System.setProperty("standin.ocr.frames", frames.getPath());
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, capture).setup().get();
        await(ocr::isFinishing);
        System.clearProperty("standin.ocr.frames");
        // The capture activity finishes on its own once it has read enough, with a success result
        // code.
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(ocr).getResultCode());

        // Handing the capture result back to the main screen fills the open dialog; "民國68年5月12日"
        // must come out as "680512", with the month zero-padded.
        shadowOf(main).receiveResult(capture, shadowOf(ocr).getResultCode(), shadowOf(ocr).getResultIntent());
        assertEquals("F223456789", text(dialog, R.id.idEditText));
        assertEquals("680512", text(dialog, R.id.birthEditText));
        assertTrue(checked(dialog, R.id.femaleRadioButton));

        // A cancelled capture with no data must leave the fields as the previous result set them.
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals("F223456789", text(dialog, R.id.idEditText));
    }
}
