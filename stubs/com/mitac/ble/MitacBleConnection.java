package com.mitac.ble;

/**
 * A stand-in for the wristband SDK's connection to one wristband: counts its recordings and hands
 * them over one by one (see MitacBleManager).
 */
public class MitacBleConnection {
    private volatile MitacBleDevice device;

    MitacBleConnection(MitacBleDevice device) {
        this.device = device;
    }

    public int getRecordCount() {
        synchronized (MitacBleManager.class) {
            return connected().records.size();
        }
    }

    /** Hands over the wristband's oldest recording, which then leaves the wristband. */
    public ECGRawInfo readRecord() {
        synchronized (MitacBleManager.class) {
            return connected().records.remove(0);
        }
    }

    public void disconnect() {
        device = null;
    }

    private MitacBleDevice connected() {
        if (device == null)
            throw new Error("手環連線已中斷");
        return device;
    }
}
