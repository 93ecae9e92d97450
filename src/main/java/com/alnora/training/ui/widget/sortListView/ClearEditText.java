/*
 * Shows a clear icon as the right compound drawable only while the field is focused and non-empty,
 * and empties the text when a touch is released over it. init keeps the icon in clearDrawable and
 * takes it off the view. onFocusChanged and onTextChanged then add or remove it through
 * setClearIconVisible, which leaves the left, top and bottom drawables as they are. onTouchEvent
 * looks at the drawable currently in the right slot, so taps on that strip do nothing while the
 * icon is hidden.
 */
package com.alnora.training.ui.widget.sortListView;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有内容且获得焦点时右侧显示清除图标，点击清空内容。
 * <p>
 * The icon is the drawableRight given in the layout, or a system clear icon sized to the text.
 */
public class ClearEditText extends EditText {

    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Index 2 of getCompoundDrawables is the right drawable. setCompoundDrawables uses the
        // bounds already on a drawable, so both branches make sure they are not empty; e.g. a 40px
        // text size gives a 60px square fallback icon.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            int size = (int) (getTextSize() * 1.5f);
            clearDrawable.setBounds(0, 0, size, size);
        } else if (clearDrawable.getBounds().isEmpty()) {
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        setClearIconVisible(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int right = getWidth() - getPaddingRight();
            // Only the horizontal position is tested: a release anywhere in the column from the
            // icon's left edge to the right padding clears the text, at any height.
            boolean onIcon = event.getX() > right - clearDrawable.getBounds().width()
                    && event.getX() < right;
            if (onIcon) {
                setText("");
            }
        }
        // The event still goes to EditText afterwards, so focus and cursor handling happen as
        // usual, including after a clear.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from the TextView constructor, before the icon is set up.
        if (clearDrawable != null) {
            setClearIconVisible(isFocused() && text.length() > 0);
        }
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }
}
