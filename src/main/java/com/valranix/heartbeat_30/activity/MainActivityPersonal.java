/*
 * Drives the main screen of the personal mode: it pulls ECG records from a Bluetooth wrist device,
 * stores them, lists them newest first, lets the user attach a symptom note to each record once,
 * and sends record files and notes to a server. onCreate handles permissions, the Bluetooth and
 * location checks and the login check, and onResume rebuilds the views and creates fresh Bluetooth
 * and upload helpers wired to the listener fields. Those listeners chain the flow: each synced
 * record is written and the list reloaded, a finished sync calls prepareUpload, and a finished
 * upload goes on to note updates. The callbacks post all UI changes through runOnUiThread, and
 * checkIsBusy blocks user actions while either helper reports busy.
 */
package com.valranix.heartbeat_30.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valranix.general.util.PermissionUtil;
import com.valranix.heartbeat_30.Const;
import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.Record;
import com.valranix.heartbeat_30.adapter.UploadStatusAdapterPersonal;
import com.valranix.heartbeat_30.util.AlarmHelper;
import com.valranix.heartbeat_30.util.AuthUtil;
import com.valranix.heartbeat_30.util.BluetoothUtil;
import com.valranix.heartbeat_30.util.FileUtil;
import com.valranix.heartbeat_30.util.LogcatUtil;
import com.valranix.heartbeat_30.util.RecordDataStorage;
import com.valranix.heartbeat_30.util.UploadUtil;
import com.mitac.ble.ECGRawInfo;
import com.mitac.goldeneyetool.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivityPersonal extends AppCompatActivity {

    private static final String TAG = MainActivityPersonal.class.getSimpleName();

    /**
     * Request code matched in onRequestPermissionsResult; a denial reported under this code closes
     * the activity.
     */
    private final int PERMISSION_REQUEST = 2561;
    /**
     * From Android 12 the runtime Bluetooth permissions BLUETOOTH_CONNECT and BLUETOOTH_SCAN cover
     * scanning and connecting. Before that, the legacy Bluetooth permissions plus location are
     * required, since BLE scans on those versions need location access.
     */
    private final String PERMISSIONS[] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
            : new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Both helpers are replaced on every onResume, so checkIsBusy and all sync and upload calls
     * always go through the instances made by the latest resume.
     */
    private BluetoothUtil bluetoothUtil;
    private UploadUtil uploadUtil;
    private RecordDataStorage recordDataStorage;
    private AuthUtil authUtil;

    private SharedPreferences infoSharedPref;
    private SharedPreferences oauthSharedPref;

    private TextView statusTextView;
    private DrawerLayout mDrawerLayout;
    /**
     * Null until uploadFiles first sets it to false. The upload onError callback sets it to true
     * so that only one error dialog appears per upload run.
     */
    @Nullable
    private Boolean suppressErrorDialog;

    /**
     * Shared by the list adapter, the item click handler, note saving and updateNote. It is
     * reassigned together with a new adapter in loadRecordList, so list positions always index the
     * list on screen.
     */
    private ArrayList<Record> recordList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_personal);

        // permission request when App first run
        if (PermissionUtil.checkPermissions(this, PERMISSIONS)) {
            checkBluetooth();
            checkLocationService();
        }
        LogcatUtil.start();

        FileUtil.createFolders(Const.rawDataPath, Const.uploadPath, Const.backupPath);

        AlarmHelper.setNotificationAlarmList(this);
        authUtil = new AuthUtil(this, "personal", null);
        // An empty stored access token means no login. The login screen is opened and this
        // activity finishes, so the user cannot return to it with back.
        if (authUtil.getAccessToken().equals("")) {
            Intent intent = new Intent(this, LoginActivityPersonal.class);
            startActivity(intent);
            finish();
        }
        recordDataStorage = new RecordDataStorage(this, "personal");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // keep screen on while the activity is visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume rather than once, so preferences edited on another screen, such
        // as the patient name shown in the title, are picked up on return.
        initComponent();
        loadRecordList();

        bluetoothUtil = new BluetoothUtil(this, bluetoothUtilListener);
        uploadUtil = new UploadUtil(this, uploadUtilListener, updateNoteListener);
        // Token expiry is checked on each resume, after the helpers exist.
        authUtil.checkAccessTokenExpire(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the flag added in onStart, so the screen can sleep again once the activity is
        // hidden.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer. The drawer stays closed while a sync or upload
                // runs, so its menu actions cannot start during one.
                if (checkIsBusy()) return true;
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while busy. Otherwise it first closes an open drawer and only then
        // leaves the activity.
        if (checkIsBusy()) return;

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only if every listed permission is granted. A null context or null array skips
     * the check and returns true, as does an empty array; for example, {BLUETOOTH_CONNECT} with
     * that permission denied returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                Log.d(TAG + "permission ", "" + permission);
            }
        }
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // An empty grantResults, as when the request is interrupted, counts as a failure just
            // like a denial. Either one closes the activity before the setup steps below.
            if (grantResults.length > 0 && hasPermissions(this, permissions)) {
                Log.d(TAG, "permission get");
            } else {
                Log.d(TAG, "permission fail");
                finish();
                return;
            }
        }

        // Reached after a successful answer to PERMISSION_REQUEST or for any other request code.
        // It runs the same setup steps as onCreate.
        checkBluetooth();
        checkLocationService();
        LogcatUtil.start();
        FileUtil.createFolders(Const.rawDataPath, Const.uploadPath, Const.backupPath);
    }

    private void checkBluetooth() {
        // A null default adapter means the device has no Bluetooth, so the app closes. An existing
        // but disabled adapter is switched on, where the app may.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getBaseContext(), "此裝置無藍芽介面，無法使用此App", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // From Android 12 that needs BLUETOOTH_CONNECT.
        if (!bluetoothAdapter.isEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT))) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Shows a prompt only when both the GPS and the network location providers are off; one
     * enabled provider is enough. If no location service exists, the check is skipped silently.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            new AlertDialog.Builder(MainActivityPersonal.this).setMessage("藍芽裝置搜尋功能需使用定位服務，請開啟定位服務")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The OK button only opens the system location settings screen. It
                            // does not check afterwards whether location was turned on.
                            Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsIntent);
                        }
                    }).show();
        }
    }

    /**
     * Preferences must be loaded before initActionBar, which reads the patient name from
     * infoSharedPref. The status view must be bound before updateSyncState writes to it.
     */
    private void initComponent() {
        infoSharedPref = getSharedPreferences(getString(R.string.preference_info_personal), MODE_PRIVATE);
        oauthSharedPref = getSharedPreferences(getString(R.string.preference_oauth_personal), MODE_PRIVATE);

        statusTextView = findViewById(R.id.statusTextView);

        initActionBar();
        initNavigationView();
        updateSyncState();
    }

    private void initActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        // The up indicator is replaced with a menu icon. Its clicks arrive as android.R.id.home in
        // onOptionsItemSelected, which opens the drawer.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu);

        actionbar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View titleView = inflater.inflate(R.layout.actionbar_main, null);

        actionbar.setCustomView(titleView);
        actionbar.setDisplayShowCustomEnabled(true);

        String patientName = infoSharedPref.getString(getString(R.string.info_patient_name_personal), "");
        ((TextView) findViewById(R.id.titleTextView)).setText(patientName);

        ImageButton refreshButton = findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh button starts a wrist sync, unless a sync or upload is already
                // running.
                if (checkIsBusy()) return;
                connectWrist();
            }
        });
    }

    private void initNavigationView() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_user_info:
                        showUserInfo();
                        break;
                    case R.id.menu_upload:
                        prepareUpload();
                        break;
                    case R.id.menu_logout:
                        showConfirmLogoutDialog();
                        break;
                }

                // The drawer closes after any item is chosen. Returning false leaves the item not
                // shown as selected.
                mDrawerLayout.closeDrawers();
                return false;
            }
        });
    }

    private void updateSyncState() {
        // Shows how many stored records are still waiting for upload, as counted by
        // recordDataStorage.
        statusTextView.setText(String.format("有%d筆紀錄尚未上傳", recordDataStorage.getNotUploadedCount()));
    }

    private void loadRecordList() {
        recordList = recordDataStorage.getList();
        // Sorted by startTime in descending order because rhs is compared to lhs. A record
        // starting later therefore appears above one starting earlier.
        Collections.sort(recordList, new Comparator<Record>() {
            @Override
            public int compare(Record lhs, Record rhs) {
                return rhs.startTime.compareTo(lhs.startTime);
            }
        });
        ListView listView = findViewById(R.id.statusListView);
        // A new adapter is attached on every reload. This method runs after each synced record,
        // each saved note and each finished upload, so the list always reflects storage.
        listView.setAdapter(new UploadStatusAdapterPersonal(MainActivityPersonal.this, recordList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while busy. Otherwise the record at the tapped position in the
                // current recordList gets the note dialog.
                if (checkIsBusy()) return;
                showNoteDialog(recordList.get(position));
            }
        });
    }

    private void showNoteDialog(final Record record) {
        final String[] notes = record.note.split(",");
        // A record can be given a note only once. Any non-empty note makes the dialog refuse to
        // open.
        if (!record.note.equals("")) {
            Toast.makeText(this, "此紀錄已設定備註，無法再次設定。", Toast.LENGTH_SHORT).show();
            return;
        }

        View noteDialogView = View.inflate(this, R.layout.dialog_note, null);
        final RadioButton radioButtonNoSymptom = noteDialogView.findViewById(R.id.radioButtonNoSymptom);
        final RadioButton radioButtonHasSymptom = noteDialogView.findViewById(R.id.radioButtonHasSymptom);
        final CheckedTextView checkedChestPain = noteDialogView.findViewById(R.id.checkedChestPain);
        final CheckedTextView checkedPalpitation = noteDialogView.findViewById(R.id.checkedPalpitation);
        final CheckedTextView checkedDizzy = noteDialogView.findViewById(R.id.checkedDizzy);
        final CheckedTextView checkedOther = noteDialogView.findViewById(R.id.checkedOther);
        final EditText editTextSymptom = noteDialogView.findViewById(R.id.editTextSymptom);

        // Choosing No symptom clears every symptom box and the free text, so the saved note
        // becomes empty.
        radioButtonNoSymptom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedChestPain.setChecked(false);
                checkedPalpitation.setChecked(false);
                checkedDizzy.setChecked(false);
                checkedOther.setChecked(false);
                editTextSymptom.setText("");
            }
        });
        checkedChestPain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box is toggled by hand here. The radio buttons are then synced so Has
                // symptom is set exactly when some box is checked.
                checkedChestPain.toggle();
                setRadioButtonChecked(checkedChestPain, checkedPalpitation, checkedDizzy, checkedOther, radioButtonNoSymptom, radioButtonHasSymptom);
            }
        });
        checkedPalpitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedPalpitation.toggle();
                setRadioButtonChecked(checkedChestPain, checkedPalpitation, checkedDizzy, checkedOther, radioButtonNoSymptom, radioButtonHasSymptom);
            }
        });
        checkedDizzy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedDizzy.toggle();
                setRadioButtonChecked(checkedChestPain, checkedPalpitation, checkedDizzy, checkedOther, radioButtonNoSymptom, radioButtonHasSymptom);
            }
        });
        checkedOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedOther.toggle();
                // Ticking Other moves focus to the free-text field and asks for the soft keyboard,
                // so the custom symptom can be typed at once.
                editTextSymptom.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editTextSymptom, InputMethodManager.SHOW_IMPLICIT);

                setRadioButtonChecked(checkedChestPain, checkedPalpitation, checkedDizzy, checkedOther, radioButtonNoSymptom, radioButtonHasSymptom);
            }
        });
        editTextSymptom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing free text ticks Other, and clearing the text unticks it. The box
                // therefore follows whether any custom text exists.
                checkedOther.setChecked(s.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        for (String note : notes) {
            if (note.equals(checkedChestPain.getText().toString())) {
                checkedChestPain.setChecked(true);
            } else if (note.equals(checkedPalpitation.getText().toString())) {
                checkedPalpitation.setChecked(true);
            } else if (note.equals(checkedDizzy.getText().toString())) {
                checkedDizzy.setChecked(true);
            } else if (!note.equals("")) { // other
                checkedOther.setChecked(true);
                String symptom = editTextSymptom.getText().toString();
                if (symptom.equals("")) {
                    editTextSymptom.setText(note);
                } else {
                    editTextSymptom.setText(symptom + "," + note);
                }
            }
        }
        // The starting radio choice matches the boxes: Has symptom when any box is checked,
        // otherwise No symptom.
        RadioButton radioButtonCurrent = (checkedChestPain.isChecked() || checkedPalpitation.isChecked() || checkedDizzy.isChecked() || checkedOther.isChecked())
                ? radioButtonHasSymptom : radioButtonNoSymptom;
        radioButtonCurrent.setChecked(true);

        new AlertDialog.Builder(this)
                .setView(noteDialogView)
                .setPositiveButton("儲存",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Checked items are collected in a fixed order: chest pain, palpitation,
                        // dizzy, then the trimmed free text. For example, boxes labelled A and C
                        // plus typed "cough" are stored as "A,C,cough".
                        ArrayList<String> noteList = new ArrayList<>();
                        if (checkedChestPain.isChecked()) noteList.add(checkedChestPain.getText().toString());
                        if (checkedPalpitation.isChecked()) noteList.add(checkedPalpitation.getText().toString());
                        if (checkedDizzy.isChecked()) noteList.add(checkedDizzy.getText().toString());
                        if (checkedOther.isChecked()) noteList.add(editTextSymptom.getText().toString().trim());

                        // record is the same object held in recordList. Saving the whole list
                        // therefore persists the new note, and the flag marks it for the note
                        // update sent right after.
                        record.note = TextUtils.join(",", noteList);
                        record.isNoteNeedUpdate = true;
                        recordDataStorage.saveList(recordList);
                        loadRecordList();
                        Toast.makeText(MainActivityPersonal.this, "備註已儲存", Toast.LENGTH_LONG).show();

                        String authToken = authUtil.getAccessToken();
                        uploadUtil.updateNote(recordList, authToken);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Both radio buttons are set explicitly from the box states. With no box checked, No symptom
     * is on and Has symptom is off.
     */
    private void setRadioButtonChecked(CheckedTextView checkedChestPain, CheckedTextView checkedPalpitation, CheckedTextView checkedDizzy, CheckedTextView checkedOther, RadioButton radioButtonNoSymptom, RadioButton radioButtonHasSymptom) {
        boolean hasSymptom = checkedChestPain.isChecked() || checkedPalpitation.isChecked() || checkedDizzy.isChecked() || checkedOther.isChecked();
        radioButtonNoSymptom.setChecked(!hasSymptom);
        radioButtonHasSymptom.setChecked(hasSymptom);
    }

    private BluetoothUtil.BluetoothUtilListener bluetoothUtilListener = new BluetoothUtil.BluetoothUtilListener() {
        @Override
        public void onConnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText("手環已連線");
                }
            });
        }

        @Override
        public void onSyncBegin(final int totalCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(String.format("接收紀錄中... (0/%d)", totalCount));
                }
            });
        }

        @Override
        public void onSyncProgress(final int downloadedCount, final int totalCount, int bpm, ECGRawInfo ecgRawInfo) {
            String deviceName = infoSharedPref.getString(getString(R.string.info_device_name_personal), "");
            String patientID = infoSharedPref.getString(getString(R.string.info_patient_id_personal), "");
            if (patientID.equals("")) patientID = "";
            String patientBirth = infoSharedPref.getString(getString(R.string.info_patient_birth_personal), "");
            // Empty preferences are replaced by placeholder defaults before processFile: birth
            // "1900-00-00", sex "N", and "0" for priority and monitor period.
            if (patientBirth.equals("")) patientBirth = "1900-00-00";
            String patientName = infoSharedPref.getString(getString(R.string.info_patient_name_personal), "");
            if (patientName.equals("")) patientName = "";
            String patientSex = infoSharedPref.getString(getString(R.string.info_patient_sex_personal), "");
            if (patientSex.equals("")) patientSex = "N";
            String patientPriority = infoSharedPref.getString(getString(R.string.info_patient_priority_personal), "");
            if (patientPriority.equals("")) patientPriority = "0";
            String monitorPeriod = infoSharedPref.getString(getString(R.string.info_monitor_period_personal), "");
            if (monitorPeriod.equals("")) monitorPeriod = "0";
            FileUtil.processFile(deviceName, ecgRawInfo, recordDataStorage, patientID, patientBirth,
                    patientName, patientSex, patientPriority, monitorPeriod);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(String.format("接收紀錄中... (%d/%d)", downloadedCount, totalCount));
                    // The list reloads after each record, so new records show while the sync is
                    // still running.
                    loadRecordList();
                }
            });
        }

        @Override
        public void onSyncFinish(final int syncedCount, final int totalCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success means every record arrived. For example, 3 of 5 shows failure with
                    // "(3/5)", yet the 3 records still go on to prepareUpload.
                    String status = (syncedCount == totalCount) ? "完成" : "失敗";
                    statusTextView.setText(String.format("接收ECG紀錄%s (%d/%d)", status, syncedCount, totalCount));
                    // With zero records synced, no upload is attempted and only a toast is shown.
                    if (syncedCount == 0) {
                        Toast.makeText(MainActivityPersonal.this, "沒有檔案需要同步", Toast.LENGTH_LONG).show();
                    } else {
                        prepareUpload();
                    }
                }
            });
        }

        @Override
        public void onError(final Error error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ErrorManager(MainActivityPersonal.this, error);
                }
            });
        }

        @Override
        public void onDisconnect() {

        }
    };

    private void showUserInfo() {
        Intent intent = new Intent(this, InfoActivityPersonal.class);
        startActivity(intent);
    }

    private void showConfirmLogoutDialog() {
        // Logout needs the current account's password to be typed again. The check runs
        // asynchronously, and its answer arrives in verifyAccountCallback.
        View confirmLogoutDialogView = View.inflate(this, R.layout.dialog_confirm_logout, null);

        TextView accountTextView = confirmLogoutDialogView.findViewById(R.id.accountTextView);
        final EditText passwordEditText = confirmLogoutDialogView.findViewById(R.id.passwordEditText);

        final String currentAccount = authUtil.getCurrentAccount();

        final String accountHint = getAccountHint(currentAccount);
        accountTextView.setText(String.format("帳號：%s", accountHint));

        new AlertDialog.Builder(this)
                .setView(confirmLogoutDialogView)
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String password = passwordEditText.getText().toString();
                        authUtil.verifyAccount(currentAccount, password, verifyAccountCallback);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Masks the characters at indices whose remainder mod 4 is 2 or 3, but never '@' or '.'. For
     * example, "abcdef.gh" becomes "ab**ef.*h": index 6 is '.', so it stays visible.
     */
    private String getAccountHint(String account) {
        final char HIDE_SYMBOL = '*';
        char[] hintChars = account.toCharArray();
        for (int i = 0; i < account.length(); i++) {
            if (i % 4 == 2 || i % 4 == 3) {
                if (hintChars[i] != '@' & hintChars[i] != '.') {
                    hintChars[i] = HIDE_SYMBOL;
                }
            }
        }
        return String.valueOf(hintChars);
    }

    AuthUtil.VerifyAccountCallback verifyAccountCallback = new AuthUtil.VerifyAccountCallback() {
        @Override
        public void onResult(final boolean isCorrect) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a confirmed password leads to authUtil.logout. A wrong one shows an
                    // error dialog and keeps the session.
                    if (isCorrect) {
                        authUtil.logout();
                    } else {
                        new AlertDialog.Builder(MainActivityPersonal.this)
                                .setTitle("登出失敗")
                                .setMessage("密碼錯誤。")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
            });
        }

        @Override
        public void onError(final String errorMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Two known English validation messages are replaced with Chinese text. Any
                    // other server message is shown unchanged.
                    String convertedErrorMessage = errorMessage.replace("The password field is required.", "密碼必須填寫。")
                            .replace("The password must be at least 6 characters.", "密碼長度至少6字母。");
                    new AlertDialog.Builder(MainActivityPersonal.this)
                            .setTitle("登出失敗")
                            .setMessage(convertedErrorMessage)
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }
    };

    private void connectWrist() {
        String remoteAddress = infoSharedPref.getString(getString(R.string.info_device_address_personal), "");
        String deviceName = infoSharedPref.getString(getString(R.string.info_device_name_personal), "");
        // The saved device name and address select the wrist. A false result from sync is shown to
        // the user as an existing connection, and no new attempt is made.
        boolean connectResult = bluetoothUtil.sync(deviceName, remoteAddress);
        if (connectResult) {
            statusTextView.setText("手環連線中...請確保手環螢幕已點亮");
        } else {
            Toast.makeText(this, "手環已連線，請勿重複點選按鈕", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pending record files take priority. Note updates run here only when no files are pending;
     * after a file upload they run from onUploadFinish instead. The toast appears only when
     * neither kind of work exists.
     */
    private void prepareUpload() {
        if (recordDataStorage.getNotUploadedCount() != 0) {
            uploadFiles();
        } else if (recordDataStorage.hasNoteNeedUpdateRecord()) {
            String authToken = authUtil.getAccessToken();
            uploadUtil.updateNote(recordList, authToken);
        } else {
            Toast.makeText(this, "無檔案可供上傳", Toast.LENGTH_LONG).show();
        }
    }

    private void uploadFiles() {
        String authToken = authUtil.getAccessToken();
        // Re-enables the error dialog for this run, so one network failure dialog can appear per
        // upload.
        suppressErrorDialog = false;
        uploadUtil.uploadFiles(authToken, Const.uploadPath);
    }

    UploadUtil.UploadUtilListener uploadUtilListener = new UploadUtil.UploadUtilListener() {
        @Override
        public void onUploadProgress(final int uploadedCount, final int uploadTotalCount, int responseCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(String.format("紀錄上傳中... (%d/%d)", uploadedCount, uploadTotalCount));
                }
            });
        }

        @Override
        public void onUploadFinish(final int uploadedCount, final int uploadTotalCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success means all files were sent. For example, 4 of 4 shows success, while
                    // 2 of 4 shows failure with "(2/4)".
                    String message = uploadedCount == uploadTotalCount ? "完成" : "失敗";
                    statusTextView.setText(String.format("紀錄上傳%s (%d/%d)", message, uploadedCount, uploadTotalCount));
                    Toast.makeText(MainActivityPersonal.this, "上傳" + message, Toast.LENGTH_LONG).show();
                    loadRecordList();

                    // Pending note updates are sent after the file upload. The updated recordList
                    // from the reload just above is used.
                    if (recordDataStorage.hasNoteNeedUpdateRecord()) {
                        String authToken = authUtil.getAccessToken();
                        uploadUtil.updateNote(recordList, authToken);
                    }
                }
            });
        }

        @Override
        public void onError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After the first error in a run, later error callbacks are ignored until
                    // uploadFiles resets the flag.
                    if (suppressErrorDialog) return;
                    suppressErrorDialog = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityPersonal.this);
                    builder.setMessage("上傳失敗，請檢查網路連線。")
                            .setPositiveButton(R.string.ok,null)
                            .show();
                }
            });
        }
    };

    private UploadUtil.UpdateNoteListener updateNoteListener = new UploadUtil.UpdateNoteListener() {
        @Override
        public void onUpdateProgress(final int updatedCount, final int updateTotalCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(String.format("更新備註中... (%d/%d)", updatedCount, updateTotalCount));
                }
            });
        }

        @Override
        public void onUpdateFinish(final int updatedCount, final int updateTotalCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success means every pending note reached the server. A partial count is
                    // shown as failure along with the numbers.
                    String message = updatedCount == updateTotalCount ? "完成" : "失敗";
                    statusTextView.setText(String.format("更新備註%s (%d/%d)", message, updatedCount, updateTotalCount));
                    Toast.makeText(MainActivityPersonal.this, "更新備註" + message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivityPersonal.this, "更新備註失敗", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Guards the drawer, the back key, the refresh button and list taps. Any of them is refused
     * with a toast while either the Bluetooth sync or an upload reports busy.
     */
    private boolean checkIsBusy() {
        if (bluetoothUtil.isBusy() || uploadUtil.isBusy()) {
            Toast.makeText(this, "請等待同步完成後再進行操作", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
