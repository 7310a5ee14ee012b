/*
 * Draws an optional round profile picture with a ring around it, whose colors and extent come from
 * two colors and a 0 to 100 value. The setters only store state and invalidate. onDraw works out
 * all geometry from the current size on every frame. The sweep gradient is cached on arcPaint and
 * rebuilt lazily after setColors or a size change clears it. animateValue drives setValue, so
 * animated and direct values write the same field.
 */
package rocks.castl.castl.ui.profile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Karma ring around the profile picture. The value is a percentage (0 to 100, the callers pass
 * the level progress times 100); the arc starts at the top and runs clockwise in the karma colors.
 */
public class KarmaMeterView extends View {
    /**
     * Draws the faint full circle behind the progress arc, in color2.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Carries the BitmapShader set in setProfilePic; onDraw positions it through picMatrix.
     */
    private final Paint picPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final Matrix picMatrix = new Matrix();
    /**
     * Kept so that a new animateValue call can cancel the one still running.
     */
    private ValueAnimator animator;
    private Bitmap profilePic;
    /**
     * Percent of a full turn, used as given with no clamping.
     */
    private float value;
    private boolean displayKarma = true;
    private boolean displayProgress = true;
    private boolean wideStroke;
    // The same defaults ProfileOverview uses when a profile has no settings.
    private int color1 = Color.parseColor("#bc0da5");
    private int color2 = Color.parseColor("#f6c644");

    public KarmaMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    /**
     * Animates the value from one percentage to another; a running animation is replaced.
     */
    public void animateValue(float from, float to) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(1000L);
        animator.setInterpolator(new DecelerateInterpolator());
        // Every animation frame goes through setValue, which also redraws the view.
        animator.addUpdateListener(animation -> setValue((Float) animation.getAnimatedValue()));
        animator.start();
    }

    public void setProfilePic(Bitmap profilePic) {
        this.profilePic = profilePic;
        // The shader is null exactly when there is no picture, which matches the null check in
        // onDraw.
        picPaint.setShader(profilePic == null ? null : new BitmapShader(profilePic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        invalidate();
    }

    /**
     * Without karma no ring is drawn, only the picture.
     */
    public void setDisplayKarma(boolean displayKarma) {
        this.displayKarma = displayKarma;
        invalidate();
    }

    /**
     * Without progress the ring is drawn closed instead of up to the value.
     */
    public void setDisplayProgress(boolean displayProgress) {
        this.displayProgress = displayProgress;
        invalidate();
    }

    public boolean isWideStroke() {
        return wideStroke;
    }

    public void setWideStroke(boolean wideStroke) {
        this.wideStroke = wideStroke;
        invalidate();
    }

    /**
     * Sets the two karma colors ("#rrggbb"); a null or unparsable color keeps the current one.
     */
    public void setColors(String color1, String color2) {
        this.color1 = parseColor(color1, this.color1);
        this.color2 = parseColor(color2, this.color2);
        // Clearing the shader makes the next onDraw build a gradient with the new colors.
        arcPaint.setShader(null);
        invalidate();
    }

    public void setCarmaColors(String color1, String color2) {
        setColors(color1, color2);
    }

    private static int parseColor(String color, int fallback) {
        try {
            return color == null ? fallback : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is centered on the view's middle, so a new size needs a new gradient.
        arcPaint.setShader(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For example, size 200 with a thin stroke gives stroke 12 and radius 94. The stroke is
        // centered on the radius, so its outer edge reaches exactly 100, the edge of the view.
        float stroke = size * (wideStroke ? 0.12f : 0.06f);
        float radius = (size - stroke) / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        if (profilePic != null) {
            // Centre-crops the picture into the circle inside the ring.
            float picRadius = displayKarma ? radius - stroke : size / 2f;
            // Scales by the shorter side so the picture covers the circle. A 400 by 300 bitmap
            // with radius 82 gets scale 164/300, about 0.55, and its longer side is cut off by the
            // circle.
            float scale = 2f * picRadius / Math.min(profilePic.getWidth(), profilePic.getHeight());
            picMatrix.setScale(scale, scale);
            picMatrix.postTranslate(cx - profilePic.getWidth() * scale / 2f, cy - profilePic.getHeight() * scale / 2f);
            picPaint.getShader().setLocalMatrix(picMatrix);
            canvas.drawCircle(cx, cy, picRadius, picPaint);
        }
        if (!displayKarma) {
            return;
        }
        if (arcPaint.getShader() == null) {
            // Ending on color1 again keeps the seam smooth. The -90 degree rotation starts the
            // gradient at the top, where the arc starts.
            SweepGradient gradient = new SweepGradient(cx, cy, new int[] {color1, color2, color1}, null);
            Matrix rotation = new Matrix();
            rotation.setRotate(-90f, cx, cy);
            gradient.setLocalMatrix(rotation);
            arcPaint.setShader(gradient);
        }
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        if (displayProgress) {
            trackPaint.setColor(color2);
            // The alpha is set after setColor because setColor replaces it. 64 of 255 is about a
            // quarter opacity.
            trackPaint.setAlpha(64);
            canvas.drawOval(arcBounds, trackPaint);
            // The value maps to degrees: 25 gives 90, a quarter turn clockwise from the top.
            canvas.drawArc(arcBounds, -90f, 360f * value / 100f, false, arcPaint);
        } else {
            canvas.drawOval(arcBounds, arcPaint);
        }
    }
}
