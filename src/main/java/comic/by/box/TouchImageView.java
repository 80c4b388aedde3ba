/*
 * Zooms the whole view through setScaleX and setScaleY, not through an image matrix; the scale
 * detector's listener multiplies the current zoom by each pinch step, and setZoom clamps the
 * result.
 */
package comic.by.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// ImageView zoomed by a pinch, between getMinZoom() and 3 times that
public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private float zoom = MIN_ZOOM;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom builds up across steps: at 2.5, a step factor of 1.5 gives 3.75, which
                // setZoom clamps to 3.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public void setZoom(float scale) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        setScaleX(zoom);
        setScaleY(zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true for every event keeps the rest of the gesture coming to this view, so the
        // detector also sees the second finger.
        return true;
    }
}
