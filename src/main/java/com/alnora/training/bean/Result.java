package com.alnora.training.bean;

import java.io.Serializable;

/**
 * 接口返回结果: code (0 = 成功, 10001 = 会话失效), msg, reason and the payload rs.
 */
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String msg;
    private String reason;
    private T rs;

    public Result() {
    }

    public boolean OK() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public T getRs() {
        return rs;
    }

    public void setRs(T rs) {
        this.rs = rs;
    }
}
