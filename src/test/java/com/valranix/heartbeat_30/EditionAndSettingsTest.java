/*
 * Drives the app's edition choice and its settings screens in Robolectric, checking what each one
 * saves to SharedPreferences and which activity it starts next. Preference files and keys are read
 * through the app's own string resources, so the test and the app always use the same names.
 * Started activities are read from one queue that each assertion consumes, so checks follow the
 * order in which the app starts them. The reminder, logcat and permission tests share the
 * application, its main looper and the shadowed system services that the settings tests use.
 */
package com.valranix.heartbeat_30;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valranix.general.util.PermissionUtil;
import com.valranix.heartbeat_30.activity.LoginActivityPersonal;
import com.valranix.heartbeat_30.activity.LoginActivityProfessional;
import com.valranix.heartbeat_30.activity.MainActivityPersonal;
import com.valranix.heartbeat_30.activity.MainActivityProfessional;
import com.valranix.heartbeat_30.activity.SettingActivityPersonal;
import com.valranix.heartbeat_30.activity.SettingActivityProfessional;
import com.valranix.heartbeat_30.activity.VersionSelectActivity;
import com.valranix.heartbeat_30.util.AuthUtil;
import com.valranix.heartbeat_30.util.LogcatUtil;
import com.valranix.heartbeat_30.util.RecordDataStorage;
import com.valranix.heartbeat_30.util.VersionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditionAndSettingsTest {

    /**
     * Turns a resource id into its text through the application, so preference file names and keys
     * match what the activities use.
     */
    private static String s(int id) {
        return getApplication().getString(id);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the file name comes from a string resource so it is the same
     * file the activity opens.
     */
    private static SharedPreferences prefs(int nameId) {
        return getApplication().getSharedPreferences(s(nameId), 0);
    }

    /**
     * Pops the next intent from the shadow application's queue of started activities, so each call
     * consumes one start and returns null once the queue is empty.
     */
    private static Intent nextStarted() {
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> activity) {
        // Compares only the component class name; if nothing was started, nextStarted() returns
        // null and this throws instead of failing the assertion.
        assertEquals(activity.getName(), nextStarted().getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Assumes the latest dialog is an appcompat AlertDialog.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work that the click posted, so preference writes and
        // activity starts are done before the caller asserts on them.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Stores an empty Record under the given edition key so that edition has a record waiting for
     * upload.
     */
    private static void addRecordWaitingForUpload(String version) {
        new RecordDataStorage(getApplication(), version).addRecord(new Record());
    }

    /**
     * Covers both routes out of the edition screen: a button press opens that edition's login, and
     * a saved edition skips straight to its main screen.
     */
    @Test
    public void editionScreenOpensEachLoginAndASavedEditionGoesToItsMainScreen() {
        // The app starts as a launcher does: the manifest's MAIN/LAUNCHER activity.
        Intent launch = getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        // Checks the manifest's launcher entry resolves to the edition screen before the screen is
        // built from that same intent.
        assertEquals(VersionSelectActivity.class.getName(), launch.getComponent().getClassName());
        VersionSelectActivity select = Robolectric.buildActivity(VersionSelectActivity.class, launch).setup().get();
        // Each press queues one start, and the asserts below consume them in the order they
        // happened.
        select.findViewById(R.id.personalButton).performClick();
        assertStarted(LoginActivityPersonal.class);
        select.findViewById(R.id.professionalButton).performClick();
        assertStarted(LoginActivityProfessional.class);

        // The first activity is only used as a Context here; a freshly built edition screen then
        // finds the saved edition, finishes itself and starts the professional main screen.
        new VersionUtil(select).setProVersion();
        assertTrue(Robolectric.buildActivity(VersionSelectActivity.class).setup().get().isFinishing());
        assertStarted(MainActivityProfessional.class);
        // Switching the saved edition to personal changes where the next fresh edition screen
        // forwards to.
        new VersionUtil(select).setPersonalVersion();
        Robolectric.buildActivity(VersionSelectActivity.class).setup();
        assertStarted(MainActivityPersonal.class);
    }

    @Test
    public void personalSettingsRestoreClearPickTheBirthDateSaveAndComplete() {
        // Values are written before the activity is built so that setup() runs onCreate against
        // them; "F", "14" and "1" should come back as the female, long-days and high-priority
        // radios.
        SharedPreferences info = prefs(R.string.preference_info_personal);
        info.edit().putString(s(R.string.info_patient_name_personal), "王小明")
                .putString(s(R.string.info_patient_sex_personal), "F")
                .putString(s(R.string.info_monitor_period_personal), "14")
                .putString(s(R.string.info_patient_priority_personal), "1").commit();
        ActivityController<SettingActivityPersonal> controller = Robolectric.buildActivity(SettingActivityPersonal.class).setup();
        SettingActivityPersonal setting = controller.get();
        assertEquals("王小明", text(setting, R.id.nameEditText));
        assertTrue(checked(setting, R.id.femaleRadioButton) && checked(setting, R.id.longDaysRadioButton)
                && checked(setting, R.id.highPriorityRadioButton));

        // Clearing asks for confirmation first; only after the positive button is the name
        // emptied, sex stored as "N" and the period stored as "".
        setting.findViewById(R.id.clearSettingButton).performClick();
        clickPositive();
        assertEquals("", text(setting, R.id.nameEditText));
        assertEquals("N", info.getString(s(R.string.info_patient_sex_personal), null));
        assertEquals("", info.getString(s(R.string.info_monitor_period_personal), null));

        // Tapping the birth text opens a DatePickerDialog; months are zero-based, so FEBRUARY with
        // 1980 and 3 must show as "1980-02-03".
        setting.findViewById(R.id.birthTextView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1980, Calendar.FEBRUARY, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("1980-02-03", text(setting, R.id.birthTextView));
        ((EditText) setting.findViewById(R.id.idEditText)).setText("A123456789");
        // Short days is the choice that stores "7", as opposed to "14" for the long-days radio
        // restored above.
        setting.findViewById(R.id.shortDaysRadioButton).performClick();
        // Completing saves id, birth date and period, and marks the personal edition as chosen.
        setting.findViewById(R.id.completeButton).performClick();
        assertEquals("A123456789", info.getString(s(R.string.info_patient_id_personal), null));
        assertEquals("1980-02-03", info.getString(s(R.string.info_patient_birth_personal), null));
        assertEquals("7", info.getString(s(R.string.info_monitor_period_personal), null));
        assertTrue(new VersionUtil(setting).isPersonalVersion());

        // not paired: on to pairing, then with an address stored to the main screen
        clickPositive();
        // No device address was stored, so the positive button of the dialog shown after
        // completing starts pairing, tagged with version "personal".
        assertEquals("personal", nextStarted().getStringExtra("version"));
        // With an address saved, pausing and resuming the settings screen is enough to send it to
        // the personal main screen.
        info.edit().putString(s(R.string.info_device_address_personal), "00:11:22:33:44:55").commit();
        controller.pause().resume();
        assertStarted(MainActivityPersonal.class);

        // A record waiting for upload makes a newly created settings screen disable its clear
        // button.
        addRecordWaitingForUpload("personal");
        setting = Robolectric.buildActivity(SettingActivityPersonal.class).setup().get();
        assertFalse(setting.findViewById(R.id.clearSettingButton).isEnabled());
    }

    @Test
    public void professionalSettingsSaveClearAndCompleteToTheMainScreenInTheirMode() {
        // The seeded device address lets completing go straight to the main screen instead of
        // pairing.
        SharedPreferences info = prefs(R.string.preference_info_professional);
        info.edit().putString(s(R.string.info_patient_name_professional), "王小明")
                .putString(s(R.string.info_device_address_professional), "00:11:22:33:44:55").commit();
        // The "offline" mode extra given to settings must be passed on to the main screen it
        // starts.
        Intent intent = new Intent(getApplication(), SettingActivityProfessional.class).putExtra("mode", "offline");
        SettingActivityProfessional setting = Robolectric.buildActivity(SettingActivityProfessional.class, intent).setup().get();
        assertEquals("王小明", text(setting, R.id.nameEditText));
        ((EditText) setting.findViewById(R.id.addressEditText)).setText("台北市");
        // Completing saves the edited address and marks the professional edition as chosen.
        setting.findViewById(R.id.completeButton).performClick();
        assertEquals("台北市", info.getString(s(R.string.info_patient_address_professional), null));
        assertTrue(new VersionUtil(setting).isProVersion());
        Intent main = nextStarted();
        assertEquals(MainActivityProfessional.class.getName(), main.getComponent().getClassName());
        assertEquals("offline", main.getStringExtra("mode"));

        // Clearing empties both the name and the stored device address after confirmation.
        setting.findViewById(R.id.clearSettingButton).performClick();
        clickPositive();
        assertEquals("", info.getString(s(R.string.info_patient_name_professional), null));
        assertEquals("", info.getString(s(R.string.info_device_address_professional), null));

        // As in the personal edition, a pending professional record disables clearing on a newly
        // built screen.
        addRecordWaitingForUpload("professional");
        setting = Robolectric.buildActivity(SettingActivityProfessional.class, intent).setup().get();
        assertFalse(setting.findViewById(R.id.clearSettingButton).isEnabled());
    }

    @Test
    public void remindersFollowTheMonitorPeriodAndTheirNotificationPosts() {
        // A period of "7" must schedule seven reminder alarms when the personal main screen is
        // created.
        prefs(R.string.preference_info_personal).edit().putString(s(R.string.info_monitor_period_personal), "7").commit();
        Robolectric.buildActivity(MainActivityPersonal.class).create();
        ShadowAlarmManager alarms = shadowOf(getApplication().getSystemService(AlarmManager.class));
        assertEquals(7, alarms.getScheduledAlarms().size());
        // peekNextScheduledAlarm returns the earliest alarm, and its trigger must fall at hour 20
        // of the local calendar.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(first.getTriggerAtMs());
        assertEquals(20, when.get(Calendar.HOUR_OF_DAY));

        // Firing the alarm and idling the looper lets its receiver post exactly one notification.
        alarms.fireAlarm(first);
        shadowOf(getMainLooper()).idle();
        NotificationManager notifications = getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // clearing the period takes the reminders back
        prefs(R.string.preference_info_personal).edit().putString(s(R.string.info_monitor_period_personal), "").commit();
        // Recreating the main screen with an empty period must cancel every scheduled alarm,
        // leaving 0.
        Robolectric.buildActivity(MainActivityPersonal.class).create();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void logcatIsStartedOncePerProcessForAFileInTheLogFolder() throws Exception {
        // LogcatUtil keeps a static started flag; it is reset through reflection so the test
        // behaves as in a fresh process whatever ran before it.
        Field started = LogcatUtil.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        LogcatUtil.start();
        // The second call must do nothing, which leaves exactly one log line under the
        // "LogcatUtil" tag, and that line names the logcat directory.
        LogcatUtil.start();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LogcatUtil");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains(Const.logcatDirectory));
        // The directory has to exist after start() has run.
        assertTrue(new File(Const.logcatDirectory).isDirectory());
    }

    @Test
    public void deniedPermissionOffersTheAppSettingsAndAGrantedBluetoothOneSwitchesItOn() {
        // Without an answer the activity never requested itself, request code 1 is delivered by
        // hand, once denied and once granted.
        VersionSelectActivity select = Robolectric.buildActivity(VersionSelectActivity.class).setup().get();
        String[] bluetooth = {Manifest.permission.BLUETOOTH_CONNECT};
        // the answer to PermissionUtil's request (code 1) reaches it through the activity
        select.onRequestPermissionsResult(1, bluetooth, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial shows a dialog whose positive button opens the app's details page in system
        // settings.
        clickPositive();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is "package:" followed by the package name, which points that page at this
        // app.
        assertEquals("package:" + select.getPackageName(), settings.getDataString());

        // With BLUETOOTH_CONNECT granted and the adapter off, a granted result for code 1 must
        // switch the adapter on.
        shadowOf(getApplication()).grantPermissions(bluetooth);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        PermissionUtil.handlePermissionResult(select, 1, bluetooth, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void bluetoothPermissionsNotAllGrantedCloseTheEditionScreenAndNeverSwitchBluetoothOn() {
        // The adapter starts off so the test can show that neither denied result below switches it
        // on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        String[] nearby = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        // the answer to the edition screen's own request (code 2561): connect granted, scan denied
        shadowOf(getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        VersionSelectActivity select = Robolectric.buildActivity(VersionSelectActivity.class).setup().get();
        select.onRequestPermissionsResult(2561, nearby, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // One denied permission in that answer is enough for the edition screen to finish itself.
        assertTrue(select.isFinishing());
        assertFalse(adapter.isEnabled());

        // the personal main screen, both denied in PermissionUtil's request (code 1)
        shadowOf(getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Gives the personal edition an access token before its main screen is created.
        new AuthUtil(getApplication(), "personal", null).setAccessToken("token");
        MainActivityPersonal main = Robolectric.buildActivity(MainActivityPersonal.class).create().get();
        // Both permissions denied for code 1 on the main screen must leave the adapter off.
        main.onRequestPermissionsResult(1, nearby, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(adapter.isEnabled());
    }
}
