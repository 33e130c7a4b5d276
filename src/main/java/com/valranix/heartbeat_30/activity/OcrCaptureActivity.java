package com.valranix.heartbeat_30.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.valranix.heartbeat_30.R;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ocr.CameraTextSource;

/**
 * Reads the ID card through the camera: a text recognizer runs over the camera's frames until the
 * ID number (a letter then 9 digits) and both 民國 dates of the card front (year, month, day) have
 * been read. The earlier date is the birth date, the later one the issue date. ID and birth date
 * are returned as "ID" and "BIRTH" (e.g. "68/05/12") with CommonStatusCodes.SUCCESS; Back
 * returns without data. The extras "AutoFocus" and "UseFlash" set up the camera.
 */
public class OcrCaptureActivity extends AppCompatActivity {

    private static final Pattern ID_PATTERN = Pattern.compile("\\b[A-Z][0-9]{9}\\b");
    private static final Pattern DATE_PATTERN = Pattern.compile("民國\\s*(\\d{1,3})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日");

    private CameraTextSource cameraSource;
    // Found in the frames so far; written only on the camera's thread.
    private String id;
    private final TreeSet<Integer> dates = new TreeSet<>(); // as yyyMMdd

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_capture);

        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        cameraSource = new CameraTextSource(autoFocus, useFlash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraSource.start(new CameraTextSource.Listener() {
            @Override
            public void onFrameText(List<String> blocks) {
                detectText(blocks);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraSource.stop();
    }

    private void detectText(List<String> blocks) {
        for (String block : blocks) {
            Matcher idMatcher = ID_PATTERN.matcher(block);
            if (idMatcher.find())
                id = idMatcher.group();
            Matcher dateMatcher = DATE_PATTERN.matcher(block);
            while (dateMatcher.find())
                dates.add(Integer.parseInt(dateMatcher.group(1)) * 10000
                        + Integer.parseInt(dateMatcher.group(2)) * 100 + Integer.parseInt(dateMatcher.group(3)));
        }
        if (id == null || dates.size() < 2)
            return;
        int first = dates.first();
        String birth = String.format(Locale.US, "%d/%02d/%02d", first / 10000, first / 100 % 100, first % 100);

        cameraSource.stop();
        final Intent data = new Intent();
        data.putExtra("ID", id);
        data.putExtra("BIRTH", birth);
        runOnUiThread(new Runnable() {
            public void run() {
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        });
    }
}
