/*
 * Draws a percent value as a ring: a full oval track in the disabled-button colour with a green
 * arc over it that has rounded ends, both stroked 8 dp wide. setProgress clamps and stores the
 * value and invalidates, so onDraw repaints the arc. setProgressWithAnimation runs an
 * ObjectAnimator on the "progress" property, which reaches each step through setProgress by
 * reflection, so renaming that method breaks the animation. onDraw works out the bounds again on
 * every draw from the current size and padding.
 */
package abs.ra.customviews;

import abs.ra.R;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

/**
 * A ring that fills clockwise from the top with the progress, in percent (0 to 100).
 */
public class CircularProgressBar extends View {

    private static final float MAX_PROGRESS = 100f;
    private static final int ANIMATION_DURATION_MS = 1500;
    private static final float STROKE_WIDTH_DP = 8f;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress = 0f;

    public CircularProgressBar(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Converts 8 dp to pixels; on a screen density of 2.0 the stroke is 16 px wide.
        float strokeWidth = STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density;

        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.buttonBackColorDisable));

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.textColorGreen));
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Sets the progress at once; used by the animation of setProgressWithAnimation.
     */
    public void setProgress(float progress) {
        // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0. Every animation step passes
        // through here as well.
        this.progress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    /**
     * Moves the ring from the current progress to the given percent.
     */
    public void setProgressWithAnimation(float progress) {
        // Starts from the stored value. The target itself is not clamped, only each step in
        // setProgress, so a target of 120 reaches 100 early and then holds there.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", this.progress, progress);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so insetting the oval by half the stroke width keeps
        // the whole stroke inside the square.
        float inset = progressPaint.getStrokeWidth() / 2f;
        // Takes the smaller padded side so the ring stays round. For example, a 200x120 view with
        // no padding gives a 120 square, centred with left 40 and top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        canvas.drawOval(bounds, backgroundPaint);
        // Starts at -90 degrees (the top) and sweeps 3.6 degrees per percent, so a progress of 25
        // draws a quarter arc from the top to the right side.
        canvas.drawArc(bounds, -90f, 360f * progress / MAX_PROGRESS, false, progressPaint);
    }
}
