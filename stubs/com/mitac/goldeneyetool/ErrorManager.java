package com.mitac.goldeneyetool;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A stand-in for the wristband SDK's ErrorManager: shows an error the SDK reported to the user.
 */
public class ErrorManager {
    public ErrorManager(Context context, Error error) {
        new AlertDialog.Builder(context)
                .setTitle("手環錯誤")
                .setMessage(error.getMessage())
                .setPositiveButton("OK", null)
                .show();
    }
}
