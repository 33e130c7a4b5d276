package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * A stand-in for the Android-PickerView library's listener: called with the date the user chose.
 */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
