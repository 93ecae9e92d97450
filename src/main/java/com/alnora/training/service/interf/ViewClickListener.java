package com.alnora.training.service.interf;

import android.view.View;

/**
 * One listener serves several views; implementers dispatch on the clicked view.
 */
public interface ViewClickListener {
    /**
     * 响应视图上的事件
     *
     * @param view 被点击的视图
     */
    void onViewClick(View view);

    /**
     * 通知调用方结束视图或对话框
     */
    void onDismiss();
}
