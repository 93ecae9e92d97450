/*
 * A static, stateless router. Each open* method builds an Intent for one screen and starts it
 * through the private startActivity, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an
 * activity. Most screens go through openSimplePage and simpleBackIntent, which hand
 * SimpleBackActivity the page's value and an optional args Bundle. toLong turns null Long ids into
 * 0 before they go into extras, because Bundle.putLong takes a primitive. The class also sets up
 * content web views, rewrites img tags in HTML, and exposes WebScript to page scripts.
 */
package com.alnora.training.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norvivel.core.services.cache.CacheManager;
import com.alnora.training.AppContext;
import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.service.interf.ShareListener;
import com.alnora.training.ui.fragment.BrowserFragment;
import com.alnora.training.ui.fragment.MyInfoFragment2;
import com.alnora.training.ui.fragment.QuestionFragment;
import com.alnora.training.ui.fragment.viewpage.DiagnosisViewPageFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 界面跳转<br>
 * Every screen of the app is opened from here. SimpleBackPage pages are shown by
 * SimpleBackActivity; their arguments go both to the fragment and to the intent extra
 * BUNDLE_KEY_ARGS, because some pages read them from the host's intent.
 */
public class PageNavigator {

    /**
     * Request codes checked by the fragments that receive the results.
     */
    public static final int REQUEST_SCHOOL_SELECTOR = 1;
    public static final int REQUEST_NOTIFICATION_DETAIL = 5;

    /**
     * Name under which addWebScript exposes its object to the page (window.android).
     */
    public static final String WEB_SCRIPT_NAME = "android";

    /**
     * The pages that read these args use the same key strings, so changing a value here breaks
     * those readers.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_CATALOG = "BUNDLE_KEY_CATALOG";

    /**
     * Matches one img tag. Group 1 is the attribute text and group 2 is a self-closing slash, if
     * present. The \b keeps tags such as "<imgx" from matching. The lazy attribute group stops at
     * the first '>', so attribute values must not contain '>'.
     */
    private static final Pattern IMG_TAG = Pattern.compile("<img\\b([^>]*?)(/?)>",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches a width, height or style attribute together with its leading whitespace, whether the
     * value is double-quoted, single-quoted or bare. For example, ' width="300"' or '
     * style=color:red'.
     */
    private static final Pattern IMG_SIZE_ATTR = Pattern.compile(
            "\\s+(width|height|style)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

    private PageNavigator() {
    }

    // ------------------------------------------------------------------ web

    /**
     * Settings shared by the app's content web views. Images are held back until the page has
     * been laid out; the page clients release them in onPageFinished.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        // The generated pages and the bridge from addWebScript both need JavaScript.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // The generated pages link their css and js from file:///android_asset.
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        // Before KitKat images are loaded only after the text is shown.
        settings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        settings.setBlockNetworkImage(true);
    }

    /**
     * Gives the page the ShareListener hooks as window.android: sharing, returning a result to
     * the caller of the activity, and viewing an image.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public static void addWebScript(Activity activity, WebView webView) {
        // On API 17 and later, the page can reach only methods annotated with
        // @JavascriptInterface, which is why every WebScript method carries the annotation.
        webView.addJavascriptInterface(new WebScript(activity), WEB_SCRIPT_NAME);
    }

    /**
     * Makes every image fit the page width: fixed width, height and style attributes are dropped
     * and a max-width style is set. A null text gives "".
     */
    public static String filterImageTags(String html) {
        if (html == null) {
            return "";
        }
        Matcher matcher = IMG_TAG.matcher(html);
        // A StringBuffer because appendReplacement and appendTail accept one on every Java level,
        // while the StringBuilder overloads arrived only in Java 9.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // For example, ' src="a.png" width="600" height=400' becomes ' src="a.png"'. An
            // existing style attribute is removed too, so the image keeps none of its own inline
            // styles.
            String attrs = IMG_SIZE_ATTR.matcher(matcher.group(1)).replaceAll("");
            // group(2) carries the slash through, so '<img src=x />' comes out still self-closing,
            // with the new style placed before '/>'.
            String tag = "<img" + attrs + " style=\"max-width:100%;height:auto;\"" + matcher.group(2) + ">";
            // The rebuilt tag can contain '$' or '\' copied from the page, and appendReplacement
            // would read those as group references without quoteReplacement.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Opens a link outside the app (browser, dialer for tel:, ...).
     */
    public static void openUrl(Context context, String url) {
        // A null or empty link is ignored with no feedback.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            AppContext.showToast("没有可以打开此链接的应用");
        }
    }

    /**
     * Opens a link in the app's own browser page.
     */
    public static void openPage(Context context, String url) {
        Bundle args = new Bundle();
        args.putString(BrowserFragment.EXTRA_URL, url);
        openSimplePage(context, SimpleBackPage.BROWSER, args);
    }

    // ------------------------------------------------------------------ screens

    public static void openLogin(Context context) {
        startActivity(context, new Intent(context, LoginActivity.class));
    }

    public static void openMain(Context context) {
        startActivity(context, new Intent(context, MainActivity.class));
    }

    public static void openRegister(Activity activity) {
        // These call the activity's own startActivity, so no new-task flag is ever added.
        activity.startActivity(new Intent(activity, RegisterActivity.class));
    }

    public static void openFindUser(Activity activity) {
        activity.startActivity(new Intent(activity, FindUserActivity.class));
    }

    public static void openBindSchool(Activity activity) {
        // Opens without args. AppStart sends a logged-in user who has no school here.
        openSimplePage(activity, SimpleBackPage.BIND_SCHOOL, null);
    }

    /**
     * The chosen school comes back with REQUEST_SCHOOL_SELECTOR and the extras schoolName and
     * schoolId.
     */
    public static void openSchoolSelector(Activity activity) {
        // The intent comes from simpleBackIntent because openSimplePage cannot start for a result.
        // The private startActivity is bypassed, since an activity caller needs no new-task flag.
        activity.startActivityForResult(simpleBackIntent(activity, SimpleBackPage.SCHOOL_SELECTOR, null),
                REQUEST_SCHOOL_SELECTOR);
    }

    /**
     * The profile screen. MyInfoFragment2 is used rather than the page SimpleBackPage.MY_INFO: it
     * also asks to confirm a new password and stores it, saves the refreshed avatar and tells the
     * drawer, and, being the activity, receives its own permission and crop results.
     */
    public static void openMyInfo(Context context) {
        startActivity(context, new Intent(context, MyInfoFragment2.class));
    }

    public static void openAbout(Context context) {
        openSimplePage(context, SimpleBackPage.ABOUT_ZB, null);
    }

    /**
     * The "notification settings" row: opens the system's notification settings of this app
     * (the app details page before Android 8, which has no such page). The in-app notification
     * switch stays on the settings page itself.
     */
    public static void openNotificationSettings(Context context) {
        Intent intent;
        // VERSION_CODES.O is API 26, the first level with a per-app notification settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            // The app details page is addressed by a "package:" URI built from this app's package
            // name.
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            // Used when the device has no activity for either page above.
            startActivity(context, new Intent(Settings.ACTION_SETTINGS));
        }
    }

    public static void openSimplePage(Context context, SimpleBackPage page) {
        openSimplePage(context, page, null);
    }

    /**
     * 清除缓存: the cached server data, the temporary properties and the image caches (memory
     * and disk).
     */
    public static void clearAppCache(Context context) {
        CacheManager.getInstance(context).clear();
        AppContext.getInstance().clearCache();
    }

    // ------------------------------------------------------------------ notifications

    public static void openNotification(Context context) {
        openSimplePage(context, SimpleBackPage.NOTIFICATION, null);
    }

    public static void openNotificationViewPage(Context context) {
        openSimplePage(context, SimpleBackPage.NOTIFICATION_VIEW_PAGE, null);
    }

    public static void openNotificationAdd(Context context) {
        openSimplePage(context, SimpleBackPage.NOTIFICATION_ADD, null);
    }

    /**
     * Also called from a BroadcastReceiver, where the context is not an activity and the screen
     * starts in a new task.
     */
    public static void openNotificationDetail(Context context, Long id) {
        // The id goes under "m_id" as a primitive, with null becoming 0. Unlike
        // openNotificationDetailForResult, no "m_type" extra is sent.
        Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent.putExtra("m_id", toLong(id));
        startActivity(context, intent);
    }

    /**
     * catalog is the notification type of the list, which names the cached list the detail marks
     * as read. The detail returns RESULT_OK with REQUEST_NOTIFICATION_DETAIL.
     */
    public static void openNotificationDetailForResult(Activity activity, Long id, String catalog) {
        Intent intent = new Intent(activity, NotificationDetailActivity.class);
        intent.putExtra("m_id", toLong(id));
        // When catalog is null the extra is left out entirely instead of being stored as null, so
        // the detail screen sees no "m_type" at all.
        if (catalog != null) {
            intent.putExtra("m_type", catalog);
        }
        activity.startActivityForResult(intent, REQUEST_NOTIFICATION_DETAIL);
    }

    // ------------------------------------------------------------------ learning

    /**
     * With a tutorial id the units of that tutorial are shown. Without one the list of all
     * tutorials is shown, whose items lead to the study diagnosis.
     */
    public static void openTutorial(Activity activity, Long id, String name) {
        // Only null selects the full list. An id of 0 still counts as given and opens the units of
        // tutorial 0.
        if (id != null) {
            openUnit(activity, id, name);
        } else {
            Bundle args = new Bundle();
            args.putString(KEY_CATALOG, name);
            openSimplePage(activity, SimpleBackPage.TUTORIAL, args);
        }
    }

    /**
     * The study diagnosis of one tutorial; sourceId is the class id (null or 0 for the user's
     * own results).
     */
    public static void openTutorialOfSource(Activity activity, Long tutorialId, Long sourceId, String title) {
        Bundle args = new Bundle();
        // Both ids go in as primitive longs, so the receiving page cannot tell a null id from 0.
        args.putLong(DiagnosisViewPageFragment.KEY_TUTORIAL_ID, toLong(tutorialId));
        args.putLong(DiagnosisViewPageFragment.KEY_CLS_ID, toLong(sourceId));
        args.putString(DiagnosisViewPageFragment.KEY_TITLE, title);
        openSimplePage(activity, SimpleBackPage.TUTORIAL_STATISTICS, args);
    }

    /**
     * The tutorials of one class, titled with the class name.
     */
    public static void openClass(Activity activity, Integer classId, String className) {
        Bundle args = new Bundle();
        // openTutorial's list case sends no id, so the TUTORIAL page gets an id only when it is
        // opened for a class. A null classId is sent as 0.
        args.putLong(KEY_ID, classId == null ? 0L : classId.longValue());
        args.putString(KEY_CATALOG, className);
        openSimplePage(activity, SimpleBackPage.TUTORIAL, args);
    }

    public static void openUnit(Context context, Long tutorialId, String name) {
        Bundle args = new Bundle();
        // Uses the same two keys as openClass, but for the UNIT page, and here the id is a
        // tutorial id.
        args.putLong(KEY_ID, toLong(tutorialId));
        args.putString(KEY_CATALOG, name);
        openSimplePage(context, SimpleBackPage.UNIT, args);
    }

    /**
     * unitId is the paper id; sectionIdx counts the sections of all parts of the paper.
     */
    public static void openQuestion(Activity activity, String bigJson, String partId, Long tutorialId,
                                    Long unitId, String unitName, int sectionIdx, String sectionId,
                                    String sectionName) {
        Bundle args = new Bundle();
        args.putString(QuestionFragment.KEY_BIG_JSON, bigJson);
        args.putString(QuestionFragment.KEY_PART_ID, partId);
        args.putLong(QuestionFragment.KEY_TUTORIAL_ID, toLong(tutorialId));
        args.putLong(QuestionFragment.KEY_UNIT_ID, toLong(unitId));
        args.putString(QuestionFragment.KEY_UNIT_NAME, unitName);
        // sectionIdx is the flat index that RespQuestion.toUnitSlider assigns. For example, the
        // first section of the second part, after a first part with 3 sections, is 3.
        args.putInt(QuestionFragment.KEY_SECTION_IDX, sectionIdx);
        args.putString(QuestionFragment.KEY_SECTION_ID, sectionId);
        args.putString(QuestionFragment.KEY_SECTION_NAME, sectionName);
        openSimplePage(activity, SimpleBackPage.QUESTION, args);
    }

    // ------------------------------------------------------------------ helpers

    private static void openSimplePage(Context context, SimpleBackPage page, Bundle args) {
        startActivity(context, simpleBackIntent(context, page, args));
    }

    private static Intent simpleBackIntent(Context context, SimpleBackPage page, Bundle args) {
        Intent intent = new Intent(context, SimpleBackActivity.class);
        // Only the page's getValue() travels in the intent, not the enum itself.
        intent.putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, page.getValue());
        // With null args the extra is absent altogether, not an empty Bundle.
        if (args != null) {
            intent.putExtra(SimpleBackActivity.BUNDLE_KEY_ARGS, args);
        }
        return intent;
    }

    /**
     * A context that is not an activity (application, service, receiver) can only start an
     * activity in a new task.
     */
    private static void startActivity(Context context, Intent intent) {
        // Activities keep the caller's task. Any other context, such as the application that
        // AppContext provides, has its start refused with an AndroidRuntimeException unless this
        // flag is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static long toLong(Long value) {
        // Unboxes with 0 as the default for null. For example, null gives 0 and 42L gives 42.
        return value == null ? 0L : value;
    }

    /**
     * The object behind window.android. The page calls it on a background thread, so the work
     * is posted to the activity's UI thread.
     */
    static class WebScript implements ShareListener {
        private final Activity activity;

        WebScript(Activity activity) {
            this.activity = activity;
        }

        @Override
        @JavascriptInterface
        public void showShareDialog(final String title, final String content,
                                    final String url, final String imageUrl) {
            // runOnUiThread runs the task at once if called on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder text = new StringBuilder();
                    // Joins content, url and, only when url is empty, imageUrl, skipping empty
                    // parts and separating the rest with single spaces. For example, content "Hi",
                    // an empty url and imageUrl "p.png" give "Hi p.png".
                    for (String part : new String[]{content, url, TextUtils.isEmpty(url) ? imageUrl : null}) {
                        if (!TextUtils.isEmpty(part)) {
                            if (text.length() > 0) text.append(' ');
                            text.append(part);
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                    try {
                        // createChooser shows the app picker every time instead of using a
                        // remembered default app.
                        activity.startActivity(Intent.createChooser(intent, "分享到"));
                    } catch (ActivityNotFoundException e) {
                        AppContext.showToast("没有可以分享的应用");
                    }
                }
            });
        }

        /**
         * code is the result code as text (for example "-1" for RESULT_OK); anything else counts
         * as RESULT_OK. result is returned under key.
         */
        @Override
        @JavascriptInterface
        public void setResult(final String code, final String key, final String result) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int resultCode;
                    try {
                        // For example, " -1 " trims to -1, which is RESULT_OK, and "0" is
                        // RESULT_CANCELED. A null code or text such as "abc" throws, and the catch
                        // falls back to RESULT_OK.
                        resultCode = Integer.parseInt(code.trim());
                    } catch (Exception e) {
                        resultCode = Activity.RESULT_OK;
                    }
                    Intent data = new Intent();
                    // With an empty key the data intent carries no extra, but it is still set as
                    // the result.
                    if (!TextUtils.isEmpty(key)) {
                        data.putExtra(key, result);
                    }
                    // setResult only records the result. The caller receives it when the activity
                    // finishes, and this method does not finish the activity.
                    activity.setResult(resultCode, data);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void showImagePreview(int index, final String imageURL) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes the image address to openUrl, so the image opens outside the app, and
                    // an empty address does nothing.
                    openUrl(activity, imageURL);
                }
            });
        }
    }
}
