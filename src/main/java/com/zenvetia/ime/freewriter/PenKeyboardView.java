/*
 * Renders a PenKeyboard's keys and follows one pointer through shared touch state. onTouchEvent
 * routes events to onTouchDown, onTouchMove, onTouchUp and onTouchCancel, which share mCurrentKey,
 * mAbortKey, mPressDelivered and mPressedCode. A main-looper Handler delivers delayed long-press
 * and repeat messages, each carrying its key; a message is dropped once that key is no longer
 * current. A long press opens a second PenKeyboardView in a PopupWindow, whose listener forwards
 * to this view's listener and closes the popup after a key or text. The preview popup is built
 * once and then moved and reused.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Draws the keys of a PenKeyboard and turns touches into OnKeyboardActionListener calls:
 * press, key or text, release; long press (the subclass's onLongPress, else the key's popup
 * keyboard); repeat of repeatable keys while held; a preview of the pressed key above it.
 * <p>
 * View attributes read (all optional): android:keyBackground, android:keyTextSize,
 * android:labelTextSize, android:keyTextColor, android:keyPreviewOffset,
 * android:keyPreviewHeight.
 */
public class PenKeyboardView extends View {

	/**
	 * Receives the key events of a PenKeyboardView.
	 */
	public interface OnKeyboardActionListener {
		/** A key is touched down (primaryCode is its first code). */
		void onPress(int primaryCode);

		/** The touch that pressed a key is released. */
		void onRelease(int primaryCode);

		/** A key is sent; keyCodes are all its codes (may be null when sent from code). */
		void onKey(int primaryCode, int[] keyCodes);

		/** A key with output text is sent. */
		void onText(CharSequence text);

		void swipeLeft();

		void swipeRight();

		void swipeDown();

		void swipeUp();

		View onCreateInputView();
	}

	private static final int MSG_LONGPRESS = 1;
	private static final int MSG_REPEAT = 2;

	/**
	 * Times in ms. A repeatable key held for 1000 ms is sent once on the press, then at 400, 450,
	 * … 1000 ms, which makes 14 sends in all.
	 */
	private static final int REPEAT_START_DELAY = 400;
	private static final int REPEAT_INTERVAL = 50;

	/**
	 * The alpha, out of 0xFF, used for the label or icon of a disabled key.
	 */
	private static final int DISABLED_ALPHA = 0x60;

	private static final int INVALID_POINTER = -1;

	/** android: attributes of the view, sorted by id as obtainStyledAttributes needs. */
	private static final int[] VIEW_ATTRS = {
			android.R.attr.keyBackground,
			android.R.attr.keyTextSize,
			android.R.attr.labelTextSize,
			android.R.attr.keyTextColor,
			android.R.attr.keyPreviewOffset,
			android.R.attr.keyPreviewHeight };

	static {
		// index looks attributes up with binarySearch, and obtainStyledAttributes returns values
		// in the order of this array, so the two only match while it is sorted.
		Arrays.sort(VIEW_ATTRS);
	}

	private static final int[] STATE_NORMAL = {};
	private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
	/**
	 * Keys that are on report checkable and checked, so state-list backgrounds can show them.
	 */
	private static final int[] STATE_ON = { android.R.attr.state_checkable, android.R.attr.state_checked };
	private static final int[] STATE_PRESSED_ON = { android.R.attr.state_pressed,
			android.R.attr.state_checkable, android.R.attr.state_checked };

	/** The keyboard shown; visible to subclasses. */
	protected PenKeyboard mKeyboard;

	/** Default key background; a key's own keyBackground takes its place. */
	public Drawable mBackground;
	/** Vertical offset of key previews from the top of their key. */
	public int mPreviewOffset;
	/** Position of this view in its window, updated on each touch down and popup. */
	public int[] mOffsetInWindow = new int[2];

	private OnKeyboardActionListener mKeyboardActionListener;

	private int mKeyTextSize;
	private int mLabelTextSize;
	private int mKeyTextColor;
	private int mPreviewHeight;
	private int mPreviewTextSize;
	/**
	 * Set to 8 dp. It is the furthest a touch may miss a key in getKeyAt and also the preview's
	 * corner radius.
	 */
	private int mProximity;
	private boolean mShowPreview = true;

	private final Paint mPaint;
	private final Rect mBounds = new Rect();

	/** Key under the touch, or null. */
	private PenKeyboard.Key mCurrentKey;
	/** Code given to onPress for the current touch, valid while mPressDelivered. */
	private int mPressedCode;
	/**
	 * True once onPress was called for the current touch, so that onTouchUp can pair it with
	 * onRelease.
	 */
	private boolean mPressDelivered;
	/** The current touch sends no key on release (long press taken, or already repeated). */
	private boolean mAbortKey;
	/** Id of the pointer followed. */
	private int mPointerId = INVALID_POINTER;

	private PopupWindow mPreviewPopup;
	private TextView mPreviewText;
	private PopupWindow mMiniKeyboardPopup;

	private final Handler mHandler;

	public PenKeyboardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PenKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		float density = context.getResources().getDisplayMetrics().density;
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		TypedArray a = context.obtainStyledAttributes(attrs, VIEW_ATTRS, defStyle, 0);
		mBackground = a.getDrawable(index(android.R.attr.keyBackground));
		// Fallbacks are 18 sp for key text, 14 sp for labels and white text. The preview text is
		// twice the key text size, for example 36 px for an 18 px key text.
		mKeyTextSize = a.getDimensionPixelSize(index(android.R.attr.keyTextSize),
				(int) (18 * scaledDensity));
		mLabelTextSize = a.getDimensionPixelSize(index(android.R.attr.labelTextSize),
				(int) (14 * scaledDensity));
		mKeyTextColor = a.getColor(index(android.R.attr.keyTextColor), Color.WHITE);
		mPreviewOffset = a.getDimensionPixelOffset(index(android.R.attr.keyPreviewOffset), 0);
		// 0: twice the height of the pressed key
		mPreviewHeight = a.getDimensionPixelSize(index(android.R.attr.keyPreviewHeight), 0);
		a.recycle();

		mPreviewTextSize = mKeyTextSize * 2;
		// For example, density 2 gives 16 px.
		mProximity = (int) (8 * density);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);

		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				PenKeyboard.Key key = (PenKeyboard.Key) msg.obj;
				// A message is stale when its key is no longer current, for example after a move
				// to another key, or when the key has been disabled since.
				if (key == null || key != mCurrentKey || !key.mbEnable) {
					return true;
				}
				if (msg.what == MSG_LONGPRESS) {
					// A long press that was taken sets mAbortKey, so the release sends nothing,
					// and the preview is hidden.
					if (!mAbortKey && onLongPress(key)) {
						mAbortKey = true;
						dismissPreview();
					}
				} else if (msg.what == MSG_REPEAT) {
					// Each repeat schedules the next one. The chain ends when removeMessages runs
					// or the key stops being current.
					sendKey(key);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REPEAT, key), REPEAT_INTERVAL);
				}
				return true;
			}
		});
	}

	public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
		mKeyboardActionListener = listener;
	}

	public OnKeyboardActionListener getOnKeyboardActionListener() {
		return mKeyboardActionListener;
	}

	/**
	 * Shows the given keyboard; a touch in progress ends without sending.
	 */
	public void setKeyboard(PenKeyboard keyboard) {
		// Pending messages are dropped and mAbortKey is set, so the coming release sends no key
		// from the old layout. mPressDelivered stays as it is, so onRelease still follows an
		// earlier onPress.
		removeMessages();
		dismissPreview();
		if (mCurrentKey != null) {
			mCurrentKey.pressed = false;
			mCurrentKey = null;
		}
		mAbortKey = true;
		mKeyboard = keyboard;
		requestLayout();
		invalidate();
	}

	public PenKeyboard getKeyboard() {
		return mKeyboard;
	}

	public boolean setShifted(boolean shifted) {
		// Redraws only when the shift state actually changed.
		if (mKeyboard != null && mKeyboard.setShifted(shifted)) {
			invalidate();
			return true;
		}
		return false;
	}

	public boolean isShifted() {
		return mKeyboard != null && mKeyboard.isShifted();
	}

	public void setPreviewEnabled(boolean previewEnabled) {
		mShowPreview = previewEnabled;
		if (!previewEnabled) {
			dismissPreview();
		}
	}

	public void invalidateAllKeys() {
		invalidate();
	}

	/**
	 * Ends any touch in progress and closes the preview and popup keyboard.
	 */
	public void closing() {
		removeMessages();
		dismissPreview();
		dismissMiniKeyboard();
		if (mCurrentKey != null) {
			mCurrentKey.pressed = false;
			mCurrentKey = null;
		}
		mPressDelivered = false;
		mAbortKey = true;
	}

	/**
	 * Text size in px for a long-press preview showing text; the callers also use it as the
	 * preview's width and height.
	 */
	public int getLongPressKeySize(String text) {
		// For example, with a preview size of 36 and a label size of 14, "abc" gives max(14, 72 /
		// 4) = 18. Null, empty or one-character text gets 36.
		int length = (text == null) ? 0 : text.length();
		if (length <= 1) {
			return mPreviewTextSize;
		}
		return Math.max(mLabelTextSize, mPreviewTextSize * 2 / (length + 1));
	}

	/**
	 * Long press of a key that is not repeatable. Shows the key's popup keyboard
	 * (popupKeyboard, or popupCharacters) and returns true, or returns false when there is
	 * none or it cannot be shown; subclasses handle their own keys first. After true the
	 * release sends nothing.
	 */
	protected boolean onLongPress(PenKeyboard.Key popupKey) {
		if (popupKey.popupResId == 0 && popupKey.popupCharacters == null) {
			return false;
		}
		// A popup needs this view's window token and a visible view.
		if (getWindowToken() == null || !isShown()) {
			return false;
		}

		PenKeyboard miniKeyboard;
		// popupCharacters takes precedence, and popupResId then only serves as the size template.
		// With -1 columns and this view's padding, rows wrap at the display width.
		if (popupKey.popupCharacters != null) {
			miniKeyboard = new PenKeyboard(getContext(), popupKey.popupResId,
					popupKey.popupCharacters, -1, getPaddingLeft() + getPaddingRight());
		} else {
			miniKeyboard = new PenKeyboard(getContext(), popupKey.popupResId);
		}

		// The mini view is built without attributes, so it takes this view's drawing values
		// directly. Previews are off inside it.
		PenKeyboardView miniView = new PenKeyboardView(getContext(), null);
		miniView.mBackground = mBackground;
		miniView.mKeyTextSize = mKeyTextSize;
		miniView.mLabelTextSize = mLabelTextSize;
		miniView.mKeyTextColor = mKeyTextColor;
		miniView.setBackgroundColor(Color.DKGRAY);
		miniView.setPreviewEnabled(false);
		miniView.setKeyboard(miniKeyboard);
		miniView.setOnKeyboardActionListener(new OnKeyboardActionListener() {
			@Override
			public void onPress(int primaryCode) {
				if (mKeyboardActionListener != null)
					mKeyboardActionListener.onPress(primaryCode);
			}

			@Override
			public void onRelease(int primaryCode) {
				if (mKeyboardActionListener != null)
					mKeyboardActionListener.onRelease(primaryCode);
			}

			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				if (mKeyboardActionListener != null)
					mKeyboardActionListener.onKey(primaryCode, keyCodes);
				dismissMiniKeyboard();
			}

			@Override
			public void onText(CharSequence text) {
				if (mKeyboardActionListener != null)
					mKeyboardActionListener.onText(text);
				dismissMiniKeyboard();
			}

			@Override
			public void swipeLeft() {
			}

			@Override
			public void swipeRight() {
			}

			@Override
			public void swipeDown() {
			}

			@Override
			public void swipeUp() {
			}

			@Override
			public View onCreateInputView() {
				return null;
			}
		});
		// With no limit on the measure specs, the mini view measures to its keyboard's minimum
		// width and height.
		miniView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = miniView.getMeasuredWidth();
		int height = miniView.getMeasuredHeight();

		// Any earlier popup is closed before the field is replaced, so at most one is open.
		dismissMiniKeyboard();
		mMiniKeyboardPopup = new PopupWindow(miniView, width, height);
		mMiniKeyboardPopup.setTouchable(true);
		mMiniKeyboardPopup.setOutsideTouchable(true);
		mMiniKeyboardPopup.setClippingEnabled(false);

		// Centres the popup over the key and clamps it inside this view. For example, a key at
		// x=100 and 60 wide with a popup 200 wide gives 100 - 70 = 30. y puts the popup's bottom
		// edge at the key's top.
		int x = popupKey.x + getPaddingLeft() - (width - popupKey.width) / 2;
		x = Math.max(0, Math.min(x, getWidth() - width));
		int y = popupKey.y + getPaddingTop() - height;
		getLocationInWindow(mOffsetInWindow);
		mMiniKeyboardPopup.showAtLocation(this, Gravity.NO_GRAVITY,
				x + mOffsetInWindow[0], y + mOffsetInWindow[1]);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Only the pointer in mPointerId is followed. Events from other pointers are ignored,
		// except for a new pointer going down.
		int action = me.getActionMasked();
		int actionIndex = me.getActionIndex();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mPointerId = me.getPointerId(0);
			onTouchDown(getKeyAt(me, 0));
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger: the first one's key is finished, the new finger is followed.
			int tracked = me.findPointerIndex(mPointerId);
			if (tracked >= 0) {
				onTouchUp(getKeyAt(me, tracked));
			}
			mPointerId = me.getPointerId(actionIndex);
			onTouchDown(getKeyAt(me, actionIndex));
			break;
		case MotionEvent.ACTION_MOVE:
			int index = me.findPointerIndex(mPointerId);
			if (index >= 0) {
				onTouchMove(getKeyAt(me, index));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Only the followed pointer's release ends the touch.
			if (me.getPointerId(actionIndex) == mPointerId) {
				onTouchUp(getKeyAt(me, actionIndex));
				mPointerId = INVALID_POINTER;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			onTouchCancel();
			mPointerId = INVALID_POINTER;
			break;
		default:
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}

	private PenKeyboard.Key getKeyAt(MotionEvent me, int pointerIndex) {
		// Subtracting the padding turns view coordinates into the keyboard coordinates that the
		// keys use.
		return getKeyAt((int) me.getX(pointerIndex) - getPaddingLeft(),
				(int) me.getY(pointerIndex) - getPaddingTop());
	}

	private void onTouchDown(PenKeyboard.Key key) {
		removeMessages();
		dismissMiniKeyboard();
		getLocationInWindow(mOffsetInWindow);

		// The release of the last touch may have been taken by a touch listener.
		if (mCurrentKey != null) {
			mCurrentKey.pressed = false;
		}
		// A touch that starts on no key or on a disabled key is still followed. Sliding onto an
		// enabled key and releasing there sends that key.
		mAbortKey = false;
		mPressDelivered = false;
		mCurrentKey = key;

		if (key != null && key.mbEnable) {
			key.onPressed();
			// codes always has at least one entry, because PenKeyboard fills it from the label
			// when none is given.
			mPressedCode = key.codes[0];
			mPressDelivered = true;
			if (mKeyboardActionListener != null) {
				mKeyboardActionListener.onPress(mPressedCode);
			}
			// The listener may have changed the keyboard.
			if (key == mCurrentKey) {
				showPreview(key);
				// A repeatable key gets no long press.
				if (key.repeatable) {
					// Sent now and again while held; the release sends nothing more.
					sendKey(key);
					mAbortKey = true;
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REPEAT, key), REPEAT_START_DELAY);
				} else {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS, key),
							ViewConfiguration.getLongPressTimeout());
				}
			}
		}
		invalidate();
	}

	private void onTouchMove(PenKeyboard.Key key) {
		// Staying on the same key leaves the pending long-press or repeat message running.
		if (key == mCurrentKey) {
			return;
		}
		removeMessages();
		if (mCurrentKey != null) {
			mCurrentKey.pressed = false;
		}
		mCurrentKey = key;
		// After an abort (a repeat or a taken long press), sliding only moves the highlight and
		// hides the preview. Otherwise the long-press timer restarts for the new key, and a repeat
		// does not resume.
		if (!mAbortKey && key != null && key.mbEnable) {
			key.pressed = true;
			showPreview(key);
			if (!key.repeatable) {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS, key),
						ViewConfiguration.getLongPressTimeout());
			}
		} else {
			dismissPreview();
		}
		invalidate();
	}

	private void onTouchUp(PenKeyboard.Key key) {
		removeMessages();
		dismissPreview();

		PenKeyboard.Key current = mCurrentKey;
		mCurrentKey = null;
		if (current != null && current.pressed) {
			// A sticky key toggles only when it is released on itself.
			current.onReleased(current == key);
		}

		// Example: press 'a', slide to 'b' and release. The calls are onPress('a'), onKey('b') and
		// onRelease('b'). With nothing sent, onRelease gets the pressed code, and only if onPress
		// ran.
		int releaseCode = mPressedCode;
		boolean release = mPressDelivered;
		if (!mAbortKey && key != null && key.mbEnable) {
			sendKey(key);
			releaseCode = key.codes[0];
			release = true;
		}
		mAbortKey = true;
		mPressDelivered = false;
		if (release && mKeyboardActionListener != null) {
			mKeyboardActionListener.onRelease(releaseCode);
		}
		invalidate();
	}

	private void onTouchCancel() {
		// Ends the touch without sending a key or calling onRelease. onReleased(false) leaves a
		// sticky key's on state as it was.
		removeMessages();
		dismissPreview();
		if (mCurrentKey != null) {
			mCurrentKey.onReleased(false);
			mCurrentKey = null;
		}
		mAbortKey = true;
		mPressDelivered = false;
		invalidate();
	}

	private void sendKey(PenKeyboard.Key key) {
		if (mKeyboardActionListener == null) {
			return;
		}
		// Output text takes precedence over the key's codes.
		if (key.text != null) {
			mKeyboardActionListener.onText(key.text);
		} else {
			mKeyboardActionListener.onKey(key.codes[0], key.codes);
		}
	}

	/**
	 * The key at (x, y) in keyboard coordinates: the first key that takes the point, else the
	 * nearest key within a few dp (touches in the gaps between keys). Keys of zero size are
	 * hidden and take nothing.
	 */
	private PenKeyboard.Key getKeyAt(int x, int y) {
		if (mKeyboard == null) {
			return null;
		}
		List<PenKeyboard.Key> keys = mKeyboard.getKeys();
		PenKeyboard.Key nearest = null;
		// The squared proximity is the largest distance that can still match, for example 16 px
		// gives 256. The squares are computed in long.
		long nearestDist = (long) mProximity * mProximity;
		for (int i = 0; i < keys.size(); i++) {
			PenKeyboard.Key key = keys.get(i);
			if (key.width <= 0 || key.height <= 0) {
				continue;
			}
			if (key.isInside(x, y)) {
				return key;
			}
			// The distance from the point to the key's rectangle, which is 0 on an axis where the
			// point lies within the key.
			int dx = (x < key.x) ? key.x - x : Math.max(0, x - (key.x + key.width - 1));
			int dy = (y < key.y) ? key.y - y : Math.max(0, y - (key.y + key.height - 1));
			long dist = (long) dx * dx + (long) dy * dy;
			// Because of <=, a later key at an equal distance wins. For example, a touch 10 px
			// left of and 6 px above a key scores 136, which is within 256.
			if (dist <= nearestDist) {
				nearest = key;
				nearestDist = dist;
			}
		}
		return nearest;
	}

	private void removeMessages() {
		mHandler.removeMessages(MSG_LONGPRESS);
		mHandler.removeMessages(MSG_REPEAT);
	}

	private void showPreview(PenKeyboard.Key key) {
		if (!mShowPreview || getWindowToken() == null || !isShown()) {
			return;
		}
		Drawable drawable = null;
		// An empty label shows no preview. A null label falls back to iconPreview, then to icon.
		if (key.label != null && key.label.length() == 0) {
			return;
		}
		if (key.label == null) {
			drawable = (key.iconPreview != null) ? key.iconPreview : key.icon;
			if (drawable == null) {
				return;
			}
		}

		// The popup and its text view are built on first use and reused for every preview after
		// that.
		if (mPreviewPopup == null) {
			mPreviewText = new TextView(getContext());
			mPreviewText.setGravity(Gravity.CENTER);
			mPreviewText.setTextColor(Color.BLACK);
			GradientDrawable background = new GradientDrawable();
			background.setColor(0xFFF2F2F2);
			background.setCornerRadius(mProximity);
			mPreviewText.setBackground(background);
			mPreviewPopup = new PopupWindow(mPreviewText);
			mPreviewPopup.setTouchable(false);
			mPreviewPopup.setClippingEnabled(false);
		}

		if (drawable == null) {
			mPreviewText.setCompoundDrawables(null, null, null, null);
			mPreviewText.setText(key.label);
			// A label longer than one character with fewer than two codes uses the smaller bold
			// style, the same rule drawKeyFace follows.
			if (key.label.length() > 1 && key.codes.length < 2) {
				mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyTextSize);
				mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPreviewTextSize);
				mPreviewText.setTypeface(Typeface.DEFAULT);
			}
		} else {
			// A compound drawable is drawn at its bounds, so empty bounds are replaced by the
			// intrinsic size.
			if (drawable.getBounds().isEmpty()) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			mPreviewText.setText(null);
			mPreviewText.setCompoundDrawables(null, drawable, null, null);
		}

		mPreviewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = Math.max(mPreviewText.getMeasuredWidth(), key.width);
		// The width is at least the key's width. The height is the keyPreviewHeight attribute, or
		// twice the key's height when that is 0.
		int height = (mPreviewHeight > 0) ? mPreviewHeight : key.height * 2;

		getLocationInWindow(mOffsetInWindow);
		int x = key.x + getPaddingLeft() - (width - key.width) / 2 + mOffsetInWindow[0];
		// The preview's bottom edge sits at the key's top, moved down by mPreviewOffset. Both
		// coordinates are converted to window coordinates.
		int y = key.y + getPaddingTop() - height + mPreviewOffset + mOffsetInWindow[1];

		// A preview already showing is moved and resized rather than shown again.
		if (mPreviewPopup.isShowing()) {
			mPreviewPopup.update(x, y, width, height);
		} else {
			mPreviewPopup.setWidth(width);
			mPreviewPopup.setHeight(height);
			mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
		}
	}

	private void dismissPreview() {
		if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
			mPreviewPopup.dismiss();
		}
	}

	private void dismissMiniKeyboard() {
		if (mMiniKeyboardPopup != null) {
			if (mMiniKeyboardPopup.isShowing()) {
				mMiniKeyboardPopup.dismiss();
			}
			mMiniKeyboardPopup = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops pending messages and closes the popups, so nothing fires after the view has left
		// its window.
		closing();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured height is always padding plus the keyboard's height, whatever the spec
		// says. An EXACTLY width wins, and an AT_MOST width only caps the size. For example, a
		// 1000 px keyboard under AT_MOST 800 measures 800 wide.
		int width = getPaddingLeft() + getPaddingRight();
		int height = getPaddingTop() + getPaddingBottom();
		if (mKeyboard != null) {
			width += mKeyboard.getMinWidth();
			height += mKeyboard.getHeight();
		}
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY
				|| (widthMode == MeasureSpec.AT_MOST && widthSize < width)) {
			width = widthSize;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mKeyboard == null) {
			return;
		}
		List<PenKeyboard.Key> keys = mKeyboard.getKeys();
		for (int i = 0; i < keys.size(); i++) {
			PenKeyboard.Key key = keys.get(i);
			if (key.width <= 0 || key.height <= 0) {
				continue;
			}
			canvas.save();
			// Translating the canvas lets both drawing helpers work in the key's own coordinates.
			canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
			drawKeyBackground(canvas, key);
			drawKeyFace(canvas, key);
			canvas.restore();
		}
	}

	private void drawKeyBackground(Canvas canvas, PenKeyboard.Key key) {
		// A disabled key is never drawn pressed, matching touch handling, which sends nothing for
		// it.
		boolean pressed = key.pressed && key.mbEnable;
		Drawable background = (key.keyBackground != null) ? key.keyBackground : mBackground;
		if (background != null) {
			int[] state;
			if (pressed) {
				state = key.on ? STATE_PRESSED_ON : STATE_PRESSED;
			} else {
				state = key.on ? STATE_ON : STATE_NORMAL;
			}
			background.setState(state);
			background.setBounds(0, 0, key.width, key.height);
			background.draw(canvas);
		} else {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(pressed ? 0xFF6A6A6A : 0xFF3A3A3A);
			canvas.drawRect(1, 1, key.width - 1, key.height - 1, mPaint);
		}
	}

	private void drawKeyFace(Canvas canvas, PenKeyboard.Key key) {
		if (key.label != null) {
			String label = key.label.toString();
			if (label.length() == 0) {
				return;
			}
			boolean longLabel = label.length() > 1 && key.codes.length < 2;
			float size = longLabel ? mLabelTextSize : mKeyTextSize;
			mPaint.setTextSize(size);
			mPaint.setTypeface(longLabel ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float textWidth = mPaint.measureText(label);
			// Leaves a 2 px margin on each side. For example, text 120 px wide on a key 84 px wide
			// gets room 80, so the text is scaled to 80/120 of its size.
			float room = key.width - 4;
			if (textWidth > room && room > 0) {
				mPaint.setTextSize(size * room / textWidth);
			}
			mPaint.setColor(mKeyTextColor);
			// The alpha is set after setColor, because setColor also sets the alpha.
			if (!key.mbEnable) {
				mPaint.setAlpha(DISABLED_ALPHA);
			}
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// The ascent is negative, so this baseline centres the glyphs vertically in the key.
			float baseline = key.height / 2f - (fm.ascent + fm.descent) / 2f;
			canvas.drawText(label, key.width / 2f, baseline, mPaint);
		} else if (key.icon != null) {
			Drawable icon = key.icon;
			int iconWidth = icon.getIntrinsicWidth();
			int iconHeight = icon.getIntrinsicHeight();
			// An icon without an intrinsic size is fitted to the key.
			if (iconWidth <= 0 || iconHeight <= 0) {
				iconWidth = key.width;
				iconHeight = key.height;
			}
			// The scale is capped at 1, so icons only ever shrink to fit and are never enlarged.
			float scale = Math.min(1f, Math.min((float) key.width / iconWidth,
					(float) key.height / iconHeight));
			int drawWidth = (int) (iconWidth * scale);
			int drawHeight = (int) (iconHeight * scale);
			int left = (key.width - drawWidth) / 2;
			int top = (key.height - drawHeight) / 2;

			// The icon's own bounds and alpha are restored afterwards. showPreview may draw the
			// same drawable with those bounds.
			icon.copyBounds(mBounds);
			int alpha = icon.getAlpha();
			icon.setBounds(left, top, left + drawWidth, top + drawHeight);
			if (!key.mbEnable) {
				icon.setAlpha(DISABLED_ALPHA);
			}
			icon.draw(canvas);
			if (!key.mbEnable) {
				icon.setAlpha(alpha);
			}
			icon.setBounds(mBounds);
		}
	}

	private static int index(int attr) {
		return Arrays.binarySearch(VIEW_ATTRS, attr);
	}
}
