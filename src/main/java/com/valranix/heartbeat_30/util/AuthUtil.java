/*
 * Keeps one edition's OAuth login and talks to the server for it. login sends the password grant
 * and, on success, stores the email, the access and refresh tokens and an expiry time.
 * checkAccessTokenExpire renews the token with the refresh token when little time is left, then
 * fetches the department again; logout clears all of the login but the email. Every network call
 * goes through request, which adds any stored access token as a Bearer header, so a token saved by
 * one call is sent by the next.
 */
package com.valranix.heartbeat_30.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.valranix.general.util.APIErrorHandler;
import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.activity.LoginActivityPersonal;
import com.valranix.heartbeat_30.activity.LoginActivityProfessional;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * OAuth login of one edition ("personal" or "professional") against the server at
 * R.string.server_url. The login is kept in that edition's SharedPreferences. Network calls run
 * on their own thread; listener and callback methods are called on the main thread.
 */
public class AuthUtil {

    public interface AuthUtilsListener {
        void onLoginSuccess();

        /**
         * @param message "internet error" when the server can't be reached, else the server's refusal
         */
        void onLoginFailed(String message);
    }

    public interface VerifyAccountCallback {
        void onResult(boolean isCorrect);

        void onError(String errorMessage);
    }

    private static final String KEY_EMAIL = "email";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRE_TIME = "expire_time";
    private static final String KEY_DEPARTMENT = "department";
    // A token with less than this left is renewed
    private static final long RENEW_MARGIN = 5 * 60 * 1000;

    private final Context context;
    private final boolean isProfessional;
    private final AuthUtilsListener listener;
    private final SharedPreferences pref;
    private final String serverUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Any version other than "professional" selects the personal preference file and login screen.
     */
    public AuthUtil(Context context, String version, AuthUtilsListener listener) {
        this.context = context;
        this.isProfessional = version.equals("professional");
        this.listener = listener;
        this.pref = context.getSharedPreferences(context.getString(isProfessional
                ? R.string.preference_oauth_professional : R.string.preference_oauth_personal), Context.MODE_PRIVATE);
        this.serverUrl = context.getString(R.string.server_url);
    }

    /** The email of the last login, kept after logout to fill in the login screen. */
    public String getEmail() {
        return pref.getString(KEY_EMAIL, "");
    }

    public void setAccessToken(String token) {
        pref.edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }

    public String getAccessToken() {
        return pref.getString(KEY_ACCESS_TOKEN, "");
    }

    public String getDepartment() {
        return pref.getString(KEY_DEPARTMENT, "");
    }

    /** The email of the account logged in now, "" when none. */
    public String getCurrentAccount() {
        // Keyed on the token rather than the email, because logout keeps the email.
        return getAccessToken().equals("") ? "" : getEmail();
    }

    public void login(final String email, final String password) {
        new Thread(() -> {
            try {
                // request returns the body of error responses too, so a refusal is parsed here as
                // JSON and its "message" passed on. A body that is not JSON ends in the
                // JSONException branch.
                JSONObject json = new JSONObject(request("oauth/token",
                        form("grant_type", "password", "username", email, "password", password)));
                if (json.has(KEY_ACCESS_TOKEN)) {
                    // The email is stored before saveToken. If the reply lacks refresh_token or
                    // expires_in, saveToken throws and the listener gets the exception's message,
                    // while the email stays stored and the token is unchanged.
                    pref.edit().putString(KEY_EMAIL, email).apply();
                    saveToken(json);
                    mainHandler.post(listener::onLoginSuccess);
                } else {
                    final String message = json.optString("message");
                    mainHandler.post(() -> listener.onLoginFailed(message));
                }
            } catch (IOException e) {
                mainHandler.post(() -> listener.onLoginFailed("internet error"));
            } catch (JSONException e) {
                mainHandler.post(() -> listener.onLoginFailed(e.getMessage()));
            }
        }).start();
    }

    /**
     * Renews an expired or expiring access token with the refresh token, then refreshes the
     * department. Does nothing without a login.
     *
     * @param callback unused; both callers pass null
     */
    public void checkAccessTokenExpire(Object callback) {
        // Checked before a thread starts, so with no login nothing is sent.
        if (getAccessToken().equals("")) return;
        new Thread(() -> {
            // A missing expiry reads as 0, which always counts as expiring. Example: expires_in
            // 3600 saved at time t stores t + 3,600,000; renewal starts once fewer than 300,000 ms
            // remain, i.e. from 55 minutes after login.
            if (pref.getLong(KEY_EXPIRE_TIME, 0) - System.currentTimeMillis() < RENEW_MARGIN) {
                try {
                    JSONObject json = new JSONObject(request("oauth/token", form("grant_type",
                            "refresh_token", "refresh_token", pref.getString(KEY_REFRESH_TOKEN, ""))));
                    // A failed renewal returns before the department request, so the department
                    // keeps its last value.
                    if (!json.has(KEY_ACCESS_TOKEN)) {
                        handleError(APIErrorHandler.Error.RenewTokenFailed);
                        return;
                    }
                    saveToken(json);
                } catch (IOException e) {
                    handleError(APIErrorHandler.Error.RenewTokenNetworkError);
                    return;
                } catch (JSONException e) {
                    handleError(APIErrorHandler.Error.RenewTokenParseError);
                    return;
                }
            }
            // Runs also when no renewal was needed; request sends it as a GET with the current
            // token.
            try {
                String department = new JSONObject(request("api/department", null)).getString(KEY_DEPARTMENT);
                pref.edit().putString(KEY_DEPARTMENT, department).apply();
            } catch (IOException e) {
                handleError(APIErrorHandler.Error.GetDepartmentNetworkError);
            } catch (JSONException e) {
                handleError(APIErrorHandler.Error.GetDepartmentParseError);
            }
        }).start();
    }

    /** Clears the login and opens this edition's login screen. */
    public void logout() {
        // The email stays for the login screen to fill in, and getCurrentAccount returns "" once
        // the token is gone.
        pref.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_EXPIRE_TIME)
                .remove(KEY_DEPARTMENT).apply();
        Intent intent = new Intent(context, isProfessional ? LoginActivityProfessional.class : LoginActivityPersonal.class);
        // An Activity is replaced by the login screen. Any other Context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity, and CLEAR_TASK drops the screens left under
        // it.
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).finish();
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /** Asks the server whether password is the password of account. */
    public void verifyAccount(final String account, final String password, final VerifyAccountCallback callback) {
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject(request("api/verify", form("email", account, "password", password)));
                // A reply without "result" counts as an error and its "message" goes to onError; a
                // "result" that is not boolean throws JSONException.
                if (json.has("result")) {
                    final boolean isCorrect = json.getBoolean("result");
                    mainHandler.post(() -> callback.onResult(isCorrect));
                } else {
                    final String message = json.optString("message");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (IOException e) {
                mainHandler.post(() -> callback.onError("網路錯誤，請稍後再試"));
            } catch (JSONException e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    private void saveToken(JSONObject json) throws JSONException {
        pref.edit().putString(KEY_ACCESS_TOKEN, json.getString(KEY_ACCESS_TOKEN))
                .putString(KEY_REFRESH_TOKEN, json.getString(KEY_REFRESH_TOKEN))
                .putLong(KEY_EXPIRE_TIME, System.currentTimeMillis() + json.getLong("expires_in") * 1000)
                .apply();
    }

    private void handleError(final APIErrorHandler.Error error) {
        // APIErrorHandler is called on the main thread, not on the network thread that found the
        // error.
        mainHandler.post(() -> APIErrorHandler.handleAPIError(error));
    }

    /**
     * Takes alternating keys and values and needs an even count of arguments, or it reads past the
     * array's end. Only values are URL-encoded, so form("email", "a b") gives "email=a+b". The
     * IOException comes from URLEncoder's charset-name overload.
     */
    private static String form(String... keysAndValues) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) sb.append('&');
            sb.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /** POSTs the form (GET when null) with the access token, and returns the response body. */
    private String request(String path, String form) throws IOException {
        // path is appended with no separator, so R.string.server_url must end with "/" for
        // "oauth/token" to land under it.
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Accept", "application/json");
        // Any stored token is sent on every call, including login and refresh requests.
        if (!getAccessToken().equals("")) {
            conn.setRequestProperty("Authorization", "Bearer " + getAccessToken());
        }
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // A status of 400 or above reads the error stream, which can be null. The null check then
        // yields an empty body, which callers fail to parse as JSON; try-with-resources does not
        // close a null resource.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            return body.toString("UTF-8");
        } finally {
            // In finally, so the connection is dropped even when reading throws.
            conn.disconnect();
        }
    }
}
