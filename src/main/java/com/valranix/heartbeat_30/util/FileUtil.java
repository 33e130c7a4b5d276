/*
 * Writes each wristband recording as a text file in two folders and adds it to RecordDataStorage.
 * It also reads the samples back for display and checks whether a folder holds only flat
 * recordings. Both public processFile overloads go through saveRecording and differ only in the
 * destination folders and the extra header fields. Reading skips the header up to its empty line
 * and parses each later line as one sample.
 */
package com.valranix.heartbeat_30.util;

import android.util.Log;

import com.mitac.ble.ECGRawInfo;
import com.valranix.heartbeat_30.Const;
import com.valranix.heartbeat_30.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Recording files: a header of "key=value" lines (device, patient fields, start time, mean heart
 * rate), an empty line, then one ECG sample a line at SAMPLE_RATE samples a second.
 */
public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();
    /**
     * Turns seconds into sample counts, so readFile(name, 10) reads at most 2500 samples.
     */
    private static final int SAMPLE_RATE = 250;

    public static void createFolders(String... paths) {
        // mkdirs leaves existing folders alone. Its result is not checked, so a folder that could
        // not be made shows up only when writing fails.
        for (String path : paths)
            new File(path).mkdirs();
    }

    /**
     * Personal edition: the file goes to Const.backupPath and, queued for upload, Const.uploadPath.
     */
    public static void processFile(String deviceName, ECGRawInfo info, RecordDataStorage storage, String id,
                                   String birth, String name, String sex, String priority, String period) {
        // Adds priority and period to the header after birth, name and sex.
        saveRecording(deviceName, info, Const.backupPath, Const.uploadPath, storage, id,
                "birth=" + birth, "name=" + name, "sex=" + sex, "priority=" + priority, "period=" + period);
    }

    public static void processFile(String deviceName, ECGRawInfo info, String backupPath, String uploadPath,
                                   RecordDataStorage storage, String id, String birth, String name, String sex) {
        saveRecording(deviceName, info, backupPath, uploadPath, storage, id,
                "birth=" + birth, "name=" + name, "sex=" + sex);
    }

    private static void saveRecording(String deviceName, ECGRawInfo info, String backupPath, String uploadPath,
                                      RecordDataStorage storage, String id, String... fields) {
        // Named device_yyyyMMddHHmmss.txt from the recording's start. Two recordings from one
        // device in the same second therefore share a name, and the later one overwrites the
        // earlier.
        String filename = deviceName + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(info.startTime) + ".txt";
        StringBuilder text = new StringBuilder("device=" + deviceName + "\nid=" + id + "\n");
        for (String field : fields)
            text.append(field).append('\n');
        text.append("start=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(info.startTime))
                .append("\nmeanHR=").append(info.meanHR).append("\n\n");
        for (int sample : info.samples)
            text.append(sample).append('\n');
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // The backup copy is written first. If either write fails, no Record is added, but a
            // backup written before the failure stays on disk.
            write(new File(backupPath, filename), bytes);
            write(new File(uploadPath, filename), bytes);
        } catch (IOException e) {
            Log.e(TAG, "Writing " + filename + " failed", e);
            return;
        }

        Record record = new Record();
        record.startTime = info.startTime;
        record.idNumber = id;
        record.meanHR = info.meanHR;
        record.resultFilename = filename;
        storage.addRecord(record);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * The first seconds of the recording filename in Const.backupPath, or null when it cannot be
     * read or holds no samples.
     */
    public static ArrayList<Float> readFile(String filename, int seconds) {
        // seconds * SAMPLE_RATE caps the count. An empty list becomes null, just as a read failure
        // does.
        ArrayList<Float> samples = readSamples(new File(Const.backupPath, filename), seconds * SAMPLE_RATE);
        return samples == null || samples.isEmpty() ? null : samples;
    }

    /**
     * True when folder holds recordings and every sample in all of them is zero.
     */
    public static boolean isAllZeroFiles(String folder) {
        File[] files = new File(folder).listFiles();
        // listFiles gives null for a missing folder or a path that is not a directory; both cases
        // and an empty folder give false.
        if (files == null || files.length == 0) return false;
        for (File file : files) {
            // Integer.MAX_VALUE reads every sample. A file with a header but no samples adds
            // nothing and leaves the result true.
            ArrayList<Float> samples = readSamples(file, Integer.MAX_VALUE);
            if (samples == null) return false;
            for (float sample : samples)
                if (sample != 0) return false;
        }
        return true;
    }

    private static ArrayList<Float> readSamples(File file, int maxCount) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            // skip the header, which ends at the first empty line
            while (line != null && !line.isEmpty())
                line = reader.readLine();
            ArrayList<Float> samples = new ArrayList<>();
            // The size check comes first, so no line past maxCount is read. Any later line that is
            // empty or not a number raises NumberFormatException, and the whole read returns null.
            while (samples.size() < maxCount && (line = reader.readLine()) != null)
                samples.add(Float.parseFloat(line));
            return samples;
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "Reading " + file + " failed", e);
            return null;
        }
    }
}
