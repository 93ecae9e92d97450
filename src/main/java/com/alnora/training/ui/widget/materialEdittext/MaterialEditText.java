/*
 * Draws a character counter below an EditText's text once a minimum length is set.
 * setMinCharacters stores the minimum and grows the bottom padding by one counter line,
 * onTextChanged forces a redraw on every edit, and onDraw paints the count into that reserved
 * strip. The padding added and the y position in onDraw both rely on counterSpace, so the two must
 * stay in step.
 */
package com.alnora.training.ui.widget.materialEdittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * 带字数计数的输入框。
 * <p>
 * After setMinCharacters(n) a counter "length / n+" is drawn under the text at the right; it is
 * red while some text is entered but fewer than n characters, and grey otherwise.
 */
public class MaterialEditText extends EditText {

    private static final int ERROR_COLOR = Color.parseColor("#e7492e");
    private static final int NORMAL_COLOR = Color.parseColor("#999999");

    /**
     * 0 or below turns the counter off, both for drawing and for the reserved padding.
     */
    private int minCharacters;
    private final Paint counterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bottom padding currently added for the counter, kept so that a later call can remove exactly
     * that amount before adding the new one.
     */
    private int counterSpace;

    public MaterialEditText(Context context) {
        super(context);
        init();
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        counterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        counterPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * 最少字符数；0表示不计数
     */
    public void setMinCharacters(int minCharacters) {
        int oldSpace = counterSpace;
        this.minCharacters = minCharacters;
        // E.g. a font spacing of 16.2px gives 17px; calling with 5 and then with 8 leaves the
        // padding at its base plus 17, and calling with 0 afterwards removes the 17 again.
        counterSpace = minCharacters > 0 ? (int) Math.ceil(counterPaint.getFontSpacing()) : 0;
        // Room under the text for the counter line.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom() - oldSpace + counterSpace);
        invalidate();
    }

    /**
     * 是否短于最少字符数（空内容不算）
     */
    private boolean isTooShort() {
        int length = length();
        // Empty text does not count as too short, so an untouched field shows the grey counter;
        // with a minimum of 5, lengths 1 to 4 are red and 0 or 5 and up are grey.
        return minCharacters > 0 && length > 0 && length < minCharacters;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (minCharacters <= 0) {
            return;
        }
        counterPaint.setColor(isTooShort() ? ERROR_COLOR : NORMAL_COLOR);
        String counter = length() + " / " + minCharacters + "+";
        // The canvas is translated by the scroll offset while the text scrolls.
        float x = getScrollX() + getWidth() - getPaddingRight();
        // getHeight() - getPaddingBottom() is the top of the reserved strip; adding counterSpace
        // reaches its bottom, and subtracting descent places the baseline so descenders end at the
        // padding edge that was there before the counter.
        float y = getScrollY() + getHeight() - getPaddingBottom() + counterSpace
                - counterPaint.descent();
        canvas.drawText(counter, x, y, counterPaint);
    }
}
