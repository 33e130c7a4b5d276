/*
 * Sends recordings and notes with HTTP PUT, each call on a new thread, and reports progress
 * through the two listener interfaces. uploadFiles reads each file in a folder and sends its
 * bytes. On a 2xx answer it marks the matching stored record uploaded and deletes the file.
 * updateNote sends the note text of each flagged record and clears its flag, both on the object
 * and in storage. Both go through put, which builds the URL from server_url plus "api/records/",
 * and through updateStoredRecord, which opens the store of the edition that VersionUtil reports.
 * busy is true from the call until the worker loop ends.
 */
package com.valranix.heartbeat_30.util;

import android.content.Context;
import android.util.Log;

import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.Record;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends recording files and symptom notes to the server (PUT api/records/{file} and
 * api/records/{file}/note) on a background thread; the listeners are called from that thread.
 */
public class UploadUtil {
    public interface UploadUtilListener {
        /**
         * uploadedCount counts the successes so far, uploadTotalCount counts every file listed,
         * and responseCode is the answer for the file just tried; for example, (1, 3, 500) after
         * two files means one succeeded.
         */
        void onUploadProgress(int uploadedCount, int uploadTotalCount, int responseCode);
        void onUploadFinish(int uploadedCount, int uploadTotalCount);
        void onError();
    }

    public interface UpdateNoteListener {
        void onUpdateProgress(int updatedCount, int updateTotalCount);
        void onUpdateFinish(int updatedCount, int updateTotalCount);
        void onError();
    }

    private static final String TAG = UploadUtil.class.getSimpleName();

    private final Context context;
    private final UploadUtilListener listener;
    private final UpdateNoteListener noteListener;
    private final String recordsUrl;
    /**
     * volatile, so isBusy called on another thread sees the value the worker thread writes.
     */
    private volatile boolean busy = false;

    public UploadUtil(Context context, UploadUtilListener listener) {
        this(context, listener, null);
    }

    public UploadUtil(Context context, UploadUtilListener listener, UpdateNoteListener noteListener) {
        this.context = context;
        this.listener = listener;
        this.noteListener = noteListener;
        // server_url is joined with no separator, so its value needs a trailing slash for the path
        // to come out as .../api/records/.
        recordsUrl = context.getString(R.string.server_url) + "api/records/";
    }

    /**
     * Uploads every file in folder; an uploaded file is marked in its record and leaves the folder.
     */
    public void uploadFiles(final String token, final String folder) {
        // Set before the thread starts, so isBusy is already true when this method returns.
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // listFiles returns null for a missing folder or one that is not a directory; that
                // case counts as empty and ends in onUploadFinish(0, 0).
                File[] files = new File(folder).listFiles();
                if (files == null) files = new File[0];
                // Sorting by path sends the files in name order.
                Arrays.sort(files);
                int uploaded = 0;
                for (File file : files) {
                    try {
                        // Each file is read whole into memory, sized by its length at this moment.
                        byte[] body = new byte[(int) file.length()];
                        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                            in.readFully(body);
                        }
                        // The empty suffix sends the bytes to api/records/{file}.
                        int responseCode = put(file.getName(), "", token, body);
                        // Any 2xx passes; for example, 204 / 100 = 2. Other codes leave the file
                        // in the folder and its record unmarked, so a later call sends it again.
                        if (responseCode / 100 == 2) {
                            updateStoredRecord(file.getName(), false);
                            // The file is deleted only after its stored record is marked uploaded.
                            file.delete();
                            uploaded++;
                        }
                        // Called for every file that got an answer, whatever the code. Read or
                        // network failures go to onError instead, and the loop moves on to the
                        // next file.
                        listener.onUploadProgress(uploaded, files.length, responseCode);
                    } catch (IOException e) {
                        Log.e(TAG, "Uploading " + file.getName() + " failed", e);
                        listener.onError();
                    }
                }
                // Cleared before onUploadFinish, so the listener may start another upload from the
                // callback.
                busy = false;
                listener.onUploadFinish(uploaded, files.length);
            }
        }).start();
    }

    /**
     * Sends the note of every record in records that waits for it and clears its flag.
     */
    public void updateNote(final List<Record> records, final String token) {
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only records flagged at the start are sent, and their count is the total
                // reported to the listener.
                ArrayList<Record> pending = new ArrayList<>();
                for (Record record : records)
                    if (record.isNoteNeedUpdate) pending.add(record);
                int updated = 0;
                for (Record record : pending) {
                    try {
                        // The note is sent as UTF-8 bytes to api/records/{file}/note.
                        int responseCode = put(record.resultFilename, "/note", token, record.note.getBytes(StandardCharsets.UTF_8));
                        if (responseCode / 100 == 2) {
                            // Clearing the flag on the caller's object as well keeps a list the
                            // caller holds in step with the store.
                            record.isNoteNeedUpdate = false;
                            updateStoredRecord(record.resultFilename, true);
                            updated++;
                        }
                        noteListener.onUpdateProgress(updated, pending.size());
                    } catch (IOException e) {
                        Log.e(TAG, "Updating the note of " + record.resultFilename + " failed", e);
                        noteListener.onError();
                    }
                }
                busy = false;
                noteListener.onUpdateFinish(updated, pending.size());
            }
        }).start();
    }

    public boolean isBusy() {
        return busy;
    }

    private int put(String filename, String suffix, String token, byte[] body) throws IOException {
        // The filename is URL-encoded, so characters such as spaces cannot break the path; a space
        // becomes "+".
        URL url = new URL(recordsUrl + URLEncoder.encode(filename, "UTF-8") + suffix);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Fixed-length streaming sends a Content-Length equal to body.length and writes the
            // body without buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode returns error statuses as numbers, so only transport failures throw
            // to the caller.
            return connection.getResponseCode();
        } finally {
            // disconnect runs in finally, so a failed write still releases the connection.
            connection.disconnect();
        }
    }

    /**
     * Marks the stored record of filename as uploaded, or its note as sent, in the edition in use.
     */
    private synchronized void updateStoredRecord(String filename, boolean noteSent) {
        // The edition is read on each call, so the flag goes to the store of the edition that is
        // set now.
        String version = new VersionUtil(context).isProVersion() ? "professional" : "personal";
        RecordDataStorage storage = new RecordDataStorage(context, version);
        ArrayList<Record> list = storage.getList();
        // Every record with that filename is updated, not only the first. synchronized keeps the
        // read-edit-save steps of one UploadUtil from interleaving.
        for (Record record : list) {
            if (!filename.equals(record.resultFilename)) continue;
            if (noteSent) record.isNoteNeedUpdate = false;
            else record.isUploaded = true;
        }
        storage.saveList(list);
    }
}
