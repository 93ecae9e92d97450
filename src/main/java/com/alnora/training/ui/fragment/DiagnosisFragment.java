/*
 * Shows learning statistics in a local HTML page. initData picks one of four asset pages and
 * requests the matching statistics; mDataCallback stores the raw result and only then loads the
 * page, which reads the data through a JavaScript object named "android". On a failed request the
 * error layout shows a network error, and initViews configures the WebView whose client hides that
 * layout once a page finishes.
 */
package com.alnora.training.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.service.ApiService;
import com.alnora.training.service.interf.DiagnosisWebViewListener;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.widget.EmptyLayout;

import cz.msebera.android.httpclient.Header;

@SuppressLint("NewApi")
public class DiagnosisFragment extends BaseFragment {
    @Bind(R.id.webview)
    WebView mWebView;
    @Bind(R.id.error_layout)
    EmptyLayout mEmptyLayout;

    /**
     * Filled from the fragment arguments in initData; mTitle also chooses between the summary and
     * detail pages.
     */
    private Long mTutorialId;
    private String mTitle;
    private Long mClsId;

    /**
     * Asset page chosen in initData and loaded by loadWebPage.
     */
    private String mPageUrl;
    /**
     * Raw response text, returned unchanged by every data getter of the JavaScript object.
     */
    private String mSummaryData;

    /**
     * The page is loaded only after a successful request, so an error leaves the WebView empty and
     * shows the network error state instead.
     */
    private JsonResponseHandler mDataCallback = new JsonResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String result) {
            mSummaryData = result;
            loadWebPage();
        }

        @Override
        public void onError(String error) {
            mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void initData() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing tutorialId or clsId reads as 0, and a missing title becomes the empty
            // string, which selects a detail page.
            mTutorialId = args.getLong("tutorialId");
            mTitle = args.getString("title", "");
            mClsId = args.getLong("clsId", 0L);
        }

        // The inherited isTeacher flag chooses the teacher pages, whose requests also need the
        // class id, or the student pages. Example: a teacher with title "总览" gets the teacher
        // summary page and fetchClassStatistics.
        if (isTeacher) {
            if (StringUtils.isEqual("总览", mTitle)) {
                mPageUrl = "file:///android_asset/index.html#!/teacher/summary";
                ApiService.fetchClassStatistics(mTutorialId, mClsId, mDataCallback);
            } else {
                mPageUrl = "file:///android_asset/index.html#!/teacher/summary/detail";
                ApiService.fetchClassStatisticsDetail(mTutorialId, mClsId, mDataCallback);
            }
        } else {
            if (StringUtils.isEqual("总览", mTitle)) {
                mPageUrl = "file:///android_asset/index.html#!/student/summary";
                ApiService.fetchPersonalStatistics(mTutorialId, mDataCallback);
            } else {
                mPageUrl = "file:///android_asset/index.html#!/student/summary/detail";
                ApiService.fetchPersonalStatisticsDetail(mTutorialId, mDataCallback);
            }
        }
    }

    @Override
    public void initViews(View view) {
        configureWebView();
    }

    private void loadWebPage() {
        // The object is added before loadUrl because a JavaScript interface is only visible to
        // pages loaded after it is added; the page reaches it under the name "android".
        mWebView.addJavascriptInterface(new DiagnosisWebViewListener() {
            @Override
            @JavascriptInterface
            public String getStudentSummaryData() {
                // All four getters return the same text; the page calls the one for its route, and
                // initData already requested the data for that route.
                return mSummaryData;
            }

            @Override
            @JavascriptInterface
            public String getStudentSummaryDetailData() {
                return mSummaryData;
            }

            @Override
            @JavascriptInterface
            public String getTeacherSummaryData() {
                return mSummaryData;
            }

            @Override
            @JavascriptInterface
            public String getTeacherSummaryDetailData() {
                return mSummaryData;
            }

            @Override
            @JavascriptInterface
            public String getUserId() {
                // Gives the page the logged-in user's id from the app context.
                return AppContext.getInstance().getLoginUid();
            }

            @Override
            @JavascriptInterface
            public void goStudy() {
                if (isTeacher) {
                }
                // Called from the page on a WebView thread rather than the main thread; opens the
                // unit screen for the current tutorial and title.
                PageNavigator.openUnit(getActivity(), mTutorialId, mTitle);
            }
        }, "android");

        mWebView.loadUrl(mPageUrl);
    }

    private void configureWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources whenever present, even stale ones, and
        // goes to the network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new DiagnosisWebViewClient());
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView with the fragment stops its work while the page is not shown.
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWebView must not be used once destroy has run.
        mWebView.destroy();
    }

    /**
     * Having a client installed keeps link navigation inside this WebView;
     * shouldOverrideUrlLoading keeps the default result.
     */
    private class DiagnosisWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the error layout once any page finishes, including after an earlier network
            // error.
            mEmptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }
}
