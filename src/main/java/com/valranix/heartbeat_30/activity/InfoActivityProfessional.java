/*
 * Shows the subset of patient information stored for the professional mode: name, address and
 * device, read from a separate SharedPreferences file named by a string resource. The fields are
 * reloaded on every onResume, and missing keys display as empty text. The version line is fixed
 * literal text.
 */
package com.valranix.heartbeat_30.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valranix.heartbeat_30.R;

public class InfoActivityProfessional extends AppCompatActivity {

    private static final String TAG = InfoActivityProfessional.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_professional);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 初始化
        initComponent();
    }

    /**
     * Uses the professional preference file and keys, not the personal ones, so the two screens
     * read separately stored values.
     */
    private void initComponent() {

        // Read professional information from sharedpreferences
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_info_professional), MODE_PRIVATE);

        // 病患姓名
        TextView nameTextView = findViewById(R.id.nameTextView);
        nameTextView.setText(sharedPref.getString(
                this.getString(R.string.info_patient_name_professional), ""));

        // 通訊地址
        TextView addressTextView = findViewById(R.id.addressTextView);
        addressTextView.setText(sharedPref.getString(
                this.getString(R.string.info_patient_address_professional), ""));

        // 紀錄器類型
        TextView deviceTextView = findViewById(R.id.deviceTextView);
        deviceTextView.setText(sharedPref.getString(
                this.getString(R.string.info_device_name_professional), ""));

        // APP 版本編號
        TextView appVersionTextView = findViewById(R.id.appVersionTextView);
        appVersionTextView.setText(String.format("版本: %s (%s) - %s", "1.0", 1, "230225_100328"));
    }
}
