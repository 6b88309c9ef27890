/*
 * Targets either a view or a fixed rectangle, and the stored activity decides which. Constructors
 * that take an activity read geometry live from the view, while the bounds constructor stores
 * coordinates that every getter then uses. refreshTarget re-finds the view only when both an
 * activity and an id were stored, going through the parent view if one was given. getPoint, like
 * the rotated-rectangle target, picks the centre formula by the view's rotation quadrant.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

/**
 * ViewTarget indicates that we would like to focus on a certain view in activity.
 * Note that：
 * The point of this view must be on screen now，or it will crash or become a null pointer.
 *
 */
public class ViewTarget implements Target {

    private View mView = null;
    private Activity activity = null;
    private Integer mViewId = null;
    private View mParentView;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    /**
     * No activity is stored here, so all getters take the bounds branch and refreshTarget does
     * nothing.
     */
    public ViewTarget(int left, int top, int right, int bottom, View parent) {
        this.mParentView = parent;
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public ViewTarget(int id, Activity activity) {
        this.mParentView = null;
        mView = activity.findViewById(id);
        this.activity = activity;
        this.mViewId = id;
    }

    public ViewTarget(int id, Activity activity, View parent) {
        this.mParentView = parent;
        mView = parent.findViewById(id);
        this.activity = activity;
        this.mViewId = id;
    }

    /**
     * No id is stored, so refreshTarget leaves this view in place.
     */
    public ViewTarget(View view, Activity activity) {
        this.mParentView = null;
        mView = view;
        this.activity = activity;
    }

    @Override
    public void refreshTarget() {
        if (activity != null && mViewId != null) {
            if(mParentView != null) {
                mView = mParentView.findViewById(mViewId);
            }
            else {
                mView = activity.findViewById(mViewId);
            }
        }
    }

    @Override
    public Point getPoint() {
        int x;
        int y;
        // The activity, not the view, selects the mode; a target built with a null activity falls
        // through to the stored bounds.
        if (activity != null) {
            int[] location = new int[2];
            mView.getLocationInWindow(location);
            Log.d("DevDebug20191115", "ViewTarget.getPoint, view LocationInWindow x = " + location[0] + ", y = " + location[1]);
            // The rotation is normalised into 0..359 the same way as in the array-backed target;
            // -90 becomes 270.
            int preferRotation = (int) mView.getRotation() % 360;
            preferRotation = preferRotation < 0 ? preferRotation + 360 : preferRotation;
            // 依視圖旋轉角度換算中心點
            if (preferRotation >= 0 && preferRotation < 90) {
                x = location[0] + mView.getWidth() / 2;
                y = location[1] + mView.getHeight() / 2;
            } else if (preferRotation >= 90 && preferRotation < 180) {
                x = location[0] - mView.getHeight() / 2;
                y = location[1] + mView.getWidth() / 2;
            } else if (preferRotation >= 180 && preferRotation < 270) {
                // A view at location (100, 200) sized 200x60 and rotated 180 gives (0, 170).
                x = location[0] - mView.getWidth() / 2;
                y = location[1] - mView.getHeight() / 2;
            } else {
                x = (location[0] + mView.getHeight() / 2);
                y = (location[1] - mView.getWidth() / 2);
            }
        } else {
            Log.d("DevDebug20191115", "ViewTarget.getPoint, mLeft = " + mLeft + ", mTop = " + mTop);
            // The bounds midpoint: (100, 200, 300, 260) gives (200, 230).
            x = mLeft + (mRight - mLeft) / 2;
            y = mTop + (mBottom - mTop) / 2;
        }
        Log.d("DevDebug20191115", "ViewTarget.getPoint, point x = " + x + ", y = " + y);
        return new Point(x, y);
    }

    @Override
    public Rect getRect() {
        if (activity != null) {
            int[] location = new int[2];
            mView.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            // Unlike getPoint, the rect ignores rotation and uses the unrotated size from the
            // window location.
            return new Rect(x, y, mView.getWidth() + x, y + mView.getHeight());
        } else {
            return new Rect(mLeft, mTop, mRight, mBottom);
        }
    }

    @Override
    public int getWidth() {
        if (activity != null) {
            return mView.getWidth();
        } else {
            return mRight - mLeft;
        }
    }

    @Override
    public int getHeight() {
        if (activity != null) {
            return mView.getHeight();
        } else {
            return mBottom - mTop;
        }
    }
}
