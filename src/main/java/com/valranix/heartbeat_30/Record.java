package com.valranix.heartbeat_30;

import java.util.Date;

/**
 * One ECG recording as the records list keeps it. resultFilename names its file in
 * Const.backupPath (and, until it is uploaded, in Const.uploadPath).
 */
public class Record {
    public Date startTime;
    public String note = "";
    public boolean isNoteNeedUpdate;
    public boolean isUploaded;
    public String idNumber;
    public int meanHR;
    public String resultFilename;
}
