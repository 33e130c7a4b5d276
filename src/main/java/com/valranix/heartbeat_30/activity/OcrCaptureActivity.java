package com.valranix.heartbeat_30.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.valranix.heartbeat_30.R;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ocr.CameraTextSource;

/**
 * Reads the ID card through the camera: a text recognizer runs over the camera's frames until both
 * the ID number (a letter then 9 digits) and the birth date (民國 year, month, day) have been read.
 * They are returned as "ID" and "BIRTH" (e.g. "68/05/12") with CommonStatusCodes.SUCCESS; Back
 * returns without data. The extras "AutoFocus" and "UseFlash" set up the camera.
 */
public class OcrCaptureActivity extends AppCompatActivity {

    private static final Pattern ID_PATTERN = Pattern.compile("\\b[A-Z][0-9]{9}\\b");
    private static final Pattern BIRTH_PATTERN = Pattern.compile("民國\\s*(\\d{1,3})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日");

    private CameraTextSource cameraSource;
    // Found in the frames so far; written only on the camera's thread.
    private String id;
    private String birth;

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
            Matcher birthMatcher = BIRTH_PATTERN.matcher(block);
            if (birthMatcher.find())
                birth = String.format(Locale.US, "%d/%02d/%02d", Integer.parseInt(birthMatcher.group(1)),
                        Integer.parseInt(birthMatcher.group(2)), Integer.parseInt(birthMatcher.group(3)));
        }
        if (id == null || birth == null)
            return;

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
