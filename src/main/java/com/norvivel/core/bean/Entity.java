package com.norvivel.core.bean;

import java.io.Serializable;

/**
 * 实体基类：数据id，以及接口返回的状态码(code，0 = 成功)和提示信息(msg / reason)
 */
public class Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private int code;
    private String msg;
    private String reason;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    /**
     * The reason shown to the user when OK() is false; the message stands in when the server sent
     * no reason.
     */
    public String getReason() {
        return reason != null ? reason : msg;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean OK() {
        return code == 0;
    }
}
