package com.torbenix.ejoysdk.utils;

/**
 * The outcome of an SDK operation: code 0 on success, with its value in extObj.
 */
public class ResultInfo {
    public int code;
    public String msg;
    public Object extObj;

    public ResultInfo(int code, String msg, Object extObj) {
        this.code = code;
        this.msg = msg;
        this.extObj = extObj;
    }

    public boolean isSucc() {
        return code == 0;
    }
}
