/*
 * Lists the wristbands a BLE scan finds, keyed by address. A tap writes the chosen device's name
 * and address to the edition's info preferences and closes the screen. Scan results arrive off the
 * main thread and are moved onto it before the map and adapter change.
 */
package com.valranix.heartbeat_30.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitac.ble.MitacBleDevice;
import com.mitac.ble.MitacBleManager;
import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.adapter.PairListAdapter;

import java.util.HashMap;

/**
 * Scans for wristbands and stores the tapped one as the paired device of the edition given in the
 * extra "version" ("personal" or "professional").
 */
public class PairActivity extends AppCompatActivity {

    /**
     * Keyed by mStrAddress, so a device reported again replaces its entry instead of adding a row.
     * The adapter reads this same map.
     */
    private final HashMap<String, MitacBleDevice> deviceMap = new HashMap<>();
    private PairListAdapter pairListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);

        pairListAdapter = new PairListAdapter(this, deviceMap);
        ListView pairListView = findViewById(R.id.pairListView);
        pairListView.setAdapter(pairListAdapter);
        pairListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                savePairedDevice(pairListAdapter.getItem(position));
                // apply() writes in the background, so finishing right after it does not wait for
                // the preferences to reach disk.
                finish();
            }
        });

        MitacBleManager.startScan(new MitacBleManager.ScanListener() {
            @Override
            public void onDeviceFound(final MitacBleDevice device) {
                // The adapter reads deviceMap while drawing, so the map is changed and the list
                // refreshed only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceMap.put(device.mStrAddress, device);
                        pairListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void savePairedDevice(MitacBleDevice device) {
        // Any value but "professional", including a missing extra, stores to the personal
        // preferences.
        boolean isPro = "professional".equals(getIntent().getStringExtra("version"));
        getSharedPreferences(getString(isPro ? R.string.preference_info_professional : R.string.preference_info_personal), MODE_PRIVATE)
                .edit()
                .putString(getString(isPro ? R.string.info_device_name_professional : R.string.info_device_name_personal), device.mStrName)
                .putString(getString(isPro ? R.string.info_device_address_professional : R.string.info_device_address_personal), device.mStrAddress)
                .apply();
    }
}
