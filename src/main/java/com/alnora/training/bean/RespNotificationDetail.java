/*
 * Response for one notification. rs wraps a single RespNotification.Notification, the same type
 * the list uses, so a detail and a list item carry identical fields and the same code can handle
 * both.
 */
package com.alnora.training.bean;

import java.io.Serializable;

/**
 * 通知详情: rs.notification
 */
public class RespNotificationDetail extends Result<RespNotificationDetail.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespNotificationDetail() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        private RespNotification.Notification notification;

        public ResultSet() {
        }

        public RespNotification.Notification getNotification() {
            return notification;
        }

        public void setNotification(RespNotification.Notification notification) {
            this.notification = notification;
        }
    }
}
