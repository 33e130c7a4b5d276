package com.valranix.heartbeat_30.util;

import android.util.Log;

import com.valranix.heartbeat_30.Const;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the device's log in a dated file under Const.logcatDirectory by starting logcat once per
 * process. Where logcat cannot be started, that is logged and the app goes on without it.
 */
public class LogcatUtil {

    private static final String TAG = LogcatUtil.class.getSimpleName();
    private static boolean started = false;

    public static synchronized void start() {
        if (started)
            return;
        started = true;

        File directory = new File(Const.logcatDirectory);
        directory.mkdirs();
        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
        File file = new File(directory, filename);
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-f", file.getAbsolutePath()});
            Log.i(TAG, "logcat writes to " + file);
        } catch (IOException e) {
            Log.e(TAG, "logcat not started for " + file + ": " + e.getMessage());
        }
    }
}
