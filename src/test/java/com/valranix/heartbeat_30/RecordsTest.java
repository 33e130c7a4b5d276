/*
 * Covers the record list on both editions' main screens: downloading records from a paired watch,
 * uploading records and notes to a local server, reloading stored records and opening one as a
 * scrollable ECG diagram. Records are created either through a device file named by a system
 * property or directly with FileUtil.processFile over synthetic ECG data. Before each test the
 * upload and backup folders are emptied, and any server a test started is stopped afterward. login
 * starts a server over an accounts file and a data folder, then waits until the stored access
 * token changes. waitFor idles the main looper in a loop until a condition holds, which lets
 * background uploads and their UI updates finish.
 */
package com.valranix.heartbeat_30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.mitac.ble.ECGRawInfo;
import com.valranix.heartbeat_30.activity.DiagramActivity;
import com.valranix.heartbeat_30.activity.MainActivityPersonal;
import com.valranix.heartbeat_30.activity.MainActivityProfessional;
import com.valranix.heartbeat_30.util.AuthUtil;
import com.valranix.heartbeat_30.util.FileUtil;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * The same address goes into the accounts file, is used to log in and names the account folder
     * that uploaded files land in on the server.
     */
    private static final String EMAIL = "nurse@example.com";

    /**
     * Holds the device file, the accounts files and the server's data folder, all removed after
     * each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ServerStandIn server;

    /**
     * The upload and backup paths are fixed folders shared by every test, so they are created and
     * emptied here to keep file counts from depending on earlier tests.
     */
    @Before
    public void setUp() {
        FileUtil.createFolders(Const.uploadPath, Const.backupPath);
        for (String path : new String[]{Const.uploadPath, Const.backupPath})
            for (File file : new File(path).listFiles()) file.delete();
    }

    /**
     * Stops a server left running by a test so the next one can start on the same port.
     */
    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Records uploaded while the server is down must fail with one error dialog; a note made then
     * must go up once the server is back.
     */
    @Test
    public void uploadErrorShowsOneDialogThenUploadSendsTheNoteThatFailed() throws Exception {
        File devices = tmp.newFile();
        // Declares watch W-01 with its address and three records at 08:00, 09:00 and 07:00,
        // deliberately out of order; the property points the BLE library at this file.
        Files.writeString(devices.toPath(), "W-01 AA:00:00:00:00:01\nrecord 2024-05-01T08:00:00 70 1 2 3\n"
                + "record 2024-05-01T09:00:00 80 4 5 6\nrecord 2024-05-01T07:00:00 75 7 8 9\n");
        System.setProperty("mitac.ble.devices", devices.getPath());
        // Pairs the personal edition with W-01 using the raw preference names.
        context.getSharedPreferences("preference_info_personal", Context.MODE_PRIVATE).edit()
                .putString("info_device_name_personal", "W-01").putString("info_device_address_personal", "AA:00:00:00:00:01").commit();
        File data = tmp.newFolder();
        // Logging in once stores a token, and stopping the server right after makes every later
        // upload fail.
        login(data);
        server.stop();
        MainActivityPersonal activity = Robolectric.buildActivity(MainActivityPersonal.class).setup().get();
        TextView status = activity.findViewById(R.id.statusTextView);
        ListView list = activity.findViewById(R.id.statusListView);
        // Refresh downloads the three records and tries to upload them; none succeed, so the
        // status ends at (0/3).
        activity.findViewById(R.id.action_refresh).performClick();
        waitFor(() -> status.getText().toString().equals("紀錄上傳失敗 (0/3)"));
        // Counts dialogs with the upload-error message; three failed uploads must still show only
        // one.
        int errorDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if ("上傳失敗，請檢查網路連線。".equals(message(dialog))) errorDialogs++;
        assertEquals(1, errorDialogs);
        // Row 0 is the newest record, the 09:00 one, still marked as not uploaded.
        assertEquals("尚未上傳", row(list, 0, R.id.isUploadedTextView));

        // The newest record gets a note while the server is down.
        list.performItemClick(null, 0, 0);
        // Tapping that row opens the note dialog; checking chest pain and confirming sends a note
        // that fails while the server is down.
        Dialog note = ShadowDialog.getLatestDialog();
        note.findViewById(R.id.checkedChestPain).performClick();
        ((AlertDialog) note).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> status.getText().toString().equals("更新備註失敗 (0/1)"));

        // Starts a server over the same data folder and logs in again so the retry can reach it.
        login(data);
        // Record uploads and the note update report through the same status view, so every text it
        // shows is collected to prove the upload step happened before the final note status.
        List<String> steps = new ArrayList<>();
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { steps.add(s.toString()); }
        });
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_upload, 0);
        // The upload menu must send all three records and then the failed note, ending at (1/1).
        waitFor(() -> status.getText().toString().equals("更新備註完成 (1/1)"));
        assertTrue(steps.toString(), steps.contains("紀錄上傳完成 (3/3)"));
        for (int i = 0; i < 3; i++) assertEquals("已上傳", row(list, i, R.id.isUploadedTextView));
        assertEquals("胸痛", row(list, 0, R.id.descriptionTextView));
        // The account folder must hold four files: three records and one .note, named after the
        // 09:00 record that row 0 showed.
        File account = new File(data, "records/" + EMAIL);
        assertEquals(4, account.list().length);
        assertEquals("胸痛", Files.readString(new File(account, "W-01_20240501090000.txt.note").toPath()));
        // Uploaded files leave the upload folder, and no record is left with a note waiting for
        // update.
        assertEquals(0, new File(Const.uploadPath).list().length);
        assertFalse(new RecordDataStorage(context, "personal").hasNoteNeedUpdateRecord());

        // A record that already has a note refuses a second one with a toast.
        list.performItemClick(null, 0, 0);
        assertEquals("此紀錄已設定備註，無法再次設定。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Records stored out of order must come back newest first with their start times, on both
     * editions' main screens.
     */
    @Test
    public void recordsReloadNewestFirstWithTheirStartTimesInBothEditions() throws Exception {
        new AuthUtil(context, "personal", null).setAccessToken("token");
        RecordDataStorage personal = new RecordDataStorage(context, "personal");
        RecordDataStorage professional = new RecordDataStorage(context, "professional");
        // Each start time goes to both editions, through the personal and the professional
        // overloads of processFile, with 3 samples each.
        for (String time : new String[]{"2024-05-01 08:00", "2024-05-03 21:15", "2024-05-02 13:30"}) {
            FileUtil.processFile("W-01", ecg(time, 3), personal, "", "1900-00-00", "", "N", "0", "0");
            FileUtil.processFile("W-02", ecg(time, 3), Const.backupPath, Const.uploadPath, professional, "A123456789", "", "", "M");
        }
        // The personal main screen is built before the professional edition is saved; the
        // professional one gets the offline mode extra.
        MainActivityPersonal personalMain = Robolectric.buildActivity(MainActivityPersonal.class).setup().get();
        new VersionUtil(context).setProVersion();
        MainActivityProfessional professionalMain = Robolectric.buildActivity(MainActivityProfessional.class,
                new Intent(context, MainActivityProfessional.class).putExtra("mode", "offline")).setup().get();
        // Both lists sort 05/03, 05/02, 05/01 from the top, and both report three records not
        // uploaded.
        for (Activity main : new Activity[]{personalMain, professionalMain}) {
            ListView list = main.findViewById(R.id.statusListView);
            assertEquals("2024/05/03 21:15", row(list, 0, R.id.timeTextView));
            assertEquals("2024/05/02 13:30", row(list, 1, R.id.timeTextView));
            assertEquals("2024/05/01 08:00", row(list, 2, R.id.timeTextView));
            assertEquals("有3筆紀錄尚未上傳", ((TextView) main.findViewById(R.id.statusTextView)).getText().toString());
        }
        ListView list = professionalMain.findViewById(R.id.statusListView);
        // The professional row also shows the patient id and the mean heart rate; ecg() sets 72,
        // shown as "72 BPM".
        assertEquals("A123456789", row(list, 0, R.id.idNumberTextView));
        assertEquals("72 BPM", row(list, 0, R.id.bpmTextView));
    }

    @Test
    public void aTappedRecordingIsDrawnAndScrolledAndAMissingFileGivesItsToast() throws Exception {
        new VersionUtil(context).setProVersion();
        RecordDataStorage storage = new RecordDataStorage(context, "professional");
        // Stores a long 7600-sample recording at 08:00 and a 5-sample one at 09:00, then deletes
        // the 09:00 backup file.
        FileUtil.processFile("W-01", ecg("2024-05-01 08:00", 7600), Const.backupPath, Const.uploadPath, storage, "A1", "", "", "M");
        FileUtil.processFile("W-01", ecg("2024-05-01 09:00", 5), Const.backupPath, Const.uploadPath, storage, "A1", "", "", "M");
        new File(Const.backupPath, "W-01_20240501090000.txt").delete();
        MainActivityProfessional main = Robolectric.buildActivity(MainActivityProfessional.class,
                new Intent(context, MainActivityProfessional.class).putExtra("mode", "offline")).setup().get();
        ListView list = main.findViewById(R.id.statusListView);
        // Row 0 is the newer 09:00 record, whose file is gone, so tapping it gives the
        // missing-file toast.
        list.performItemClick(null, 0, 0);
        assertEquals("檔案不存在，可能已被移動或刪除", ShadowToast.getTextOfLatestToast());

        // Row 1 opens DiagramActivity with the 08:00 file, which readFile with 30 returns as 7500
        // entries.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("W-01_20240501080000.txt", intent.getStringExtra("filename"));
        assertEquals(7500, FileUtil.readFile("W-01_20240501080000.txt", 30).size());
        DiagramActivity diagram = Robolectric.buildActivity(DiagramActivity.class, intent).setup().get();
        assertFalse(diagram.isFinishing());
        // The proxy holder hands lockCanvas a 1080×600 bitmap canvas and returns null for every
        // other method, so the shadow canvas records what the diagram draws.
        Canvas screen = new Canvas(Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? screen : null);
        // Announcing the surface size makes the diagram draw, and the recorded output must include
        // a rectangle covering the whole 1080×600 screen.
        diagram.surfaceChanged(holder, 0, 1080, 600);
        assertTrue(shadowOf(screen).getDescription(), shadowOf(screen).getDescription().contains("Rect(0, 0 - 1080, 600)"));
        // Dragging from x=20000 to x=0 scrolls the drawing; the redraw must include a 1080-wide
        // rectangle from 10170 to 11250.
        diagram.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20000, 300, 0));
        diagram.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 300, 0));
        assertTrue(shadowOf(screen).getDescription().contains("Rect(10170, 0 - 11250, 600)"));

        // Pointing the same intent at the deleted 09:00 file must make the diagram finish straight
        // away.
        intent.putExtra("filename", "W-01_20240501090000.txt");
        assertTrue(Robolectric.buildActivity(DiagramActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * Parses the start time in the default time zone and sets the mean heart rate to 72. Samples
     * are 2 at every 250th index and 0 elsewhere; with count 3 that gives {2, 0, 0}, and with 7600
     * there are 31 spikes at 0, 250, … 7500.
     */
    private ECGRawInfo ecg(String start, int count) throws Exception {
        ECGRawInfo info = new ECGRawInfo();
        info.startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(start);
        info.samples = new int[count];
        info.meanHR = 72;
        for (int i = 0; i < count; i++) info.samples[i] = i % 250 == 0 ? 2 : 0;
        return info;
    }

    private void login(File data) throws Exception {
        // Each call writes a fresh accounts file holding the one account and its password, and
        // starts the server on port 8080 over the shared data folder, so files from an earlier
        // session remain visible.
        File accounts = tmp.newFile();
        Files.writeString(accounts.toPath(), EMAIL + " secret1 Cardiology\n");
        server = ServerStandIn.start(8080, accounts, data);
        AuthUtil authUtil = new AuthUtil(context, "personal", new AuthUtil.AuthUtilsListener() {
            public void onLoginSuccess() { }
            public void onLoginFailed(String message) { }
        });
        // The token is read before logging in because login completes asynchronously; the wait
        // ends only when the stored token differs from this old value.
        String old = authUtil.getAccessToken();
        authUtil.login(EMAIL, "secret1");
        waitFor(() -> !authUtil.getAccessToken().equals(old));
    }

    /**
     * Builds the row view straight from the adapter without a convertView, so rows can be read
     * without the list being laid out.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Returns null for dialogs that have no standard message view, such as the note dialog, so the
     * count above simply skips them.
     */
    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Idles the main looper before each check and sleeps 20 ms between checks; after 10 s it fails
     * with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
