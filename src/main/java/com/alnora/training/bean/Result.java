/*
 * Generic envelope. Subclasses fix T to their payload type, and getRs stays null until a payload
 * is set.
 */
package com.alnora.training.bean;

import com.norvivel.core.bean.Entity;

/**
 * 接口返回结果: the envelope of Entity (code 0 = 成功, 10001 = 会话失效, msg, reason) with the
 * payload rs.
 */
public class Result<T> extends Entity {

    private static final long serialVersionUID = 1L;

    private T rs;

    public T getRs() {
        return rs;
    }

    public void setRs(T rs) {
        this.rs = rs;
    }
}
