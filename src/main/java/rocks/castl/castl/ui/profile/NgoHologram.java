package rocks.castl.castl.ui.profile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * NGO seal: a disc with an iridescent shimmer that turns once. reset() shows it at rest and plays
 * the shimmer, prepareReveal() also lets it grow in, release() stops both (recycled views).
 */
public class NgoHologram extends View {
    private static final int[] SHIMMER_COLORS = {
            Color.parseColor("#80deea"), Color.parseColor("#ce93d8"), Color.parseColor("#fff59d"),
            Color.parseColor("#a5d6a7"), Color.parseColor("#80deea")};
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator shimmer;
    private float angle;

    public NgoHologram(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
    }

    /**
     * Back to the resting state at full size; the shimmer plays one turn.
     */
    public void reset() {
        release();
        setScaleX(1f);
        setScaleY(1f);
        angle = 0f;
        shimmer = ValueAnimator.ofFloat(0f, 360f);
        shimmer.setDuration(2000L);
        shimmer.setInterpolator(new LinearInterpolator());
        shimmer.addUpdateListener(animation -> {
            angle = (Float) animation.getAnimatedValue();
            invalidate();
        });
        shimmer.start();
    }

    /**
     * Stops the shimmer and any running reveal.
     */
    public void release() {
        animate().cancel();
        if (shimmer != null) {
            shimmer.cancel();
            shimmer = null;
        }
    }

    /**
     * Starts the seal small and lets it grow to full size while it is being shown.
     */
    public void prepareReveal() {
        reset();
        setScaleX(0.5f);
        setScaleY(0.5f);
        animate().scaleX(1f).scaleY(1f).setDuration(600L).setInterpolator(new OvershootInterpolator()).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        discPaint.setShader(new SweepGradient(w / 2f, h / 2f, SHIMMER_COLORS, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (radius <= 0) {
            return;
        }
        ringPaint.setStrokeWidth(radius * 0.08f);
        canvas.save();
        canvas.rotate(angle, cx, cy);
        canvas.drawCircle(cx, cy, radius * 0.96f, discPaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius * 0.92f, ringPaint);
    }
}
