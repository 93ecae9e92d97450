/*
 * Adds nothing to Result except fixing the payload type to Version.
 */
package com.alnora.training.bean;

/**
 * 版本检查返回: rs is the Version (empty downloadUrl = no update)
 */
public class RespVersion extends Result<Version> {

    private static final long serialVersionUID = 1L;

    public RespVersion() {
    }
}
