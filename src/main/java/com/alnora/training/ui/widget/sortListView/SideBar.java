/*
 * Draws the index letters stacked in equal slots over the view's padded height and maps touch
 * positions back to those slots. dispatchTouchEvent handles the whole gesture itself. On down it
 * swaps in a pressed background. On each down or move into a new slot it reports the letter and
 * updates the TextView. On up or cancel it restores the background and clears the choice. onDraw
 * highlights chosenIndex, so the drawn highlight always matches the last reported letter.
 */
package com.alnora.training.ui.widget.sortListView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧字母索引条（A-Z、#）。
 * <p>
 * Touching or sliding over a letter reports it to the listener and shows it in the TextView
 * given to setTextView; releasing hides that TextView again.
 */
public class SideBar extends View {

    /**
     * The order fixes each letter's slot: index i takes the i-th of 27 equal slices of the height,
     * in both onDraw and dispatchTouchEvent.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
            "W", "X", "Y", "Z", "#"};

    /**
     * 触摸字母变化的回调
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /**
     * -1 means no letter is held; it is reset on every up or cancel, so the next touch on the same
     * letter is reported again.
     */
    private int chosenIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Background saved on ACTION_DOWN and put back on up or cancel.
     */
    private Drawable normalBackground;

    public SideBar(Context context) {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 显示当前触摸字母的TextView
     */
    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // E.g. 540px of inner height gives 20px per slot.
        float singleHeight = (float) height / LETTERS.length;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            boolean chosen = i == chosenIndex;
            paint.setColor(chosen ? Color.parseColor("#3399ff") : Color.rgb(33, 65, 98));
            paint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // Each letter is centred vertically in its own slot.
            float y = getPaddingTop() + singleHeight * i + singleHeight / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // E.g. with 540px of height and no top padding, y = 105 gives 105 / 540 * 27 = 5.25,
        // truncated to 5, which is "F". A zero height gives -1, so nothing is chosen.
        int index = height > 0 ? (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length) : -1;

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundDrawable(normalBackground);
                chosenIndex = -1;
                invalidate();
                if (textDialog != null) {
                    textDialog.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                if (action == MotionEvent.ACTION_DOWN) {
                    normalBackground = getBackground();
                    setBackgroundDrawable(new ColorDrawable(0x40000000));
                }
                // Only a change of slot is reported, so sliding within one letter does not repeat
                // the callback; indexes past the last slot are ignored.
                if (index != chosenIndex && index >= 0 && index < LETTERS.length) {
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textDialog != null) {
                        textDialog.setText(LETTERS[index]);
                        textDialog.setVisibility(View.VISIBLE);
                    }
                    chosenIndex = index;
                    invalidate();
                }
                break;
        }
        // Every event is consumed here without calling super, so all moves of the gesture arrive
        // here, and onTouchEvent or any click listener on this view is never reached.
        return true;
    }
}
