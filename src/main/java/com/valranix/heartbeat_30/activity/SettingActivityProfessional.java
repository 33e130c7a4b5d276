/*
 * Edits a name and address for professional mode and tracks device pairing, all in one private
 * SharedPreferences file opened by initComponent. Completing, by the button or by the yes choice
 * of the back-press dialog, saves the two fields and sets the professional version once. It then
 * either returns to MainActivityProfessional or, when no device address is stored, shows a pairing
 * prompt. That prompt sets closeSettingWhenPaired, so onResume closes the screen once an address
 * has been stored. On leaving, the "mode" extra this activity was started with is passed on to the
 * main screen.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.util.RecordDataStorage;
import com.valranix.heartbeat_30.util.VersionUtil;

public class SettingActivityProfessional extends AppCompatActivity {

    private SharedPreferences infoSharedPref;
    private SharedPreferences.Editor infoEditor;
    private String deviceName = "";
    private TextView pairedDeviceTextView;
    private EditText nameEditText, addressEditText;
    private VersionUtil versionUtil;
    /**
     * Set only by the not-paired alert and cleared by the pair button, so an automatic close on
     * resume follows only a pairing that started from the alert.
     */
    private boolean closeSettingWhenPaired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_professional);
        initComponent();
    }

    protected void onResume() {
        super.onResume();

        // When the user comes back from PairActivity with the flag set and an address now stored,
        // the screen moves on to the main activity.
        if (closeSettingWhenPaired && !checkIsNotPaired()) {
            closeSettingActivity();
        }

        // get device 配對 info from shared preference
        deviceName = infoSharedPref.getString(getString(R.string.info_device_name_professional), "");
        pairedDeviceTextView = findViewById(R.id.pairedDeviceTextView);
        pairedDeviceTextView.setText(!deviceName.equals("") ? deviceName : "尚未配對");
    }

    public void onBackPressed() {
        // Back always goes through the save-or-discard dialog instead of finishing the screen.
        askIfComplete();
    }

    private void initComponent() {
        infoSharedPref = getSharedPreferences(getString(R.string.preference_info_professional), Context.MODE_PRIVATE);
        infoEditor = infoSharedPref.edit();
        versionUtil = new VersionUtil(this);

        Button clearSettingButton = findViewById(R.id.clearSettingButton);
        RecordDataStorage recordDataStorage = new RecordDataStorage(this, "professional");
        // Clearing is allowed only when the professional record storage has no file left to
        // upload. This is checked once at creation only.
        boolean isAllFileUploaded = !recordDataStorage.hasNotUploadedFile();
        clearSettingButton.setEnabled(isAllFileUploaded);
        clearSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askResetSetting();
            }
        });

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_name_professional), ""));

        addressEditText = findViewById(R.id.addressEditText);
        addressEditText.setText(infoSharedPref.getString(getString(R.string.info_patient_address_professional), ""));

        // get device 配對 info from shared preference
        deviceName = infoSharedPref.getString(getString(R.string.info_device_name_professional), "");
        pairedDeviceTextView = findViewById(R.id.pairedDeviceTextView);
        pairedDeviceTextView.setText(!deviceName.equals("") ? deviceName : "尚未配對");

        // button active PairActivity
        Button pairDeviceButton = findViewById(R.id.pairDeviceButton);
        pairDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pairing started by hand must not close the screen automatically afterwards.
                closeSettingWhenPaired = false;
                showPairActivity();
            }
        });

        // hide soft input keyboard
        View settingLayout = findViewById(R.id.settingLayout);
        settingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
                // The data is saved before the version and pairing checks, so it is kept even if
                // the user is sent off to pair.
                saveInfo();
                // The professional version is written only when no version is set yet.
                if (!versionUtil.isVersionSet()) {
                    versionUtil.setProVersion();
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
        // Marks the pairing request with the professional mode under the "version" extra.
        intent.putExtra("version", "professional");
        startActivity(intent);
    }

    private void clearUploadStatus() {
        RecordDataStorage recordDataStorage = new RecordDataStorage(this, "professional");
        recordDataStorage.clearList();
    }

    private void askResetSetting() {
        new AlertDialog.Builder(this)
                .setMessage("確認清除已輸入資料?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSetting();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void resetSetting() {
        nameEditText.setText("");
        addressEditText.setText("");
        // saveInfo writes the empty name and address that were just cleared. The device address
        // and name are then blanked, which makes checkIsNotPaired true.
        saveInfo();
        infoEditor.putString(getString(R.string.info_device_address_professional), "");
        infoEditor.putString(getString(R.string.info_device_name_professional), "");
        infoEditor.apply();
        // The professional upload list is also cleared. The clear button is only enabled when
        // nothing was left to upload.
        clearUploadStatus();
        // The label is set directly, because onResume does not run again while the screen stays in
        // front.
        pairedDeviceTextView.setText("尚未配對");
        Toast.makeText(this, "資料已清除", Toast.LENGTH_LONG).show();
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
                            versionUtil.setProVersion();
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
                        // Choosing no leaves without saving, so any unsaved edits are dropped.
                        closeSettingActivity();
                    }
                })
                .show();
    }

    private boolean checkIsNotPaired() {
        final String deviceAddressKey = getString(R.string.info_device_address_professional);
        String savedDeviceAddress = infoSharedPref.getString(deviceAddressKey, "");
        // Only a non-empty stored device address counts as paired. The device name is not checked.
        return savedDeviceAddress.equals("");
    }

    // save user setting data to shared preference
    private void saveInfo() {
        // put info string to shared preference
        String nameStr = nameEditText.getText().toString();
        String addressStr = addressEditText.getText().toString();
        infoEditor.putString(getString(R.string.info_patient_name_professional), nameStr);
        infoEditor.putString(getString(R.string.info_patient_address_professional), addressStr);
        // Only the name and address are written; the device keys are left untouched.
        infoEditor.apply();
    }

    private void closeSettingActivity() {
        Bundle extras = getIntent().getExtras();
        // If the activity was started without extras, this returns with nothing done: the screen
        // stays open and no main screen is started.
        if(extras == null) return;
        String mode = extras.getString("mode");

        Intent intent = new Intent(this, MainActivityProfessional.class);
        // The start mode is forwarded as given. It is null if the extras have no "mode" entry.
        intent.putExtra("mode", mode);
        // finishAffinity finishes this task's activities first, so back from the main screen
        // cannot reach the settings.
        finishAffinity();
        startActivity(intent);
    }
}
