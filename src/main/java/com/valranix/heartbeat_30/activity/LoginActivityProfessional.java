/*
 * Login screen for the professional mode. It checks that both fields are filled, shows a progress
 * dialog and hands the credentials to AuthUtil, which reports back through authUtilsListener. A
 * successful login opens SettingActivityProfessional with mode "realtime". The offline button
 * clears the access token and opens it with mode "offline". Either path cancels the dialog and
 * finishes this activity.
 */
package com.valranix.heartbeat_30.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.util.AuthUtil;

public class LoginActivityProfessional extends AppCompatActivity {

    private static final String TAG = LoginActivityProfessional.class.getSimpleName();

    private AuthUtil authUtil;

    private EditText emailEditText;
    private EditText pwdEditText;
    private Button loginButton;
    private Button offlineModeButton;

    private Dialog progressDialog;
    private TextView progressMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_professional);

        // 初始化
        initComponent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back returns explicitly to MainActivityProfessional and removes this screen, instead of
        // following the normal back stack.
        startActivity(new Intent(this, MainActivityProfessional.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initComponent() {

        // OAuth
        authUtil = new AuthUtil(LoginActivityProfessional.this, "professional", authUtilsListener);

        // dialog
        progressDialog = new Dialog(LoginActivityProfessional.this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog);
        // Back can dismiss the dialog, but touches outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressMsg = progressDialog.findViewById(R.id.id_tv_loadingmsg);

        // EditText
        emailEditText = findViewById(R.id.emailEditText);
        // Prefills the email that AuthUtil holds, so only the password has to be typed again.
        emailEditText.setText(authUtil.getEmail());

        pwdEditText = findViewById(R.id.pwdEditText);

        // Button
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are rejected with a toast before any login call, and the email is
                // checked first.
                if (emailEditText.getText().toString().equals("")) {
                    Toast.makeText(LoginActivityProfessional.this, "Please input your email", Toast.LENGTH_LONG).show();
                } else if (pwdEditText.getText().toString().equals("")) {
                    Toast.makeText(LoginActivityProfessional.this, "Please input your password", Toast.LENGTH_LONG).show();
                } else {
                    // 顯示進度更新
                    showSyncDialog("Log in ...");

                    // 登入
                    authUtil.login(emailEditText.getText().toString(), pwdEditText.getText().toString());
                }
            }
        });

        offlineModeButton = findViewById(R.id.offlineModeButton);
        offlineModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored token before entering offline mode, so no earlier login token
                // is carried into the next screen.
                authUtil.setAccessToken("");
                startActivityByMode("offline");
            }
        });
    }


    AuthUtil.AuthUtilsListener authUtilsListener = new AuthUtil.AuthUtilsListener() {
        @Override
        public void onLoginSuccess() {
            startActivityByMode("realtime");
        }

        @Override
        public void onLoginFailed(final String message) {
            Log.d(TAG, message);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the exact message "internet error" selects the network-problem dialog.
                    // Every other failure message is reported as a wrong email or password.
                    if (message.equals("internet error")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivityProfessional.this);
                        builder.setMessage("未連接網路或伺服器錯誤，請檢查網路連線是否可用或使用離線模式。")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivityProfessional.this);
                        builder.setMessage("帳號或密碼錯誤，請檢查後重試或使用離線模式。")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                    // Closes the progress dialog after the alert is shown, so the user can retry.
                    cancelSyncDialog();
                }
            });
        }
    };

    /**
     * 根據模式開啟下一個 Activity
     *
     * @param mode
     */
    public void startActivityByMode(String mode) {

        // Closes the progress dialog left open by a login.
        cancelSyncDialog();

        Intent intent = new Intent(LoginActivityProfessional.this, SettingActivityProfessional.class);
        // The receiving activity reads the "mode" extra, which is "realtime" after login and
        // "offline" from the offline button.
        intent.putExtra("mode", mode);
        startActivity(intent);
        // Finishing keeps the login screen out of the back stack once the next screen opens.
        finish();
    }

    public void showSyncDialog(String msg) {
        progressMsg.setText(msg);
        progressDialog.show();
    }

    public void cancelSyncDialog() {
        progressDialog.cancel();
    }
}
