/*
 * Replacement for pinchtozoom (com.bogdwellers.pinchtozoom): a touch listener for an ImageView that
 * zooms its image matrix on pinch (1x to 5x of the shown size, around the fingers) and moves it
 * on drag while zoomed. The view is switched to ScaleType.MATRIX, keeping the matrix it was shown
 * with as the 1x one.
 */
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {
    private static final float MAX_ZOOM = 5f;
    private final Context context;
    private final Matrix base = new Matrix();
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector detector;
    private ImageView image;
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public ImageMatrixTouchHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!(view instanceof ImageView) || ((ImageView) view).getDrawable() == null) return false;
        image = (ImageView) view;
        if (image.getScaleType() != ImageView.ScaleType.MATRIX) {
            base.set(image.getImageMatrix());
            matrix.set(base);
            zoom = 1f;
            image.setScaleType(ImageView.ScaleType.MATRIX);
            image.setImageMatrix(matrix);
        }
        if (detector == null) {
            detector = new ScaleGestureDetector(context != null ? context : view.getContext(), new Scaler());
        }
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int left = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(left);
                lastY = event.getY(left);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!detector.isInProgress() && event.getPointerCount() == 1 && zoom > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    image.setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // A zoomed image keeps its drags from the parent (e.g. a ViewPager).
        if (view.getParent() != null) {
            view.getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    private class Scaler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
            zoom *= factor;
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            if (zoom <= 1.001f) {
                zoom = 1f;
                matrix.set(base);
            }
            image.setImageMatrix(matrix);
            return true;
        }
    }
}
