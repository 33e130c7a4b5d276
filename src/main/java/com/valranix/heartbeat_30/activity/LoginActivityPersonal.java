/*
 * Logs a user of the personal edition in through AuthUtil, then opens SettingActivityPersonal and
 * closes itself once the server accepts. The email field is filled from the last login's stored
 * email. The login button checks both fields, shows a progress dialog and starts the login, and
 * the result comes back through authUtilsListener. A failure shows one of two messages, chosen by
 * whether AuthUtil reported "internet error".
 */
package com.valranix.heartbeat_30.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.util.AuthUtil;

/**
 * The personal twin of LoginActivityProfessional, without offline mode: MainActivityPersonal
 * needs an access token.
 */
public class LoginActivityPersonal extends AppCompatActivity {

    private static final String TAG = LoginActivityPersonal.class.getSimpleName();

    /**
     * Created in initComponent for the "personal" edition, so it reads and writes the personal
     * OAuth preferences.
     */
    private AuthUtil authUtil;

    private EditText emailEditText;
    private EditText pwdEditText;

    private Dialog progressDialog;
    private TextView progressMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_personal);

        // 初始化
        initComponent();
    }

    private void initComponent() {

        // OAuth
        authUtil = new AuthUtil(LoginActivityPersonal.this, "personal", authUtilsListener);

        // dialog
        progressDialog = new Dialog(LoginActivityPersonal.this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog);
        // Back can close the dialog, but that does not stop the login thread, so a later success
        // still opens SettingActivityPersonal.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressMsg = progressDialog.findViewById(R.id.id_tv_loadingmsg);

        // EditText
        emailEditText = findViewById(R.id.emailEditText);
        // The stored email is kept after logout, so a returning user only types the password; it
        // is "" before any login.
        emailEditText.setText(authUtil.getEmail());

        pwdEditText = findViewById(R.id.pwdEditText);

        // Button
        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty field is refused; a field of spaces goes on to the server.
                if (emailEditText.getText().toString().equals("")) {
                    Toast.makeText(LoginActivityPersonal.this, "Please input your email", Toast.LENGTH_LONG).show();
                } else if (pwdEditText.getText().toString().equals("")) {
                    Toast.makeText(LoginActivityPersonal.this, "Please input your password", Toast.LENGTH_LONG).show();
                } else {
                    // 顯示進度更新
                    progressMsg.setText("Log in ...");
                    progressDialog.show();

                    // 登入
                    authUtil.login(emailEditText.getText().toString(), pwdEditText.getText().toString());
                }
            }
        });
    }

    /**
     * A field initializer runs when the instance is built, so this is set before onCreate passes
     * it to AuthUtil in initComponent.
     */
    AuthUtil.AuthUtilsListener authUtilsListener = new AuthUtil.AuthUtilsListener() {
        @Override
        public void onLoginSuccess() {
            progressDialog.cancel();
            startActivity(new Intent(LoginActivityPersonal.this, SettingActivityPersonal.class));
            // Finishing keeps Back on the settings screen from returning to this form.
            finish();
        }

        @Override
        public void onLoginFailed(final String message) {
            Log.d(TAG, message);
            // AuthUtil already posts its callbacks to the main thread, so runOnUiThread runs this
            // block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only "internet error" means the server could not be reached.
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivityPersonal.this);
                    builder.setMessage(message.equals("internet error")
                            ? "未連接網路或伺服器錯誤，請檢查網路連線是否可用。"
                            : "帳號或密碼錯誤，請檢查後重試。")
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    progressDialog.cancel();
                }
            });
        }
    };
}
