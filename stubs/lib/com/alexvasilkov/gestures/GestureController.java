// Stand-in for the Gesture Views library, which no registry here serves: pinch-zoom, pan and
// double-tap zoom of an ImageView through its image Matrix.
package com.alexvasilkov.gestures;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Turns the touches on an ImageView into zoom (1x to MAX_ZOOM) and pan of its image. The image
 * is first fitted into the view; the user's zoom and pan are kept in a matrix applied on top,
 * and the image is never moved off the view's edges. A double tap that the listener does not
 * consume toggles between fitted and DOUBLE_TAP_ZOOM.
 */
public class GestureController {

    public static final float MAX_ZOOM = 4f;
    public static final float DOUBLE_TAP_ZOOM = 2f;

    private final ImageView view;
    private final Matrix userMatrix = new Matrix();
    private final Matrix imageMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnGestureListener listener;

    public GestureController(ImageView view) {
        this.view = view;
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (listener != null) listener.onDown(e);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener != null && listener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener != null && listener.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null && listener.onDoubleTap(e)) return true;
                float target = getZoom() > 1.01f ? 1f : DOUBLE_TAP_ZOOM;
                zoomBy(target / getZoom(), e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) listener.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                userMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnGesturesListener(OnGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouch(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onUpOrCancel(event);
        }
        return true;
    }

    /** The user's zoom over the fitted image, 1 when fitted. */
    public float getZoom() {
        float[] values = new float[9];
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Back to the fitted image, as after a new image or a new view size. */
    public void resetState() {
        userMatrix.reset();
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom();
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        userMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
        applyMatrix();
    }

    /** Fits the image into the view, puts the user's zoom and pan on top and keeps the edges in. */
    public void applyMatrix() {
        Drawable drawable = view.getDrawable();
        int viewW = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int viewH = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewW <= 0 || viewH <= 0) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.setRectToRect(image, new RectF(0, 0, viewW, viewH), Matrix.ScaleToFit.CENTER);
        imageMatrix.postConcat(userMatrix);

        RectF shown = new RectF(image);
        imageMatrix.mapRect(shown);
        float dx = keepIn(shown.left, shown.right, viewW);
        float dy = keepIn(shown.top, shown.bottom, viewH);
        if (dx != 0 || dy != 0) {
            userMatrix.postTranslate(dx, dy);
            imageMatrix.postTranslate(dx, dy);
        }
        view.setImageMatrix(imageMatrix);
    }

    /** The shift that centres a side smaller than the view, or pulls a larger one to the edges. */
    private static float keepIn(float start, float end, float size) {
        if (end - start <= size) return (size - (end - start)) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    /** Callbacks for the touches; a true return from a boolean one consumes the event. */
    public interface OnGestureListener {
        void onDown(MotionEvent e);

        void onUpOrCancel(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onSingleTapConfirmed(MotionEvent e);

        void onLongPress(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);
    }
}
