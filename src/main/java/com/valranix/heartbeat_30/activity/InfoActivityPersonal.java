/*
 * Shows the patient's stored personal information, read from a private SharedPreferences file
 * whose name is a string resource. Fields are reloaded on every onResume, so values saved
 * elsewhere appear when the screen returns. Any missing key shows as an empty string. The contact
 * line comes from the department reported by an AuthUtil created for "personal", mapped through a
 * fixed table.
 */
package com.valranix.heartbeat_30.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.util.AuthUtil;

public class InfoActivityPersonal extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_personal);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 初始化
        initComponent();
    }

    private void initComponent() {

        // Read personal information from sharedpreferences
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_info_personal), MODE_PRIVATE);

        // 病患姓名
        TextView nameTextView = findViewById(R.id.nameTextView);
        nameTextView.setText(sharedPref.getString(
                this.getString(R.string.info_patient_name_personal), ""));

        // 病患身分證字號
        TextView idTextView = findViewById(R.id.idTextView);
        idTextView.setText(sharedPref.getString(
                this.getString(R.string.info_patient_id_personal), ""));

        // 出生年月日
        TextView birthTextView = findViewById(R.id.birthTextView);
        birthTextView.setText(sharedPref.getString(
                this.getString(R.string.info_patient_birth_personal), ""));

        // 性別
        TextView sexTextView = findViewById(R.id.sexTextView);
        sexTextView.setText(sharedPref.getString(
                this.getString(R.string.info_patient_sex_personal), ""));

        // 通訊地址
        TextView addressTextView = findViewById(R.id.addressTextView);
        addressTextView.setText(sharedPref.getString(
                this.getString(R.string.info_patient_address_personal), ""));

        // 紀錄器類型
        TextView deviceTextView = findViewById(R.id.deviceTextView);
        deviceTextView.setText(sharedPref.getString(
                this.getString(R.string.info_device_name_personal), ""));

        // 監控時間
        TextView periodTextView = findViewById(R.id.periodTextView);
        periodTextView.setText(sharedPref.getString(
                this.getString(R.string.info_monitor_period_personal), ""));

        // 優先
        String priority = sharedPref.getString(
                this.getString(R.string.info_patient_priority_personal), "");

        TextView priorityTextView = findViewById(R.id.priorityTextView);
        // Only the stored value "1" shows 是; any other value, including a missing key read as "",
        // shows 否.
        priorityTextView.setText((priority.equals("1") ? "是" : "否"));

        // 聯絡單位與電話
        AuthUtil authUtil = new AuthUtil(InfoActivityPersonal.this, "personal", null);
        // The department must be non-null, since a switch on a null String throws
        // NullPointerException.
        Pair<String, String> contactPair = getContact(authUtil.getDepartment());

        TextView contactPhoneTextView = findViewById(R.id.contactPhoneTextView);
        contactPhoneTextView.setText(String.format("電話: %s", contactPair.second));

        TextView contactDepartmentTextView = findViewById(R.id.contactDepartmentTextView);
        contactDepartmentTextView.setText(String.format("單位: %s", contactPair.first));

        // APP 版本編號
        TextView appVersionTextView = findViewById(R.id.appVersionTextView);
        // The version text is built from fixed literals, not from package metadata.
        appVersionTextView.setText(String.format("版本: %s (%s) - %s", "1.0", 1, "230225_100328"));
    }

    /**
     * 取得醫院相關連絡資訊
     *
     * @param department : String 醫院名
     * @return Pair { name, phone }
     */
    private Pair<String, String> getContact(String department) {
        // Only "TMUH" has a contact. Every other department yields empty strings, so the labels
        // show just "電話: " and "單位: ".
        switch (department) {
            case "TMUH":
                return new Pair<>("示範單位", "00-00000000");
            default:
                return new Pair<>("", "");
        }
    }
}
