/*
 * Drives the app's pairing, wristband sync and sync-error paths end to end under Robolectric.
 * setUp clears the upload and backup folders and writes a device file that MitacBleManager reads
 * through the "mitac.ble.devices" property, so scanning and connecting see W-01 with three
 * recordings and W-02 with two all-zero ones. Tests that need the server call login, which starts
 * ServerStandIn on port 8080 and waits for an access token; tearDown stops it. Scanning and
 * syncing report back from other threads, so the tests check results through waitFor, which keeps
 * running the main looper until a condition holds or ten seconds pass.
 */
package com.valranix.heartbeat_30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mitac.ble.MitacBleDevice;
import com.mitac.ble.MitacBleManager;
import com.valranix.heartbeat_30.activity.MainActivityPersonal;
import com.valranix.heartbeat_30.activity.MainActivityProfessional;
import com.valranix.heartbeat_30.activity.PairActivity;
import com.valranix.heartbeat_30.activity.SettingActivityPersonal;
import com.valranix.heartbeat_30.activity.SettingActivityProfessional;
import com.valranix.heartbeat_30.util.AuthUtil;
import com.valranix.heartbeat_30.util.RecordDataStorage;
import com.valranix.heartbeat_30.util.VersionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class WristbandTest {

    /**
     * Gives each test new files for the device list and account list, plus a folder for the
     * server, all removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    /**
     * Set only by login, so tests that never log in leave it null.
     */
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clearing both folders keeps file counts, such as the five files the offline test
        // expects, free of files left by an earlier test.
        for (String path : new String[]{Const.uploadPath, Const.backupPath}) {
            // listFiles returns null when the folder does not exist, which the guard skips.
            File[] files = new File(path).listFiles();
            if (files != null) for (File file : files) file.delete();
        }
        // W-01 holds three recordings, W-02 two flat (all-zero) ones.
        File devices = tmp.newFile("wristbands.txt");
        // Each recording line carries 250 samples; W-01 uses scales 5, 9 and 13, and scale 0 makes
        // every W-02 sample zero.
        Files.writeString(devices.toPath(), "# name address\nW-01 AA:00:00:00:00:01\n"
                + recording("2024-05-01T08:00:00 71", 5) + recording("2024-05-01T09:00:00 72", 9) + recording("2024-05-01T10:00:00 73", 13)
                + "W-02 AA:00:00:00:00:02\n" + recording("2024-05-02T08:00:00 0", 0) + recording("2024-05-02T09:00:00 0", 0));
        // MitacBleManager reloads only when this path differs from the last one it loaded, and
        // each test gets a new temporary file, so every test starts with all recordings back on
        // the wristbands.
        System.setProperty("mitac.ble.devices", devices.getPath());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void pairingStoresTheTappedWristbandForTheEditionGiven() {
        // Both settings screens are driven so that both editions' preference keys get checked.
        pairThrough(Robolectric.buildActivity(SettingActivityPersonal.class).setup(), "personal");
        pairThrough(Robolectric.buildActivity(SettingActivityProfessional.class).setup(), "professional");
    }

    @Test
    public void personalSyncStoresEachRecordingAndUploads() throws Exception {
        login("personal");
        paired("personal", "W-01", "AA:00:00:00:00:01");
        MainActivityPersonal activity = Robolectric.buildActivity(MainActivityPersonal.class).setup().get();
        TextView status = activity.findViewById(R.id.statusTextView);
        List<String> steps = steps(status);
        // Holding the wristband keeps the sync running while the button is tapped again.
        synchronized (MitacBleManager.class) {
            activity.findViewById(R.id.action_refresh).performClick();
            assertEquals("手環連線中...請確保手環螢幕已點亮", status.getText().toString());
            activity.findViewById(R.id.action_refresh).performClick();
            assertEquals("請等待同步完成後再進行操作", ShadowToast.getTextOfLatestToast());
        }
        waitFor(() -> status.getText().toString().equals("紀錄上傳完成 (3/3)"));
        // steps logs every text the status shows, so counts passed on the way can be checked
        // afterwards; containsAll ignores order and any extra steps.
        assertTrue(steps.toString(), steps.containsAll(List.of("手環已連線", "接收紀錄中... (0/3)",
                "接收紀錄中... (1/3)", "接收紀錄中... (3/3)", "接收ECG紀錄完成 (3/3)", "紀錄上傳中... (3/3)")));
        List<Record> records = new RecordDataStorage(context, "personal").getList();
        assertEquals(3, records.size());
        for (Record record : records) {
            assertTrue(record.isUploaded);
            // An uploaded record must also leave its result file in the backup folder.
            assertTrue(record.resultFilename, new File(Const.backupPath, record.resultFilename).isFile());
        }
    }

    @Test
    public void professionalSyncAsksForAnIdThenStoresAndUploads() throws Exception {
        login("professional");
        new VersionUtil(context).setProVersion();
        paired("professional", "W-01", "AA:00:00:00:00:01");
        MainActivityProfessional activity = Robolectric.buildActivity(MainActivityProfessional.class).setup().get();
        TextView status = activity.findViewById(R.id.statusTextView);
        List<String> steps = steps(status);
        activity.findViewById(R.id.connectButton).performClick();
        // Without an ID, the first tap only opens the dialog that asks for one.
        assertEquals("需先設定身分證字號方能進行手環同步", dialogMessage());
        setId(activity);
        activity.findViewById(R.id.connectButton).performClick();
        waitFor(() -> status.getText().toString().equals("紀錄上傳完成\n(3/3)"));
        assertTrue(steps.toString(), steps.containsAll(List.of("接收ECG紀錄中...\n(0/3)",
                "接收ECG紀錄中...\n(2/3)", "接收ECG紀錄完成\n(3/3)")));
        List<Record> records = new RecordDataStorage(context, "professional").getList();
        assertEquals(3, records.size());
        for (Record record : records) {
            assertEquals("A123456789", record.idNumber);
            assertTrue(record.isUploaded);
        }
        // The upload clears the patient, so the next sync asks for an ID again.
        assertEquals("身份證字號\n生日", ((TextView) activity.findViewById(R.id.idTextView)).getText().toString());
    }

    @Test
    public void offlineFlatRecordingsAskToMeasureAgainThenASyncIsSaved() throws Exception {
        new VersionUtil(context).setProVersion();
        paired("professional", "W-02", "AA:00:00:00:00:02");
        // No login here, so no server runs while this offline sync saves recordings.
        Intent intent = new Intent(context, MainActivityProfessional.class).putExtra("mode", "offline");
        MainActivityProfessional activity = Robolectric.buildActivity(MainActivityProfessional.class, intent).setup().get();
        TextView status = activity.findViewById(R.id.statusTextView);
        activity.findViewById(R.id.connectButton).performClick();
        setId(activity);
        activity.findViewById(R.id.connectButton).performClick();
        waitFor(() -> status.getText().toString().equals("接收ECG紀錄完成\n(2/2)"));
        assertEquals("請再量測一次", dialogTitle());
        // The two flat recordings are stored but counted as not uploaded.
        assertEquals(2, new RecordDataStorage(context, "professional").getNotUploadedCount());

        // Only the preferences change; the device file path is unchanged, so MitacBleManager keeps
        // its list and W-01 still holds its three recordings.
        paired("professional", "W-01", "AA:00:00:00:00:01");
        activity.findViewById(R.id.connectButton).performClick();
        waitFor(() -> status.getText().toString().equals("紀錄儲存完成"));
        // Two flat recordings plus W-01's three give five files in the upload folder.
        assertEquals(5, new File(Const.uploadPath).listFiles().length);
    }

    @Test
    public void aWristbandThatDoesNotAnswerReachesErrorManager() throws Exception {
        login("personal");
        // No device line has this address, so connect throws an Error naming it, and ErrorManager
        // shows that message in a dialog.
        paired("personal", "W-09", "AA:00:00:00:00:09");
        MainActivityPersonal activity = Robolectric.buildActivity(MainActivityPersonal.class).setup().get();
        activity.findViewById(R.id.action_refresh).performClick();
        waitFor(() -> "無法連線手環 AA:00:00:00:00:09".equals(dialogMessage()));
        assertEquals(0, new RecordDataStorage(context, "personal").getList().size());
        // The failed sync is over, so a new one can start.
        activity.findViewById(R.id.action_refresh).performClick();
        assertEquals("手環連線中...請確保手環螢幕已點亮",
                ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString());
    }

    private void pairThrough(ActivityController<? extends Activity> settings, String version) {
        settings.get().findViewById(R.id.pairDeviceButton).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // Settings is paused while PairActivity is in front and resumed afterwards, as when
        // returning from it, so it can show the new pairing.
        settings.pause();
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, intent).setup().get();
        ListView list = pair.findViewById(R.id.pairListView);
        // The scan reports devices on its own thread; the adapter reaches 2 once both wristbands
        // are listed.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The order devices arrive in is not relied on; W-02 is located by name.
        int position = ((MitacBleDevice) list.getAdapter().getItem(0)).mStrName.equals("W-02") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(pair.isFinishing());
        // The chosen device's address is stored under the key for the edition that opened the
        // pairing screen.
        assertEquals("AA:00:00:00:00:02", info(version).getString("info_device_address_" + version, ""));
        settings.resume();
        assertEquals("W-02", ((TextView) settings.get().findViewById(R.id.pairedDeviceTextView)).getText().toString());
    }

    /**
     * Builds one device-file line: "record", start time and mean HR, then 250 samples from (i % 25
     * - 12) * scale, a sawtooth repeating every 25 samples; with scale 5, i = 0 gives -60, i = 24
     * gives 60, and i = 25 starts again at -60.
     */
    private String recording(String startAndMeanHR, int scale) {
        StringBuilder line = new StringBuilder("record " + startAndMeanHR);
        for (int i = 0; i < 250; i++) line.append(' ').append((i % 25 - 12) * scale);
        return line.append('\n').toString();
    }

    /**
     * One preference file per edition, named "preference_info_" plus the edition, for both reading
     * and writing pairing data.
     */
    private SharedPreferences info(String version) {
        return context.getSharedPreferences("preference_info_" + version, Context.MODE_PRIVATE);
    }

    private void paired(String version, String name, String address) {
        // commit writes synchronously, so the activity built right after reads the pairing.
        info(version).edit().putString("info_device_name_" + version, name)
                .putString("info_device_address_" + version, address).commit();
    }

    private void login(String version) throws Exception {
        File accounts = tmp.newFile();
        Files.writeString(accounts.toPath(), "nurse@example.com secret1 Cardiology\n");
        // Starts the server with the account file written above and a new folder.
        server = ServerStandIn.start(8080, accounts, tmp.newFolder());
        AuthUtil authUtil = new AuthUtil(context, version, new AuthUtil.AuthUtilsListener() {
            public void onLoginSuccess() { }
            public void onLoginFailed(String message) { }
        });
        authUtil.login("nurse@example.com", "secret1");
        // The listener ignores the outcome, so the test polls until getAccessToken stops returning
        // "".
        waitFor(() -> !authUtil.getAccessToken().equals(""));
    }

    private void setId(MainActivityProfessional activity) {
        // The latest dialog is the prompt from the connect tap; its positive button opens the
        // dialog for entering the ID.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the dialog opened by the click show before getLatestDialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog setIdDialog = ShadowDialog.getLatestDialog();
        ((EditText) setIdDialog.findViewById(R.id.idEditText)).setText("A123456789");
        setIdDialog.findViewById(R.id.confirmSetIdButton).performClick();
    }

    private static List<String> steps(TextView status) {
        List<String> steps = new ArrayList<>();
        // Only afterTextChanged records, adding each text once it is in place.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { steps.add(s.toString()); }
        });
        return steps;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog exists or it has no message view, which lets waitFor poll
        // before the error dialog appears.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String dialogTitle() {
        // alertTitle is the title view in appcompat's AlertDialog layout.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs main-thread work that background threads posted, so each check sees
            // their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails the test once the ten-second deadline has passed without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets background threads progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
