/*
 * Base adapter for lists that holds rows of type T in items and leaves the building of each item
 * view to subclasses. In paged mode it appends one extra footer row after the items: getCount,
 * getItemViewType and getView all treat position items.size() as that footer. The footer view is
 * built lazily on first display and then reused, and setState switches its progress spinner and
 * text between loading, no more, error and empty. setData, addData and clear change the rows and
 * notify the list. showLoading and dismissLoading keep at most one loading dialog open.
 */
package com.alnora.training.ui.base;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表Adapter基类
 * <p>
 * Subclasses only build the item rows in getRealView. A paged adapter (the default) adds one
 * footer row after the items that shows the load-more state; BaseListFragment finds the end of the
 * list by that row.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    /**
     * Values for setState, as BaseListFragment uses them.
     */
    public static final int STATE_EMPTY_ITEM = 0;// 没有数据

    public static final int STATE_LOAD_MORE = 1;// 还有更多

    public static final int STATE_NO_MORE = 2;// 没有更多

    public static final int STATE_NETWORK_ERROR = 5;// 加载失败

    /**
     * View type ids must lie between 0 and getViewTypeCount minus 1: paged lists use 0 and 1,
     * unpaged lists only ever see 0.
     */
    private static final int TYPE_ITEM = 0;

    private static final int TYPE_FOOTER = 1;

    /**
     * Items take positions from 0 to size minus 1; the footer, when present, takes position size.
     */
    protected List<T> items = new ArrayList<T>();

    /**
     * Set from the parent on every getView, so it is null until the first row is built.
     */
    protected Context context;

    /**
     * Kept even before the footer exists, so updateFooterView can apply it once the footer is
     * built.
     */
    private int state = STATE_EMPTY_ITEM;

    /**
     * One footer instance per adapter, shared by every call for the footer row.
     */
    private LinearLayout footerView;
    private ProgressBar footerProgress;
    private TextView footerText;

    private LoadingDialog loadingDialog;

    /**
     * Builds an inflater from whatever context is passed; subclasses typically pass the parent's
     * context from getRealView.
     */
    protected LayoutInflater inflater(Context context) {
        return LayoutInflater.from(context);
    }

    /**
     * 创建列表项视图
     */
    protected abstract View getRealView(int position, View convertView, ViewGroup parent);

    /**
     * 是否分页（显示底部加载栏）
     */
    protected boolean isPaged() {
        return true;
    }

    /**
     * A paged list always counts its footer row, so a count of 1 means the footer alone: no items.
     */
    @Override
    public int getCount() {
        // For example, three items in a paged list give a count of 4, with the footer at position
        // 3.
        return isPaged() ? items.size() + 1 : items.size();
    }

    /**
     * The footer row has no item and gives null.
     */
    @Override
    public T getItem(int position) {
        // Covers the footer position and any negative or out-of-range index.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids move when rows are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The footer gets its own type, so it is never handed to getRealView as a convertView.
        return isPaged() ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same test as getView, so the list's recycler and getView agree on which row is
        // the footer.
        return (isPaged() && position == items.size()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context = parent.getContext();
        if (isPaged() && position == items.size()) {
            // Built with the context of the first parent it appears in and then returned for every
            // footer row; the passed convertView is ignored.
            if (footerView == null) {
                footerView = createFooterView(context);
            }
            // Refreshes the footer on each display, so a state set before the footer existed still
            // shows.
            updateFooterView();
            return footerView;
        }
        return getRealView(position, convertView, parent);
    }

    public void setData(List<T> data) {
        // The rows are copied, so a later change to the caller's list does not reach the adapter.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        // Appends as given, with no check for duplicates; a null list only triggers the notify.
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public List<T> getData() {
        // Returns the adapter's own list, so changes made through it take effect without a copy
        // but need a notify to be shown.
        return items;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setState(int state) {
        // Before the footer exists this only stores the value; getView applies it when the footer
        // is first shown.
        this.state = state;
        updateFooterView();
    }

    public int getState() {
        return state;
    }

    /**
     * Null until the footer row has been shown once.
     */
    public View getFooterView() {
        return footerView;
    }

    /**
     * Shows the footer as loading while the next page is requested.
     */
    public void setFooterViewLoading() {
        // Does nothing until the footer has been built, since the progress bar and text are
        // created with it.
        if (footerView == null) {
            return;
        }
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText("加载中...");
    }

    private void updateFooterView() {
        if (footerView == null) {
            return;
        }
        // The default branch covers STATE_EMPTY_ITEM and any value with no case of its own.
        switch (state) {
            case STATE_LOAD_MORE:
                setFooterViewLoading();
                break;
            case STATE_NO_MORE:
                footerProgress.setVisibility(View.GONE);
                footerText.setText("没有更多了");
                break;
            case STATE_NETWORK_ERROR:
                footerProgress.setVisibility(View.GONE);
                footerText.setText("加载失败");
                break;
            default:
                footerProgress.setVisibility(View.GONE);
                footerText.setText("暂无数据");
                break;
        }
    }

    private LinearLayout createFooterView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 12 dp to pixels: at density 2.0 the padding is 24 px on each side.
        int padding = (int) (12 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Uses the platform's small progress style so the spinner fits beside one line of text.
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        layout.addView(footerProgress);

        footerText = new TextView(context);
        // A left gap of 8 dp separates the text from the spinner.
        footerText.setPadding((int) (8 * density), 0, 0, 0);
        layout.addView(footerText);
        return layout;
    }

    /**
     * 显示等待框
     */
    protected void showLoading(Context context) {
        // One dialog at a time: a second call replaces the first.
        dismissLoading();
        // No message is passed; the dialog is created for the context given to showLoading.
        loadingDialog = DialogUtils.createLoadingDialog(context, null);
        loadingDialog.show();
    }

    /**
     * 关闭等待框
     */
    protected void dismissLoading() {
        // Dismisses only a dialog still on screen, but the reference is cleared in every case.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
