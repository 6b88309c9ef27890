/*
 * Computes, once at construction, the top-left point for a floating container view placed beside a
 * target. It prefers the horizontal strip on the side of the target that faces the screen centre.
 * The constructor measures the container, then calculatePosition reads the target's centre and
 * size and stores a Point, which getContainerPosition returns unchanged from then on. Because the
 * target is read only during construction, a moved or refreshed target needs a new calculator.
 * With a null container the result stays null, and with a null target the container is centred on
 * screen.
 */
package com.zenvetia.tipsmanager.position;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.tipsmanager.targets.Target;

public class HorizontalPositionCalculator implements PositionCalculator {
    /**
     * Public and non-final, so it is shared by every instance and a change affects only
     * calculators built afterwards. It is the pixel gap after the target's right edge, or from the
     * screen's left edge.
     */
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

    public HorizontalPositionCalculator(Target target, int screenWidth, int screenHeight,
                                        ViewGroup view) {
        this.mScreenWidth = screenWidth;
        this.mScreenHeight = screenHeight;
        this.mTarget = target;
        this.mContainerView = view;

        // Width is capped at the screen width while height is unconstrained, so the container
        // wraps its content and reports the height it needs at that width. With a null view both
        // sizes stay 0 and no position is computed.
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
                //容器放在目標左側或右側的剩餘空間
                Point targetPoint = mTarget.getPoint();
                // A target whose centre lies in the left half gets the container on its right,
                // otherwise on its left. Target edges are taken as centre plus or minus half its
                // size.
                if (targetPoint.x < mScreenWidth / 2) {
                    // Fires when the container does not fit between the target's right edge and
                    // the screen edge. For example, a screen 1080 wide, a target centre of 500
                    // with width 200 and a container 700 wide give 600 + 700 = 1300 >= 1080.
                    if (targetPoint.x + mTarget.getWidth() / 2 + mContainerWidth >= mScreenWidth) {
                        //會超出螢幕，改比較右側、上方、下方的剩餘空間
                        int spaceOnRight = mScreenWidth - (targetPoint.x + mTarget.getWidth() / 2);
                        int spaceOnTop = targetPoint.y - mTarget.getHeight() / 2;
                        int spaceOnBottom = mScreenHeight - (targetPoint.y + mTarget.getHeight() / 2);
                        // The largest free side wins, and the >= comparisons make the right side
                        // win any tie that includes it.
                        if (spaceOnRight >= spaceOnTop && spaceOnRight >= spaceOnBottom) {
                            mContainerPosition = new Point(targetPoint.x + mTarget.getWidth() / 2 + PADDING, mScreenHeight / 2 - mContainerHeight / 2);
                        } else if (spaceOnTop > spaceOnRight && spaceOnTop > spaceOnBottom) {
                            mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (targetPoint.y - mTarget.getHeight() / 2) / 2 - mContainerHeight / 2);
                        } else if (spaceOnBottom > spaceOnRight && spaceOnBottom > spaceOnTop) {
                            // Vertically centred in the strip below the target. With screen height
                            // 1920, target centre y 500, target height 80 and container height
                            // 300, this gives (1920 - 500 - 40) / 2 + 540 - 150 = 1080.
                            mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (mScreenHeight - targetPoint.y - mTarget.getHeight() / 2) / 2 + targetPoint.y + mTarget.getHeight() / 2 - mContainerHeight / 2);
                        } else {
                            // Reached when top and bottom tie and both beat the right side; this
                            // falls back to the right-side placement.
                            mContainerPosition = new Point(targetPoint.x + mTarget.getWidth() / 2 + PADDING, mScreenHeight / 2 - mContainerHeight / 2);
                        }
                    } else {
                        // Centres the container in the strip right of the target. With screen
                        // width 1080, target centre 200, target width 100 and a 400-wide
                        // container, this gives (1080 - 250) / 2 + 250 - 200 = 465, vertically
                        // centred on screen.
                        mContainerPosition = new Point((mScreenWidth - (targetPoint.x + mTarget.getWidth() / 2)) / 2 + targetPoint.x + mTarget.getWidth() / 2 - mContainerWidth / 2, mScreenHeight / 2 - mContainerHeight / 2);
                    }
                } else {
                    // Mirror of the left-half case. It triggers when the space left of the
                    // target's left edge is narrower than the container.
                    if (targetPoint.x - mTarget.getWidth() / 2 < mContainerWidth) {
                        //會超出螢幕，改比較左側、上方、下方的剩餘空間
                        int spaceOnLeft = targetPoint.x - mTarget.getWidth() / 2;
                        int spaceOnTop = targetPoint.y - mTarget.getHeight() / 2;
                        int spaceOnBottom = mScreenHeight - (targetPoint.y + mTarget.getHeight() / 2);
                        if (spaceOnLeft >= spaceOnTop && spaceOnLeft >= spaceOnBottom) {
                            // Placed PADDING from the screen's left edge rather than centred in
                            // the left strip, and vertically centred on screen.
                            mContainerPosition = new Point(PADDING, mScreenHeight / 2 - mContainerHeight / 2);
                        } else if (spaceOnTop > spaceOnLeft && spaceOnTop > spaceOnBottom) {
                            mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (targetPoint.y - mTarget.getHeight() / 2) / 2 - mContainerHeight / 2);
                        } else if (spaceOnBottom > spaceOnLeft && spaceOnBottom > spaceOnTop) {
                            mContainerPosition = new Point(mScreenWidth / 2 - mContainerWidth / 2, (mScreenHeight - targetPoint.y - mTarget.getHeight() / 2) / 2 + targetPoint.y + mTarget.getHeight() / 2 - mContainerHeight / 2);
                        } else {
                            mContainerPosition = new Point(PADDING, mScreenHeight / 2 - mContainerHeight / 2);
                        }
                    } else {
                        // Midpoint of the strip left of the target. A target centre of 900 with
                        // width 100 gives 425, so a 400-wide container starts at x 225.
                        int leftCenterPointX = (targetPoint.x - mTarget.getWidth() / 2) / 2;
                        mContainerPosition = new Point(leftCenterPointX - mContainerWidth / 2, mScreenHeight / 2 - mContainerHeight / 2);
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
