/*
 * Entry screen that makes sure Bluetooth permissions are held and that Bluetooth and location
 * services are on, then sends the user to one of two app variants. On each resume it requests any
 * permission still missing. The result callback finishes the activity if the permissions were
 * refused; otherwise it runs the Bluetooth and location checks and starts log saving. If
 * VersionUtil reports the professional or personal version, the activity jumps straight to that
 * main screen and finishes. Otherwise the two buttons open the matching login screens and leave
 * this activity underneath them.
 */
package com.valranix.heartbeat_30.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valranix.general.util.PermissionUtil;
import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.util.LogcatUtil;
import com.valranix.heartbeat_30.util.VersionUtil;

public class VersionSelectActivity extends AppCompatActivity {

    private static final String TAG = VersionSelectActivity.class.getSimpleName();

    //有關權限設定
    private final int PERMISSION_REQUEST = 2561;
    /**
     * The set depends on the running SDK. Android 12 (S) and later get the runtime
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions. Older releases get the legacy Bluetooth
     * pair plus both location permissions, which BLE scanning needs there.
     */
    private final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
            : new String[]{
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_select);

        // The Bluetooth and location checks run here only when PermissionUtil approves the
        // permissions. Otherwise they wait for the request made in onResume and its result
        // callback.
        if (PermissionUtil.checkPermissions(this, PERMISSIONS)) {
            checkBluetooth();
            checkLocationService();
        }

        LogcatUtil.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from a settings screen or a login screen re-checks
        // the permissions.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST);
        }

        // Routing is decided afresh on each resume from whatever VersionUtil reports at that
        // moment.
        VersionUtil versionUtil = new VersionUtil(this);
        // The professional check comes first, so if both checks report true the professional path
        // wins.
        if (versionUtil.isProVersion()) {
            //按過之後下次就直接跳轉到pro main
            showMainActivityProfessional();

        } else if (versionUtil.isPersonalVersion()) {
            //按過之後下次就直接跳轉到personal main
            showMainActivityPersonal();

        } else {
            // The button listeners are attached only when neither version is reported, because the
            // other branches leave this screen.
            Button personalButton = findViewById(R.id.personalButton);
            personalButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginActivityPersonal();
                }
            });

            Button professionalButton = findViewById(R.id.professionalButton);
            professionalButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginActivityProfessional();
                }
            });
        }
    }

    /**
     * Returns false at the first permission that is not granted. Example: four permissions with
     * the third denied stop at the third. A null context, a null array or an empty array checks
     * nothing and yields true.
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                Log.d(TAG + "permission ", "" + permission);
            }
        }
        // PermissionUtil receives the raw result before this method applies its own check.
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);

        // Unless every requested permission is now granted, the activity is finished and nothing
        // more is checked.
        if (requestCode == PERMISSION_REQUEST) {
            // An interrupted request delivers empty arrays, so a non-empty grantResults is
            // required. The grant is then confirmed against the live permission state, not read
            // from grantResults. Replies with any other request code skip this test and go
            // straight on to the checks below.
            if (grantResults.length > 0 && hasPermissions(this, permissions)) {
                Log.d(TAG, "permission get");
            } else {
                Log.d(TAG, "permission fail");
                finish();
                return;
            }
        }

        //Check if enable bluetooth
        checkBluetooth();

        //check location service
        checkLocationService();

        //Start to save log
        LogcatUtil.start();
    }

    /**
     * Without a Bluetooth adapter the app cannot work, so it shows a toast and closes; an adapter
     * that is present but off is switched on without asking the user, where the app may.
     */
    private void checkBluetooth() {
        // Initializes a Bluetooth adapter.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == bluetoothAdapter) {
            Toast.makeText(getBaseContext(), "此裝置無藍芽介面，無法使用此App", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // From Android 12 that needs BLUETOOTH_CONNECT.
        if (!bluetoothAdapter.isEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT))) {
            //打開藍芽裝置，等於按下“允許”
            bluetoothAdapter.enable();
        }
    }

    /**
     * Shows a prompt only when both the GPS and the network providers are off. OK opens the system
     * location settings. Nothing waits for the user to return, so the state is re-checked only
     * when this method is next called.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With no LocationManager available the check is skipped silently.
        if (locationManager == null) {
            return;
        }
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider being on is enough to skip the prompt.
        if ((!gpsEnabled) && (!networkEnabled)) {
            new AlertDialog.Builder(this)
                    .setMessage("藍芽裝置搜尋功能需使用定位服務，請開啟定位服務")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            }).show();
        }
    }

    /**
     * Login screens are started without finish(), so Back from them returns to this selection
     * screen.
     */
    private void showLoginActivityProfessional() {
        startActivity(new Intent(this, LoginActivityProfessional.class));
    }

    private void showLoginActivityPersonal() {
        startActivity(new Intent(this, LoginActivityPersonal.class));
    }

    /**
     * The main screens finish this activity, so Back from them does not return here.
     */
    private void showMainActivityProfessional() {
        startActivity(new Intent(this, MainActivityProfessional.class));
        finish();
    }

    private void showMainActivityPersonal() {
        startActivity(new Intent(this, MainActivityPersonal.class));
        finish();
    }
}
