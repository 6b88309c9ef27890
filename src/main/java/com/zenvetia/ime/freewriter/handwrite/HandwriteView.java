/*
 * Collects handwriting from touch events into short coordinate buffers, draws the ink, and after a
 * pause hands the buffer to the bound keyboard for recognition. Each touch appends an (x, y) pair
 * to the active buffer, and each finished stroke ends with a (-1, -1) pair. Pen-up copies the
 * buffer into mInputStrokePtr and posts WaitingTimer after the configured delay. Its run picks a
 * recognition path from the full-screen and pad settings and sends results to a main-looper
 * Handler, which commits them through the keyboard and clears the strokes. In two-frame mode with
 * a GridHandwriteKeyboard, the left and right halves use separate buffers, and moving to the other
 * half recognizes the previous frame at once.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;

import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.hwr.JNISDK_HWR;

import java.util.ArrayList;
import java.util.Arrays;

public class HandwriteView extends View {
	// ////////////////////////////////////////////////////////////////////////
	// Defines Here
	// ////////////////////////////////////////////////////////////////////////
	private static final String TAG = "HandwritingView";
	private static final boolean DEBUG_INK = false;
	private static final boolean TRAIL = false;
	private static final String TRIAL_STRING = "Sample Notepad for Android 4.0 with Example Phone"; //for trial only
	
	/**
	 * Padding in pixels added around touch points when dirty rectangles are built.
	 */
	private static final int RECT_OFFSET = 10;	
	/**
	 * Sentinel start value for the minimum corners of the bounding boxes; a box still at these
	 * values with zero maxima counts as empty in clearInputStroke.
	 */
	private static final int MAX_POSITION = 65535;
	/**
	 * Capacity of each stroke buffer in shorts, so it holds at most 2048 (x, y) pairs including
	 * separators; the last two slots are overwritten with a (-1, 0) terminator before recognition.
	 */
	private static final short MAX_STROKE = 4096;
	private static final short PEN_WIDTH = 1;
	/**
	 * Only the first two entries of the buffer of this size are read, as the begin and end stroke
	 * indices of a segmented character.
	 */
	private static final short MAX_STROKE_RESULT = 50;
	private static final short BORDER_SIZE = 3;
	/**
	 * With 0 the test mXs.size() < THRESHOLD can never hold, so a move point is recorded only when
	 * distancex + distancey > 0; a repeated identical point is dropped.
	 */
	private static final short THRESHOLD = 0;
	/**
	 * Gap in pixels between the zoom icon and the view's right edge, and again on the icon's left
	 * side.
	 */
	private static final int SWITCH_OFFSET = 5;
	
	private static final int MSG_UPDATE_BUFFER = 100;
	private static final int MSG_UPDATE_BUFFER_FOR_MULTI = 101;
	private static final int MSG_CLEAR_INPUT_DATA = 102;

	// ////////////////////////////////////////////////////////////////////////
	// Private Members
	// ////////////////////////////////////////////////////////////////////////
	private short mDelayTime = 0;
	private boolean mTwoFrame = false;
	/**
	 * mInputStroke points at this buffer or mInputStroke2; both hold x,y shorts with (-1,-1) after
	 * each stroke.
	 */
	private short mInputStroke1[] = new short[MAX_STROKE];
	private final short mInputStroke2[] = new short[MAX_STROKE];;
	/**
	 * Copy of the last buffer that produced a non-null recognition result.
	 */
	public short mInputStrokeAI[] = new short[MAX_STROKE];
	private short mInputStroke[] = mInputStroke1;
	/**
	 * Snapshot handed to the recognizer, filled by WaitingTimer.setStrokeData; in the full-screen
	 * character path of run it is reassigned to the live buffer itself, so from then on both names
	 * share one array.
	 */
	private short[] mInputStrokePtr = new short[MAX_STROKE];
	/**
	 * Next free slot in the active buffer; shared by both frames and reset by InitStroke1,
	 * InitStroke2 and clearInputStroke.
	 */
	private short mInputStrokeIndex = 0;
	/**
	 * Points in the current stroke, reset at pen-down; touch_up treats a value of 1 as a tap.
	 */
	private short mInputStrokeNum = 0;
	private HandwriteKeyboard mService;
	private WaitingTimer mTimer;
	private final boolean mIsTimeoutRecognize = true;

	private float mMinX = 0;
	private float mMinY = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mHalfWidth = 0;
	private int mHalfHeight = 0;
	/**
	 * Which half holds the current ink: 0 for none yet, 1 for the left half, 2 for the right half,
	 * as returned by InputArea.
	 */
	private int mInputArea = 0;
	public String mBottomString; // Remind user currently input mode
	private final int mFontSize = getResources().getDimensionPixelSize(
			R.dimen.bottom_text_font_size);
	private final int mTrailFontSize = getResources().getDimensionPixelSize(
			R.dimen.trail_font_size);
	private boolean mIsSwitchLargePad = false;
	private int mZoomLeft = getResources()
			.getDimensionPixelSize(R.dimen.zoom_left);
	private final int mZoomTop = getResources().getDimensionPixelSize(
			R.dimen.zoom_top);
	private int mZoomBottom = getResources().getDimensionPixelSize(
			R.dimen.zoom_bottom);
	private final Paint mPaint = new Paint();
	private final Paint mPenPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Paint mTextPaint = new Paint();
	/**
	 * Point history used for drawing and for the previous-point lookup in ACTION_MOVE; each stroke
	 * ends with -1 entries, and isEmptyCanvas is true only when it is empty.
	 */
	private final ArrayList<Float> mXs = new ArrayList<Float>();
	private final ArrayList<Float> mYs = new ArrayList<Float>();
	/**
	 * Bounding box of the current gesture: the start corner is set at pen-down and the end corner
	 * at every event.
	 */
	private int mStartRectX = MAX_POSITION;
	private int mStartRectY = MAX_POSITION;
	private int mEndRectX = 0;
	private int mEndRectY = 0;
	/**
	 * Union of the gesture boxes since the last clear, grown by invalidateDownRect and reset in
	 * clearInputStroke.
	 */
	private int mMaxTop = MAX_POSITION;
	private int mMaxLeft = MAX_POSITION;
	private int mMaxBottom = 0;
	private int mMaxRight = 0;
	private final RectF mDirtyRect = new RectF();
	/**
	 * Number of completed strokes since the last clear; touch_start asks for overlap segmentation
	 * only once it is above zero.
	 */
	private short mInputStrokeCount;

	public boolean mIsFullScreen = false;
	/**
	 * ARGB background for full-screen mode; alpha 0xa0 leaves it partly transparent.
	 */
	public int mFullScreenColor = 0xa07f7f7f;
	/**
	 * Path of the ink being drawn now, drawn last in onDraw on top of earlier strokes.
	 */
	private Path mQuadPath = null;
	private Bitmap mGridBackgroundBitmap = null;
	private Canvas mBackgroundCanvas = null;
	/**
	 * Result buffer passed to the recognizer and replaced by the array it returns.
	 */
	private char mRecogResult[] = new char[8192];
	private final char mInputStrokeResult[] = new char[MAX_STROKE_RESULT];
	/**
	 * Index of the last stroke already assigned to a character in overlap mode; recognition starts
	 * at mLastStroke + 1, so -1 means from the first stroke.
	 */
	private short mLastStroke = -1;
	/**
	 * Screen diagonal in inches from init; above 5 the overlap box is made smaller.
	 */
	private double mScreenInches = 0;
	/**
	 * One path per finished stroke in overlap mode, so a list index is a stroke number and matches
	 * the ranges in Gradient.
	 */
	private final ArrayList<Path> mAllDrawPaths = new ArrayList<Path>();

	/**
	 * Inclusive range of stroke indices in mAllDrawPaths that the engine grouped into one
	 * character; touch_start inserts the newest at index 0.
	 */
	static class Gradient {
		public Gradient(int begin, int end) {
			mBegin = begin;
			mEnd = end;
		}

		int mBegin;
		int mEnd;
	}
	private final ArrayList<Gradient> mGradientList = new ArrayList<Gradient>();

	/**
	 * Icons for leaving and entering the large pad, drawn by drawBorder in portrait mode.
	 */
	private Drawable mMinMode = null;
	private Drawable mMaxMode = null;
	/**
	 * True from a pen-down on the zoom icon until the matching pen-up, so moves in between are
	 * ignored and the layout switch happens on release.
	 */
	private boolean mIsChangeLayout = false;
	
	private Context mContext = null;
	
	// ////////////////////////////////////////////////////////////////////////
	// Public Methods
	// ////////////////////////////////////////////////////////////////////////
	/**
	 * View Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public HandwriteView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		// Red is only the initial pen color; initSetting replaces it from the settings once init
		// is called.
		initPen(mPenPaint, Color.RED);

		// Border
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);

		final Paint trailPaint = new Paint();
		trailPaint.setAntiAlias(true);

		// Text
		mTextPaint.setColor(0xc00000ff);
		mTextPaint.setStrokeWidth(3);
		mTextPaint.setTextSize(mFontSize);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mInputArea = 0;
		mInputStrokeIndex = 0;
		Arrays.fill(mRecogResult, '\0');
		// Without this, a View may skip onDraw, and no ink or border would appear.
		setWillNotDraw(false);

		mMinMode = getResources().getDrawable(R.drawable.shrink_pad);
		mMaxMode = getResources().getDrawable(R.drawable.enlarge_pad);
		
		// Init Settings
		mIsSwitchLargePad = HWSettings.getUseLargePad();	
	}
		
	/**
	 * Paints the background, the frame or frames, the zoom icon and the bottom hint text, and
	 * stores the icon bounds in mZoomLeft, mZoomBottom and mZoomTop that isLargePadMode uses for
	 * hit testing.
	 */
	public void drawBorder(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		if (mGridBackgroundBitmap != null) {
			mGridBackgroundBitmap.eraseColor(Color.TRANSPARENT);
		}

		final int h = mHeight;
		if (mIsFullScreen) {
			canvas.drawColor(mFullScreenColor);
		} else {
			canvas.drawColor(0xffd8d8d8);
		}

		final RectF tempRect = new RectF();
		if (mIsFullScreen == false) {
			mBorderPaint.setColor(0xffa8a8a8);
			mBorderPaint.setStrokeWidth(BORDER_SIZE);
			// Two frames split at mWidth / 2 with a 2 * BORDER_SIZE gap; for width 600 the left
			// frame spans 3 to 297 and the right frame 303 to 597.
			if (mTwoFrame) {
				float right = mWidth / 2.0f - BORDER_SIZE;
				float bottom = h - BORDER_SIZE;
				float borderSize = (float) BORDER_SIZE;
				tempRect.set(borderSize, borderSize, right, bottom);
				canvas.drawRoundRect(tempRect, borderSize, borderSize,
						mBorderPaint);
				right = mWidth / 2.0f + BORDER_SIZE;
				bottom = h - BORDER_SIZE;
				tempRect.set(right, borderSize, mWidth - BORDER_SIZE, bottom);
				canvas.drawRoundRect(tempRect, borderSize, borderSize,
						mBorderPaint);
			} else {
				float borderSize = (float) BORDER_SIZE;
				tempRect.set(borderSize, borderSize, mWidth - BORDER_SIZE, h
						- BORDER_SIZE);
				canvas.drawRoundRect(tempRect, borderSize, borderSize,
						mBorderPaint);
			}
			// Fallback zoom bounds when not in portrait; isLargePadMode is only called in
			// portrait, so these serve as placeholders.
			mZoomLeft = BORDER_SIZE;
			mZoomBottom = mHeight - BORDER_SIZE;
			
			if (Utility.isPortrait(mContext)) {					
				int right = getRight() - SWITCH_OFFSET;			   							
				if (mIsSwitchLargePad == true) {										
					// Icon sits SWITCH_OFFSET from the right on both sides; with getRight() 720
					// and icon width 48, right is 715 and mZoomLeft is 715 - 48 - 5 = 662.
					mZoomLeft = right - mMinMode.getIntrinsicWidth() - SWITCH_OFFSET;					
					mZoomBottom = mZoomTop + mMinMode.getIntrinsicHeight();
					mMinMode.setBounds(new Rect(mZoomLeft, mZoomTop, right, mZoomBottom));
					mMinMode.draw(canvas);			
				} else {								
					mZoomLeft = right - mMaxMode.getIntrinsicWidth() - SWITCH_OFFSET;					
					mZoomBottom = mZoomTop + mMaxMode.getIntrinsicHeight();
					mMaxMode.setBounds(new Rect(mZoomLeft, mZoomTop, right, mZoomBottom));
					mMaxMode.draw(canvas);										
				}					
			}
		}
		else {
			// Full screen draws a white rounded frame and then a black one shifted up-left by one
			// pixel, giving a two-tone edge.
			mBorderPaint.setColor(0xffffffff);
			mBorderPaint.setStrokeWidth(2);
			float leftTopSize = (float)BORDER_SIZE;
			float rightBottomSize = (float)(mWidth - BORDER_SIZE);
			tempRect.set(leftTopSize, leftTopSize, rightBottomSize, h - BORDER_SIZE);
				canvas.drawRoundRect(tempRect, leftTopSize, leftTopSize, mBorderPaint);			
			mBorderPaint.setColor(0xff000000);
				tempRect.offset(-1,-1);
				canvas.drawRoundRect(tempRect, leftTopSize, leftTopSize, mBorderPaint);
		}


		if (mBottomString != null && mBottomString.isEmpty() == false) {
			int x = (mWidth / 2);
			// Text is center-aligned, so x is the middle, and the baseline sits half a font size
			// above the bottom edge.
			int y = h - (mFontSize / 2);
			canvas.drawText(mBottomString, x, y, mTextPaint);
		}
	}

	/**
	 * When onDraw be called, will draw stroke.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		drawBorder(canvas);

		// Stored per-stroke paths are drawn only in overlap mode; in other modes the single
		// mQuadPath carries all the ink.
		if (NotForOverlapWriting() == false) {
			if (mAllDrawPaths.isEmpty() == false) {
				int color = 0;
				// Pen color as RGB without alpha; the alpha byte is added below for the fading
				// characters and for full opacity.
				int type = HWSettings.getPenColor();
				switch (type) {
				case 0:
					color = 0x000000;
					break;
				case 1:
					color = 0xff0000;
					break;
				case 2:
					color = 0x00ff00;
					break;
				case 3:
					color = 0x0000ff;
					break;
				case 4:
					color = 0xffff00;
					break;
				}
				// Earlier characters are drawn fading out.
				float nAlpha = 0.3f;
				int j = 0;
				int colorDeviation;
				// Only the two newest characters fade: the first gets alpha (int)(0.3 * 255) = 76
				// and the second (int)(0.1 * 255) = 25. j moves past the highest end seen, so
				// strokes below j outside those two ranges are not drawn at all.
				for (int i = 0; i < mGradientList.size() && i < 2; i++) {
					Gradient grad = mGradientList.get(i);
					colorDeviation = (int) (nAlpha * 255) << 24;
					colorDeviation = color + colorDeviation;
					if (nAlpha > 0.01) {
						mPenPaint.setColor(colorDeviation);
						for (int k = grad.mBegin; k <= grad.mEnd; k++)
						{
							if (k >= mAllDrawPaths.size())
								break;
							Path pathTmp = mAllDrawPaths.get(k);
							if (pathTmp != null) {
								canvas.drawPath(pathTmp, mPenPaint);						
							}								
						}
						// Restores an opaque pen color for the strokes drawn after the faded ones
						// and for mQuadPath.
						mPenPaint.setColor(0xff000000 + color);					
					}
					if (j < grad.mEnd + 1) {
						j = grad.mEnd + 1;
					}
					nAlpha = nAlpha - 0.2f;
					if (nAlpha < 0) {
						nAlpha = 0;
					}
				}
				// Strokes after the last grouped character are still being written and are drawn
				// at full opacity.
				for (int i = j; i < mAllDrawPaths.size(); i++) {
					if (mAllDrawPaths.get(i) != null)
						canvas.drawPath(mAllDrawPaths.get(i), mPenPaint);
				}
			}
		}
		if (mQuadPath != null) {
			canvas.drawPath(mQuadPath, mPenPaint);
		}
	}

	/**
	 * Binds the keyboard and loads the pen settings.
	 */
	public void init(HandwriteKeyboard service, int width, int height) {
		// Binds the keyboard and loads delay, pen color and width before any recognition; until
		// then mService is null and the keyboard calls are skipped.
		mService = service;
		initSetting();
		mInputArea = 0;
		mInputStrokeIndex = 0;

		// Copies mInputStroke1 into the snapshot and the active buffer so all three start with the
		// same content.
		System.arraycopy(mInputStroke1, 0, mInputStrokePtr, 0, MAX_STROKE);
		System.arraycopy(mInputStroke1, 0, mInputStroke, 0, MAX_STROKE);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		// Get screen size.
		mScreenInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2)
				+ Math.pow(dm.heightPixels / dm.ydpi, 2));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Caches the measured size; mHalfWidth is the split line that InputArea uses for the two
		// frames.
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);

		mHalfWidth = (mWidth / 2);
		mHalfHeight = mHeight / 2;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Clears the strokes on screen and the stroke buffers.
	 */

	public void clearInputStroke() {
		// In overlap mode the engine is told to finish its overlap processing before the buffers
		// are reset.
		if (NotForOverlapWriting() == false) {
			JNISDK_HWR.PPHWRFinalProcessOverlap();
		}
		{
			mLastStroke = -1;
			mInputStrokeCount = 0;
			mGradientList.clear();
				mAllDrawPaths.clear();
				
			Arrays.fill(mInputStrokeResult, '\0');
			Arrays.fill(mRecogResult, '\0');
			if (mTimer!=null)
				mTimer.removeTimer();
	
			// In two-frame mode the point history is kept here and cleared only when the pen
			// changes frames.
			if (mTwoFrame == false) {
				mXs.clear();
				mYs.clear();
			}
			
			// The accumulated region is invalidated only when something was recorded since the
			// last clear.
			if (!(mMaxLeft == MAX_POSITION && mMaxTop == MAX_POSITION
					&& mMaxRight == 0 && mMaxBottom == 0)) {		
				post(new Runnable() {
					public void run() {
						HandwriteView.this.invalidate(mMaxLeft, mMaxTop,
								mMaxRight, mMaxBottom);						
						
					}
				});
				mMaxLeft = MAX_POSITION;
				mMaxTop = MAX_POSITION;
				mMaxRight = 0;
				mMaxBottom = 0;
			}
				mStartRectX = MAX_POSITION;
				mStartRectY = MAX_POSITION;
				mEndRectX = 0;
				mEndRectY = 0;
			
			// Clear buffer
			if (mInputStrokePtr != null) {
				// Zeroes the snapshot up to and including mInputStrokeIndex, bounded by its
				// length.
				for (int i = 0; i <= mInputStrokeIndex; i++) {
					if (i >= mInputStrokePtr.length) {
						break;
					}
					mInputStrokePtr[i] = 0;
				}			
			}
			if (mInputStroke != null) {
				Arrays.fill(mInputStroke, (short) 0);
			}
			mInputStrokeIndex = 0;
			if (mQuadPath != null) {
				mQuadPath.reset();
				mQuadPath = null;
			}
			// Marks the whole view dirty and posts a full redraw so the cleared ink disappears.
			mDirtyRect.set(0, 0, mWidth, mHeight);
			invalidateRect();
		}
	}

	public void writeInkDataForDebug() {
	}

	private void initPen(Paint p, int color) {
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(4);
		p.setAntiAlias(true);
	}

	private void initSetting() {
		// Delay is 200 * (setting + 1) milliseconds, so setting 3 gives 800.
		switch (HWSettings.getWriteDelay()) {
		case 0:
			mDelayTime = 200;
			break;
		case 1:
			mDelayTime = 400;
			break;
		case 2:
			mDelayTime = 600;
			break;
		case 3:
			mDelayTime = 800;
			break;
		case 4:
			mDelayTime = 1000;
			break;
		case 5:
			mDelayTime = 1200;
			break;
		case 6:
			mDelayTime = 1400;
			break;
		case 7:
			mDelayTime = 1600;
			break;
		case 8:
			mDelayTime = 1800;
			break;
		case 9:
			mDelayTime = 2000;
			break;
		}
		switch (HWSettings.getPenColor()) {
		case 0:
			mPenPaint.setColor(Color.BLACK);
			break;
		case 1:
			mPenPaint.setColor(Color.RED);
			break;
		case 2:
			mPenPaint.setColor(Color.GREEN);
			break;
		case 3:
			mPenPaint.setColor(Color.BLUE);
			break;
		case 4:
			mPenPaint.setColor(Color.YELLOW);
			break;
		}
		// Width settings 0 to 4 map to 2, 4, 6, 12 and 18 pixels; other values keep the current
		// width.
		switch (HWSettings.getPenWidth()) {
		case 0:
			mPenPaint.setStrokeWidth(2);
			break;
		case 1:
			mPenPaint.setStrokeWidth(4);
			break;
		case 2:
			mPenPaint.setStrokeWidth(6);
			break;
		case 3:
			mPenPaint.setStrokeWidth(12);
			break;
		case 4:
			mPenPaint.setStrokeWidth(18);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Appends one point while at least two slots stay free below MAX_STROKE - 2 (4094); otherwise
	 * it writes -1 terminators instead of the point, adding a second -1 only when the last pair is
	 * not already terminated.
	 */
	private void addInputPoint(float x, float y) {
		if (mInputStroke == null) {
			return;
		}
		if (mInputStrokeIndex < MAX_STROKE - 2) {
			mInputStroke[mInputStrokeIndex++] = (short) x;
			mInputStroke[mInputStrokeIndex++] = (short) y;
			mInputStrokeNum++;
		} else {
			if ((mInputStroke[mInputStrokeIndex - 1] != -1)
					&& (mInputStroke[mInputStrokeIndex - 2] != -1)) {
				mInputStroke[mInputStrokeIndex++] = -1;
			}
			mInputStroke[mInputStrokeIndex++] = -1;
		}
	}
	
	/**
	 * Starts a stroke: in overlap full-screen mode it gives the service the writing box, then
	 * records the first point and, in overlap mode, asks the engine whether earlier strokes form a
	 * finished character.
	 */
	private void touch_start(float x, float y) {
		if (mInputStroke == null) {
			return;
		}			
		
		if ((HWSettings.getOverlapWritingState() == true)
				&& (HWSettings.getFullScreenMode() == 1)
				&& mService!=null) { //overlap writing			
			// min is half the shorter side; for 720 x 1000, min is 360, so a screen above 5 inches
			// gets (180,320)-(540,680), and a smaller one, using min / 4 * 3 = 270, gets
			// (90,230)-(630,770).
			int min = Math.min(mWidth, mHeight) / 2;
			if (mScreenInches > 5) {
				mService.setOverlapWriteBox((mWidth-min)/2, (mHeight-min)/2, 
						(mWidth+min)/2, (mHeight+min)/2);
			} else {
				mService.setOverlapWriteBox(mWidth/2-min/4*3, mHeight/2-min/4*3, 
						mWidth/2+min/4*3, mHeight/2+min/4*3);
			}

			mService.setOverlapWriteResolution(mWidth, mHeight);
		}			
		
		mInputStrokeNum = 0;
		addInputPoint(x, y);		
		
		mXs.add(x);
		mYs.add(y);

		if (NotForOverlapWriting() == false && mService != null) {
			// A return of 0 puts the character's stroke range in mInputStrokeResult[0..1]. That
			// range is added as the newest Gradient, and mLastStroke moves to its end so
			// recognition starts after it. Any other return only advances mLastStroke by one.
			if (mInputStrokeCount > 0
					&& (Utility.allowEvaluation(mContext) == true || Utility.isAllFunctionsEnabled(mContext) == true)) {
				if (mService.getOverlapWriteSegmentInk(mInputStrokePtr, (short) x,
						(short) y, mRecogResult, mInputStrokeResult) == 0) {
					int begin = (int) mInputStrokeResult[0];
					int end = (int) mInputStrokeResult[1];
					mLastStroke = (short) end;
					mGradientList.add(0, new Gradient(begin, end));
				}
				else
					mLastStroke++;
			}
		}
		
	}

	/**
	 * Closes the current stroke in the active buffer and counts it.
	 */
	private void touch_up() {				
		if (mInputStroke == null) {
			return;
		}
		if (mInputStrokeIndex <= 0) {
			return;
		}
		// A single-point tap is given a second point 2 pixels lower so the recognizer sees a
		// stroke with length.
		if (mInputStrokeNum == 1) {
			short x = mInputStroke[mInputStrokeIndex - 2];
			short y = (short) (mInputStroke[mInputStrokeIndex - 1] + 2);
			mInputStroke[mInputStrokeIndex++] = x;
			mInputStroke[mInputStrokeIndex++] = y;
		}
		// Appends the (-1,-1) end-of-stroke pair unless the buffer already ends with one.
		if ((mInputStroke[mInputStrokeIndex - 1] != -1)
				&& (mInputStroke[mInputStrokeIndex - 2] != -1)) {
			mInputStroke[mInputStrokeIndex++] = -1;
			mInputStroke[mInputStrokeIndex++] = -1;
		}
		mInputStrokeCount++;
	}

	/**
	 * Only x is used; a point exactly on mHalfWidth belongs to the left frame (1).
	 */
	public int InputArea(float x, float y) {
		if (x > mHalfWidth) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * Clears the left buffer and resets the shared index and stroke count.
	 */
	public void InitStroke1() {
		for (int i = 0; i < MAX_STROKE; i++) {
			if (mInputStroke1 == null) {
				break;
			}
			mInputStroke1[i] = 0;
		}
		mInputStrokeIndex = 0;
		mInputStrokeCount = 0;
	}

	public void InitStroke2() {
		Arrays.fill(mInputStroke2, (short) 0);
		mInputStrokeIndex = 0;
		mInputStrokeCount = 0;
	}

	/**
	 * Selects the active buffer for a pen-down. With ink pending in the other half, it flags the
	 * area change, cancels the pending timer and recognizes that frame at once. It then clears the
	 * point history and the new half's buffer.
	 */
	public void TwoFrame(float x, float y) {
		if (mTwoFrame == false || !(mService instanceof GridHandwriteKeyboard)) {
			mInputStroke = mInputStroke1;
		} else {
			int inputArea = InputArea(x, y);
			if (inputArea == 1) {
				if (mInputArea == 0) {
					mInputArea = inputArea;
					InitStroke1();
				} else if (mInputArea != inputArea) {
					if (mInputStrokeIndex > 0) {
						((GridHandwriteKeyboard) mService).setChangeHWArea(true);
						if (mTimer != null) {
							mTimer.removeTimer();
						}

						// The previous frame is read at once, on this thread, before the new frame's
						// ink starts.
						mTimer = new WaitingTimer(mInputStrokeIndex);
						mTimer.setStrokeData();
						mTimer.run();
					}
					mXs.clear();
					mYs.clear();
					mInputArea = inputArea;
					InitStroke1();
				}
				mInputStroke = mInputStroke1;
			} else {
				if (mInputArea == 0) {
					mInputArea = inputArea;
					InitStroke2();
				} else if (mInputArea != inputArea) {
					if (mInputStrokeIndex > 0) {
						((GridHandwriteKeyboard) mService).setChangeHWArea(true);

						if (mTimer != null) {
							mTimer.removeTimer();
						}

						mTimer = new WaitingTimer(mInputStrokeIndex);
						mTimer.setStrokeData();
						mTimer.run();
					}
					mXs.clear();
					mYs.clear();
					mInputArea = inputArea;
					InitStroke2();
				}
				mInputStroke = mInputStroke2;
			}
		}
	}

	/**
	 * Like TwoFrame but never flushes; returns false when the point lies in another half than the
	 * current ink, and otherwise selects the matching buffer, initializing it if no half was
	 * chosen yet.
	 */
	public boolean HistorySameFrame(boolean twofram, float x, float y) {
		if (!twofram || !(mService instanceof GridHandwriteKeyboard)) {
			mInputStroke = mInputStroke1;
		} else {
			int inputArea = InputArea(x, y);
			if (inputArea == 1) {
				if (mInputArea == 0) {
					mInputArea = inputArea;
					InitStroke1();
				} else if (mInputArea != inputArea) {
					return false;
				}
				mInputStroke = mInputStroke1;
			} else {
				if (mInputArea == 0) {
					mInputArea = inputArea;
					InitStroke2();
				} else if (mInputArea != inputArea) {
					return false;
				}
				mInputStroke = mInputStroke2;
			}
		}
		return true;
	}

	/**
	 * For a grid keyboard, reapplies the current configuration and switches the grid screen;
	 * enlarge does not change which calls are made.
	 */
	private void updateLayout(boolean enlarge) {
		if (enlarge == true) {
			if (mService instanceof GridHandwriteKeyboard) {						
				mService.getIME().onConfigurationChanged(getResources().getConfiguration());
				((GridHandwriteKeyboard) mService).switchGridScreen();				
			}			
		} else {
			if (mService instanceof GridHandwriteKeyboard) {	
				mService.getIME().onConfigurationChanged(getResources().getConfiguration());
				((GridHandwriteKeyboard) mService).switchGridScreen();	
			}
		}	
	}
	
	/**
	 * A zoom tap is recognized only while the buffer is empty; the hit area runs from mZoomLeft to
	 * the view width and from 0 to mZoomBottom, and a hit flips and persists the large-pad
	 * setting.
	 */
	public boolean isLargePadMode(float x, float y) {
		if (mInputStrokeIndex == 0) {
			if (mIsSwitchLargePad == false && x >= mZoomLeft && x <= mWidth
					&& y >= 0 && y <= mZoomBottom ) {
				mIsSwitchLargePad = true;										
				HWSettings.setUseLargePad(true);
				HWSettings.writeBack();																			
				return true;
			} else if (mIsSwitchLargePad == true && x >= mZoomLeft && x <= mWidth
					&& y >= 0 && y <= mZoomBottom ) {
				mIsSwitchLargePad = false;	
				HWSettings.setUseLargePad(false);
				HWSettings.writeBack();																			
				return true;
			}
		}	
		
		return false;	
	}
	
	/**
	 * Pads the gesture box by RECT_OFFSET, clamps it to the view, grows the accumulated box that
	 * clearInputStroke later invalidates, and redraws the whole view.
	 */
	private void invalidateDownRect() {			
		int left = mStartRectX - RECT_OFFSET;
		int top = mStartRectY - RECT_OFFSET;
		int right = mEndRectX + RECT_OFFSET;
		int bottom = mEndRectY + RECT_OFFSET;
		
		left = left<0? 0: left;
		top = top<0? 0: top;
		right = right>getRight()? getRight(): right;
		bottom = bottom>getBottom()? getBottom(): bottom;

		// update references rectangle for clean after drawing.
		if (mMaxTop > top)
			mMaxTop = top;

		if (mMaxLeft > left)
			mMaxLeft = left;

		if (mMaxBottom < bottom)
			mMaxBottom = bottom;

		if (mMaxRight < right)
			mMaxRight = right;
		invalidate();
	}

	/**
	 * Posted, so the redraw is requested after the current event finishes.
	 */
	private void invalidateRect() {			
		post(new Runnable() {
			public void run() {
				invalidate();
			}
		});			
	}

	/**
	 * Returns false only in overlap mode: not two-frame, and mode 1 for the current kind
	 * (full-screen mode in full screen, writing-pad mode otherwise).
	 */
	private boolean NotForOverlapWriting() {
		boolean full = mIsFullScreen;
		return (mTwoFrame
				|| (full && HWSettings.getFullScreenMode() != 1)
				|| (full == false && HWSettings
						.getWritingPadMode() != 1)) ? true
				: false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Captured before TwoFrame or other calls run, so the whole event uses one two-frame
		// decision.
		boolean twofram = mTwoFrame;
		float x = event.getX();
		float y = event.getY();
		mEndRectX = (int) x;
		mEndRectY = (int) y;		

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new pen-down within the delay cancels pending recognition, so strokes written
			// quickly stay in one batch.
			if (mTimer != null) {
				mTimer.removeTimer();
			}
			
			mStartRectX = mEndRectX;
			mStartRectY = mEndRectY;
						
			if (Utility.isPortrait(mContext) == true && mIsFullScreen == false) {
				mIsChangeLayout = isLargePadMode(x, y);
				if (mIsChangeLayout == true) { 				
					if (mService != null) {			
						mService.viewActionDown();
					}	
					return true;
				} 
			}
			
			// With wait-writing, a pen-down in another half than the current ink recognizes the
			// pending snapshot at once in landscape, then clears the strokes in either
			// orientation.
			if (HWSettings.getWaitWriting()) {
				int area = InputArea(x, y);
				if (mInputArea != 0 && mInputArea != area) {																	
					if (Utility.isLandscape(mContext) == true) { //Landscape
						if (mTimer != null) {
							mTimer.setStrokeData();
							mTimer.run();
						}					
					}					
					clearInputStroke();
				}
			}

			if (mService != null) {			
				mService.viewActionDown();
			}	
					
			// draw pad
			TwoFrame(x, y);
			// Outside overlap mode one path accumulates every stroke until cleared; in overlap
			// mode each stroke gets a fresh path, so pen-up can store it as its own entry.
			if (NotForOverlapWriting() == true) {
				if (mQuadPath == null) {
					mQuadPath = new Path();
				}
			} else {
				mQuadPath = null;
				mQuadPath = new Path();
			}
			mQuadPath.moveTo(x, y);
			// A one-pixel segment makes a tap visible as a dot.
			mQuadPath.lineTo(x + 1, y + 1);
			// A pen-down in the other frame is not recorded; only the gesture region is redrawn.
			if (HistorySameFrame(twofram, x, y) == false) {
				invalidateDownRect();
				break;
			}

			if (mInputStrokeIndex < MAX_STROKE - 2) {
				if (mBackgroundCanvas != null) {
					mBackgroundCanvas.drawPoint(x, y, mPenPaint);
				}

				mDirtyRect.set(x - RECT_OFFSET, y - RECT_OFFSET, x + RECT_OFFSET, y
						+ RECT_OFFSET);
				invalidateRect();

				touch_start(x, y);
				if (mIsSwitchLargePad == false) {				
					invalidateDownRect();
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:	
				
			if (mIsChangeLayout== true) {
				return true;
			}
			
			// In two-frame grid mode, moves that cross into the other half are dropped until the
			// pen comes back.
			if (mTwoFrame && mService instanceof GridHandwriteKeyboard) {
				int area = InputArea(x, y);
				if (mInputArea != area) {
					invalidateRect();					
					return true;
				}				
			}

			if (mInputStrokeIndex < MAX_STROKE - 2 && mInputStroke != null) {
				final float previousX;
				final float previousY;
				if (mXs.isEmpty()) {
					previousX = x;
				} else {
					previousX = mXs.get(mXs.size() - 1);
				}
				if (mYs.isEmpty()) {
					previousY = y;
				} else {
					previousY = mYs.get(mYs.size() - 1);
				}

				// The -1 separator left by the previous stroke is not used as a dirty-rect corner.
				if ((previousX != -1f) && (previousY != -1f)) {
					mDirtyRect.set(previousX, previousY, previousX, previousY);
				}
				if (mXs.size() >= 2) {
					mDirtyRect.union(mXs.get(mXs.size() - 2),
							mYs.get(mYs.size() - 2));
				}
				float distancex = 0;
				float distancey = 0;
				if (!mXs.isEmpty()) {
					distancex = Math.abs(x - previousX);
				}
				if (!mYs.isEmpty()) {
					distancey = Math.abs(y - previousY);
				}	
								
				if ((mInputStroke != null)
						&& ((mXs.size() < THRESHOLD) || ((distancex + distancey) > THRESHOLD))) {					
					addInputPoint(x, y);
					mXs.add(x);
					mYs.add(y);
					if (mQuadPath == null) {
						mQuadPath = new Path();
						mQuadPath.moveTo(mXs.get(0), mYs.get(0));
						mQuadPath.lineTo(mXs.get(0) + 1, mYs.get(0) + 1);
					}					
					// Smooths with the previous point as control and the midpoint as end; from
					// (10,10) to (20,30) the curve ends at (15,20).
					mQuadPath.quadTo(previousX, previousY, (previousX + x) / 2,
								(previousY + y) / 2);
					mDirtyRect.union(x, y);
					// mMinX and mMinY start at 0, so they change only for negative coordinates;
					// run later shifts every point by their absolute value, e.g. x = -4 moves all
					// points by +4.
					mMinX = Math.min(mMinX, x);
					mMinY = Math.min(mMinY, y);				
				
					invalidateRect();
				}
			}

			break;
		case MotionEvent.ACTION_UP:	
								
			if (mService != null) {			
				mService.viewActionUp();
			}	
			
			// The zoom gesture ends here: the layout switch runs on release, and the touch does
			// not count as ink.
			if (mIsChangeLayout == true) {
				updateLayout(mIsSwitchLargePad);		
				mIsChangeLayout = false;
				return true;
			}
			
			// Lifting the pen in the other frame closes the stroke without storing its path, then
			// schedules recognition of the snapshot.
			if (twofram && HistorySameFrame(twofram, x, y) == false) {
				if (mInputStrokeIndex < MAX_STROKE - 2) {					
					touch_up();
				}
				mXs.add(-1f);
				mYs.add(-1f);
				if (mTimer == null) {
					mTimer = new WaitingTimer(mInputStrokeIndex);
				}
				if (mTimer != null) {
					mTimer.setStrokeData();
					mTimer.startTimer(mDelayTime, mInputStrokeIndex);
				}
				invalidateRect();
				break;
			}

			if (mInputStrokeIndex < MAX_STROKE - 2) {
				if (mQuadPath!=null) {
					// Stored paths are what onDraw uses in overlap mode to fade earlier
					// characters.
					this.mAllDrawPaths.add(mQuadPath);
				}
				
				touch_up();
				mXs.add(x);
				mYs.add(y);
				invalidateRect();
				if (mBackgroundCanvas != null) {
					if (mQuadPath!=null) {
						mBackgroundCanvas.drawPath(mQuadPath, mPenPaint);
					}	
					mQuadPath = null;
				}				

				mDirtyRect.setEmpty();
			}
			mXs.add(-1f); // Path separate
			mYs.add(-1f); // Path separate
			// Each pen-up copies the buffer and restarts the countdown, so recognition runs
			// mDelayTime after the last stroke.
			if (mTimer == null) {
				mTimer = new WaitingTimer(mInputStrokeIndex);
			}
			if (mTimer != null) {
				mTimer.setStrokeData();
				mTimer.startTimer(mDelayTime, mInputStrokeIndex);
			}
			break;
		}
		return true;
	}

	/**
	 * This is timer class, it help us and handle time out events.
	 */
	private class WaitingTimer extends Thread {
		/**
		 * True while this runnable is posted on the view; removeTimer only cancels when it is set.
		 */
		public boolean mTimerPending = false;
		private int mStrokeIndex = 0;

		public WaitingTimer(int strokeIndex) {
			this.setPriority(Thread.MIN_PRIORITY);
			this.mStrokeIndex = strokeIndex;
		}

		/**
		 * Any earlier posting is removed first, so at most one delayed run stays pending per
		 * timer.
		 */
		public void startTimer(long delay, int strokeIndex) {
			this.removeTimer();

			this.mTimerPending = true;
			this.mStrokeIndex = strokeIndex;
			// TIMER WAITING.
			HandwriteView.this.postDelayed(this, delay);
		}

		/**
		 * Copies the whole active buffer, so the snapshot holds exactly what was written up to
		 * now.
		 */
		public void setStrokeData() {
			if (mInputStroke != null && mInputStrokePtr != null)
				System.arraycopy(mInputStroke, 0, mInputStrokePtr, 0, MAX_STROKE);
		}

		public void removeTimer() {
			if (mTimerPending) {
				mTimerPending = false;
				HandwriteView.this.removeCallbacks(this);
			}
		}

		@Override
		public void run() {
			// run() is either posted with a delay on this view's thread (startTimer) or called at
			// once on it when the pen moves to the other frame. Either way, results go back
			// through mHandler on the main looper.
			final boolean isWaitWriting = HWSettings.getWaitWriting();
			boolean isFullScreen = mIsFullScreen;
			int i;
			if (mInputStrokePtr == null) {
				mInputStrokeIndex = 0;
				return;
			}
			// The first branch covers full screen and non-zero pad modes outside two-frame pad
			// mode. The else branch covers two-frame pad mode and pad mode 0.
			if (!(mTwoFrame && !isFullScreen)
					&& (isFullScreen || HWSettings.getWritingPadMode() != 0)) {
				
				if (mService == null) {
					sendMessage(MSG_CLEAR_INPUT_DATA, null);
					return;
				} else if (isFullScreen) {
					// Type codes sent to the service: 0 for full-screen character, 2 for overlap,
					// 3 for pad mode 1, and in the else branch 1 or 0.
					if (HWSettings.getFullScreenMode() == 0) { // character
						mService.setType(0);
					} else { // overlap
						mService.setType(2);
					}
				} else { // grid
					if (HWSettings.getWritingPadMode() == 1) {
						mService.setType(3);
					}
				}
				if (!interrupted()) {
					if (isFullScreen == false
							|| HWSettings.getFullScreenMode() == 1) { // overlap
						int min = Math.min(mWidth, mHeight) / 2;
						if (mScreenInches > 5) {
							mService.setOverlapWriteBox((mWidth-min)/2, (mHeight-min)/2, 
									(mWidth+min)/2, (mHeight+min)/2);
						} else {
							mService.setOverlapWriteBox(mWidth/2-min/4*3, mHeight/2-min/4*3, 
									mWidth/2+min/4*3, mHeight/2+min/4*3);
						}
						
						// Only strokes after those already grouped into characters are passed to
						// the recognizer.
						short iStartStroke = (short) (mLastStroke + 1);
						if (interrupted() == false && mInputStrokePtr != null) {
							final char[] result = mService.recognize(mInputStrokePtr, iStartStroke,
												mRecogResult);
							if (result != null){
								mRecogResult = result;
								Bundle bundle = new Bundle();
								bundle.putCharArray("result", result);
								sendMessage(MSG_UPDATE_BUFFER, bundle);
							}else{
								sendMessage(MSG_CLEAR_INPUT_DATA, null);
							}
						} else {
							sendMessage(MSG_CLEAR_INPUT_DATA, null);
						}
						return;
					} else {
						i = mStrokeIndex;
						mInputStrokePtr = mInputStroke;						
						// If the last written pair starts with -1, its second value becomes 0, so
						// an ending (-1,-1) at slots 8 and 9 with index 10 becomes (-1,0).
						if (i >= 2 && mInputStrokePtr != null
								&& mInputStrokePtr[i - 2] == -1) {
							mInputStrokePtr[i - 1] = 0;
						}
						if (mInputStrokePtr != null) {
							// The fixed terminator at the buffer end marks where the ink stops
							// even when the buffer is full.
							mInputStrokePtr[MAX_STROKE-2] = -1;	// ending stroke.			
							mInputStrokePtr[MAX_STROKE-1] = 0;						
						}
						if (!interrupted()) {
							if (mInputStrokePtr != null) {
								for (i = 0; i < mInputStrokePtr.length; i += 2) {
									final int in = i + 1;
									if (mInputStrokePtr[i] != -1) {
										mInputStrokePtr[i] += (short) Math
												.abs(mMinX);
										mInputStrokePtr[in] += (short) Math
												.abs(mMinY);
									}
								}
							}

							if (!interrupted() && mInputStrokePtr != null) {
								// A non-null result is copied to mInputStrokeAI and handed to the
								// main thread; a null result clears the ink instead.
								final RecogResult[] arr = mService.recognize(mInputStrokePtr);
								if (!interrupted() && mInputStrokeAI != null && arr != null
										&& mInputStrokePtr != null) {
									System.arraycopy(mInputStrokePtr, 0, mInputStrokeAI, 0, MAX_STROKE);
									if (arr != null) {
										Bundle bundle1 = new Bundle();
										bundle1.putSerializable("result", arr);
										sendMessage(MSG_UPDATE_BUFFER_FOR_MULTI, bundle1);
										return;
									}
								}
								sendMessage(MSG_CLEAR_INPUT_DATA, null);
							}
						}
					}
				}
			} else {
				// Stroke index and input area are captured at the start, so the later comparison
				// can tell whether the pen moved to the other frame.
				int strokeIndex = mStrokeIndex;
				int inputArea = mInputArea;
				if (mStrokeIndex != 0 && mService != null) {
					if (strokeIndex >= 2 && mInputStrokePtr[strokeIndex - 2] == -1) {
						mInputStrokePtr[strokeIndex - 1] = 0;
					}
					mInputStrokePtr[MAX_STROKE-2] = -1;	// ending stroke.
					mInputStrokePtr[MAX_STROKE-1] = 0;
					if (HWSettings.getWritingPadMode() == 2) {
						mService.setType(1);
					} else {
						mService.setType(0);
					}
					if (mInputStrokePtr != null) {
						for (i = 0; i < mInputStrokePtr.length; i += 2) {
							final int in = i + 1;
							// Stroke ends and the (-1,0) terminators keep their value, so the
							// coordinate shift must not touch them.
							if (mInputStrokePtr[i] == -1) {
								continue;
							}
							mInputStrokePtr[i] += (short) Math
									.abs(mMinX);
							mInputStrokePtr[in] += (short) Math
									.abs(mMinY);
						}
					}
					// Without wait-writing the index is reset before recognition, so the next ink
					// starts a new buffer.
					if (!isWaitWriting) {
						mInputStrokeIndex = 0;
					}

					if (!interrupted() && mInputStrokePtr != null) {
						final RecogResult[] arr = mService.recognize(mInputStrokePtr);
						if (!interrupted() && arr != null && mInputStrokePtr != null) {
							mTimerPending = false;								
							for (i = 0; i < MAX_STROKE; i++) {
								if (mInputStrokeAI != null) {
									mInputStrokeAI[i] = mInputStrokePtr[i];
								}
							}
							// With wait-writing the ink and buffer are kept after recognition;
							// only the slot before strokeIndex is set to -1.
							if (isWaitWriting) {
								mInputStrokePtr[strokeIndex - 1] = -1;
								return;
							}
							clearInputStroke();
							// If the frame changed during recognition, the composing text is
							// committed and the key bar reset.
							if (mTwoFrame && inputArea != mInputArea) {
								mService.resetComposingText();
								mService.getInputMethodService()
										.getCurrentInputConnection()
										.finishComposingText();
								mService.resetAllKeybar();
								return;
							}
						} else {
							clearInputStroke();
						}
					}
				} else if (!isWaitWriting) {
					clearInputStroke();
					return;
				}
			}
		}
	}

	/**
	 * Reuses a pooled Message and attaches the bundle only when one is given.
	 */
	private void sendMessage(int messageType, Bundle bundle) {
		Message message = Message.obtain();
		message.what = messageType;
		if (bundle != null)
			message.setData(bundle);
		mHandler.sendMessage(message);
	}

	/**
	 * Results come back here on the main looper, where the composing text and view state are
	 * updated.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Commits composing text, resets the key bar and passes the characters to the matching
			// keyboard type, then keeps them as the new result buffer and clears the ink.
			case MSG_UPDATE_BUFFER:
				Bundle bundle = msg.getData();
				final char[] result = bundle.getCharArray("result");
				if (result != null && mService != null) {
					mService.resetComposingText();
					InputMethodService ims = mService.getInputMethodService();
					if (ims!=null) {
						InputConnection ic = ims.getCurrentInputConnection();
						if (ic!=null) {
							ic.finishComposingText();
						}
					}
					mService.resetAllKeybar();
					if (mService instanceof FullscreenHandwriteKeyboard) {
						((FullscreenHandwriteKeyboard) mService).processRecogResult(result);
					} else if (mService instanceof GridHandwriteKeyboard) {
						((GridHandwriteKeyboard) mService).processRecogResult(result);
					}
					mRecogResult = result;					
					clearInputStroke();
					invalidate();
				}
				break;
			// Only a full-screen keyboard receives the candidate array; any other keyboard just
			// has its composing text committed and the ink cleared.
			case MSG_UPDATE_BUFFER_FOR_MULTI:
				Bundle bundle1 = msg.getData();
				final RecogResult[] arr = (RecogResult[])bundle1.getSerializable("result");
				mService.resetComposingText();
				InputConnection ic = mService.getInputMethodService().getCurrentInputConnection();
				if (ic != null) {
					ic.finishComposingText();
				}
				mService.resetAllKeybar();
				if ((mService instanceof FullscreenHandwriteKeyboard) && arr != null) {
					mService.processRecogResult(arr);
				}
				clearInputStroke();
				invalidate();
				break;
			case MSG_CLEAR_INPUT_DATA:
				clearInputStroke();
				invalidate();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * get HalfHeight, Canvas's Height divide by 2	
	 * 
	 * @return HalfHeight, Canvas's Height divide by 2
	 */
	public int getHalfHeight() {				
		return mHalfHeight;
	}
	
	/**
	 * get HalfWidth, Canvas's Width divide by 2
	 * 
	 * @return HalfWidth, Canvas's Width divide by 2
	 */
	public int getHalfWidth() {		
		return mHalfWidth;
	}

	/**
	 * Reflects the point history, which two-frame mode keeps across clears until the pen changes
	 * frames.
	 */
	public boolean isEmptyCanvas() {
		return mXs.isEmpty();
	}

	/**
	 * After this the stroke buffers are null, so the touch helpers return early and recognition
	 * stops; mInputStroke2 stays allocated because it is final.
	 */
	public void recycle() {
		if (mTimer != null && mTimer.isAlive()) {
			mTimer.interrupt();
		}
		
		if (mGridBackgroundBitmap != null) {
			mGridBackgroundBitmap.recycle();
			mGridBackgroundBitmap = null;
		}

		mInputStrokeCount = 0;
		mLastStroke = -1;
		mBackgroundCanvas = null;
		mInputStroke1 = null;
		mInputStrokeAI = null;
		mInputStroke = null;
		mInputStrokePtr = null;	
	}

	/**
	 * Takes effect on the next touch and the next onDraw, which read mTwoFrame each time.
	 */
	public void setTwoFrame(boolean twoFrame) {
		mTwoFrame = twoFrame;
	}
}
