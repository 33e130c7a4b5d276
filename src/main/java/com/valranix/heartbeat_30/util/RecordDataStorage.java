/*
 * Stores the record list of one edition as a single JSON string under the key "records", in a
 * SharedPreferences file named after the edition. Every query reads and parses the whole list.
 * Every change reads the list, edits it and saves all of it back. UploadUtil uses getList and
 * saveList in this way to set the upload and note flags.
 */
package com.valranix.heartbeat_30.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valranix.general.util.DateDeserializer;
import com.valranix.heartbeat_30.Record;

import java.util.ArrayList;
import java.util.Date;

/**
 * The records of one edition ("personal" or "professional"), kept as JSON in that edition's own
 * SharedPreferences file.
 */
public class RecordDataStorage {

    private static final String KEY_RECORDS = "records";

    // Dates are written with a 24-hour clock and no AM/PM marker, the form DateDeserializer's
    // fallback pattern reads back.
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .setDateFormat("MMM dd, yyyy HH:mm:ss")
            .create();
    private final SharedPreferences sharedPref;

    public RecordDataStorage(Context context, String version) {
        // The version string is used as given, so "personal" uses the file record_personal, and
        // each distinct string gets a file of its own.
        sharedPref = context.getSharedPreferences("record_" + version, Context.MODE_PRIVATE);
    }

    public ArrayList<Record> getList() {
        // A missing key falls back to "[]", so an empty or cleared store gives an empty list, not
        // null.
        return gson.fromJson(sharedPref.getString(KEY_RECORDS, "[]"), new TypeToken<ArrayList<Record>>() {
        }.getType());
    }

    public void saveList(ArrayList<Record> list) {
        // commit writes to disk before it returns, unlike the apply that VersionUtil uses.
        sharedPref.edit().putString(KEY_RECORDS, gson.toJson(list)).commit();
    }

    public void clearList() {
        // After the key is removed, getList goes back to the "[]" default and returns an empty
        // list.
        sharedPref.edit().remove(KEY_RECORDS).commit();
    }

    public void addRecord(Record record) {
        // The whole stored list is read, appended to and written back, so the new record goes at
        // the end.
        ArrayList<Record> list = getList();
        list.add(record);
        saveList(list);
    }

    public int getNotUploadedCount() {
        int count = 0;
        // Counts the records whose isUploaded is false; for example, three records with one
        // uploaded give 2.
        for (Record record : getList())
            if (!record.isUploaded) count++;
        return count;
    }

    public boolean hasNotUploadedFile() {
        return getNotUploadedCount() > 0;
    }

    public boolean hasNoteNeedUpdateRecord() {
        // Returns as soon as the first record that still needs its note sent is found.
        for (Record record : getList())
            if (record.isNoteNeedUpdate) return true;
        return false;
    }
}
