/*
 * Shows one tip as a full-screen popup over an input method's window and reports to a TipsManager
 * when the tip goes away. TipsManager.play calls show, which returns false while that window has
 * no token; otherwise show builds a TipsLayout from the title, description, target and button
 * settings, so those setters must be called before show. The layout dims everything except,
 * optionally, the main target, and places the bubble with a VerticalPositionCalculator, clamped to
 * the view. The button, a tap, or the window being detached or hidden closes the popup. The
 * popup's dismiss listener then removes the anchor listeners and calls TipsManager.onDismissed
 * with whether the button was pressed.
 */
package com.zenvetia.tipsmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.R;
import com.zenvetia.tipsmanager.position.VerticalPositionCalculator;
import com.zenvetia.tipsmanager.targets.Target;

/**
 * One tip shown over the input method's window: the window is dimmed, the main target (screen
 * coordinates) can be left clear, and a bubble with the title, the description and a dismiss
 * button (id R.id.click_tips) sits above or below the target. The tip closes itself when the input
 * method's window is hidden or goes away.
 */
public class TipsWindow {

    /**
     * ARGB black with alpha 0x99 of 0xFF, about 60 percent opacity, so the keyboard stays faintly
     * visible under the dim layer.
     */
    private static final int DIM_COLOR = 0x99000000;

    private final Context mContext;
    private String mTitle = "";
    private String mDescription = "";
    /**
     * In screen coordinates; TipsLayout converts it to its own coordinates on every layout and
     * draw.
     */
    private Target mMainTarget = null;
    private boolean mMainTargetVisible = false;
    private boolean mButtonDismiss = false;

    /**
     * Non-null only while a popup exists; the dismiss listener clears it, so isShowing and dismiss
     * treat the tip as gone once it has closed.
     */
    private PopupWindow mPopup = null;
    private View mAnchor = null;
    private TipsManager mManager = null;
    /**
     * Set only by the dismiss button; every other way of closing leaves it false, which makes
     * TipsManager drop the rest of its queue.
     */
    private boolean mAcknowledged = false;

    /**
     * Registered on the decor view by show and removed in the popup's dismiss listener; once the
     * window is detached, the popup has nothing left to sit over.
     */
    private final View.OnAttachStateChangeListener mAnchorAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            dismiss();
        }
    };

    private final ViewTreeObserver.OnWindowVisibilityChangeListener mAnchorVisibilityListener = new ViewTreeObserver.OnWindowVisibilityChangeListener() {
        @Override
        public void onWindowVisibilityChanged(int visibility) {
            // INVISIBLE and GONE both count as hidden, so hiding the keyboard closes the tip
            // unacknowledged.
            if (visibility != View.VISIBLE) {
                dismiss();
            }
        }
    };

    /**
     * @param ctx the input method service whose window the tip is shown over
     */
    public TipsWindow(Context ctx) {
        mContext = ctx;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setMainTarget(Target target) {
        mMainTarget = target;
    }

    /**
     * true: the main target stays clear of the dim layer and is outlined.
     */
    public void setMainTargetVisible(boolean visible) {
        mMainTargetVisible = visible;
    }

    /**
     * true: the bubble has a dismiss button, the only way to acknowledge the tip. false: a touch
     * anywhere closes the tip.
     */
    public void setButtonDismiss(boolean buttonDismiss) {
        mButtonDismiss = buttonDismiss;
    }

    boolean isShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    /**
     * Shows the tip over the input method's window. Returns false when that window is not on
     * screen (no window token), so nothing can be shown now.
     */
    boolean show(TipsManager manager) {
        // mContext must be an InputMethodService or this cast throws ClassCastException; the
        // anchor is the decor view of its dialog's window.
        mAnchor = ((InputMethodService) mContext).getWindow().getWindow().getDecorView();
        if (mAnchor.getWindowToken() == null) {
            return false;
        }
        mManager = manager;
        // Reset so a window shown again does not report an earlier acknowledgement.
        mAcknowledged = false;

        // The layout reads the title, description and button setting while it is built, so
        // changing them after this point does not change the shown tip.
        TipsLayout content = new TipsLayout(mContext);
        if (!mButtonDismiss) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // Clickable even without a listener, so the full-screen content consumes every touch and
        // nothing underneath reacts while the tip shows.
        content.setClickable(true);

        // Fills the window it is shown over, so the dim layer and the bubble can be placed
        // anywhere on it.
        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Removing the listeners here keeps a TipsWindow that is shown again from
                // registering them twice, and stops a later detach from reaching a closed tip.
                mAnchor.removeOnAttachStateChangeListener(mAnchorAttachListener);
                mAnchor.getViewTreeObserver().removeOnWindowVisibilityChangeListener(mAnchorVisibilityListener);
                // Cleared before onDismissed, which may start the next tip through play, so this
                // window already reports itself closed.
                mPopup = null;
                mManager.onDismissed(TipsWindow.this, mAcknowledged);
            }
        });
        mPopup.showAtLocation(mAnchor, Gravity.NO_GRAVITY, 0, 0);
        mAnchor.addOnAttachStateChangeListener(mAnchorAttachListener);
        mAnchor.getViewTreeObserver().addOnWindowVisibilityChangeListener(mAnchorVisibilityListener);
        return true;
    }

    private void dismiss() {
        // The detach, visibility, tap and button paths can all fire; this guard turns any second
        // call into a no-op.
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    private int dp(float value) {
        // The cast truncates: dp(12) at density 1.5 gives 18 px, and dp(2) at density 1.75 gives 3
        // px (3.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }

    /**
     * The whole tip: the dim layer with the clear target, and the bubble placed by a
     * VerticalPositionCalculator within this view.
     */
    private class TipsLayout extends FrameLayout {

        private final LinearLayout mBubble;
        private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mDimPath = new Path();
        private final int[] mLocation = new int[2];

        TipsLayout(Context context) {
            super(context);
            // FrameLayout skips onDraw when it has no background; without this the dim layer would
            // never be drawn.
            setWillNotDraw(false);
            mDimPaint.setColor(DIM_COLOR);
            mOutlinePaint.setColor(Color.WHITE);
            mOutlinePaint.setStyle(Paint.Style.STROKE);
            mOutlinePaint.setStrokeWidth(dp(2));

            mBubble = new LinearLayout(context);
            mBubble.setOrientation(LinearLayout.VERTICAL);
            int padding = dp(12);
            mBubble.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(8));
            mBubble.setBackground(background);

            // The title is left out when null or empty; the description is always added, even when
            // empty.
            if (mTitle != null && mTitle.length() > 0) {
                TextView title = new TextView(context);
                title.setText(mTitle);
                title.setTextColor(Color.BLACK);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                mBubble.addView(title, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView description = new TextView(context);
            description.setText(mDescription);
            description.setTextColor(Color.DKGRAY);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The texts wrap their own width: a vertical LinearLayout's default (match parent) in
            // this wrapping bubble would narrow them to the button's width at their wider height.
            mBubble.addView(description, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (mButtonDismiss) {
                Button button = new Button(context);
                button.setId(R.id.click_tips);
                button.setText(android.R.string.ok);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAcknowledged = true;
                        dismiss();
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Puts the button at the end edge of the bubble, which is the right edge in a
                // left-to-right layout.
                params.gravity = Gravity.END;
                mBubble.addView(button, params);
            }
            addView(mBubble, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * The main target's rectangle in this view's coordinates, or null without a target.
         */
        private Rect localTargetRect() {
            if (mMainTarget == null) {
                return null;
            }
            // Lets the target recompute its screen rectangle before it is converted.
            mMainTarget.refreshTarget();
            getLocationOnScreen(mLocation);
            // A copy, so the offset below does not move the target's own rectangle. Example: a
            // target at (100,1500)-(300,1600) on screen and this view at (0,1200) give
            // (100,300)-(300,400).
            Rect rect = new Rect(mMainTarget.getRect());
            rect.offset(-mLocation[0], -mLocation[1]);
            return rect;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The frame measures and places the bubble first; the position computed below then
            // replaces that placement.
            super.onLayout(changed, left, top, right, bottom);
            final Rect rect = localTargetRect();
            // Wraps the local rectangle as a Target so the calculator works in this view's
            // coordinates; it is null when there is no main target.
            Target localTarget = rect == null ? null : new Target() {
                @Override
                public void refreshTarget() {
                }

                @Override
                public Point getPoint() {
                    return new Point(rect.centerX(), rect.centerY());
                }

                @Override
                public Rect getRect() {
                    return rect;
                }

                @Override
                public int getWidth() {
                    return rect.width();
                }

                @Override
                public int getHeight() {
                    return rect.height();
                }
            };
            int width = right - left;
            int height = bottom - top;
            Point position = new VerticalPositionCalculator(localTarget, width, height, mBubble)
                    .getContainerPosition();
            int bubbleWidth = mBubble.getMeasuredWidth();
            int bubbleHeight = mBubble.getMeasuredHeight();
            // Keeps the bubble inside the view. With width 1080, a 600 px bubble and position.x
            // 700, x becomes min(700, 480) = 480; if the bubble is wider than the view, width
            // minus bubbleWidth is negative and max gives 0.
            int x = Math.max(0, Math.min(position.x, width - bubbleWidth));
            int y = Math.max(0, Math.min(position.y, height - bubbleHeight));
            mBubble.layout(x, y, x + bubbleWidth, y + bubbleHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mDimPath.reset();
            // EVEN_ODD leaves the area inside both rectangles unfilled, so the target shows
            // through as a clear hole.
            mDimPath.setFillType(Path.FillType.EVEN_ODD);
            mDimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // Recomputed on every draw, so the hole follows the target's current position.
            Rect rect = mMainTargetVisible ? localTargetRect() : null;
            if (rect != null) {
                mDimPath.addRect(rect.left, rect.top, rect.right, rect.bottom, Path.Direction.CW);
            }
            canvas.drawPath(mDimPath, mDimPaint);
            if (rect != null) {
                // The 2 dp stroke is centred on the rectangle's edges, so half of the line falls
                // inside the clear hole.
                canvas.drawRect(rect, mOutlinePaint);
            }
        }
    }
}
