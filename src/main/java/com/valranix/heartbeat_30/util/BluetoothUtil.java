package com.valranix.heartbeat_30.util;

import android.content.Context;

import com.mitac.ble.ECGRawInfo;
import com.mitac.ble.MitacBleConnection;
import com.mitac.ble.MitacBleManager;

/**
 * Syncs the recordings of a paired wristband on a background thread; the listener is called from
 * that thread.
 */
public class BluetoothUtil {
    public interface BluetoothUtilListener {
        void onConnect();
        void onSyncBegin(int totalCount);
        void onSyncProgress(int downloadedCount, int totalCount, int bpm, ECGRawInfo ecgRawInfo);
        void onSyncFinish(int syncedCount, int totalCount);
        void onError(Error error);
        void onDisconnect();
    }

    private final BluetoothUtilListener listener;
    private volatile boolean busy = false;
    private volatile MitacBleConnection connection;

    public BluetoothUtil(Context context, BluetoothUtilListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a sync with the wristband at address. Returns false when a sync is already running.
     */
    public synchronized boolean sync(String name, final String address) {
        if (busy) return false;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int synced = 0, total = 0;
                Error failure = null;
                try {
                    MitacBleConnection current = MitacBleManager.connect(address);
                    connection = current;
                    listener.onConnect();
                    total = current.getRecordCount();
                    listener.onSyncBegin(total);
                    while (synced < total) {
                        ECGRawInfo info = current.readRecord();
                        synced++;
                        listener.onSyncProgress(synced, total, info.meanHR, info);
                    }
                } catch (Error error) {
                    failure = error;
                } finally {
                    disconnect();
                    busy = false;
                }
                // Reported once the wristband is let go, so the screen can start the next sync.
                if (failure != null)
                    listener.onError(failure);
                else
                    listener.onSyncFinish(synced, total);
            }
        }).start();
        return true;
    }

    public boolean isBusy() {
        return busy;
    }

    public void disconnect() {
        MitacBleConnection current = connection;
        connection = null;
        if (current == null) return;
        current.disconnect();
        listener.onDisconnect();
    }
}
