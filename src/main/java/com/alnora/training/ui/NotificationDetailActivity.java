/*
 * Shows one notification as a locally built HTML page in a WebView and keeps the cached
 * notification list in step. onPrepare reads the message id and type from the intent and
 * configures the WebView. onRelease fetches the detail, and detailCallback either renders it and
 * marks the message read in the cache, or shows a network error. Links tapped in the page open
 * outside this WebView, with login parameters added to the detail-page link. The WebView is torn
 * down in onDestroy.
 */
package com.alnora.training.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import butterknife.Bind;

import com.norvivel.core.services.cache.CacheManager;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.ServiceConfig;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.RespNotification;
import com.alnora.training.bean.RespNotification.Notification;
import com.alnora.training.bean.RespNotificationDetail;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.base.BaseActivity;
import com.alnora.training.ui.widget.EmptyLayout;

@SuppressLint("NewApi")
public class NotificationDetailActivity extends BaseActivity {

    @Bind(R.id.error_layout)
    EmptyLayout mErrorLayout;
    @Bind(R.id.notification_webview)
    WebView mWebView;

    /**
     * Read from the m_id extra; 0 when the extra is absent.
     */
    private Long messageId;
    /**
     * Part of the cache key; stays "0" unless the intent carries m_type.
     */
    private String messageType = "0";
    private String userCode;
    private String username;
    private RespNotificationDetail detail;

    /**
     * Resolves to webHost followed by /ssl-api/api/v1/view-web. Both the detail link and the link
     * test in shouldOverrideUrlLoading build on it.
     */
    private final String VIEW_DETAIL_URL = String.format(ServerConfig.webHost + "/ssl-api/api/v1/%s", "view-web");

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification_detail;
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.actionbar_title_notification_detail;
    }

    @Override
    public void onPrepare() {
        Intent intent = getIntent();
        messageId = intent.getLongExtra("m_id", 0l);
        if (intent.hasExtra("m_type")) {
            messageType = intent.getStringExtra("m_type");
        }
        userCode = AppContext.getInstance().getLoginUid();
        PageNavigator.setupWebView(mWebView);
        PageNavigator.addWebScript(this, mWebView);
        mWebView.setWebViewClient(createWebViewClient());
    }

    private JsonResponseHandler detailCallback = new JsonResponseHandler<RespNotificationDetail>(RespNotificationDetail.class) {
        @Override
        public void onSuccessObject(int statusCode, RespNotificationDetail responseBean) {
            handleDetail(statusCode, responseBean);
        }

        public void handleDetail(int statusCode, RespNotificationDetail detail) {
            super.onSuccessObject(statusCode, detail);
            // On success the detail is kept, rendered and marked read in the cached list. A
            // response that is not OK shows the network error layout instead.
            if (detail.OK()) {
                NotificationDetailActivity.this.detail = detail;
                showNotification(NotificationDetailActivity.this.detail.getRs().getNotification());
                markRead(NotificationDetailActivity.this.detail.getRs().getNotification().getId());
            } else {
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            }
        }

        @Override
        public void onError(String errString) {
            mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            super.onError(errString);
        }
    };

    @Override
    public void onRelease() {
        // username is read here because appendLoginParams needs it later for the detail link.
        username = AppContext.getInstance().getProperty("user.username");
        ApiService.fetchNotificationDetail(messageId, detailCallback);
    }

    protected String getCacheKey() {
        StringBuffer sb = new StringBuffer();
        // Example: type "0" and user "u1" give alnora_notification_list_0_u1, so there is one
        // cached list per type and user.
        sb.append("alnora_notification_list_").append(messageType).append("_").append(userCode);
        return sb.toString();
    }

    private void markRead(Long messageId) {
        String key = getCacheKey();
        // The cached list object is changed in place and written back under the same key, so a
        // list screen reading the cache sees the item as read.
        RespNotification notifications = (RespNotification) CacheManager.get(key);
        if (notifications != null) {
            List<Notification> ls = notifications.getRs().getNotifications();
            for (Notification message : ls) {
                // Ids are compared as int values rather than as boxed objects.
                if (messageId.intValue() == message.getId().intValue()) {
                    message.setUnread(0);
                }
            }
        }
        CacheManager.put(key, notifications);
    }

    private void showNotification(Notification notification) {
        StringBuffer sb = new StringBuffer();
        // The title and a subtitle with the formatted creation time go first; the second subtitle
        // slot is filled with an empty string.
        sb.append(String.format("<div class='title'>%s</div>", notification.getTitle()));
        sb.append(String.format("<div class='subTitle'>%s&nbsp;%s</div>",
                 StringUtils.formatTime(notification.getCreateTime()), ""));
        StringBuffer visitDetailUrl = new StringBuffer();
        // The notification's own URL is attached unchanged after ?dest=, and the link is only
        // added when that URL is non-empty.
        visitDetailUrl.append(VIEW_DETAIL_URL).append("?dest=").append(notification.getUrl());
        String viewHref = "";
        if (StringUtils.isNotEmpty(notification.getUrl())) {
            viewHref = String.format("<a class='viewDetail' href='%s'>查看详情</a>", visitDetailUrl);
        }
        String css = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/common/common.css\">";
        String js = "<script type=\"text/javascript\" src=\"file:///android_asset/common/detail.js\"></script>";
        css += js;
        String bodyClazz = "news";
        // The body text passes through PageNavigator.filterImageTags before it is placed in the
        // content div.
        String content = String.format("<div id=\"content\" class=\"content\">%s</div>",
                PageNavigator.filterImageTags(notification.getContent()));
        content += viewHref;
        // The template takes, in order, the head links, the body class "news", the title block,
        // the content with its link, and an empty trailer.
        String html = String.format(
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"application/vnd.wap.xhtml+xml;charset=utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>%s</head><body class='%s'><div class='article_body'>%s%s%s</body></html>",
                css, bodyClazz, sb, content, "");
        // only the size of the html is logged
        ServiceConfig.logDebug("detail html====>" + html.length());
        // An empty base URL is passed, with the page given as UTF-8 HTML.
        mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    public WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the detail link gets the login parameters. Every URL, detail or not, is
                // handed to PageNavigator.openUrl, and returning true stops the WebView itself
                // from navigating.
                if (url != null && url.startsWith(VIEW_DETAIL_URL + "?dest=")) {
                    url = appendLoginParams(url);
                }
                PageNavigator.openUrl(view.getContext(), url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ServiceConfig.logDebug("onPageStarted [URL:" + url + "]");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                ServiceConfig.logDebug("onPageFinished [URL:" + url + "]");
                Handler handler = new Handler();
                // After 300 ms the error layout is hidden and image loading is switched on, in
                // case the WebView settings had it off.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
                        if (!view.getSettings().getLoadsImagesAutomatically()) {
                            view.getSettings().setLoadsImagesAutomatically(true);
                        }
                        view.getSettings().setBlockNetworkImage(false);
                    }
                }, 300);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                ServiceConfig.logError("onReceivedError [Failed URL:" + failingUrl + "]");
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                // Tapping the error layout shows the loading state and reloads the WebView that
                // failed.
                mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                        view.reload();
                    }
                });
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };
    }

    private String appendLoginParams(String detailUrl) {
        // Example: …/view-web?dest=X becomes …/view-web?dest=X&grantingTicket=T&username=U, where
        // T is the stored preference (empty if unset) and U is the URL-encoded username.
        StringBuffer sb = new StringBuffer(detailUrl);
        sb.append("&grantingTicket=").append(AppContext.getPreference("user.grantingTicket", ""))
                .append("&username=").append(Uri.encode(username));
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWebView();
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK, before the normal back handling, to a caller that started this screen
        // for a result.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    protected void releaseWebView() {
        // The null check lets this run more than once; the view is hidden, emptied and destroyed,
        // then the field is cleared.
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }
}
