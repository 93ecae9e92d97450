package com.alnora.training.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载状态视图：加载中、加载失败、暂无数据，或隐藏。
 * <p>
 * It covers the content it is laid over. The state is set with setErrorType: 1 network error,
 * 2 loading, 3 no data, 4 hidden. It starts hidden, so screens that never set a state show their
 * content.
 */
public class EmptyLayout extends FrameLayout implements View.OnClickListener {

    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_LOADING = 2;
    public static final int NODATA = 3;
    public static final int HIDE_LAYOUT = 4;

    private ProgressBar progressBar;
    private TextView messageView;
    private int mErrorState = HIDE_LAYOUT;
    /** Only the error and no-data states pass a click on to the layout listener. */
    private boolean clickEnable;
    private View.OnClickListener listener;

    public EmptyLayout(Context context) {
        super(context);
        init(context);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        box.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextColor(Color.GRAY);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        box.addView(messageView, textParams);

        addView(box, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // An opaque background hides the content under the layout unless the XML gives one.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        setOnClickListener(this);
        setErrorType(HIDE_LAYOUT);
    }

    @Override
    public void onClick(View v) {
        if (clickEnable && listener != null) {
            listener.onClick(v);
        }
    }

    /**
     * 点击重试（加载失败或暂无数据时）
     */
    public void setOnLayoutClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public int getErrorState() {
        return mErrorState;
    }

    /**
     * 1 加载失败，2 加载中，3 暂无数据，4 隐藏；other values leave the current state.
     */
    public void setErrorType(int type) {
        switch (type) {
            case NETWORK_ERROR:
                show(false, "加载失败，点击重试");
                clickEnable = true;
                break;
            case NETWORK_LOADING:
                show(true, "加载中…");
                clickEnable = false;
                break;
            case NODATA:
                show(false, "暂无数据");
                clickEnable = true;
                break;
            case HIDE_LAYOUT:
                setVisibility(View.GONE);
                clickEnable = false;
                break;
            default:
                return;
        }
        mErrorState = type;
    }

    private void show(boolean loading, String message) {
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        messageView.setText(message);
    }
}
