/*
 * Runs the runtime-permission flow for the app's Bluetooth and location needs. checkPermissions
 * requests any missing permissions under one request code. The activity then passes its
 * permission-result arguments to handlePermissionResult. For each granted Bluetooth or
 * coarse-location permission, that method goes on to make sure the adapter is on or a location
 * provider is enabled. If any permission was denied, it shows a dialog that leads to the app's
 * settings page.
 */
package com.valranix.general.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

public class PermissionUtil {

    /**
     * Shared by checkPermissions and handlePermissionResult; results that arrive under any other
     * code are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final String TAG = "PermissionUtil";

    /**
     * Returns true only when every permission is already granted. Otherwise it starts the
     * asynchronous system request for the whole array and returns false, so the caller must wait
     * for the result callback.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        if( hasPermissions(activity, permissions)) {
            return true;
        } else {
            ActivityCompat.requestPermissions( activity,
                    permissions,
                    PERMISSION_REQUEST_CODE);
            return false;
        }
    }

    /**
     * Same as the five-argument form with no listener, so the dialog's Cancel button only closes
     * it.
     */
    public static void handlePermissionResult(Activity activity, int requestCode,
                                              final String[] permissions, int[] grantResults) {
        handlePermissionResult(activity, requestCode, permissions, grantResults, null);
    }

    public static void handlePermissionResult(Activity activity, int requestCode,
                                              final String[] permissions, int[] grantResults,
                                              DialogInterface.OnClickListener onClickListener) {
        // Cleared by any denied entry, so one or more denials lead to a single settings dialog
        // after the loop.
        boolean allPermissionGranted = true;

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // grantResults is read at the same index as permissions, so both arrays must be
                // the same length. An empty array leaves the flag true and shows nothing.
                for (int i=0 ; i < permissions.length ; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG,"Permission get: " + permissions[i]);
                        // Follow-up checks run once per granted entry, so if both Bluetooth
                        // permissions are granted, checkBluetooth runs twice. Other granted
                        // permissions are only logged.
                        switch (permissions[i]) {
                            case Manifest.permission.BLUETOOTH_ADMIN:
                            case Manifest.permission.BLUETOOTH_CONNECT:
                                PermissionUtil.checkBluetooth(activity);
                            break;

                            case Manifest.permission.ACCESS_COARSE_LOCATION:
                                PermissionUtil.checkLocationService(activity);
                            break;
                        }
                    } else {
                        Log.e(TAG,"Permission fail: " + permissions[i]);
                        allPermissionGranted = false;
                    }
                }

                if (!allPermissionGranted) {
                    AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle("權限不足");
                    alertDialogBuilder.setMessage("需要授予權限方能正常使用App。請由設定頁面授予權限。");
                    // Opens this app's own details page in system settings through a package URI,
                    // where the user can grant the denied permissions by hand.
                    alertDialogBuilder.setPositiveButton("設定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", activity.getPackageName(), null));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            });
                    alertDialogBuilder.setNegativeButton("取消", onClickListener);
                    // Not cancelable, so the user must choose Settings or Cancel instead of
                    // tapping outside the dialog.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.create().show();
                }
            break;
        }
    }

    /**
     * Stops at the first permission that is not granted; an empty array counts as fully granted.
     */
    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Finishes the activity when the device has no Bluetooth adapter. If the adapter exists but is
     * off, it tries to switch it on; if it is already on, nothing happens.
     */
    public static void checkBluetooth(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if(adapter == null) {
            Toast.makeText(activity,"此裝置無藍芽介面，無法使用此App",
                    Toast.LENGTH_SHORT).show();
            activity.finish();
        } else if(!adapter.isEnabled()) {
            // From API level S, switching the adapter on requires BLUETOOTH_CONNECT. Without it,
            // the user is asked to enable Bluetooth by hand and the method returns before calling
            // enable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if(ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity,"無權限開啟藍芽介面，請手動開啟藍芽",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            adapter.enable();
        }
    }

    /**
     * Prompts only when both the GPS and network providers are off, since one enabled provider is
     * enough. If the location service is unavailable, it returns silently.
     */
    public static void checkLocationService(final Context context) {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if(manager == null) return;
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !networkEnabled) {
            // The dialog needs a context that can host windows, such as the Activity that
            // handlePermissionResult passes. OK opens the system location settings.
            new AlertDialog.Builder(context)
                    .setMessage("藍芽裝置搜尋功能需使用定位服務，請開啟定位服務")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    context.startActivity(intent);
                                }
                            }).show();
        }
    }
}
