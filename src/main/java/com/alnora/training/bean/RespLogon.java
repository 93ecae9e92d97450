/*
 * Response of the login and user-info calls. rs wraps the returned User, and getUser stays null
 * when the response has no user.
 */
package com.alnora.training.bean;

import com.norvivel.core.bean.User;

import java.io.Serializable;

/**
 * 登录/用户信息返回: rs.user
 */
public class RespLogon extends Result<RespLogon.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespLogon() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        private User user;

        public ResultSet() {
        }

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }
}
