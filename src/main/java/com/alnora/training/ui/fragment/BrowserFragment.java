/*
 * Shows a web page inside the app with a bottom bar for forward, refresh and opening the page in
 * the system browser. initViews reads the address, bar flag and injected text from the launching
 * activity's intent, sets up the WebView and its two clients, and starts the first load. Both
 * clients call back into this fragment's hooks, which share mUrl, the progress wheel and the
 * cookie manager, so mUrl tracks the page being shown. Double taps on the page toggle the bottom
 * bar through two animations unless the bar is hidden.
 */
package com.alnora.training.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.utils.ServiceConfig;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.widget.ProgressWheel;

@SuppressLint("NewApi")
public class BrowserFragment extends BaseFragment {

    /**
     * EXTRA_URL, EXTRA_HIDE_BAR and EXTRA_JS are read by readExtras from the bundle stored under
     * "BUNDLE_KEY_ARGS" in the launching activity's intent.
     */
    public static final String EXTRA_URL = "browser_url";
    public static final String EXTRA_HIDE_BAR = "browser_hide_bar";
    public static final String EXTRA_OPEN_SHARE = "browser_open_share";
    public static final String EXTRA_JS = "browser_js";
    /**
     * Used when the launching intent carries no argument bundle.
     */
    public static final String DEFAULT_URL = "http://company.example/";
    public static final String BAR_COLOR = "white";

    @Bind(R.id.webview)
    WebView mWebView;
    @Bind(R.id.browser_forward)
    ImageView mImgForward;
    @Bind(R.id.browser_refresh)
    ImageView mImgRefresh;
    @Bind(R.id.browser_system_browser)
    ImageView mImgSystemBrowser;
    @Bind(R.id.browser_bottom)
    LinearLayout mLayoutBottom;
    @Bind(R.id.progress)
    ProgressWheel mProgress;

    /**
     * Text loaded into the view at each page start; while it is non-empty the WebView stays
     * invisible from page start until page finish.
     */
    private String mInjectJs;

    /**
     * Taken in onCreateView and used as context for the animations, the gesture detector and the
     * system browser intent.
     */
    private Activity mActivity;

    private Animation mShowAnimation;
    private Animation mHideAnimation;

    private GestureDetector gestureDetector;
    /**
     * Double-tap counter; its parity decides whether the next double tap shows or hides the bottom
     * bar.
     */
    private int mTapCount = 1;

    /**
     * Address of the page last loaded or navigated to; the system browser button opens this
     * address.
     */
    private String mUrl = DEFAULT_URL;
    private boolean mHideBar = false;

    /**
     * Set in initWebView; onUrlLoading writes the login cookie through it, so it must be set
     * before the first load.
     */
    private CookieManager cookieManager;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.browser_back:
            mWebView.goBack();
            break;
        case R.id.browser_forward:
            mWebView.goForward();
            break;
        case R.id.browser_refresh:
            // Reloads by passing the WebView's current address back to loadUrl.
            mWebView.loadUrl(mWebView.getUrl());
            break;
        case R.id.browser_system_browser:
            // If starting the activity throws, for example when no installed app can open the
            // address, a toast is shown instead.
            try {
                Uri uri = Uri.parse(mUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (Exception e) {
                AppContext.showToast("网页地址错误");
            }
            break;
        case R.id.iv_back:
            getActivity().finish();
            break;
        }
    }

    /**
     * Without the argument bundle the defaults stay: DEFAULT_URL and a visible bar. EXTRA_JS is
     * only taken when its key is present, so mInjectJs keeps its earlier value otherwise.
     */
    private void readExtras() {
        Bundle extra = getActivity().getIntent().getBundleExtra("BUNDLE_KEY_ARGS");
        if (extra != null) {
            mUrl = extra.getString(EXTRA_URL);
            mHideBar = extra.getBoolean(EXTRA_HIDE_BAR);
            if (extra.containsKey(EXTRA_JS)) {
                mInjectJs = extra.getString(EXTRA_JS);
            }
        }
    }

    /**
     * Order matters: readExtras sets mUrl and mHideBar, initWebView creates the cookieManager that
     * onUrlLoading needs, and initAnimations must run before any double tap can start an
     * animation.
     */
    @Override
    public void initViews(View view) {
        readExtras();
        initWebView();
        initAnimations();
        mImgForward.setOnClickListener(this);
        mImgRefresh.setOnClickListener(this);
        mImgSystemBrowser.setOnClickListener(this);

        // A load started with loadUrl does not pass through shouldOverrideUrlLoading, so the first
        // address is run through onUrlLoading by hand to show the wheel and set the cookie.
        onUrlLoading(mWebView, mUrl);
        mWebView.loadUrl(mUrl);
        ServiceConfig.recordUrl(mUrl);
        // With the bar hidden no gesture detector is attached, so double taps never bring the bar
        // back.
        if (mHideBar) {
            mLayoutBottom.setVisibility(View.GONE);
        } else {
            gestureDetector = new GestureDetector(mActivity, new DoubleTapListener());
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches the detector does not consume still reach the WebView's own
                    // handling, so scrolling and links keep working.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        // Kept before initViews runs, because the gesture detector and animations there need it as
        // a context.
        mActivity = getActivity();

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView with the fragment stops work such as animations and geolocation
        // while the page is not shown.
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is unusable after destroy, so nothing may touch mWebView once this has run.
        mWebView.destroy();
    }

    /**
     * 功能：你可以添加前进或后退事件到基本的 Back 按钮
     */
    @Override
    public boolean onBackPressed() {
        // Returns true after stepping back in the page history; with no history left it finishes
        // the activity and returns false.
        boolean avail = true;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else // WebView 不能再后退,这样可以继续处理退出
        {
            avail = false;
            getActivity().finish();
        }
        return avail;
    }

    /**
     * Each animation's end listener sets the bar's final visibility, so the bar stays where the
     * animation left it; the show listener also checks mHideBar.
     */
    private void initAnimations() {
        mShowAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_bottom_in);
        mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_bottom_out);

        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayoutBottom.setVisibility(View.VISIBLE);
                if (mHideBar) {
                    mLayoutBottom.setVisibility(View.GONE);
                }
            }
        });
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayoutBottom.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called for the first address in initViews and for each link followed in the page; the wheel
     * it shows is hidden again by onUrlFinished or by progress above 90.
     */
    protected void onUrlLoading(WebView view, String url) {
        mProgress.setVisibility(View.VISIBLE);
        // The login cookie is set for the app's own web host only, never for a site a page links to.
        if (StringUtils.isEqual(Uri.parse(url).getHost(), Uri.parse(ServerConfig.webHost).getHost())) {
            // The cookie value is the app property "cookie", written for the loading address
            // before the page request goes out.
            cookieManager.setCookie(url, AppContext.getInstance().getProperty("cookie"));
        }
    }

    /**
     * Stores the finished address, which may differ from the requested one after redirects, so the
     * system browser button opens the page actually shown.
     */
    protected void onUrlFinished(WebView view, String url) {
        mUrl = url;
        mProgress.setVisibility(View.GONE);
    }

    protected void onTitleReceived(WebView view, String title) {
        // Uses the WebView's current title rather than the passed one; the host activity must be
        // an AppCompatActivity with a support action bar.
        if(mActivity==null || mWebView==null) return;
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(mWebView.getTitle());
    }

    protected void onIconReceived(WebView view, Bitmap icon) {
    }

    /**
     * Turns on JavaScript, DOM storage, file access and geolocation, and installs both clients so
     * page events reach this fragment's hooks.
     */
    private void initWebView() {
        cookieManager = CookieManager.getInstance();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        PageNavigator.addWebScript(getActivity(), mWebView);
        mWebView.setWebViewClient(new BrowserWebViewClient());
        mWebView.setWebChromeClient(new BrowserChromeClient());
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Example: mTapCount starts at 1, which is odd, so the first double tap hides the bar
            // and the count becomes 2; the next double tap sees 2 and shows it.
            if (mTapCount % 2 == 0) {
                mTapCount++;
                mLayoutBottom.startAnimation(mShowAnimation);
            } else {
                mTapCount++;
                mLayoutBottom.startAnimation(mHideAnimation);
            }
            // The default onDoubleTap returns false, so the double tap is not reported as
            // consumed.
            return super.onDoubleTap(e);
        }
    }

    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            // tel: links are handed to the system as a view intent, and returning true stops the
            // WebView from loading them itself.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                result = true;
            } else {
                // Other links get the wheel and cookie first; the default result lets the WebView
                // load them, and mUrl moves to the new address.
                onUrlLoading(view, url);
                result = super.shouldOverrideUrlLoading(view, url);
                mUrl = url;
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onUrlFinished(view, url);
            // Shows the WebView again after onPageStarted hid it for the injected text.
            if (StringUtils.isNotEmpty(mInjectJs)) {
                mWebView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The injected text is loaded at every page start, with the WebView hidden until
            // onPageFinished.
            if (StringUtils.isNotEmpty(mInjectJs)) {
                mWebView.setVisibility(View.INVISIBLE);
                view.loadUrl(mInjectJs);
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    private class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            onTitleReceived(view, title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            onIconReceived(view, icon);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Hides the wheel early once loading passes 90, for example at 91 but not at 90;
            // onUrlFinished hides it as well.
            if (newProgress > 90) {
                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // The page gets the location only once the user allows it, and only for this visit.
            DialogUtils.showConfirmCancelDialog(getActivity(), "是否允许 " + origin + " 获取您的位置？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    }).show();
        }
    }

}
