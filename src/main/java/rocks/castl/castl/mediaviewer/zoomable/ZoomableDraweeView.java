/*
 * Shows a Fresco picture through a GenericDraweeHierarchy built in the constructor. It hands its
 * AnimatedZoomableController to callers through getZoomableController. Touches go first to a
 * GestureDetector that exists only once setTapListener has run.
 */
package rocks.castl.castl.mediaviewer.zoomable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

/**
 * A Fresco picture that zooms: its controller's transform is applied when it draws, and taps go
 * to the tap listener.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {

    /**
     * Built with this view, so the controller reads this view's width and height when mapping
     * points and invalidates this view on each animation step.
     */
    private final AnimatedZoomableController zoomableController = new AnimatedZoomableController(this);
    private GestureDetector gestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        setHierarchy(new GenericDraweeHierarchyBuilder(getResources()).build());
    }

    public AnimatedZoomableController getZoomableController() {
        return zoomableController;
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener tapListener) {
        // Each call replaces the previous detector; the same listener also gets double taps, since
        // SimpleOnGestureListener implements the double-tap interface too.
        gestureDetector = new GestureDetector(getContext(), tapListener);
        gestureDetector.setOnDoubleTapListener(tapListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving first and restoring to the saved count keeps the zoom transform from affecting
        // anything the canvas draws after this view.
        int saveCount = canvas.save();
        canvas.concat(zoomableController.getTransform());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a detector, touches go straight to DraweeView; a gesture the detector consumes
        // skips the superclass handler.
        return gestureDetector != null && gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
