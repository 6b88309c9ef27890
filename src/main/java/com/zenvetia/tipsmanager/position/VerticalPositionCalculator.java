/*
 * Computes, once at construction, the top-left point for a floating container view placed above or
 * below a target, whichever side faces the screen centre. The constructor measures the container
 * against the screen width, then calculatePosition reads the target's centre and size a single
 * time and stores the resulting Point for getContainerPosition. When the preferred side is too
 * short, the remaining space below or above is compared with the strips to the left and right, and
 * the container is centred in the largest one. A null container leaves the position null, and a
 * null target centres the container on screen.
 */
package com.zenvetia.tipsmanager.position;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.tipsmanager.targets.Target;

public class VerticalPositionCalculator implements PositionCalculator {
    public static int PADDING = 20;

    private int mScreenWidth;
    private int mScreenHeight;
    private Target mTarget;
    private ViewGroup mContainerView;
    private int viewGroupWidthMeasureSpec;
    private int viewGroupHeightMeasureSpec;
    private int mContainerWidth;
    private int mContainerHeight;

    private Point mContainerPosition = null;

    public VerticalPositionCalculator(Target target, int screenWidth, int screenHeight,
                                      ViewGroup view) {
        this.mScreenWidth = screenWidth;
        this.mScreenHeight = screenHeight;
        this.mTarget = target;
        this.mContainerView = view;

        // Width is capped at the screen width while height is unconstrained, so the measured
        // height is what the wrapped content needs. A null view leaves both sizes at 0.
        this.viewGroupWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        this.viewGroupHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (view != null) {
            this.mContainerView.measure(viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec);
            this.mContainerWidth = mContainerView.getMeasuredWidth();
            this.mContainerHeight = mContainerView.getMeasuredHeight();
        }
        calculatePosition();
    }

    private void calculatePosition() {
        if (mContainerView != null) {
            if (mTarget == null) {
                mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, mScreenHeight / 2 - mContainerHeight / 2);
            } else {
                //容器放在目標上方或下方的剩餘空間
                Point targetPoint = mTarget.getPoint();
                // A target centre in the upper half puts the container below the target, otherwise
                // above it. Target edges are taken as centre plus or minus half its size.
                if (targetPoint.y < mScreenHeight / 2) {
                    // Fires when the container's height does not fit between the target's bottom
                    // edge and the screen's bottom.
                    if (targetPoint.y + mTarget.getHeight() / 2 + mContainerHeight >= mScreenHeight) {
                        //會超出螢幕，改比較下方、左側、右側的剩餘空間
                        mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, targetPoint.y + mTarget.getHeight() / 2 + PADDING);
                        int spaceOnBottom = mScreenHeight - targetPoint.y - mTarget.getHeight() / 2;
                        int spaceOnLeft = targetPoint.x - mTarget.getWidth() / 2;
                        int spaceOnRight = mScreenWidth - targetPoint.x - mTarget.getWidth() / 2;
                        // The >= comparisons make the bottom strip win any tie that includes it.
                        // The final else covers left and right tying above the bottom strip, and
                        // falls back to the bottom placement.
                        if (spaceOnBottom >= spaceOnLeft && spaceOnBottom >= spaceOnRight) {
                            mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (mScreenHeight - targetPoint.y - mTarget.getHeight() / 2) / 2 + targetPoint.y + mTarget.getHeight() / 2 - mContainerHeight / 2);
                        } else if (spaceOnLeft > spaceOnBottom && spaceOnLeft > spaceOnRight) {
                            // Centred in the strip left of the target's left edge and vertically
                            // centred on screen.
                            mContainerPosition = new Point((targetPoint.x - mTarget.getWidth() / 2) / 2 - mContainerWidth / 2, mScreenHeight / 2 - mContainerHeight / 2);
                        } else if (spaceOnRight > spaceOnBottom && spaceOnRight > spaceOnLeft) {
                            // Centred in the strip right of the target's right edge and vertically
                            // centred on screen.
                            mContainerPosition = new Point((mScreenWidth - targetPoint.x - mTarget.getWidth() / 2) / 2 + targetPoint.x + mTarget.getWidth() / 2 - mContainerWidth / 2, mScreenHeight / 2 - mContainerHeight / 2);
                        } else {
                            mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (mScreenHeight - targetPoint.y - mTarget.getHeight() / 2) / 2 + targetPoint.y + mTarget.getHeight() / 2 - mContainerHeight / 2);
                        }
                    } else {
                        // Centred in the strip below the target. For example, a screen of
                        // 1080x1920, a target at (540, 300) with height 100 and a 600x400
                        // container give x = 540 - 300 = 240 and y = (1920 - 350) / 2 + 350 - 200
                        // = 935.
                        mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (mScreenHeight - (targetPoint.y + mTarget.getHeight() / 2)) / 2 + targetPoint.y + mTarget.getHeight() / 2 - mContainerHeight / 2);
                    }
                } else {
                    // Mirror of the upper-half case. It triggers when the gap above the target's
                    // top edge is shorter than the container.
                    if (targetPoint.y - mTarget.getHeight() / 2 < mContainerHeight) {
                        //會超出螢幕，改比較上方、左側、右側的剩餘空間
                        int spaceOnTop = targetPoint.y - mTarget.getHeight() / 2;
                        int spaceOnLeft = targetPoint.x - mTarget.getWidth() / 2;
                        int spaceOnRight = mScreenWidth - targetPoint.x - mTarget.getWidth() / 2;
                        if (spaceOnTop >= spaceOnLeft && spaceOnTop >= spaceOnRight) {
                            // The top strip wins any tie that includes it. The container is
                            // centred horizontally and vertically centred in the strip above the
                            // target.
                            mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (targetPoint.y - mTarget.getHeight() / 2) / 2 - mContainerHeight / 2);
                        } else if (spaceOnLeft > spaceOnTop && spaceOnLeft > spaceOnRight) {
                            mContainerPosition = new Point((targetPoint.x - mTarget.getWidth() / 2) / 2 - mContainerWidth / 2, mScreenHeight / 2 - mContainerHeight / 2);
                        } else if (spaceOnRight > spaceOnTop && spaceOnRight > spaceOnLeft) {
                            mContainerPosition = new Point((mScreenWidth - targetPoint.x - mTarget.getWidth() / 2) / 2 + targetPoint.x + mTarget.getWidth() / 2 - mContainerWidth / 2, mScreenHeight / 2 - mContainerHeight / 2);
                        } else {
                            mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (targetPoint.y - mTarget.getHeight() / 2) / 2 - mContainerHeight / 2);
                        }
                    } else {
                        // Centred in the strip above the target. A target centre y of 1500 with
                        // height 100 gives a gap of 1450, so a 400-tall container starts at 725 -
                        // 200 = 525.
                        mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (targetPoint.y - mTarget.getHeight() / 2) / 2 - mContainerHeight / 2);
                    }
                }
            }
        }
    }

    @Override
    public Point getContainerPosition() {
        return mContainerPosition;
    }
}
