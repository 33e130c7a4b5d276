package com.mitac.ble;

import java.util.ArrayList;

/**
 * A stand-in for the wristband SDK's MitacBleDevice: a wristband found by a scan. Its recordings
 * come from the file MitacBleManager reads.
 */
public class MitacBleDevice {
    public String mStrName;
    public String mStrAddress;
    final ArrayList<ECGRawInfo> records = new ArrayList<>();

    MitacBleDevice(String name, String address) {
        mStrName = name;
        mStrAddress = address;
    }
}
