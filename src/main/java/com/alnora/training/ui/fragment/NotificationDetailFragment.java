/*
 * Shows one notification as locally built HTML in a web view and marks it read in the cached list.
 * initViews reads the catalog and prepares the web view; initData reads the user name and the id
 * argument and requests the detail. The callback renders the detail through showDetail, then
 * updates the cached list under the same key format NotificationFragment uses. The web view client
 * hides the error layout once a page finishes and offers a reload when a load fails. onDestroyView
 * destroys the web view and nulls the field that late callbacks check.
 */
package com.alnora.training.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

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
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.widget.EmptyLayout;

@SuppressLint("NewApi")
public class NotificationDetailFragment extends BaseFragment {
    @Bind(R.id.notification_webview)
    WebView mWebView;
    @Bind(R.id.error_layout)
    EmptyLayout mErrorLayout;

    /**
     * Stays "0" when there are no arguments or no catalog key; it is part of the cache key, so it
     * must match the list screen's catalog for markRead to find the cached list.
     */
    private String catalog = "0";
    private RespNotificationDetail detail;
    private Long notificationId;

    private String username;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void initViews(View view) {
        Bundle args = getArguments();
        if (args != null) {
            catalog = args.getString("BUNDLE_KEY_CATALOG", "0");
        }
        PageNavigator.setupWebView(mWebView);
        PageNavigator.addWebScript(getActivity(),mWebView);
        mWebView.setWebViewClient(createWebViewClient());
    }

    @Override
    public void initData() {
        username = AppContext.getInstance().getProperty("user.username");
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getLong returns 0 when the key is absent, so a missing id still sends a
            // request, with 0 as the id.
            notificationId = args.getLong("id");
        }
        //读取通知详情
        ApiService.fetchNotificationDetail(notificationId, detailCallback);
    }

    protected String getCacheKey() {
        // Built the same way as NotificationFragment.getCacheKey; for example, catalog "2" and
        // userId 7 give "alnora_notification_list_2_7", which is the list the read flag is written
        // into.
        return "alnora_notification_list_" + catalog + "_" + userId;
    }

    private JsonResponseHandler detailCallback = new JsonResponseHandler<RespNotificationDetail>(RespNotificationDetail.class) {
        @Override
        public void onSuccessObject(int statusCode, RespNotificationDetail data) {
            handleDetail(statusCode, data);
        }

        public void handleDetail(int statusCode, RespNotificationDetail response) {
            super.onSuccessObject(statusCode, response);
            // The web view is released when the screen is left before the answer.
            if (mWebView == null) {
                return;
            }
            if (response.OK()) {
                detail = response;
                showDetail(detail.getRs().getNotification());
                //标记已读
                markRead(detail.getRs().getNotification().getId());
            } else {
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            }
        }

        @Override
        public void onError(String error) {
            // Same guard as in handleDetail, so no error state is set on a screen whose web view
            // has already been released.
            if (mWebView == null) {
                return;
            }
            mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            super.onError(error);
        }
    };

    /**
     * Walks the cached list for this catalog and user and clears the unread flag on every entry
     * with the given id; the ids are compared as int values, so two Long objects with the same
     * value still match.
     */
    private void markRead(Long id) {
        //标记为已读
        String cacheKey = getCacheKey();
        //读取缓存
        RespNotification response = (RespNotification) dataService.readCache(cacheKey);
        if (response != null) {
            for (Notification n : response.getRs().getNotifications()) {
                if (id.intValue() == n.getId().intValue()) {
                    n.setUnread(0);
                }
            }
        }
        //回写缓存
        dataService.saveCache(cacheKey, response);
    }

    private void showDetail(Notification detail) {
        StringBuffer header = new StringBuffer();
        // The title is HTML-escaped because it is placed straight into the markup.
        header.append(String.format("<div class='title'>%s</div>", TextUtils.htmlEncode(detail.getTitle())));
        header.append(String.format("<div class='subTitle'>%s&nbsp;%s</div>",
                StringUtils.formatDate(detail.getCreateTime()), ""));
        String link = String.format(ServerConfig.webHost + "/ssl-api/api/v1/%s", "view-web");
        // The link to the notification's own page goes through the server's view-web endpoint with
        // the granting ticket appended; the destination and the user name are URL-encoded, so for
        // example dest "a b" becomes "a%20b".
        String url = link + "?dest=" + Uri.encode(detail.getUrl()) + "&grantingTicket=" + AppContext.getPreference("user.grantingTicket","")
                + "&username=" + Uri.encode(username);
        // The whole URL is HTML-escaped again because it goes inside an href attribute, where a
        // raw & would start an entity.
        String href = TextUtils.htmlEncode(url);

        // When the notification has no URL, no link is shown, although the URL string above is
        // still built.
        String relatedLink = StringUtils.isNotEmpty(detail.getUrl()) ? String.format("<a class='viewDetail' href='%s'>查看详情</a>", href) : "";
        String html = String.format("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"application/vnd.wap.xhtml+xml;charset=utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>%s</head><body class='%s'><div class='article_body'>%s<div id=\"content\" class=\"content\">%s</div>%s</body></html>"
                ,
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/common/common.css\"><script type=\"text/javascript\" src=\"file:///android_asset/common/detail.js\"></script>",
                "news", header,
                PageNavigator.filterImageTags(detail.getContent()), relatedLink);
        // The escaped link carries the granting ticket, so it is replaced with *** before the page
        // is written to the debug log.
        ServiceConfig.debug("detail html====>" + html.replace(href, "***"));
        mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    public WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, the detail link included, is handed to PageNavigator.openUrl;
                // returning true keeps the web view from loading it itself.
                PageNavigator.openUrl(view.getContext(), url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ServiceConfig.debug("onPageStarted [URL:" + url + "]");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                ServiceConfig.debug("onPageFinished [URL:" + url + "]");
                // After a 300 ms delay the error layout is hidden, image loading is turned on if
                // it is off, and network images are unblocked.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
                        // 重新加载图片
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
                ServiceConfig.error("onReceivedError [Failed URL:" + failingUrl + "]");
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);

                // A tap on the error layout shows the loading state and reloads the same web view;
                // a new listener is set each time an error arrives.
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

    /**
     * Hides and empties the view before destroying it, then nulls the field, which the request
     * callbacks test to drop late answers; a second call does nothing.
     */
    protected void releaseWebView() {
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public boolean hasOptionMenu() {
        //标记为已读
        getActivity().setResult(Activity.RESULT_OK);
        return super.hasOptionMenu();
    }
}
