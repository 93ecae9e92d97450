/*
 * Hosts the answering screen: a WebView shows the bundled asset page for one tutorial, unit and
 * section, and the page talks to the app through the JavaScript bridge registered as "android".
 * onCreateView reads the launch bundle (onDismiss) before it builds the page URL (onViewClick).
 * The page address is kept per user in preferences, so a reopened screen resumes at the same
 * question. Submitting an answer posts to the server, hands the result to the page through a
 * javascript: URL, then refetches and caches the unit JSON. The options menu parses that JSON off
 * the main thread into the child slider drawer, whose section picks come back as a broadcast that
 * reloads the page at another section.
 */
package com.alnora.training.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.TextHttpResponseHandler;
import com.norvivel.core.bean.User;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CollectionUtils;
import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.utils.NetworkUtils;
import com.norvivel.core.utils.ServiceConfig;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.RespQuestion;
import com.alnora.training.bean.web.ReqTrainData;
import com.alnora.training.service.ApiService;
import com.alnora.training.service.interf.QuestionWebViewListener;
import com.alnora.training.ui.base.BaseActivity;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.widget.EmptyLayout;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 描述：Question Activity For Fragment 答题页面
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class QuestionFragment extends BaseFragment implements QuestionSliderFragment.QuestionSliderCallback {
    /**
     * Filled by ButterKnife.bind in onCreateView and set to null on unbind, so they are usable
     * only while the view exists.
     */
    @Bind(R.id.webview)
    WebView mWebView;
    @Bind(R.id.error_layout)
    EmptyLayout mEmptyLayout;
    private QuestionSliderFragment sliderFragment;
    /**
     * Prefix of the per-user preference key that stores the last page address; getHistoryKey
     * appends userId to it.
     */
    public static final String KEY_QUESTION_HISTORY_URL = "question_history_url";

    /**
     * Keys of the launch bundle read in onDismiss; KEY_SECTION_IDX, KEY_SECTION_ID and
     * KEY_SECTION_NAME are also the extras of the refresh broadcast that QuestionSliderFragment
     * sends.
     */
    public static final String KEY_BIG_JSON = "bigjson";
    public static final String KEY_TUTORIAL_ID = "tutorialId";
    public static final String KEY_UNIT_ID = "unitId";
    public static final String KEY_UNIT_NAME = "unitName";
    public static final String KEY_SECTION_IDX = "sectionIdx";
    public static final String KEY_SECTION_ID = "sectionId";
    public static final String KEY_SECTION_NAME = "sectionName";
    public static final String KEY_PART_ID = "partId";

    /**
     * Unit JSON from the launch bundle, replaced by the server copy after each successful submit;
     * ParseQuestionTask and the bridge's getReqTrainData read whichever value is current at the
     * time.
     */
    private String bigJson;

    private String partId;
    private Long tutorialId;
    private Long unitId;
    private String unitName;
    /**
     * Changed by the refresh broadcast and by the page through setSectionIdx; used in both the
     * page URL and the result URL.
     */
    private int sectionIndex;
    private String sectionId;
    private String sectionName;
    /**
     * Question number placed in the page URL; buildPageUrl sets it from the stored history or
     * resets it to 0.
     */
    private int questionIndex = 0;

    /**
     * Holds at most one running parse; cancelParseTask drops the previous one before a new one
     * starts.
     */
    private ParseQuestionTask parseTask;
    private User user;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_question, container, false);
        setHasOptionsMenu(true);
        ButterKnife.bind(this, view);
        // onDismiss must run before onViewClick, because it fills tutorialId, unitId, sectionIndex
        // and sectionName, which the page URL and the title need.
        onDismiss();
        onViewClick(view);
        return view;
    }


    @Override
    public void onDismiss() {

        // Receives the slider's section picks; onDestroy unregisters it.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.alnora.training.notify.question.refresh"));

        user = AppContext.getInstance().getLoginUser();
        Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getBundleExtra("BUNDLE_KEY_ARGS");

        // Without this bundle, tutorialId and unitId stay null and buildPageUrl cannot build the
        // URL, so the launching Intent must carry BUNDLE_KEY_ARGS; a missing long key reads as 0.
        if (bundle != null) {
            bigJson = bundle.getString(KEY_BIG_JSON);
            partId = bundle.getString(KEY_PART_ID);
            tutorialId = bundle.getLong(KEY_TUTORIAL_ID);
            unitId = bundle.getLong(KEY_UNIT_ID);
            unitName = bundle.getString(KEY_UNIT_NAME);
            sectionIndex = bundle.getInt(KEY_SECTION_IDX);
            sectionId = bundle.getString(KEY_SECTION_ID);
            sectionName = bundle.getString(KEY_SECTION_NAME);

        }

    }

    @Override
    public void onViewClick(View view) {
        // The slider is a child fragment from this layout, and it needs the drawer view and the
        // DrawerLayout before it can open or close.
        sliderFragment = (QuestionSliderFragment) getChildFragmentManager().findFragmentById(R.id.navigation_drawer_ques);
        sliderFragment.setupDrawer(view.findViewById(R.id.navigation_drawer_ques), (android.support.v4.widget.DrawerLayout) view.findViewById(R.id.drawer_layout));
        configureWebView();
        // Uses the stored history, so a returning user lands on the question last shown.
        mWebView.loadUrl(buildPageUrl(true));
        ((BaseActivity) getActivity()).setActionBarTitle(sectionName);

    }

    private String buildPageUrl(boolean ifHistory) {
        String historyUrl = AppContext.getPreference(getHistoryKey(), "");
        if (StringUtils.isNotEmpty(historyUrl) && ifHistory) {
            // restore the question index when the stored url points to the same tutorial, unit and section
            String urlTemplate = "/c/(\\d*)/u/(\\d*)/s/(\\d*)/q/(\\d*)";
            Pattern pattern = Pattern.compile(urlTemplate);
            Matcher matcher = pattern.matcher(historyUrl);
            while (matcher.find()) {
                Long tId = Long.valueOf(matcher.group(1));
                Long uId = Long.valueOf(matcher.group(2));
                int sectionIdx = Integer.valueOf(matcher.group(3));
                // If the string holds several matching occurrences, the last one sets
                // questionIndex.
                if (tId.intValue() == tutorialId.intValue() && uId.intValue() == unitId.intValue() && sectionIdx == sectionIndex) {
                    questionIndex = Integer.valueOf(matcher.group(4));
                }
            }
        } else {
            questionIndex = 0;
        }

        return StringUtils.concat("file:///android_asset/index.html", "#!/page/c/",
                tutorialId.toString(), "/u/", unitId.toString(), "/s/", sectionIndex + "", "/q/", questionIndex + "");
    }

    private void configureWebView() {

        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the page to call the "android" bridge added below.
        settings.setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK takes a cached resource whenever one exists, even an expired
        // one, and goes to the network only otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new QuestionPageClient());
        // The page calls @JavascriptInterface methods on a WebView background thread, not on the
        // UI thread, so the UI work below is posted to mWebView.
        mWebView.addJavascriptInterface(new QuestionWebViewListener() {

            @Override
            @JavascriptInterface
            public String getReqTrainData() {
                // Gives the page the current unit JSON and both ids as one JSON string.
                return JSON.toJSONString(new ReqTrainData(bigJson, tutorialId, unitId));
            }

            @Override
            @JavascriptInterface
            public void submitQuesAnswer(final String sectionJson, final String sectionNo, final String answerJson) {
                // Parsed only to learn whether this section was already submitted: a first
                // submission asks for confirmation in a dialog, and a repeat goes straight to
                // submitAnswer.
                final RespQuestion.Section section = JSON.parseObject(sectionJson, RespQuestion.Section.class);
                // Posted: the dialog and the loading popup must be made on the UI thread.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                if (!section.isSubmitted()) {
                    DialogUtils.showSubmitDialog(getActivity(), "确定要提交了吗？不再改了吗？系统君只记录你的首次提交哦～", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitAnswer(sectionJson, sectionNo, answerJson);
                        }
                    }).show();
                } else {
                    submitAnswer(sectionJson, sectionNo, answerJson);
                }
                    }
                });
            }

            @Override
            @JavascriptInterface
            public String getUserId() {
                // user was read from AppContext in onDismiss.
                return user.getOpenId();
            }

            @Override
            @JavascriptInterface
            public void setSectionIdx(int sectionIndex) {
                // Keeps the field in step with the section the page moves to, so later page and
                // result URLs use it.
                QuestionFragment.this.sectionIndex = sectionIndex;
            }

            @Override
            @JavascriptInterface
            public void setAbBar(final String theme) {

                mWebView.post(new Runnable() {

                    @Override
                    public void run() {
                        ((BaseActivity) getActivity()).setActionBarTitle(theme);

                    }
                });
            }

            @Override
            @JavascriptInterface
            public String getAndroidVersion() {
                // Lets the page branch on the Android release string.
                return Build.VERSION.RELEASE;
            }

            @Override
            @JavascriptInterface
            public void goNext(String sectionIndex) {

            }

        }, "android");

    }

    /**
     * Gives one history entry per user: the prefix followed by userId.
     */
    public String getHistoryKey() {
        return KEY_QUESTION_HISTORY_URL + userId;
    }

    /**
     * Shows the loading state when a page starts, hides it when the page finishes, and records or
     * clears the stored page address.
     */
    private class QuestionPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Saves the part after "#!", e.g. "/page/c/12/u/34/s/2/q/5", for buildPageUrl to parse
            // later; a result page clears it, so the next open starts at question 0.
            if (StringUtils.contains(url, "page")) {
                AppContext.setPreference(getHistoryKey(), url.split("\\#\\!")[1]);
            } else if (StringUtils.contains(url, "result")) {
                AppContext.setPreference(getHistoryKey(), "");
            }
            mEmptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mEmptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        }
    }


    /**
     * Sent by QuestionSliderFragment when a section is picked while its source type is "self".
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.alnora.training.notify.question.refresh")) {

                // The index falls back to the current one if the extra is absent, while the id and
                // the name become null in that case.
                sectionIndex = intent.getIntExtra(KEY_SECTION_IDX, sectionIndex);
                sectionId = intent.getStringExtra(KEY_SECTION_ID);
                sectionName = intent.getStringExtra(KEY_SECTION_NAME);
                // History is skipped, so the new section opens at question 0; the javascript:
                // reload that follows makes the page load afresh at that address.
                mWebView.loadUrl(buildPageUrl(false));
                mWebView.loadUrl("javascript:window.location.reload(true)");
                ((BaseActivity) getActivity()).setActionBarTitle(sectionName);

            }
        }
    };


    /**
     * The loading popup shown here is dismissed by onFailure, or by fetchQuestionJson's
     * onFinish().
     */
    private void submitAnswer(final String sectionJson, final String sectionNo, final String answerJson) {
        showLoadingPopup();
        // partId, tutorialId, unitId and the class id of the login user identify the answer on the
        // server.
        ApiService.submitAnswer(partId, tutorialId, Long.valueOf(user.getClsId()), unitId, sectionNo, answerJson, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseBody) {


                // Example: tutorial 12, unit 34, section 2 and question 5 give
                // "/android_asset/index.html#!/result/c/12/u/34/s/2/q/5?sectionNo=2"; sectionNo
                // carries sectionIndex.
                final String result_url = StringUtils.concat("/android_asset/index.html",
                        "#!/result/c/", tutorialId.toString(),
                        "/u/", unitId.toString(), "/s/", sectionIndex + "", "/q/", questionIndex + "", "?sectionNo=", sectionIndex + "");
                // An empty body leaves no result to show, so the popup is closed here rather than
                // by fetchQuestionJson.
                if (StringUtils.isEmpty(responseBody)) {
                    dismissLoadingPopup();
                    AppContext.showToast("提交成功,获取结果失败.");
                } else {

                    // Runs through mWebView.post, so the javascript: call and the refetch happen
                    // on the thread that owns the WebView.
                    mWebView.post(new Runnable() {

                        @Override
                        public void run() {

                            // mask quotes and line breaks so the result fits in the JS string literal
                            String formatJson = StringUtils.replace(responseBody, "'", "|||");
                            // In Java source "\\n" is the two characters backslash and n, and
                            // "\\\"" is backslash-quote, so escaped newlines are removed and
                            // escaped quotes become "@|@", just as plain single quotes became
                            // "|||".
                            formatJson = StringUtils.replace(formatJson, "\\n", "");
                            formatJson = StringUtils.replace(formatJson, "\\\"", "@|@");
                            ServiceConfig.log("back result:" + formatJson);
                            // Both strings pass through escapeJsLiteral so that they stay inside
                            // the single-quoted arguments of common.goResult; fetchQuestionJson
                            // then refreshes bigJson and closes the popup.
                            mWebView.loadUrl("javascript:common.goResult('" + escapeJsLiteral(formatJson) + "','" + escapeJsLiteral(result_url) + "');");
                            fetchQuestionJson();

                        }
                    });

                }
            }

            @Override
            public void onStart() {
                super.onStart();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                dismissLoadingPopup();
                if (NetworkUtils.hasInternet()) {
                    AppContext.showToast("服务器端异常.");
                } else {
                    AppContext.showToast("请检查网络连接是否正常.");
                }
            }
        });
    }

    /**
     * Turns text into the body of a JavaScript string literal. Backslash and both quote marks are
     * escaped, CR, LF and U+2028/U+2029 (line terminators in JavaScript) become escapes, and other
     * characters below 0x20 become a backslash-u escape with four hex digits, so a tab ends in
     * 0009. The percent sign is written as \x25, so no percent escape is left in the javascript:
     * URL. Example: a'b%c becomes a\'b\x25c.
     */
    private static String escapeJsLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '%':
                    sb.append("\\x25");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Runs after a successful submit. It replaces bigJson with the server's unit detail and caches
     * it in the background under buildQuestionKey. onFinish runs on either outcome, so the submit
     * popup is closed here.
     */
    public void fetchQuestionJson() {

        ApiService.fetchUnitDetail(unitId, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                bigJson = responseString;

                CacheQuestionTask cacheTask = new CacheQuestionTask(buildQuestionKey(tutorialId, unitId), bigJson);
                cacheTask.execute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoadingPopup();
            }
        });


    }

    /**
     * Example: tutorialId 12 and unitId 34 give "alnora_unit_question_json_12_34_" followed by
     * userId.
     */
    public String buildQuestionKey(Long tutorialId, Long unitId) {
        return "alnora_unit_question_json_" + tutorialId + "_" + unitId + "_" + userId;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.question_list_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.openSlider:

                // Parses bigJson into the slider drawer; showQuestion receives the result.
                loadQuestion(unitId, unitName);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadQuestion(Long unitId, String unitName) {

        cancelParseTask();
        parseTask = new ParseQuestionTask(unitId, unitName);
        parseTask.execute();
    }

    private void cancelParseTask() {
        if (parseTask != null) {
            // A task cancelled this way does not call onPostExecute, so an older parse cannot fill
            // the slider after a newer one has started.
            parseTask.cancel(true);
            parseTask = null;
        }
    }

    /**
     * Parses the fragment's bigJson field as it stands when doInBackground runs, not a copy taken
     * at creation. A parse error is printed and yields null, and a null result shows nothing.
     */
    class ParseQuestionTask extends AsyncTask<String, Void, RespQuestion> {
        private Long unitId;
        private String unitName;

        public ParseQuestionTask(Long unitId, String unitName) {
            this.unitId = unitId;
            this.unitName = unitName;
        }

        @Override
        protected RespQuestion doInBackground(String... params) {
            return parseQuestion(params);
        }

        protected RespQuestion parseQuestion(String... params) {
            RespQuestion question = null;
            try {
                question = JSON.parseObject(bigJson, RespQuestion.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return question;
        }

        @Override
        protected void onPostExecute(RespQuestion result) {
            deliverResult(result);

        }

        protected void deliverResult(RespQuestion result) {
            super.onPostExecute(result);
            if (result != null) {
                QuestionFragment.this.showQuestion(result, bigJson, unitId, unitName);
            }

        }

    }


    /**
     * Fills the slider with "self" as source type, so picking a section there sends the refresh
     * broadcast to this fragment instead of opening a new screen. The drawer opens 300 ms later,
     * and only if it is closed. A question with no parts only shows a toast.
     */
    public void showQuestion(RespQuestion question, String bigJson, Long unitId, String unitName) {
        dismissLoadingPopup();
        if (question != null && CollectionUtils.isNotEmpty(question.getParts())) {
            sliderFragment.bindUnits(bigJson, question.toUnitSlider(), tutorialId, unitId, unitName, sectionIndex, "self");
            if (!sliderFragment.isDrawerOpen()) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sliderFragment.openDrawer();
                    }
                }, 300);


            }
        } else {
            AppContext.showToast("暂时没有对应的试卷");
        }
    }

    /**
     * Writes the unit JSON to dataService off the main thread, kept for ServerConfig.CACHE_TIME.
     */
    private class CacheQuestionTask extends AsyncTask<Void, Void, Void> {
        private final String cacheKey;
        private String questionJson;

        private CacheQuestionTask(String cacheKey, String questionJson) {
            this.cacheKey = cacheKey;
            this.questionJson = questionJson;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return cacheQuestion(params);
        }

        protected Void cacheQuestion(Void... params) {

            dataService.saveCache(cacheKey, questionJson, ServerConfig.CACHE_TIME);
            return null;

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView pauses and resumes together with the fragment.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
        // Unregisters the receiver that onDismiss registered; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().finish();
                break;

            default:
                break;
        }

    }

    @Override
    public boolean hasOptionMenu() {

        // When loggedIn is false, asks the tutorial list to refresh through a broadcast before the
        // menu is reported.
        if (!loggedIn) {
            getActivity().sendBroadcast(new Intent("com.alnora.training.notify.view.refresh.tutorial.list"));
        }

        return super.hasOptionMenu();
    }

    @Override
    public void onPositionSelected(int position) {


    }


}
