package rocks.castl.castl.mediaviewer.zoomable;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

/**
 * The zoom of a ZoomableDraweeView: a transform from the view's unzoomed picture to the screen.
 * Image points are relative to the unzoomed view, from 0 to 1 on each axis.
 */
public class AnimatedZoomableController {

    private final View view;
    private final Matrix transform = new Matrix();
    private ValueAnimator animator;

    AnimatedZoomableController(View view) {
        this.view = view;
    }

    Matrix getTransform() {
        return transform;
    }

    public float getScaleFactor() {
        float[] values = new float[9];
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public PointF mapViewToImage(PointF viewPoint) {
        Matrix inverse = new Matrix();
        transform.invert(inverse);
        float[] point = {viewPoint.x, viewPoint.y};
        inverse.mapPoints(point);
        return new PointF(point[0] / Math.max(1, view.getWidth()), point[1] / Math.max(1, view.getHeight()));
    }

    /**
     * Zooms to the scale so that the image point comes to lie under the view point, at scale 1 the
     * picture unzoomed; the limit flags keep the picture from leaving the view.
     */
    public void zoomToPoint(float scale, PointF imagePoint, PointF viewPoint, int limitFlags, long durationMs, final Runnable onAnimationComplete) {
        float width = view.getWidth();
        float height = view.getHeight();
        float dx = viewPoint.x - scale * imagePoint.x * width;
        float dy = viewPoint.y - scale * imagePoint.y * height;
        if (limitFlags != 0) {
            dx = Math.min(0, Math.max(width - scale * width, dx));
            dy = Math.min(0, Math.max(height - scale * height, dy));
        }
        final float[] from = new float[9];
        transform.getValues(from);
        final float[] to = {scale, 0, dx, 0, scale, dy, 0, 0, 1};
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0, 1).setDuration(durationMs);
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            float[] values = new float[9];
            for (int i = 0; i < 9; i++) values[i] = from[i] + (to[i] - from[i]) * f;
            transform.setValues(values);
            view.invalidate();
            if (f == 1 && onAnimationComplete != null) onAnimationComplete.run();
        });
        animator.start();
    }
}
