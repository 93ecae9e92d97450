/*
 * Response for the notification list. rs holds a list of Notification records, each with a title,
 * content, an optional link, a creation time and an unread flag. RespNotificationDetail reuses
 * Notification for a single item, so a field added here reaches both responses.
 */
package com.alnora.training.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 通知列表
 */
public class RespNotification extends Result<RespNotification.ResultSet> {

    private static final long serialVersionUID = 1L;

    public RespNotification() {
    }

    public static class ResultSet implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts null, unlike the list fields of some other responses, so callers must check for
         * null before iterating.
         */
        private ArrayList<Notification> notifications;

        public ResultSet() {
        }

        public ArrayList<Notification> getNotifications() {
            return notifications;
        }

        public void setNotifications(ArrayList<Notification> notifications) {
            this.notifications = notifications;
        }
    }

    /**
     * 通知: unread 1 = 未读
     */
    public static class Notification implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A boxed Long. PageNavigator sends a null id to the detail screen as 0.
         */
        private Long id;
        private String title;
        private String content;
        /**
         * May be null or empty. PageNavigator.openUrl does nothing for such a link.
         */
        private String url;
        private Date createTime;
        private int unread;

        public Notification() {
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Date getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Date createTime) {
            this.createTime = createTime;
        }

        public int getUnread() {
            return unread;
        }

        public void setUnread(int unread) {
            this.unread = unread;
        }
    }
}
