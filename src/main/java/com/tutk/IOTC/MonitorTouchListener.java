/*
 * Handles touches on a VideoMonitor: pinch zoom and pan of the video through one shared Matrix,
 * click detection, and swipe-to-PTZ commands sent to a camera channel. Every event first goes to a
 * ScaleGestureDetector, which zooms within 1 to 5 and centres the image. It also goes to a
 * GestureDetector, whose fling sends a PTZ command only at scale 1 and after setCamera. When the
 * monitor's PTZ flag is on, onTouch also pans the zoomed image, keeps its edges at the view's
 * edges, reports the scale and fires OnClick on a touch that travels no more than 10 px. Each
 * change to the matrix is pushed to the monitor with setTransform.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import logging.Logger;

/**
 * Video touch listener
 */
@SuppressWarnings("CanBeFinal")
public class MonitorTouchListener implements View.OnTouchListener
{

    private final String TAG = "ViewMontorListener";

    private VideoMonitor monitor;
    private Context context;

    // Control and gestures
    private ScaleGestureDetector scaleDetector = null;
    /**
     * Both detectors are built in initGestures and receive every event in onTouch.
     */
    private GestureDetector gestureDetector = null;

    // Image scale and move
    private float lastFocusX;
    /**
     * Centroid of all pointers at the last handled event; panning moves the image by the change in
     * this centroid.
     */
    private float lastFocusY;
    /**
     * Pointer count at the last event. When it changes, the centroid is reset, so adding or
     * lifting a finger does not make the image jump.
     */
    private int lastPointerCount;

    // Playback information
    private Camera camera;
    /**
     * Stays -1 until setCamera; flings send nothing while it is negative or while camera is null.
     */
    private int channelIndex = -1;

    // Move distance control
    private boolean canScrollY = true;
    /**
     * Set on each move: false on an axis where the image is narrower than the view, which stops
     * movement on that axis and also skips that axis's edge snap in clampTranslation.
     */
    private boolean canScrollX = true;

    // If scaling
    private boolean scaling = false;

    // Down point
    private PointF lastDownPoint = new PointF();

    // track the click
    private boolean clickPending = false;

    //  Maximum Zoom ratio
    private final float maxScale = 5.0f;

    // Minimum Zoom ratio
    private final float minScale = 1.0f;

    // Image change information
    private final Matrix matrix = new Matrix();
    /**
     * Reused buffer for getScale, which reads index 0 (the x scale).
     */
    private float[] matrixValues = new float[9];

    private final int MODE_NONE = 0;
    private final int MODE_ONE = 1;
    private final int MODE_TWO = 2;

    // PTZ step length
    private final int PTZ_STEP = 0x8;

    private final int SWIPE_DELAY = 1500;

    // Swipe distance
    private final int SWIPE_DISTANCE = 100;

    private final int DIRECTION_NONE = 0;

    private Handler handler = null;

    /**
     * initGestures runs here, and its new Handler() takes the calling thread's Looper, so this
     * must be constructed on a thread that has one, such as the main thread.
     */
    public MonitorTouchListener(Context context, VideoMonitor videoMonitor)
    {
        this.monitor = videoMonitor;
        this.context = context;

        initGestures();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The detectors see every event, even when PTZ is off, so pinch zoom and fling work in
        // both modes.
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);
        if (scaleDetector != null)
            scaleDetector.onTouchEvent(event);

        // With PTZ off, panning and click handling are skipped, and false tells the view the event
        // was not consumed.
        if (!monitor.getPTZ())
            return false;

        // PTZ control
        int pointerCount = event.getPointerCount();
        // The focus is the average of all pointers; for example, fingers at (100, 200) and (300,
        // 400) give (200, 300).
        float sumX = 0, sumY = 0;
        for (int i = 0; i < pointerCount; i++)
        {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        float focusX = sumX / pointerCount;
        float focusY = sumY / pointerCount;

        // A new pointer count resets the last focus, so the first move after the change pans by
        // zero.
        if (pointerCount != lastPointerCount)
        {
            lastFocusX = focusX;
            lastFocusY = focusY;
        }

        lastPointerCount = pointerCount;

        // The view bounds mapped through the matrix: at scale 2 with no offset, a 1000x500 view
        // gives a 2000x1000 rect starting at (0, 0).
        RectF displayRect = getDisplayRect();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                clickPending = true;
                // When the image overflows the view, the parent is told not to intercept, so a
                // scrolling container does not take over the pan.
                if (displayRect.width() > monitor.getWidth() ||
                        displayRect.height() > monitor.getHeight())
                {
                    monitor.getParent().requestDisallowInterceptTouchEvent(true);
                }

                // Start point for the 10 px travel test in ACTION_MOVE.
                lastDownPoint.set(event.getX(), event.getY());

                break;

            case MotionEvent.ACTION_MOVE:
                if (displayRect.width() > monitor.getWidth() ||
                        displayRect.height() > monitor.getHeight())
                {
                    monitor.getParent().requestDisallowInterceptTouchEvent(true);
                }

                // Pans by how far the focus moved since the last event, in view pixels.
                float distanceX = focusX - lastFocusX;
                float distanceY = focusY - lastFocusY;

                // Set Scroll state
                canScrollY = true;
                canScrollX = true;
                // An image narrower than the view cannot pan on that axis. At scale 1 the rect
                // equals the view on both axes, so neither axis is zeroed here; the move is
                // applied and clampTranslation pulls the drift back, e.g. a 10 px shift right
                // gives left 10 and deltaX -10.
                if (displayRect.width() < monitor.getWidth())
                {
                    canScrollX = false;
                    distanceX = 0;
                }
                if (displayRect.height() < monitor.getHeight())
                {
                    canScrollY = false;
                    distanceY = 0;
                }

                // The current scale is reported to the listener.
                float mScale = getScale();
                if (monitor.getSimpleMonitorListener() != null)
                {
                    monitor.getSimpleMonitorListener().returnScaleLevel(mScale);
                }
                // The translation is in view pixels, so the image follows the finger at any scale:
                // a 10 px finger move shifts the image 10 px.
                matrix.postTranslate(distanceX, distanceY);
                clampTranslation();
                // The matrix is applied only after both the pan and the clamp.
                monitor.setTransform(matrix);

                lastFocusX = focusX;
                lastFocusY = focusY;

                PointF downPoint = new PointF();
                downPoint.set(event.getX(), event.getY());
                // Travel cancels the click: more than 10 px from the down point on x or on y.
                if (Math.abs(((int) downPoint.x) - ((int) lastDownPoint.x)) > 10
                        || Math.abs(((int) downPoint.y) - ((int) lastDownPoint.y)) > 10)
                {
                    clickPending = false;
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL end the gesture, so the next touch starts with a fresh focus; both
                // then fall into the click check.
                lastPointerCount = 0;
                // fall through

            case MotionEvent.ACTION_POINTER_UP:
                // Fires OnClick at most once per touch. clickPending is set only on ACTION_DOWN
                // and is cleared by more than 10 px of travel or by firing.
                if (clickPending)
                {
                    clickPending = false;
                    if (monitor.getSimpleMonitorListener() != null)
                    {
                        monitor.getSimpleMonitorListener().OnClick();
                    }
                }
                break;
        }

        // Consumes the event while PTZ is on.
        return true;
    }

    /**
     * Slide border control
     */
    private void clampTranslation()
    {
        // Runs after each pan to close any gap between an image edge and a view edge on the
        // scrollable axes. For a 1000 px wide view and an image from left 50 to right 2050, deltaX
        // is -50, so the left edge lands on 0. When both tests on one axis hold, the second one
        // (bottom or right) wins.
        RectF displayRect = getDisplayRect();

        float width = monitor.getWidth();
        float height = monitor.getHeight();

        // Initial position
        float deltaX = 0, deltaY = 0;

        // Beyond up-and-down border
        if (displayRect.top > 0 && canScrollY)
        {
            deltaY = -displayRect.top;
        }
        if (displayRect.bottom < height && canScrollY)
        {
            deltaY = height - displayRect.bottom;
        }

        // Beyond left-and-right border
        if (displayRect.left > 0 && canScrollX)
        {
            deltaX = -displayRect.left;
        }
        if (displayRect.right < width && canScrollX)
        {
            deltaX = width - displayRect.right;
        }

        // Finally actually translate the matrix
        matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Get image size and position
     *
     * @return Image rectangle
     */
    private RectF getDisplayRect()
    {
        // Builds a new rect on each call, so the result always reflects the current matrix and the
        // current view size.
        final float width = monitor.getWidth();
        final float height = monitor.getHeight();

        RectF mTempDst = new RectF();
        mTempDst.set(0, 0, width, height);
        matrix.mapRect(mTempDst);
        return mTempDst;
    }

    private void initGestures()
    {
        scaleDetector = new ScaleGestureDetector(
                context,
                scaleListener);

        gestureDetector = new GestureDetector(
                context,
                gestureListener);

        handler = new Handler();
    }

    /**
     * Scale
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
    {
        // Returning true below makes the detector measure each factor from the last handled event,
        // so the factors are applied one step at a time.
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            scaling = true;

            // The condition below allows zooming in only below 5 and zooming out only above 1, so
            // pinching further at either limit changes nothing.
            float f = getScale();
            float factor = detector.getScaleFactor();

            // Scale control
            if ((f < maxScale && factor > 1.0f)
                    || (f > minScale && factor < 1.0f))
            {

                // Clamps the factor so the scale stays within 1 to 5. For example, at scale 4.5 a
                // factor of 1.2 would give 5.4, so it becomes 5 / 4.5 ≈ 1.11. At the minimum the
                // matrix is reset instead, because minScale / f can leave the scale a rounding off
                // 1, and swipes send PTZ only at exactly 1.
                if (factor * f < minScale)
                {
                    matrix.reset();
                    factor = minScale;
                }
                if (factor * f > maxScale)
                {
                    factor = maxScale / f;
                }

                Logger.debug(TAG, "scaleFactor = " + factor + ", X = " + detector.getFocusX()
                        + ", Y = " + detector.getFocusY());

                // Adjust the image
                matrix.postScale(factor, factor
                        , detector.getFocusX(), detector.getFocusY());

                // Center the image
                centerImage();

                // Set transform matrix
                monitor.setTransform(matrix);
            }
            return true;
        }
    };

    /**
     * Gesture detector
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {

        }

        // Sends a PTZ command only when the image is at scale exactly 1, no pinch has left scaling
        // set, and camera and channel are set. Horizontal swipes are tested first: a swipe from x
        // 500 to x 350 travels 150 > 100 and sends direction byte 3, even if the finger also moved
        // further vertically. Each command goes to control 4097 with step PTZ_STEP and the
        // remaining bytes 0.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            Logger.debug(TAG, "[onFling]");

            if (getScale() != 1.0f)
            {
                Logger.debug(TAG, "[onFling]" + "-return 1");
                return false;
            }

            // If a pinch set scaling and the scale is back at 1, this fling clears the flag and
            // sends nothing. In PTZ mode ACTION_DOWN also clears it, so this mostly applies to a
            // fling in the same gesture as the pinch.
            if (scaling && getScale() == 1.0f)
            {
                scaling = false;
                Logger.debug(TAG, "[onFling]" + "-return 2");
                return false;
            }

            Logger.debug(TAG, "[onFling]     !!");
            Logger.debug(TAG, "velocityX: " + Math.abs(velocityX) + ", velocityY: " + Math.abs(velocityY));

            if (e1.getX() - e2.getX() > SWIPE_DISTANCE && Math.abs(velocityX) > 0)
            {
                // Turn to the left
                if (camera != null
                        && channelIndex >= 0)
                {
                    camera.TK_sendIOCtrlToChannel(channelIndex,
                            4097,
                            AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) PTZ_STEP, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            }
            else if (e2.getX() - e1.getX() > SWIPE_DISTANCE && Math.abs(velocityX) > 0)
            {
                // Turn to the right
                if (camera != null
                        && channelIndex >= 0)
                {
                    camera.TK_sendIOCtrlToChannel(channelIndex,
                            4097,
                            AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) PTZ_STEP, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            }
            else if (e1.getY() - e2.getY() > SWIPE_DISTANCE && Math.abs(velocityY) > 0)
            {
                // Turn to up
                if (camera != null
                        && channelIndex >= 0)
                {
                    camera.TK_sendIOCtrlToChannel(channelIndex,
                            4097,
                            AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) PTZ_STEP, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            }
            else if (e2.getY() - e1.getY() > SWIPE_DISTANCE && Math.abs(velocityY) > 0)
            {
                // Turn to down
                if (camera != null
                        && channelIndex >= 0)
                {
                    camera.TK_sendIOCtrlToChannel(channelIndex,
                            4097,
                            AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) PTZ_STEP, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            }

            // onTouch ignores the detector's result, so false here has no effect on event
            // handling.
            return false;
        }
    };

    /**
     * Get scale ratio
     *
     * @return Current image scale ratio
     */
    public final float getScale()
    {
        // Get current values
        matrix.getValues(matrixValues);

        // Only scaling about a point and translations are ever applied, so index 0 (the x scale)
        // equals the y scale and gives the zoom level.
        return matrixValues[0];
    }

    /**
     * Reset image matrix
     */
    public final void resetMatrix()
    {
        // Returns to identity (scale 1, no offset), which also lets flings send PTZ commands
        // again.
        if (matrix != null && monitor != null)
        {
            matrix.reset();
            monitor.setTransform(matrix);
        }
    }

    /**
     * Set camera object and channel index
     *
     * @param camera Current camera
     * @param index  Channel index
     */
    public void setCamera(Camera camera, int index)
    {
        // Flings send PTZ commands only after this has been given a non-null camera and a
        // non-negative index.
        this.camera = camera;
        this.channelIndex = index;
    }

    /**
     * Center image when scale
     */
    private void centerImage()
    {
        // Runs after each zoom step. On an axis where the image is at least as large as the view,
        // edges snap as in clampTranslation; on a smaller axis the image is centred. For example,
        // a view 1000 wide and an image from 50 to 850 give deltaX = 500 - 850 + 400 = 50, which
        // moves the image to 100..900.
        float deltaX = 0, deltaY = 0;

        RectF viewRect = getDisplayRect();
        int width = monitor.getWidth();
        int height = monitor.getHeight();

        if (viewRect.width() >= width)
        {
            if (viewRect.left > 0)
            {
                deltaX = -viewRect.left;
            }
            if (viewRect.right < width)
            {
                deltaX = width - viewRect.right;
            }
        }
        if (viewRect.height() >= height)
        {
            if (viewRect.top > 0)
            {
                deltaY = -viewRect.top;
            }
            if (viewRect.bottom < height)
            {
                deltaY = height - viewRect.bottom;
            }
        }

        if (viewRect.width() < width)
        {
            deltaX = width * 0.5f - viewRect.right
                    + 0.5f * viewRect.width();
        }

        if (viewRect.height() < height)
        {
            deltaY = height * 0.5f - viewRect.bottom
                    + 0.5f * viewRect.height();
        }

        // Translate image
        matrix.postTranslate(deltaX, deltaY);
    }

}
