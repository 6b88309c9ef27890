package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Key layout of one keyboard, read from an XML resource in the framework keyboard format:
 * a &lt;Keyboard&gt; root holding &lt;Row&gt; elements, each holding &lt;Key&gt; elements, with
 * the public android: key attributes. Widths, heights and gaps are dimensions or fractions
 * (%p) of the display width (widths, horizontal gaps) or height (heights, vertical gaps).
 */
public class PenKeyboard {

	private static final String TAG = "PenKeyboard";

	private static final String TAG_KEYBOARD = "Keyboard";
	private static final String TAG_ROW = "Row";
	private static final String TAG_KEY = "Key";

	static final int EDGE_LEFT = 0x01;
	static final int EDGE_RIGHT = 0x02;
	static final int EDGE_TOP = 0x04;
	static final int EDGE_BOTTOM = 0x08;

	private static final int KEYCODE_SHIFT = -1;

	/**
	 * The android: attributes read from the keyboard XML, sorted by id as obtainAttributes needs.
	 */
	private static final int[] ATTRS = {
			android.R.attr.codes,
			android.R.attr.keyLabel,
			android.R.attr.keyIcon,
			android.R.attr.iconPreview,
			android.R.attr.keyWidth,
			android.R.attr.keyHeight,
			android.R.attr.horizontalGap,
			android.R.attr.verticalGap,
			android.R.attr.keyEdgeFlags,
			android.R.attr.rowEdgeFlags,
			android.R.attr.isRepeatable,
			android.R.attr.isModifier,
			android.R.attr.isSticky,
			android.R.attr.popupCharacters,
			android.R.attr.popupKeyboard,
			android.R.attr.keyOutputText,
			android.R.attr.keyboardMode };

	static {
		Arrays.sort(ATTRS);
	}

	private int mDefaultWidth;
	private int mDefaultHeight;
	private int mDefaultHorizontalGap;
	private int mDefaultVerticalGap;

	private int mDisplayWidth;
	private int mDisplayHeight;

	private int mTotalWidth;
	private int mTotalHeight;

	private int mKeyboardMode;
	private boolean mShifted;
	private Key mShiftKey;

	private final List<Key> mKeys = new ArrayList<Key>();

	/**
	 * One row of keys: the defaults its keys take.
	 */
	public static class Row {
		int defaultWidth;
		int defaultHeight;
		int defaultHorizontalGap;
		int verticalGap;
		int rowEdgeFlags;
		int mode;

		PenKeyboard parent;

		Row(PenKeyboard parent) {
			this.parent = parent;
			defaultWidth = parent.mDefaultWidth;
			defaultHeight = parent.mDefaultHeight;
			defaultHorizontalGap = parent.mDefaultHorizontalGap;
			verticalGap = parent.mDefaultVerticalGap;
		}

		Row(Resources res, PenKeyboard parent, XmlResourceParser parser) {
			this(parent);
			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
			defaultWidth = getDimensionOrFraction(a, android.R.attr.keyWidth,
					parent.mDisplayWidth, parent.mDefaultWidth);
			defaultHeight = getDimensionOrFraction(a, android.R.attr.keyHeight,
					parent.mDisplayHeight, parent.mDefaultHeight);
			defaultHorizontalGap = getDimensionOrFraction(a, android.R.attr.horizontalGap,
					parent.mDisplayWidth, parent.mDefaultHorizontalGap);
			verticalGap = getDimensionOrFraction(a, android.R.attr.verticalGap,
					parent.mDisplayHeight, parent.mDefaultVerticalGap);
			rowEdgeFlags = a.getInt(index(android.R.attr.rowEdgeFlags), 0);
			mode = a.getResourceId(index(android.R.attr.keyboardMode), 0);
			a.recycle();
		}
	}

	/**
	 * One key: its codes, looks, place and behaviour.
	 */
	public static class Key {
		public int[] codes;
		public CharSequence label;
		public Drawable icon;
		public Drawable iconPreview;
		public int x;
		public int y;
		public int width;
		public int height;
		public CharSequence text;
		public CharSequence popupCharacters;
		public int popupResId;

		/** false: drawn greyed, sends nothing, shows no preview and no pressed background. */
		public boolean mbEnable = true;
		/** This key's own background; null means the view's mBackground. */
		public Drawable keyBackground;

		int gap;
		int edgeFlags;
		boolean sticky;
		boolean modifier;
		boolean repeatable;
		boolean pressed;
		boolean on;

		Key(Row parent) {
			width = parent.defaultWidth;
			height = parent.defaultHeight;
			gap = parent.defaultHorizontalGap;
			edgeFlags = parent.rowEdgeFlags;
		}

		public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
			this(parent);
			PenKeyboard keyboard = parent.parent;
			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);

			width = getDimensionOrFraction(a, android.R.attr.keyWidth,
					keyboard.mDisplayWidth, parent.defaultWidth);
			height = getDimensionOrFraction(a, android.R.attr.keyHeight,
					keyboard.mDisplayHeight, parent.defaultHeight);
			gap = getDimensionOrFraction(a, android.R.attr.horizontalGap,
					keyboard.mDisplayWidth, parent.defaultHorizontalGap);
			this.x = x + gap;
			this.y = y;

			TypedValue codesValue = a.peekValue(index(android.R.attr.codes));
			if (codesValue != null) {
				if (codesValue.type == TypedValue.TYPE_INT_DEC
						|| codesValue.type == TypedValue.TYPE_INT_HEX) {
					codes = new int[] { codesValue.data };
				} else if (codesValue.type == TypedValue.TYPE_STRING) {
					codes = parseCodes(codesValue.string.toString());
				}
			}

			label = a.getText(index(android.R.attr.keyLabel));
			text = a.getText(index(android.R.attr.keyOutputText));
			popupCharacters = a.getText(index(android.R.attr.popupCharacters));
			popupResId = a.getResourceId(index(android.R.attr.popupKeyboard), 0);
			repeatable = a.getBoolean(index(android.R.attr.isRepeatable), false);
			modifier = a.getBoolean(index(android.R.attr.isModifier), false);
			sticky = a.getBoolean(index(android.R.attr.isSticky), false);
			edgeFlags = a.getInt(index(android.R.attr.keyEdgeFlags), 0) | parent.rowEdgeFlags;

			icon = a.getDrawable(index(android.R.attr.keyIcon));
			if (icon != null) {
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			}
			iconPreview = a.getDrawable(index(android.R.attr.iconPreview));
			if (iconPreview != null) {
				iconPreview.setBounds(0, 0, iconPreview.getIntrinsicWidth(),
						iconPreview.getIntrinsicHeight());
			}
			a.recycle();

			if (codes == null || codes.length == 0) {
				// A key without codes sends the first character of its label.
				codes = new int[] { TextUtils.isEmpty(label) ? 0 : label.charAt(0) };
			}
		}

		/**
		 * Called when the key is touched down.
		 */
		public void onPressed() {
			pressed = true;
		}

		/**
		 * Called when the touch leaves the key; inside tells whether it was released on it.
		 */
		public void onReleased(boolean inside) {
			pressed = false;
			if (sticky && inside) {
				on = !on;
			}
		}

		/**
		 * Whether the point (keyboard coordinates) hits this key. A key on an edge of the
		 * keyboard also takes the touches beyond that edge.
		 */
		public boolean isInside(int x, int y) {
			boolean leftEdge = (edgeFlags & EDGE_LEFT) != 0;
			boolean rightEdge = (edgeFlags & EDGE_RIGHT) != 0;
			boolean topEdge = (edgeFlags & EDGE_TOP) != 0;
			boolean bottomEdge = (edgeFlags & EDGE_BOTTOM) != 0;

			boolean inX = (x >= this.x || (leftEdge && x < this.x + width))
					&& (x < this.x + width || (rightEdge && x >= this.x));
			boolean inY = (y >= this.y || (topEdge && y < this.y + height))
					&& (y < this.y + height || (bottomEdge && y >= this.y));
			return inX && inY;
		}
	}

	public PenKeyboard(Context context, int xmlLayoutResId) {
		this(context, xmlLayoutResId, 0);
	}

	public PenKeyboard(Context context, int xmlLayoutResId, int modeId) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;

		mDefaultWidth = mDisplayWidth / 10;
		mDefaultHeight = mDefaultWidth;
		mDefaultHorizontalGap = 0;
		mDefaultVerticalGap = 0;
		mKeyboardMode = modeId;

		if (xmlLayoutResId != 0) {
			XmlResourceParser parser = context.getResources().getXml(xmlLayoutResId);
			loadKeyboard(context.getResources(), parser);
			parser.close();
		}
	}

	/**
	 * A popup keyboard holding one key per character, laid out left to right in rows of at most
	 * columns keys (-1: as many as fit the display width). The template gives the key size and
	 * gaps; 0 means the defaults.
	 */
	public PenKeyboard(Context context, int layoutTemplateResId, CharSequence characters,
			int columns, int horizontalPadding) {
		this(context, layoutTemplateResId);

		mKeys.clear();
		mTotalWidth = 0;
		Row row = new Row(this);
		int maxColumns = (columns == -1) ? Integer.MAX_VALUE : columns;
		int x = 0;
		int y = 0;
		int column = 0;

		for (int i = 0; i < characters.length(); i++) {
			char c = characters.charAt(i);
			if (column >= maxColumns
					|| (column > 0 && x + mDefaultWidth + horizontalPadding > mDisplayWidth)) {
				x = 0;
				y += mDefaultVerticalGap + mDefaultHeight;
				column = 0;
			}
			Key key = new Key(row);
			key.x = x;
			key.y = y;
			key.label = String.valueOf(c);
			key.codes = new int[] { c };
			mKeys.add(key);
			column++;
			x += key.width + key.gap;
			if (x > mTotalWidth) {
				mTotalWidth = x;
			}
		}
		mTotalHeight = y + mDefaultHeight;
	}

	public List<Key> getKeys() {
		return mKeys;
	}

	public int getHeight() {
		return mTotalHeight;
	}

	int getMinWidth() {
		return mTotalWidth;
	}

	boolean setShifted(boolean shiftState) {
		if (mShiftKey != null) {
			mShiftKey.on = shiftState;
		}
		if (mShifted != shiftState) {
			mShifted = shiftState;
			return true;
		}
		return false;
	}

	boolean isShifted() {
		return mShifted;
	}

	/**
	 * Makes the key for a &lt;Key&gt; element; subclasses return their own key type.
	 */
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
			XmlResourceParser parser) {
		return new Key(res, parent, x, y, parser);
	}

	private void loadKeyboard(Resources res, XmlResourceParser parser) {
		Row row = null;
		Key key = null;
		boolean skipRow = false;
		int x = 0;
		int y = 0;

		try {
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (TAG_KEYBOARD.equals(tag)) {
						parseKeyboardAttributes(res, parser);
					} else if (TAG_ROW.equals(tag)) {
						row = new Row(res, this, parser);
						x = 0;
						// A row meant for another keyboard mode is left out.
						skipRow = row.mode != 0 && row.mode != mKeyboardMode;
					} else if (TAG_KEY.equals(tag) && row != null && !skipRow) {
						key = createKeyFromXml(res, row, x, y, parser);
						mKeys.add(key);
						if (key.codes[0] == KEYCODE_SHIFT && mShiftKey == null) {
							mShiftKey = key;
						}
					}
				} else if (event == XmlPullParser.END_TAG) {
					String tag = parser.getName();
					if (TAG_KEY.equals(tag) && key != null) {
						x += key.gap + key.width;
						if (x > mTotalWidth) {
							mTotalWidth = x;
						}
						if (key.y + key.height > mTotalHeight) {
							mTotalHeight = key.y + key.height;
						}
						key = null;
					} else if (TAG_ROW.equals(tag) && row != null) {
						if (!skipRow) {
							y += row.defaultHeight + row.verticalGap;
						}
						row = null;
						skipRow = false;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Parse error: " + e);
		}
	}

	private void parseKeyboardAttributes(Resources res, XmlResourceParser parser) {
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
		mDefaultWidth = getDimensionOrFraction(a, android.R.attr.keyWidth,
				mDisplayWidth, mDisplayWidth / 10);
		mDefaultHeight = getDimensionOrFraction(a, android.R.attr.keyHeight,
				mDisplayHeight, mDisplayWidth / 10);
		mDefaultHorizontalGap = getDimensionOrFraction(a, android.R.attr.horizontalGap,
				mDisplayWidth, 0);
		mDefaultVerticalGap = getDimensionOrFraction(a, android.R.attr.verticalGap,
				mDisplayHeight, 0);
		a.recycle();
	}

	private static int index(int attr) {
		return Arrays.binarySearch(ATTRS, attr);
	}

	/**
	 * A size given in the XML as a dimension (dp, px ...) or as a fraction of base (%p).
	 */
	static int getDimensionOrFraction(TypedArray a, int attr, int base, int defValue) {
		int i = index(attr);
		TypedValue value = a.peekValue(i);
		if (value == null) {
			return defValue;
		}
		if (value.type == TypedValue.TYPE_DIMENSION) {
			return a.getDimensionPixelOffset(i, defValue);
		} else if (value.type == TypedValue.TYPE_FRACTION) {
			return Math.round(a.getFraction(i, base, base, defValue));
		}
		return defValue;
	}

	private static int[] parseCodes(String value) {
		String[] parts = value.split(",");
		int[] result = new int[parts.length];
		int count = 0;
		for (String part : parts) {
			try {
				result[count] = Integer.parseInt(part.trim());
				count++;
			} catch (NumberFormatException e) {
				Log.e(TAG, "Bad key code: " + part);
			}
		}
		return Arrays.copyOf(result, count);
	}
}
