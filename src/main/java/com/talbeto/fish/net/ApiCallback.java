package com.talbeto.fish.net;

import com.talbeto.fish.util.LogUtils;

/**
 * Reply of one ApiClient request, called on the main thread. type says what the reply's data is:
 * 2 is a LoginData, passed to onDataResult; any other type gets onResult.
 */
public class ApiCallback {

    public static final int TYPE_LOGIN_DATA = 2;

    final int type;

    public ApiCallback(int type) {
        this.type = type;
    }

    public void onResult(int result, String message) {
        LogUtils.error("onResult: result = " + result + " , message = " + message);
    }

    public void onDataResult(int result, String message, Object object) {
        LogUtils.error("onDataResult: result = " + result + " , message = " + message);
    }
}
