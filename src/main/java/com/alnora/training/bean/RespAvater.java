/*
 * Response envelope whose payload is the URL of an uploaded avatar. The status fields come from
 * Result, and ResultSet is the type of rs.
 */
package com.alnora.training.bean;

import java.io.Serializable;

/**
 * 头像上传返回: rs.avatarUrl
 */
public class RespAvater extends Result<RespAvater.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespAvater() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        private String avatarUrl;

        public ResultSet() {
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }
    }
}
