/*
 * Single sign-on response. rs carries two ticket strings, a service ticket and a granting ticket,
 * and each stays null when absent. The class only holds the tickets; nothing here checks or stores
 * them.
 */
package com.alnora.training.bean;

import java.io.Serializable;

/**
 * 单点登录返回: 服务票据与登录票据
 */
public class RespSSOLogin extends Result<RespSSOLogin.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespSSOLogin() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        private String serviceTicket;
        private String grantingTicket;

        public ResultSet() {
        }

        public String getServiceTicket() {
            return serviceTicket;
        }

        public void setServiceTicket(String serviceTicket) {
            this.serviceTicket = serviceTicket;
        }

        public String getGrantingTicket() {
            return grantingTicket;
        }

        public void setGrantingTicket(String grantingTicket) {
            this.grantingTicket = grantingTicket;
        }
    }
}
