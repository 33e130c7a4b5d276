/*
 * Edits the personal-mode patient profile and device pairing, all held in one private
 * SharedPreferences file that initComponent opens along with its single editor. initComponent
 * fills the fields from stored strings and wires the buttons, and saveInfo writes the fields back.
 * The complete button and the yes choice of the back-press dialog both save, set the personal
 * version if none is set, and then either return to MainActivityPersonal or, when no device
 * address is stored, show a pairing prompt. closeSettingWhenPaired ties that prompt to onResume:
 * once it is set, coming back with an address stored closes the screen. initComponent must run
 * before onResume, saveInfo or a reset, because they use the preferences, editor and views it
 * stores.
 */
package com.valranix.heartbeat_30.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.util.RecordDataStorage;
import com.valranix.heartbeat_30.util.VersionUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingActivityPersonal extends AppCompatActivity {

    private SharedPreferences infoSharedPref;
    private SharedPreferences.Editor infoEditor;
    private String deviceName = "";
    private TextView pairedDeviceTextView;
    private EditText nameEditText, idEditText, addressEditText;
    private TextView birthTextView;
    private VersionUtil versionUtil;
    /**
     * Set to true only when the not-paired alert is shown, and cleared by the pair button, so
     * onResume closes the screen only after a pairing that started from that alert.
     */
    private boolean closeSettingWhenPaired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_personal);
        // The only checked exception comes from parsing the fixed start date for the birth picker.
        try {
            initComponent();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();

        // This runs when the user comes back from PairActivity. If the flag is set and a device
        // address is now stored, the screen goes to the main activity.
        if (closeSettingWhenPaired && !checkIsNotPaired()) {
            closeSettingActivity();
        }

        // get device 配對 info from shared preference
        deviceName = infoSharedPref.getString(getString(R.string.info_device_name_personal), "");
        pairedDeviceTextView = findViewById(R.id.pairedDeviceTextView);
        pairedDeviceTextView.setText(!deviceName.equals("") ? deviceName : "尚未配對");
    }

    public void onBackPressed() {
        // Back never finishes the screen directly. It always goes through the save-or-discard
        // dialog.
        askIfComplete();
    }

    private void initComponent() throws ParseException {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        infoSharedPref = getSharedPreferences(getString(R.string.preference_info_personal), Context.MODE_PRIVATE);
        infoEditor = infoSharedPref.edit();
        versionUtil = new VersionUtil(this);

        Button clearSettingButton = findViewById(R.id.clearSettingButton);
        RecordDataStorage recordDataStorage = new RecordDataStorage(this, "personal");
        // Clearing is enabled only when RecordDataStorage reports no file left to upload. This is
        // worked out once at creation and is not refreshed afterwards.
        boolean isAllFileUploaded = !recordDataStorage.hasNotUploadedFile();
        clearSettingButton.setEnabled(isAllFileUploaded);
        clearSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askResetSetting();
            }
        });

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_name_personal), ""));

        idEditText = findViewById(R.id.idEditText);
        idEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_id_personal), ""));

        addressEditText = findViewById(R.id.addressEditText);
        addressEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_address_personal), ""));

        RadioGroup sexRadioGroup = findViewById(R.id.sexRadioGroup);
        // Sex is stored as "M" or "F". Any other value, including the "N" that saveInfo writes
        // when nothing is checked, leaves both buttons unchecked.
        String sex = infoSharedPref.getString(getString(R.string.info_patient_sex_personal), "");
        if (sex.equals("M")) {
            sexRadioGroup.check(R.id.maleRadioButton);
        } else if (sex.equals("F")) {
            sexRadioGroup.check(R.id.femaleRadioButton);
        }

        // The picker starts on 1975-06-15 whether or not a birth date is stored. A picked date is
        // shown in the same pattern, e.g. 1980-03-02, and is stored only when saveInfo runs.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(dateFormat.parse("1975-06-15"));

        // The callback uses birthTextView, which is assigned just below. It is non-null by then
        // because the picker is only shown from that view's click handler.
        TimePickerView datePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                birthTextView.setText(dateFormat.format(date));
            }
        }).setDate(currentCal).build();

        birthTextView = findViewById(R.id.birthTextView);
        String birthString = infoSharedPref.getString(getString(R.string.info_patient_birth_personal), "");
        birthTextView.setText(birthString);
        birthTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the picker opens so it does not stay over the
                // picker.
                View currentFocus = getCurrentFocus();
                if (inputMethodManager != null && currentFocus != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                datePickerView.show();
            }
        });

        // get device 配對 info from shared preference
        deviceName = infoSharedPref.getString(getString(R.string.info_device_name_personal), "");
        pairedDeviceTextView = findViewById(R.id.pairedDeviceTextView);
        pairedDeviceTextView.setText(!deviceName.equals("") ? deviceName : "尚未配對");

        // button active PairActivity
        Button pairDeviceButton = findViewById(R.id.pairDeviceButton);
        pairDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pairing started by hand must not close the screen automatically on return, so
                // the flag is cleared here.
                closeSettingWhenPaired = false;
                showPairActivity();
            }
        });

        RadioGroup periodRadioGroup = findViewById(R.id.periodRadioGroup);
        // saveInfo stores the checked button's label text, but only "7" and "14" are matched here.
        // The labels must read exactly that for a saved period to show again.
        String monitorPeriod = infoSharedPref.getString(getString(R.string.info_monitor_period_personal), "");
        if (monitorPeriod.equals("7")) {
            periodRadioGroup.check(R.id.shortDaysRadioButton);
        } else if (monitorPeriod.equals("14")) {
            periodRadioGroup.check(R.id.longDaysRadioButton);
        }

        // priority: 是 / 否
        RadioGroup priorityRadioGroup = findViewById(R.id.priorityRadioGroup);
        // An empty value, meaning no choice was saved, leaves both priority buttons unchecked.
        String prevPriority = infoSharedPref.getString(getString(R.string.info_patient_priority_personal), "");
        if (prevPriority.equals("1")) {
            priorityRadioGroup.check(R.id.highPriorityRadioButton);
        } else if (prevPriority.equals("0")) {
            priorityRadioGroup.check(R.id.lowPriorityRadioButton);
        }

        // hide soft input keyboard
        View settingLayout = findViewById(R.id.settingLayout);
        settingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                View currentFocus = getCurrentFocus();
                if (inputMethodManager != null && currentFocus != null) {
                    // hide the keyboard
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so the layout's normal handling
                // still runs.
                return false;
            }
        });

        Button completeButton = findViewById(R.id.completeButton);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The data is saved before the version and pairing checks, so it is kept even when
                // the user is then sent off to pair.
                saveInfo();
                // The version is set only the first time; after that it is left as it is.
                if (!versionUtil.isVersionSet()) {
                    versionUtil.setPersonalVersion();
                }
                if (checkIsNotPaired()) {
                    showNotPairedAlert();
                } else {
                    closeSettingActivity();
                }
            }
        });
    }

    private void showNotPairedAlert() {
        new AlertDialog.Builder(this)
                .setMessage("藍芽裝置尚未配對，請按壓手環按鈕啟動裝置後點選「是」進行配對")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPairActivity();
                    }
                })
                .show();
        // The flag is set as soon as the alert is shown, even if the dialog is dismissed without
        // choosing.
        closeSettingWhenPaired = true;
    }

    private void showPairActivity() {
        Intent intent = new Intent(this, PairActivity.class);
        // Marks the pairing request with the personal mode under the "version" extra.
        intent.putExtra("version", "personal");
        startActivity(intent);
    }

    private void clearUploadStatus() {
        RecordDataStorage recordDataStorage = new RecordDataStorage(this, "personal");
        recordDataStorage.clearList();
    }

    private void askResetSetting() {
        new AlertDialog.Builder(this)
                .setMessage("確認清除所有資料?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSetting();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Both the views and the stored data are cleared, and the empty fields are then saved.
     */
    private void resetSetting() {
        nameEditText.setText("");
        idEditText.setText("");
        birthTextView.setText("");
        addressEditText.setText("");
        // 性別
        RadioGroup sexRadioGroup = findViewById(R.id.sexRadioGroup);
        sexRadioGroup.clearCheck();
        // 監測時間: 長/短期
        RadioGroup periodRadioGroup = findViewById(R.id.periodRadioGroup);
        periodRadioGroup.clearCheck();
        // priority: 是 / 否
        RadioGroup priorityRadioGroup = findViewById(R.id.priorityRadioGroup);
        priorityRadioGroup.clearCheck();
        // save info to shared preference
        saveInfo();
        infoEditor.putString(getString(R.string.info_device_address_personal), "");
        infoEditor.putString(getString(R.string.info_device_name_personal), "");
        infoEditor.apply();
        // The personal upload list is also cleared. The clear button is only enabled when nothing
        // was left to upload.
        clearUploadStatus();
        Toast.makeText(this, "資料已清除", Toast.LENGTH_LONG).show();
        // The label is set here directly, because onResume does not run again while the screen
        // stays in front.
        pairedDeviceTextView.setText("尚未配對");
    }

    private void askIfComplete() {
        new AlertDialog.Builder(this)
                .setMessage("是否儲存本頁面目前資料?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveInfo();

                        // set the version if not set yet
                        if (!versionUtil.isVersionSet()) {
                            versionUtil.setPersonalVersion();
                        }

                        if (checkIsNotPaired()) {
                            showNotPairedAlert();
                        } else {
                            closeSettingActivity();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing no closes the screen without saving, so any edits since the
                        // last save are lost.
                        closeSettingActivity();
                    }
                })
                .show();
    }

    /**
     * Pairing is judged only by a non-empty stored device address, not by the device name shown on
     * screen.
     */
    private boolean checkIsNotPaired() {
        final String deviceAddressKey = getString(R.string.info_device_address_personal);
        String savedDeviceAddress = infoSharedPref.getString(deviceAddressKey, "");
        return savedDeviceAddress.equals("");
    }

    // save user setting data to shared preference
    private void saveInfo() {
        // 性別
        RadioGroup sexRadioGroup = findViewById(R.id.sexRadioGroup);
        int checkedRadioButtonId = sexRadioGroup.getCheckedRadioButtonId();
        RadioButton sexRadioButton = findViewById(checkedRadioButtonId);
        // No checked button gives "N", the male button gives "M", and any other checked button
        // gives "F".
        String sexStr = sexRadioButton != null ? (checkedRadioButtonId == R.id.maleRadioButton ? "M" : "F") : "N";

        // 監測時間: 長/短期
        RadioGroup periodRadioGroup = findViewById(R.id.periodRadioGroup);
        int selectedPeriodRadioButtonId = periodRadioGroup.getCheckedRadioButtonId();
        RadioButton selectedPeriodRadioButton = findViewById(selectedPeriodRadioButtonId);
        String monitorPeriodStr = selectedPeriodRadioButton != null ? selectedPeriodRadioButton.getText().toString() : "";

        // priority: 是 -> "1", otherwise "0"
        RadioGroup priorityRadioGroup = findViewById(R.id.priorityRadioGroup);
        int selectedPriorityRadioButtonId = priorityRadioGroup.getCheckedRadioButtonId();
        RadioButton selectedPriorityRadioButton = findViewById(selectedPriorityRadioButtonId);
        // The decision is made from the label text. A label of exactly 是 gives "1", any other
        // label gives "0", and no choice gives an empty string.
        String priorityStr = selectedPriorityRadioButton != null ? (selectedPriorityRadioButton.getText().toString().equals("是") ? "1" : "0") : "";

        // put info string to shared preference
        infoEditor.putString(getString(R.string.info_patient_name_personal), nameEditText.getText().toString());
        infoEditor.putString(getString(R.string.info_patient_id_personal), idEditText.getText().toString());
        infoEditor.putString(getString(R.string.info_patient_birth_personal), birthTextView.getText().toString());
        infoEditor.putString(getString(R.string.info_patient_sex_personal), sexStr).apply();
        infoEditor.putString(getString(R.string.info_patient_address_personal), addressEditText.getText().toString());
        infoEditor.putString(getString(R.string.info_monitor_period_personal), monitorPeriodStr);
        infoEditor.putString(getString(R.string.info_patient_priority_personal), priorityStr);
        // All the puts go through the shared infoEditor, and apply commits them to the file
        // asynchronously.
        infoEditor.apply();
    }

    private void closeSettingActivity() {
        // finishAffinity finishes this task's activities before the main screen starts, so back
        // cannot return to the settings.
        Intent intent = new Intent(this, MainActivityPersonal.class);
        finishAffinity();
        startActivity(intent);
    }
}
