/*
 * Supplies a target whose centre, bounds and size come from a stored {left, top, right, bottom}
 * array in window coordinates, while a looked-up view supplies the rotation that decides how the
 * centre is derived. refreshTarget re-finds the view by id, through the parent view when one was
 * given and otherwise through the activity, but it never rebuilds the array. getPoint and getRect
 * dereference the view, so it must be found, while getWidth and getHeight read only the array.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

/**
 * Geometry comes from the caller's array, read as {left, top, right, bottom}, or with the parent-view
 * constructor from the view's window location and size when the target is built. The view
 * contributes only its rotation.
 */
public class CustomerTarget implements Target {

    private View mView = null;
    private Activity activity = null;
    private Integer mViewId = null;
    private View mParentView;
    private int[] mRectXY;

    public CustomerTarget(int id, Activity activity, View parentView) {
        this.mParentView = parentView;
        mView = parentView.findViewById(id);
        this.activity = activity;
        this.mViewId = id;
        int[] xy = new int[2];
        mView.getLocationInWindow(xy);
        // The bounds are captured once here, so they reflect where the view sat when the target
        // was built. A view not yet laid out yields zero width and height.
        this.mRectXY = new int[] { xy[0], xy[1], xy[0] + mView.getWidth(), xy[1] + mView.getHeight() };
    }

    public CustomerTarget(int id, Activity activity, int[] RectXY) {
        this.mParentView = null;
        mView = activity.findViewById(id);
        this.activity = activity;
        this.mViewId = id;
        // The caller's array itself is kept, not a copy, so later writes to it change every
        // result.
        this.mRectXY = RectXY;
    }

    @Override
    public void refreshTarget() {
        if (activity != null && mViewId != null) {
            if (mParentView != null) {
                mView = mParentView.findViewById(mViewId);
            } else {
                mView = activity.findViewById(mViewId);
            }
        }
    }

    @Override
    public Point getPoint() {
        int x;
        int y;
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        Log.d("DevDebug20191115", "CustomerTarget.getPoint, view LocationInWindow x = " + location[0] + ", y = " + location[1]);
        // The cast drops the fraction and % keeps the sign, giving -359..359. Adding 360 to
        // negative values maps the result into 0..359, so -90 becomes 270.
        int preferRotation = (int) mView.getRotation() % 360;
        preferRotation = preferRotation < 0 ? preferRotation + 360 : preferRotation;

        Log.d("DevDebug20191115", "CustomerTarget.getPoint, mRectXY[0] = " + mRectXY[0] + ", mRectXY[1] = " + mRectXY[1]);
        Log.d("DevDebug20191115", "CustomerTarget.getPoint, mRectXY[2] = " + mRectXY[2] + ", mRectXY[3] = " + mRectXY[3]);
        // 依視圖旋轉角度換算矩形中心點
        if (preferRotation >= 0 && preferRotation < 90) {
            // The unrotated quadrant uses the plain rectangle centre.
            x = mRectXY[0] + (mRectXY[2] - mRectXY[0]) / 2;
            y = mRectXY[1] + (mRectXY[3] - mRectXY[1]) / 2;
        } else if (preferRotation >= 90 && preferRotation < 180) {
            // Width and height swap roles and are measured from the left/top corner. For rect
            // {100, 200, 300, 260} (width 200, height 60), rotation 0 gives (200, 230) and this
            // branch gives (70, 300).
            x = mRectXY[0] - (mRectXY[3] - mRectXY[1]) / 2;
            y = mRectXY[1] + (mRectXY[2] - mRectXY[0]) / 2;
        } else if (preferRotation >= 180 && preferRotation < 270) {
            x = mRectXY[0] - (mRectXY[2] - mRectXY[0]) / 2;
            y = mRectXY[1] - (mRectXY[3] - mRectXY[1]) / 2;
        } else {
            x = (mRectXY[0] + (mRectXY[3] - mRectXY[1]) / 2);
            y = mRectXY[1] - (mRectXY[2] - mRectXY[0]) / 2;
        }
        Log.d("DevDebug20191115", "CustomerTarget.getPoint, x = " + x + ", y = " + y);
        return new Point(x, y);
    }

    @Override
    public Rect getRect() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        return new Rect(mRectXY[0], mRectXY[1], mRectXY[2], mRectXY[3]);
    }

    @Override
    public int getWidth() {
        // Computed from the array alone, so rotation does not affect the reported size.
        return mRectXY[2] - mRectXY[0];
    }

    @Override
    public int getHeight() {
        return mRectXY[3] - mRectXY[1];
    }
}
