/*
 * Builds the app's storage paths once, when the class is first used. It uses the external app
 * files directory while external storage is mounted, and the internal files directory otherwise.
 * Every path ends in a slash, so callers append file names directly.
 */
package com.valranix.heartbeat_30;

import android.os.Environment;

import com.valranix.general.Application;

import java.io.File;

public class Const {

    /**
     * Evaluated once at class load, so Application.getAppContext() must already return a context
     * by then, and the choice of directory is not revisited later.
     */
    public static File appDirectory = Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED) ? Application.getAppContext().getExternalFilesDir(null) : Application.getAppContext().getFilesDir();

    public static String rawDataPath = Const.appDirectory + "/RAWDATA/";
    public static String recordPath = Const.appDirectory + "/RECORD/";
    public static String uploadPath = Const.appDirectory + "/UPLOAD/";
    public static String backupPath = Const.appDirectory + "/BACKUP/";
    public static String logcatDirectory = Const.appDirectory + "/LOGCAT/";
    public static String activityDirectory = Const.appDirectory + "/ACTIVITY/";
    public static String sleepDirectory = Const.appDirectory + "/SLEEP/";
}
