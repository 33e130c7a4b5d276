/*
 * Maps each kind of API failure to a reaction the user can see. A failed token renewal logs the
 * user out and asks them to sign in again. Network and parse failures, for either the department
 * lookup or token renewal, only show a long toast with the reason.
 */
package com.valranix.general.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valranix.general.Application;
import com.valranix.heartbeat_30.util.AuthUtil;
import com.valranix.heartbeat_30.util.VersionUtil;

/**
 * 此類別統一處理API錯誤。
 * 使用定義在此類別的 Error 類型做為參數呼叫 handleAPIError() 並指定有關的 Error 類型，
 * 即可呼叫有關的錯誤處理方式。
 */
public class APIErrorHandler {
    public enum Error {
        GetDepartmentNetworkError,
        GetDepartmentParseError,
        RenewTokenFailed,
        RenewTokenNetworkError,
        RenewTokenParseError
    }

    public static void handleAPIError(Error error) {
        switch (error) {
            case RenewTokenFailed:
                renewTokenFailed();
                break;
            case GetDepartmentNetworkError:
                showToast("取得部門失敗: 網路錯誤，請稍後再試");
                break;
            case GetDepartmentParseError:
                showToast("取得部門失敗: 解析回應失敗");
                break;
            case RenewTokenNetworkError:
                showToast("更新Token失敗: 網路錯誤，請稍後再試");
                break;
            case RenewTokenParseError:
                showToast("更新Token失敗: 解析回應失敗");
                break;
        }
    }

    /**
     * Picks "professional" or "personal" from VersionUtil and passes it to AuthUtil before logging
     * out. The user is then told why they were signed out.
     */
    private static void renewTokenFailed() {
        Context context = Application.getAppContext();

        String version = new VersionUtil(context).isProVersion() ? "professional" : "personal";
        AuthUtil authUtil = new AuthUtil(context, version, null);
        authUtil.logout();
        showToast("登入已失效，請重新登入");
    }

    /**
     * Posting through a Handler on the main looper builds and shows the toast on the UI thread,
     * whatever thread reported the error.
     */
    private static void showToast(String msg) {
        Context appContext = Application.getAppContext();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
                Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show());
    }
}
