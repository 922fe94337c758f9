/*
 * A full-screen SurfaceView that passes its surface lifecycle and size to the Application
 * singleton and turns MotionEvents into Touches calls. sActiveSurface records the surface whose
 * surfaceCreated ran last, and surfaceDestroyed calls windowDestroyed only when this surface is
 * still that one. Touch y values are flipped to a bottom-up origin using the height saved in
 * onSizeChanged. Touch downs take focus away from text fields unless keepFocus is set, and hover
 * events and accessibility node queries go to the AccessibilityHandler.
 */
package com.dalredor.coffee;

import android.app.Activity;
import android.content.Context;
import android.graphics.Region;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

class RenderSurface extends SurfaceView implements SurfaceHolder.Callback {
    static String TAG = "RenderSurface";
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed only by the same instance.
     */
    static RenderSurface sActiveSurface;
    private final AccessibilityHandler mAccessibilityHandler;
    private final Application mApplication;
    /**
     * Set in onSizeChanged and used to flip touch y values; it is 0 until the first size change.
     */
    private int mHeight;
    /**
     * Display density, passed unchanged to every window callback.
     */
    private final float mScaleFactor;
    /**
     * Set by willChangeOrientation, passed to the next surfaceChanged and then cleared, so it
     * affects exactly one resize.
     */
    private boolean mWillChangeOrientation = false;

    public RenderSurface(Context context, PlatformViewManager platformViewManager) {
        super(context);
        this.mApplication = Application.getInstance();
        this.mScaleFactor = getResources().getDisplayMetrics().density;
        this.mAccessibilityHandler = new AccessibilityHandler(this, platformViewManager);
        setFocusable(true);
        setFocusableInTouchMode(true);
        getHolder().addCallback(this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public AccessibilityHandler getAccessibilityHandler() {
        return this.mAccessibilityHandler;
    }

    public void willChangeOrientation() {
        this.mWillChangeOrientation = true;
    }

    @Override // android.view.View
    public boolean gatherTransparentRegion(Region region) {
        int[] coords = new int[2];
        getLocationInWindow(coords);
        region.op(coords[0], coords[1], (getRight() + coords[0]) - getLeft(), (getBottom() + coords[1]) - getTop(), Region.Op.DIFFERENCE);
        return true;
    }

    @Override // android.view.View
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        Log.d(TAG, "onSizeChanged: " + width + ", " + height);
        this.mHeight = height;
        this.mApplication.windowResized(width, height, this.mScaleFactor, false);
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        sActiveSurface = this;
        // Passes the view's current size, which can differ from the surface size later given to
        // surfaceChanged.
        this.mApplication.windowCreated(holder.getSurface(), getWidth(), getHeight(), this.mScaleFactor);
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged: width: " + width + ", height:  " + height + ", format: " + format + ", mWillChangeOrientation: " + this.mWillChangeOrientation);
        this.mApplication.windowResized(width, height, this.mScaleFactor, this.mWillChangeOrientation);
        this.mWillChangeOrientation = false;
        Log.d(TAG, "surfaceChanged BLOCK END");
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // A surface destroyed after another one became active does not end the window.
        if (sActiveSurface == this) {
            sActiveSurface = null;
            this.mApplication.windowDestroyed();
        }
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent event) {
        int touchCount = event.getPointerCount();
        ArrayList<Byte> ids = new ArrayList<>(touchCount);
        ArrayList<Float> xs = new ArrayList<>(touchCount);
        ArrayList<Float> ys = new ArrayList<>(touchCount);
        ArrayList<Float> pressures = new ArrayList<>(touchCount);
        ArrayList<Float> contactSizes = new ArrayList<>(touchCount);
        ArrayList<Float> rotationAngles = new ArrayList<>(touchCount);
        ArrayList<Double> timeStamps = new ArrayList<>(touchCount);
        // Screen width in pixels, used to scale contact sizes.
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // wall-clock time of the event, in seconds
        double timestamp = (System.currentTimeMillis() - (SystemClock.uptimeMillis() - event.getEventTime())) / 1000.0;
        for (int idx = 0; idx < touchCount; idx++) {
            ids.add((byte) event.getPointerId(idx));
            xs.add(event.getX(idx));
            // The y value is flipped to a bottom-up origin, so with a height of 1920 a touch at y
            // 100 becomes 1820.
            ys.add(this.mHeight - event.getY(idx));
            pressures.add(event.getPressure(idx));
            // getSize is a normalized value, so it is multiplied by the screen width to give
            // pixels.
            contactSizes.add(event.getSize(idx) * widthPixels);
            // Rotation is always reported as 0.
            rotationAngles.add(0.0f);
            timeStamps.add(timestamp);
        }
        // Down and up report one pointer; move and cancel report all of them.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                claimFocus();
                // Uses pointer index 0, the only pointer present on ACTION_DOWN.
                Touches.onTouchesDown((byte) event.getPointerId(0), timestamp, xs.get(0), ys.get(0), pressures.get(0), contactSizes.get(0), rotationAngles.get(0));
                break;
            case MotionEvent.ACTION_UP:
                Touches.onTouchesUp((byte) event.getPointerId(0), timestamp, xs.get(0), ys.get(0), pressures.get(0), contactSizes.get(0), rotationAngles.get(0));
                break;
            case MotionEvent.ACTION_MOVE:
                Touches.onTouchesMove(ids, timeStamps, xs, ys, pressures, contactSizes, rotationAngles);
                break;
            case MotionEvent.ACTION_CANCEL:
                Touches.onTouchesCancel(ids, timeStamps, xs, ys, pressures, contactSizes, rotationAngles);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The shift yields the pointer index, not its id; the id comes from getPointerId.
                int pointerIndex = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                byte pointerId = (byte) event.getPointerId(pointerIndex);
                float x = event.getX(pointerIndex);
                float y = this.mHeight - event.getY(pointerIndex);
                claimFocus();
                float pressure = event.getPressure(pointerIndex);
                float contactSize = event.getSize(pointerIndex);
                // The contact size is scaled by widthPixels in the same way as in the list loop.
                Touches.onTouchesDown(pointerId, timestamp, x, y, pressure, contactSize * widthPixels, 0.0f);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int upIndex = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                byte upId = (byte) event.getPointerId(upIndex);
                float upX = event.getX(upIndex);
                float upY = this.mHeight - event.getY(upIndex);
                // The lists were filled in pointer-index order, so indexing them with upIndex picks
                // this pointer.
                Touches.onTouchesUp(upId, timestamp, upX, upY, pressures.get(upIndex), contactSizes.get(upIndex), rotationAngles.get(upIndex));
                break;
        }
        return true;
    }

    @Override // android.view.View
    public boolean onHoverEvent(MotionEvent event) {
        // The accessibility handler decides whether the hover is consumed.
        return this.mAccessibilityHandler.onHoverEvent(event);
    }

    /**
     * A focused text field with keepFocus keeps focus and its keyboard. Otherwise the keyboard is
     * hidden and the surface takes focus, so the field loses focus and its
     * listener detaches it. The context must be an Activity.
     */
    private void claimFocus() {
        Activity activity = (Activity) getContext();
        View currentFocus = activity.getCurrentFocus();
        if ((currentFocus instanceof NativeTextInputImpl.TextField) && ((NativeTextInputImpl.TextField) currentFocus).keepFocus) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        requestFocus();
    }

    @Override // android.view.View
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return this.mAccessibilityHandler;
    }
}
