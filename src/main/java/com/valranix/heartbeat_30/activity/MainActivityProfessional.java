/*
 * Runs the professional-mode main screen, which ties together patient identity, wristband ECG sync
 * and record upload or storage. onCreate checks permissions, Bluetooth and location, creates
 * folders and builds the two dialogs. onResume then creates AuthUtil, BluetoothUtil and
 * UploadUtil, resolves the realtime/offline mode and wires the UI; initSetIdDialog must have run
 * before initComponent, because setReadCardMode touches readCardButton. The patient identity comes
 * from a paired Bluetooth card reader (read on a worker thread) or an OCR activity, and is
 * committed by setInfo into the id, birth and name fields. Each record that bluetoothUtilListener
 * receives is written with that identity, after which prepareUpload clears it and either uploads
 * or saves; checkIsBusy blocks navigation while a sync or upload runs.
 */
package com.valranix.heartbeat_30.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.valranix.general.util.PermissionUtil;
import com.valranix.heartbeat_30.Const;
import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.Record;
import com.valranix.heartbeat_30.adapter.UploadStatusAdapterProfessional;
import com.valranix.heartbeat_30.util.AuthUtil;
import com.valranix.heartbeat_30.util.BluetoothUtil;
import com.valranix.heartbeat_30.util.FileUtil;
import com.valranix.heartbeat_30.util.LogcatUtil;
import com.valranix.heartbeat_30.util.RecordDataStorage;
import com.valranix.heartbeat_30.util.UploadUtil;
import com.valranix.heartbeat_30.util.VersionUtil;
import com.elrarex.ccid.BTReader;
import com.elrarex.smartcard.SCException;
import com.mitac.ble.ECGRawInfo;
import com.mitac.goldeneyetool.ErrorManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("MissingPermission")
public class MainActivityProfessional extends AppCompatActivity {

    /**
     * The two ways of filling the identity dialog; the choice is kept in SharedPreferences under
     * R.string.read_card_mode as the constant's name.
     */
    private enum ReadCardMode {
        CARD_READER, OCR
    }

    private static final String TAG = MainActivityProfessional.class.getSimpleName();

    /**
     * Request code that onRequestPermissionsResult matches before deciding whether to close the
     * activity.
     */
    private final int PERMISSION_REQUEST = 2561;
    /**
     * Filled once per instance by the initializer block below, with the API level picking the set;
     * Android 12 and later use the runtime Bluetooth permissions instead of the legacy ones plus
     * location.
     */
    private final String[] PERMISSIONS;
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // 安卓12以上需要 android.permission.BLUETOOTH_CONNECT 与 android.permission.BLUETOOTH_SCAN 与 android.permission.CAMERA
            PERMISSIONS = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA};
        else
            // 安卓12以下需要 android.permission.BLUETOOTH 与 android.permission.BLUETOOTH_ADMIN 与 android.permission.ACCESS_COARSE_LOCATION 与 android.permission.ACCESS_FINE_LOCATION 与 android.permission.CAMERA
            PERMISSIONS = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
    }
    /**
     * Request code for OcrCaptureActivity; onActivityResult ignores every other code, including
     * the 0 used when asking to enable Bluetooth.
     */
    private static final int RC_OCR_CAPTURE = 9003;

    /**
     * Fixed command bytes sent to the card right after ConnectCard and before ReadProfileAPDU; its
     * response is not read.
     */
    private final byte[] SelectAPDU = {0x00, (byte) 0xA4, 0x04, 0x00, 0x10, (byte) 0xD1, 0x58, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x00};
    /**
     * Its response is sliced at fixed byte offsets in getIDFromCard to get name, ID, birth and
     * sex.
     */
    private final byte[] ReadProfileAPDU = {0x00, (byte) 0xCA, 0x11, 0x00, 0x02, 0x00, 0x00};

    // 資訊 SharedPreferences
    private SharedPreferences infoSharedPref;
    /**
     * Rebuilt on every onResume; initComponent reads its access token to choose the mode, so it
     * must exist before that call.
     */
    private AuthUtil authUtil;
    // 運作模式(realtime, offline)
    private String mode;
    /**
     * Built once in onCreate, it shares its EditTexts and RadioButtons with the OCR result, the
     * card-reader thread and setInfo.
     */
    private AlertDialog setIdDialog;
    /**
     * Non-cancelable progress dialog shown while startReadCardThread's worker runs;
     * readingCardTextView carries its step text.
     */
    private AlertDialog readingCardDialog;

    private TextView statusTextView;
    private TextView idTextView;
    private EditText idEditText;
    private EditText birthEditText;
    private EditText nameEditText;
    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;
    private RadioButton notSetRadioButton;
    private Button readCardButton;
    private TextView readingCardTextView;

    private DrawerLayout mDrawerLayout;
    private RecordDataStorage recordDataStorage;

    // 藍芽裝置
    private BluetoothUtil bluetoothUtil;
    // 檔案上傳
    private UploadUtil uploadUtil;

    /**
     * Set to false at the start of each upload so that only the first upload error of that run
     * shows a dialog.
     */
    private Boolean suppressErrorDialog;
    /**
     * Committed identity, changed only by setInfo; editing the dialog fields alone doesn't change
     * it. The connect button needs id to be non-empty, and onSyncProgress stamps these values onto
     * every received record.
     */
    private String id = "";
    private String birth = "";
    private String name = "";

    /**
     * Default until initComponent restores the saved mode through setReadCardMode.
     */
    private ReadCardMode readCardMode = ReadCardMode.CARD_READER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permission-dependent setup runs here only when every entry of PERMISSIONS is already
        // granted; otherwise onRequestPermissionsResult performs the Bluetooth and location checks
        // once a result arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_professional);

        final boolean hasPermission = PermissionUtil.checkPermissions(this, PERMISSIONS);
        if (hasPermission) {
            checkBluetooth();
            checkLocationService();
        }
        // 如果需要 logcat 資料，啟動下行程式碼
        LogcatUtil.start();

        // 建立存放掃描資料及下載資料之目錄
        FileUtil.createFolders(Const.rawDataPath, Const.uploadPath,
                Const.backupPath);

        // Both dialogs are created here, before onResume, so the views that initComponent and
        // setReadCardMode use already exist.
        initSetIdDialog();
        initReadingCardDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 螢幕保持開啟，避免app進入睡眠模式斷線
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Version check comes first; without it the user is sent to LoginActivityProfessional and
        // this activity finishes before any utility or view is set up.
        final VersionUtil versionUtil = new VersionUtil(this);
        final boolean isProVersion = versionUtil.isProVersion();
        if (!isProVersion) {
            startActivity(new Intent(this, LoginActivityProfessional.class));
            finish();
            return;
        }
        authUtil = new AuthUtil(this, "professional", null);
        // 建立扭蛋裝置及檔案上傳類別
        bluetoothUtil = new BluetoothUtil(MainActivityProfessional.this,
                bluetoothUtilListener);
        uploadUtil = new UploadUtil(MainActivityProfessional.this, uploadUtilListener);
        // UI初始化
        initComponent();
        initActionBar();
        initNavigationView();
        // 顯示尚未上傳的紀錄數量
        updateSyncState();
        // 顯示上傳資料列表
        loadUploadStatus();
        // Offline mode doesn't contact the token service.
        if (mode.equals("offline"))
            return;
        // 取得或更新AccessToken
        authUtil.checkAccessTokenExpire(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 斷開藍芽連線
        if (bluetoothUtil != null)
            bluetoothUtil.disconnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 取消螢幕保持開啟
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The navigation drawer doesn't open while a sync or upload is running.
                if (checkIsBusy())
                    return true;
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while busy; otherwise an open drawer is closed before the activity
        // itself is left.
        if (checkIsBusy())
            return;
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful OCR result that carries data fills the dialog; every other result goes
        // to the superclass unchanged.
        if (requestCode != RC_OCR_CAPTURE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode != CommonStatusCodes.SUCCESS) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        final String id = data.getStringExtra("ID");
        final String birth = data.getStringExtra("BIRTH");
        // Sex is inferred from the second character of the ID: '2' or '9' gives "F", any other
        // character "M". For example "X2…" yields F and "X1…" yields M.
        final String sex = id.charAt(1) == '2' || id.charAt(1) == '9' ? "F" : "M";

        idEditText.setText(id);
        // Slashes are removed from the birth text, so "aa/bb/cc" becomes "aabbcc". The name field
        // is left as it was, and nothing is committed until the user confirms the dialog.
        birthEditText.setText(birth.replace("/", ""));
        if (sex.equals("M"))
            maleRadioButton.setChecked(true);
        else
            femaleRadioButton.setChecked(true);

        Toast.makeText(this, "辨識成功，請確認身分證字號及生日是否正確。", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false at the first permission that isn't granted, and true otherwise, including for
     * an empty list or a null context or array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions)
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each permission of the result is logged before PermissionUtil handles it.
        if (permissions.length > 0)
            for (String permission : permissions)
                Log.d(TAG, permission);
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);

        // Unless every requested permission is now granted, the activity closes and the setup
        // below is skipped.
        switch (requestCode) {
            case PERMISSION_REQUEST:
                // The live grant state is read through hasPermissions, so the individual
                // grantResults values aren't inspected; an empty result array also counts as a
                // failure.
                if (grantResults.length > 0
                        && hasPermissions(this, permissions)) {
                    Log.d(TAG, "permission get");
                } else {
                    // 無取得權限，程式關閉
                    Log.d(TAG, "permission fail");
                    finish();
                    return;
                }
                break;
            default:
                break;
        }

        // These setup steps run for any request code, unless the activity closed above.
        checkBluetooth();
        checkLocationService();
        // 如果需要 logcat 資料，啟動下行程式碼
        LogcatUtil.start();
        // 建立存放掃描資料及下載資料之目錄
        FileUtil.createFolders(Const.rawDataPath, Const.uploadPath,
                Const.backupPath);
    }

    private void checkBluetooth() {
        // A device without a Bluetooth adapter can't use the app, so the activity finishes.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Checks if Bluetooth is supported on the device.
        if (adapter == null) {
            Toast.makeText(this, "此裝置無藍芽介面，無法使用此App", Toast.LENGTH_SHORT).show();
            finish();
        } else if (!adapter.isEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT)))
            // disable 狀態不允許 scan BLE; from Android 12 switching it on needs BLUETOOTH_CONNECT
            adapter.enable();
    }

    // 發現藍芽設備功能需要定位服務
    private void checkLocationService() {
        // A dialog appears only when both GPS and network providers are off; its OK button opens
        // the system location settings, and the state is not checked again afterwards.
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            new AlertDialog.Builder(this).setMessage("藍芽裝置搜尋功能需使用定位服務，請開啟定位服務").setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            }).show();
        }
    }

    public void initComponent() {
        // The mode is chosen in this order: an explicit "mode" intent extra, then "realtime" if a
        // stored access token exists, otherwise "offline". With no extra and an empty token the
        // result is offline.
        final Bundle bundle = getIntent().getExtras();
        this.mode = "offline";
        if (bundle != null && bundle.containsKey("mode"))
            this.mode = bundle.getString("mode");
        else  if (!authUtil.getAccessToken().equals(""))
            this.mode = "realtime";

        // A mode that needs the server but has no token sends the user to the login screen.
        if (authUtil.getAccessToken().equals("") && !this.mode.equals("offline")) {
            startActivity(new Intent(this, LoginActivityProfessional.class));
            finish();
        }

        infoSharedPref = getSharedPreferences(
                getString(R.string.preference_info_professional),
                Context.MODE_PRIVATE);

        TextView modeTextView = findViewById(R.id.modeTextView);
        // The banner is green for realtime and red for offline.
        modeTextView.setText(this.mode.equals("realtime") ? "即時模式" : "離線模式");
        modeTextView.setBackgroundColor(Color.parseColor(this.mode.equals("realtime") ? "#009933"
                : "#ff0000"));

        statusTextView = findViewById(R.id.statusTextView);
        idTextView = findViewById(R.id.idTextView);

        LinearLayout setIdButton = findViewById(R.id.setIdButton);
        setIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIsBusy())
                    return;
                // In reader mode the dialog opens only after a successful read; in OCR mode it
                // opens directly and shows its own OCR button.
                if (readCardMode == ReadCardMode.CARD_READER)
                    startReadCardThread();
                else
                    setIdDialog.show();
            }
        });

        LinearLayout connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIsBusy())
                    return;
                // Syncing requires a committed ID, since it gets written into every received
                // record; with none set, the user is sent to the identity dialog.
                if (id.equals("")) {
                    new AlertDialog.Builder(MainActivityProfessional.this)
                            .setTitle("身分證字號未設定")
                            .setMessage(
                                    "需先設定身分證字號方能進行手環同步")
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setIdDialog.show();
                                }
                            })
                            .show();
                    return;
                }
                connectWrist();
            }
        });

        String readCardModeKey = getString(R.string.read_card_mode);
        // Restores the stored mode name; a stored string that names no constant makes valueOf
        // throw IllegalArgumentException.
        setReadCardMode(ReadCardMode.valueOf(infoSharedPref.getString(readCardModeKey, ReadCardMode.CARD_READER.toString())));

        // 建立 Record 儲存資料
        recordDataStorage = new RecordDataStorage(getBaseContext(), "professional");
    }

    private void initActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The home button shows a menu icon and opens the drawer through onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // set drawing icon
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.actionbar_main_professional, null);
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);

        // The title shows the saved patient name, or stays empty when none is stored.
        String patientNameKey = getString(R.string.info_patient_name_professional);
        String patientName = infoSharedPref.getString(patientNameKey, "");
        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(patientName);
    }

    private void initNavigationView() {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView
                .setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_login:
                                showLoginActivity();
                                break;
                            case R.id.menu_logout:
                                showConfirmLogoutDialog();
                                break;
                            case R.id.menu_settings:
                                showSettingActivity();
                                break;
                            case R.id.menu_upload:
                                prepareUpload();
                                break;
                            case R.id.menu_user_info:
                                showUserInfo();
                                break;
                            case R.id.menu_switch_read_card_mode:
                                // Flips between the two modes; setReadCardMode persists the choice
                                // and updates the button label.
                                ReadCardMode nextMode = (readCardMode == ReadCardMode.CARD_READER) ? ReadCardMode.OCR : ReadCardMode.CARD_READER;
                                setReadCardMode(nextMode);
                                break;
                            default:
                                break;
                        }
                        mDrawerLayout.closeDrawers();
                        // Returning false keeps the tapped item from being shown as selected; the
                        // drawer is closed in every case.
                        return false;
                    }
                });

        Menu menu = navigationView.getMenu();
        // Login is shown only offline and logout only when the mode is not offline.
        menu.findItem(R.id.menu_login).setVisible(mode.equals("offline"));
        menu.findItem(R.id.menu_logout).setVisible(!mode.equals("offline"));
    }

    private void initSetIdDialog() {
        View dialogLayout = View.inflate(this, R.layout.dialog_set_id, null);
        idEditText = dialogLayout.findViewById(R.id.idEditText);
        birthEditText = dialogLayout.findViewById(R.id.birthEditText);
        nameEditText = dialogLayout.findViewById(R.id.nameEditText);
        maleRadioButton = dialogLayout.findViewById(R.id.maleRadioButton);
        femaleRadioButton = dialogLayout.findViewById(R.id.femaleRadioButton);
        notSetRadioButton = dialogLayout.findViewById(R.id.notSetRadioButton);

        readCardButton = dialogLayout.findViewById(R.id.readCardButton);
        readCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OCR button does nothing in reader mode, where setReadCardMode also hides it.
                if (readCardMode != ReadCardMode.OCR)
                    return;

                showOcrCaptureActivity();
            }
        });

        Button cancelSetIdButton = dialogLayout.findViewById(R.id.cancelSetIdButton);
        cancelSetIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the fields and the sex choice but leaves the committed id, birth
                // and name untouched.
                idEditText.setText("");
                birthEditText.setText("");
                nameEditText.setText("");
                notSetRadioButton.setChecked(true);
                setIdDialog.cancel();
            }
        });

        Button confirmSetIdButton = dialogLayout.findViewById(R.id.confirmSetIdButton);
        confirmSetIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the three text values are committed; the sex radio state is read directly
                // when each record is written in onSyncProgress.
                setInfo(idEditText.getText().toString(), birthEditText.getText().toString(), nameEditText.getText().toString());
                setIdDialog.cancel();
            }
        });

        idEditText.setOnFocusChangeListener(editTextOnFocusChangeListener);
        birthEditText.setOnFocusChangeListener(editTextOnFocusChangeListener);
        nameEditText.setOnFocusChangeListener(editTextOnFocusChangeListener);

        maleRadioButton.setOnClickListener(radioButtonOnClickListener);
        femaleRadioButton.setOnClickListener(radioButtonOnClickListener);
        notSetRadioButton.setOnClickListener(radioButtonOnClickListener);

        // Not cancelable, so the dialog closes only through its own buttons.
        setIdDialog = new AlertDialog.Builder(this).setView(dialogLayout).setCancelable(false).create();
    }

    private void setReadCardMode(ReadCardMode readCardMode) {
        this.readCardMode = readCardMode;

        String readCardModeKey = getString(R.string.read_card_mode);
        // apply() writes the preference in the background, and the mode survives restarts through
        // initComponent.
        infoSharedPref.edit().putString(readCardModeKey, readCardMode.toString()).apply();

        TextView setIdButtonTextView = findViewById(R.id.setIdButtonTextView);
        if (this.readCardMode == ReadCardMode.CARD_READER) {
            setIdButtonTextView.setText("讀取\n健保卡");
            readCardButton.setVisibility(View.GONE);
        }
        else {
            setIdButtonTextView.setText("輸入\n資料");
            readCardButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateSyncState() {
        // Shows the number of records that RecordDataStorage reports as not yet uploaded.
        statusTextView.setText(String.format("有%d筆紀錄尚未上傳", recordDataStorage.getNotUploadedCount()));
    }

    private void initReadingCardDialog() {
        View dialogLayout = View.inflate(this, R.layout.dialog_reading_card, null);
        readingCardTextView = dialogLayout.findViewById(R.id.messageTextView);
        readingCardDialog = new AlertDialog.Builder(this).setView(dialogLayout).setCancelable(false).create();
    }

    /**
     * Hides the soft keyboard for the window that owns the given view.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void loadUploadStatus() {
        // Reloaded after each sync step and each finished upload, with a new adapter every time.
        final ArrayList<Record> list = recordDataStorage.getList();
        // 依時間新到舊排列紀錄
        Collections.sort(list, new Comparator<Record>() {
            public int compare(Record one, Record other) {
                // Arguments are compared in reverse order, giving newest first: if one started
                // earlier than other, the result is positive and one sorts after other.
                return other.startTime.compareTo(one.startTime);
            }
        });

        final ListView statusListView = findViewById(R.id.statusListView);
        statusListView.setAdapter(new UploadStatusAdapterProfessional(this, list));

        statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (checkIsBusy())
                    return;

                // The position indexes the same sorted list that was given to the adapter.
                final String filename = list.get(position).resultFilename;
                showDiagramActivity(filename);
            }
        });
    }

    // OCR 能獲取身分證號與出生年月日，性別需根據屬性值推估其值
    private void showOcrCaptureActivity() {
        Intent intent = new Intent(this, OcrCaptureActivity.class);
        // These extras set the capture screen's focus and flash options; the result comes back to
        // onActivityResult under RC_OCR_CAPTURE.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        startActivityForResult(intent, RC_OCR_CAPTURE);
    }

    private void startReadCardThread() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(MainActivityProfessional.this, "藍芽無法使用", Toast.LENGTH_LONG).show();
            return;
        }
        // When Bluetooth is off the system enable prompt is shown and the read is abandoned; the
        // user has to tap again after enabling.
        if (!adapter.isEnabled()) {
            Toast.makeText(MainActivityProfessional.this, "請開啟藍芽", Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            return;
        }
        List<BTReader> readers = BTReader.getReaders(adapter);
        if (readers.size() == 0) {
            Toast.makeText(MainActivityProfessional.this, "未找到已配對之藍芽讀卡機", Toast.LENGTH_LONG).show();
            return;
        }

        // Only the first paired reader that BTReader.getReaders returns is used.
        final BTReader reader = readers.get(0);

        readingCardDialog.show();

        // Card I/O runs off the UI thread; views are updated only through runOnUiThread, and the
        // progress dialog is dismissed on both the success and failure paths.
        new Thread() {
            public void run() {
                try {
                    String[] result = getIDFromCard(reader);
                    final String id = result[0];
                    final String birth = result[1];
                    final String name = result[2];
                    final String sex = result[3];
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The read values only fill the dialog; they are committed only if the
                            // user presses confirm.
                            idEditText.setText(id);
                            birthEditText.setText(birth);
                            nameEditText.setText(name);

                            if (sex.equals("M"))
                                maleRadioButton.setChecked(true);
                            else if (sex.equals("F"))
                                femaleRadioButton.setChecked(true);
                            else
                                notSetRadioButton.setChecked(true);

                            setIdDialog.show();
                            Toast.makeText(MainActivityProfessional.this, "讀卡成功", Toast.LENGTH_LONG).show();

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Any failure, including a missing card, is shown to the user as the
                            // exception's message.
                            Toast.makeText(MainActivityProfessional.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                readingCardDialog.dismiss();
            }
        }.start();
    }

    /**
     * The steps run in this order: open the reader, require a card, connect, send SelectAPDU, then
     * ReadProfileAPDU. Any failure is rethrown as an SCException carrying the original message,
     * and the reader is closed in every case.
     */
    private String[] getIDFromCard(BTReader reader) throws SCException {
        String[] result;
        runOnUiThread(new Runnable() {
            public void run() {
                readingCardTextView.setText("連接藍芽讀卡機中...");
            }
        });
        try {
            reader.logLevel(BTReader.LOG_APDU);
            reader.Open();
            if (!reader.isCardPresent())
                throw new SCException("無卡片，請檢查卡片是否正確插入");
            runOnUiThread(new Runnable() {
                public void run() {
                    readingCardTextView.setText("讀取卡片中...");
                }
            });
            reader.ConnectCard((byte) 0x03);
            reader.Transmit(SelectAPDU);

            byte[] response = reader.Transmit(ReadProfileAPDU);
            // Fixed slices of the response: bytes 12–31 are the Big5 name (trimmed), 32–41 the ID,
            // 42–48 the birth field and 49 the sex character. The last three are decoded with the
            // platform default charset.
            String name = new String(Arrays.copyOfRange(response, 12, 32), "big5").trim();
            String id = new String(Arrays.copyOfRange(response, 32, 42));
            String birth = new String(Arrays.copyOfRange(response, 42, 49));
            String sex = new String(Arrays.copyOfRange(response, 49, 50));

            // The result order is id, birth, name, sex, and the caller relies on it. Leading zeros
            // are stripped from birth, so "0650101" becomes "650101".
            result = new String[] { id, birth.replaceFirst("^0+", ""), name, sex };
            reader.DisConnectCard();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SCException(e.getMessage());
        } finally {
            reader.Close();
        }
        return result;
    }

    private void showDiagramActivity(String filename) {
        // Only the file name is passed on; the check that the backup copy is readable happens
        // here, before DiagramActivity is started.
        String filePath = Const.backupPath + filename;
        File file = new File(filePath);
        if (!file.canRead()) {
            Toast.makeText(this, "檔案不存在，可能已被移動或刪除",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final Intent intent = new Intent(this, DiagramActivity.class);
        intent.putExtra("filename", filename);
        startActivity(intent);
    }

    private void showUserInfo() {
        final Intent intent = new Intent(this, InfoActivityProfessional.class);
        // The current mode is forwarded; unlike the settings and login screens, this activity
        // stays open underneath.
        intent.putExtra("mode", this.mode);
        startActivity(intent);
    }

    private void showConfirmLogoutDialog() {
        new AlertDialog.Builder(this).setMessage("確認登出")
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout is delegated entirely to AuthUtil; nothing else on this screen
                        // changes here.
                        authUtil.logout();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    private void showSettingActivity() {
        final Intent intent = new Intent(this,
                SettingActivityProfessional.class);
        intent.putExtra("mode", this.mode);
        startActivity(intent);
        // This activity finishes, so returning from settings starts it again with whatever mode
        // the intent carries.
        finish();
    }

    private void showLoginActivity() {
        startActivity(new Intent(this, LoginActivityProfessional.class));
        finish();
    }

    // 連接扭蛋裝置
    private void connectWrist() {
        // The wristband's address and name come from preferences and default to empty strings.
        String address = infoSharedPref.getString(getString(R.string.info_device_address_professional), "");
        String deviceName = infoSharedPref.getString(getString(R.string.info_device_name_professional), "");
        // 扭蛋裝置連接
        if (bluetoothUtil.sync(deviceName, address))
            statusTextView.setText("手環連線中...\n請確保手環螢幕已點亮");
        else
            Toast.makeText(this, "手環已連線，請勿重複點選按鈕",
                    Toast.LENGTH_SHORT).show();
    }

    private void prepareUpload() {
        // Counts pending records through RecordDataStorage, not by listing the upload folder.
        int fileCount = recordDataStorage.getNotUploadedCount();
        if (fileCount == 0) {
            Toast.makeText(MainActivityProfessional.this, "無檔案可供" + (mode.equals("realtime") ? "上傳" : "儲存"), Toast.LENGTH_LONG).show();
            return;
        }
        // The committed identity is cleared before files are handed on, so the next sync needs a
        // new ID; the sex choice is reset to "not set" as well.
        setInfo("", "", "");
        notSetRadioButton.setChecked(true);
        if (mode.equals("realtime"))
            uploadFiles();
        else
            saveFiles();
    }

    // 檔案上傳
    private void uploadFiles() {
        suppressErrorDialog = false;

        final String token = authUtil.getAccessToken();
        // 設定檔案上傳資訊
        uploadUtil.uploadFiles(token, Const.uploadPath);
    }

    /**
     * Offline "saving" only checks that the upload folder has files and updates the status text;
     * the files stay in place.
     */
    private void saveFiles() {
        statusTextView.setText("紀錄儲存中...");
        File file = new File(Const.uploadPath);
        int fileCount = file.listFiles().length;
        if (fileCount == 0) {
            Toast.makeText(this, "無檔案可供儲存", Toast.LENGTH_LONG).show();
            return;
        }
        statusTextView.setText("紀錄儲存完成");
    }

    private void setInfo(String id, String birth, String name) {
        this.id = id;
        this.birth = birth;
        this.name = name;

        idEditText.setText(id);
        // Focus goes back to the ID field so the next entry starts there.
        idEditText.requestFocus();
        birthEditText.setText(birth);
        nameEditText.setText(name);

        // The header shows the ID and birth on two lines, with placeholder labels for any empty
        // value.
        idTextView.setText(String.format("%s\n%s", id.equals("") ? "身份證字號" : id, birth.equals("") ? "生日" : birth));
    }

    View.OnFocusChangeListener editTextOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The keyboard is hidden only when a field loses focus.
            if (hasFocus)
                return;
            hideKeyboard(v);
        }
    };

    /**
     * Tapping any sex option closes the keyboard left open by the text fields.
     */
    View.OnClickListener radioButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard(v);
        }
    };

    /**
     * Callbacks may come from a non-UI thread, so every view change here is posted with
     * runOnUiThread.
     */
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
        public void onDisconnect() {

        }

        @Override
        public void onSyncBegin(final int syncTotalCount) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The counter starts at zero out of the total that the wristband reported.
                    statusTextView.setText(String.format("接收ECG紀錄中...\n(0/%d)", syncTotalCount));
                }
            });
        }

        @Override
        public void onSyncProgress(final int syncedCount, final int syncTotalCount, final int bpm, final ECGRawInfo rawData) {
            // Each record is written on the callback's thread, with the committed id, birth and
            // name and the current radio state as sex: "M", "F", or "N" when neither is checked.
            String deviceName = infoSharedPref.getString(getString(R.string.info_device_name_professional), "");
            String sex = maleRadioButton.isChecked() ? "M" : femaleRadioButton.isChecked() ? "F" : "N";
            FileUtil.processFile(deviceName, rawData, Const.backupPath, Const.uploadPath, recordDataStorage, id, birth, name, sex);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    statusTextView.setText(String.format("接收ECG紀錄中...\n(%d/%d)", syncedCount, syncTotalCount));
                    loadUploadStatus();
                }
            });
        }

        @Override
        public void onSyncFinish(final int syncedCount, final int syncTotalCount) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A sync counts as complete only when every reported record arrived; for
                    // example, 3 of 4 shows as failed.
                    String status = syncedCount == syncTotalCount ? "完成" : "失敗";
                    statusTextView.setText(String.format("接收ECG紀錄%s\n(%d/%d)", status, syncedCount, syncTotalCount));
                    // 未同步到任何檔案時不要檔案上傳
                    if (syncedCount == 0) {
                        Toast.makeText(MainActivityProfessional.this, "沒有檔案需要同步", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // If every file in the upload folder is all zeros the user is asked to measure
                    // again and no upload starts; otherwise prepareUpload runs automatically.
                    if (FileUtil.isAllZeroFiles(Const.uploadPath)) {
                        new AlertDialog.Builder(MainActivityProfessional.this)
                                .setTitle("請再量測一次")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else
                        prepareUpload();
                }
            });
        }

        @Override
        public void onError(final Error error) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // ErrorManager is created only for its effect; the instance is not kept.
                    new ErrorManager(MainActivityProfessional.this, error);
                }
            });
        }
    };

    private UploadUtil.UploadUtilListener uploadUtilListener = new UploadUtil.UploadUtilListener() {

        @Override
        public void onUploadProgress(final int uploadedCount, final int uploadTotalCount, final int responseCode) {
            // The response code of each file is not shown; only the counter is updated.
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTextView.setText(String.format("紀錄上傳中...\n(%d/%d)", uploadedCount, uploadTotalCount));
                }
            });
        }

        @Override
        public void onUploadFinish(final int uploadedCount, final int uploadTotalCount) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The upload is reported as complete only if every file succeeded, and the
                    // record list is then reloaded to show the new status.
                    String status = uploadedCount == uploadTotalCount ? "完成" : "失敗";
                    statusTextView.setText(String.format("紀錄上傳%s\n(%d/%d)", status, uploadedCount, uploadTotalCount));
                    Toast.makeText(MainActivityProfessional.this, "上傳" + status, Toast.LENGTH_LONG).show();
                    loadUploadStatus();
                }
            });
        }

        @Override
        public void onError() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Shows at most one network-error dialog per upload run, as long as
                    // uploadFiles reset the flag first.
                    if (!suppressErrorDialog) {
                        suppressErrorDialog = true;
                        new AlertDialog.Builder(MainActivityProfessional.this)
                                .setMessage("上傳失敗，請檢查網路連線。")
                                .setPositiveButton(R.string.ok, null).show();
                    }
                }
            });
        }
    };

    private boolean checkIsBusy() {
        // Relies on bluetoothUtil and uploadUtil created in onResume; while either one reports
        // busy, the caller's action is refused with a toast.
        if (bluetoothUtil.isBusy() || uploadUtil.isBusy()) {
            Toast.makeText(MainActivityProfessional.this, "請等待同步完成後再進行操作", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
