package com.mitac.ble;

import java.util.Date;

/**
 * A stand-in for the wristband SDK's ECGRawInfo: one recording handed over by the wristband
 * (see MitacBleManager for where the recordings come from).
 */
public class ECGRawInfo {
    /** When the recording started. */
    public Date startTime;
    /** The ECG samples as the wristband recorded them. */
    public int[] samples;
    /** The mean heart rate (bpm) the wristband reports for this recording. */
    public int meanHR;
}
