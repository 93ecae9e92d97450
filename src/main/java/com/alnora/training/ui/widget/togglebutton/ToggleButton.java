/*
 * Draws a switch whose whole look follows one float, position, from 0 to 1: onDraw blends the
 * track colour, shrinks the white inner track and slides the knob by it. toggle and the two
 * setters set toggleOn and call moveKnob, which either jumps position to 0 or 1 or animates it
 * over 200ms, cancelling any running animation first. The constructor's click listener calls
 * toggle. toggle is the only path that notifies the listener, and it does so at once, before the
 * animation ends.
 */
package com.alnora.training.ui.widget.togglebutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 开关按钮。
 * <p>
 * A rounded track with a round knob; on is a green track with the knob at the right. A click
 * toggles it and notifies the listener; setToggleOn/setToggleOff only change what is shown.
 */
public class ToggleButton extends View {

    private static final int ON_COLOR = Color.parseColor("#4ebb7f");
    private static final int OFF_BORDER_COLOR = Color.parseColor("#dadbda");
    private static final int OFF_COLOR = Color.WHITE;
    private static final int KNOB_COLOR = Color.WHITE;

    /**
     * 开关状态变化的回调
     */
    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private boolean toggleOn;
    private OnToggleChanged listener;
    /** 0 = knob at the left (off), 1 = knob at the right (on). */
    private float position;
    /**
     * The running animation, or null; kept so that a new move can cancel it.
     */
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float borderWidth;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderWidth = dp(2);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    /**
     * 切换开关并通知监听器
     */
    public void toggle() {
        toggleOn = !toggleOn;
        moveKnob(true);
        if (listener != null) {
            listener.onToggle(toggleOn);
        }
    }

    public void setToggleOn() {
        toggleOn = true;
        moveKnob(false);
    }

    public void setToggleOff() {
        toggleOn = false;
        moveKnob(false);
    }

    private void moveKnob(boolean animate) {
        float target = toggleOn ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Without animation, or while the view is not shown, position jumps straight to the target
        // and one redraw follows.
        if (!animate || !isShown()) {
            position = target;
            invalidate();
            return;
        }
        // Starting from the current position rather than the far end means a reversal mid-way
        // turns back smoothly.
        animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 50dp by 30dp plus padding; resolveSize lets an exact or smaller limit from the
        // parent win.
        int width = resolveSize((int) dp(50) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) dp(30) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float radius = height / 2f;

        // Track: the off border colour fades into the on colour as the knob moves right.
        paint.setColor(blend(OFF_BORDER_COLOR, ON_COLOR, position));
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The white inside of the off track shrinks away as the switch turns on.
        float inner = (1f - position);
        if (inner > 0f) {
            paint.setColor(OFF_COLOR);
            // Insets run from borderWidth at position 0 to half the width and height at 1, where
            // the inner rect has shrunk to its centre; e.g. at 0.5 on a 100px track with a 4px
            // border, insetX is 4 + 46 * 0.5 = 27.
            float insetX = borderWidth + (width / 2f - borderWidth) * position;
            float insetY = borderWidth + (height / 2f - borderWidth) * position;
            rect.set(left + insetX, top + insetY, left + width - insetX, top + height - insetY);
            float innerRadius = Math.max(0f, radius - borderWidth) * inner;
            canvas.drawRoundRect(rect, innerRadius, innerRadius, paint);
        }

        float knobRadius = radius - borderWidth;
        // The knob centre moves from one radius in from the left edge to one radius in from the
        // right; e.g. a 100 by 60 track gives 40px of travel.
        float cx = left + radius + (width - 2 * radius) * position;
        float cy = top + radius;
        paint.setColor(OFF_BORDER_COLOR);
        // A circle half a border width larger, in the border colour, draws the knob's outline
        // under the white knob.
        canvas.drawCircle(cx, cy, knobRadius + borderWidth / 2f, paint);
        paint.setColor(KNOB_COLOR);
        canvas.drawCircle(cx, cy, knobRadius, paint);
    }

    private static int blend(int from, int to, float fraction) {
        // Each channel is interpolated linearly and truncated; e.g. 0 to 200 at 0.5 gives 100.
        // Alpha is not carried over, so the result is always opaque.
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.rgb(r, g, b);
    }
}
