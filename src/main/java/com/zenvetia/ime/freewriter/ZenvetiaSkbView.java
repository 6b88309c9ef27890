/*
 * Keyboard view for the input method, built on PenKeyboardView. It adds long-press dispatch, key
 * sound and vibration, a scroll animation and per-key enabling. onLongPress turns a few codes into
 * option or keyboard-switch commands for the action listener. It hands other codes to whichever of
 * the IME service's keyboards is current, matched by object identity. Anything left unhandled
 * falls to the base class. PlaySoundAndVibrate reads Settings on every call.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.zenvetia.ime.freewriter.chinesekeyboard.Cangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.handwrite.HandwriteKeyboard;
import com.zenvetia.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.ime.freewriter.preference.Settings;

import java.util.List;

/**
 * 一個客制化鍵盤顯示控制項。<br>
 * 1) 處理按鍵的長按事件<br>
 * 2) 處理特殊按鍵的音效播放與震動回饋<br>
 * 
 */
public class ZenvetiaSkbView extends PenKeyboardView {

	@SuppressWarnings("unused")
	private static final String TAG = "ZenvetiaSkbView";
	
	// 按鍵長按連續觸發的 Keycode 
	private static final int KEYCODE_DOUBLE_LONG_PRESS = 45; 
	
	// 聲音管理器
	private SoundManager mSoundManager = null;
	// 系統震動控制器
	private Vibrator mVibrator = null;
	
	// Context
	private Context mContext;
    // 系統 IME Service
	private FreeWriterIme mService;

	/*
	 * 數字鍵盤。長按時依此替換按鍵的 PopupCharacters
	 */
	private ZenvetiaSkb mNumberKeyboard = null;

	/*
	 * 畫面連動控制元件
	 */
	private Scroller mScroller;


	// ---------------------------------------------------------------------
	// Functions
	// ---------------------------------------------------------------------
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param attrs
	 */
	public ZenvetiaSkbView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		// The service may be null, and every branch of onLongPress that needs it returns false in
		// that case.
		mService = Utility.getIMEService();
		
		// 取得系統聲音服務
		mSoundManager = SoundManager.getInstance(context);
		// mVibrator is used by PlaySoundAndVibrate whenever the vibrate setting is not 0.
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		mScroller = new Scroller(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ZenvetiaSkbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		mService = Utility.getIMEService();
		
		mSoundManager = SoundManager.getInstance(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		mScroller = new Scroller(context);
	}

	// ---------------------------------------------------------------------
	// Functions (long press)
	// ---------------------------------------------------------------------
	/**
	 * 鍵盤按鍵的長按事件處理
	 */
	@Override
	protected boolean onLongPress(PenKeyboard.Key popupKey) {
		
		// This code comes from an integer resource on each long press, so changing that resource
		// changes which key acts as hide-keyboard.
		int nHideKeyboardCode = mContext.getResources().getInteger(R.integer.hide_keyboard);
		
		// 長按 <鍵盤收起來>
		if ((popupKey.codes[0] == nHideKeyboardCode)) {

			// The long press replaces the key's normal action, so feedback is played here, and the
			// listener receives Const.KEYCODE_OPTIONS with no key codes.
			PlaySoundAndVibrate();
			getOnKeyboardActionListener().onKey(Const.KEYCODE_OPTIONS, null);

			return true;
		}
		// 長按特定功能鍵
		else if ((popupKey.codes[0] == -201)
				|| (popupKey.codes[0] == -106)) {

			// Codes -201 and -106 both become Const.KEYCODE_SWITCH_SKB. Returning true here means
			// super.onLongPress is never called.
			PlaySoundAndVibrate();
			getOnKeyboardActionListener().onKey(Const.KEYCODE_SWITCH_SKB, null);

			return true;
		} 
		// 按鍵長按連續觸發
		if (popupKey.codes[0] == KEYCODE_DOUBLE_LONG_PRESS) {
			
			// Returning false reports the press as unhandled, and the base class is not asked
			// either.
			if(mService == null)
				return false;
			
			// Keyboards are compared by reference with the service's fields, so only those exact
			// instances match; with any other keyboard current, this code falls through to
			// super.onLongPress.
			if (mService.mCurrentKeyboard == mService.mZhuyinKeyboard) {
				((Zhuyin) mService.mCurrentKeyboard)
						.onLongPress(popupKey.codes[0]);

				return true;
			}
		} 
		// 交由目前的鍵盤處理長按
		else if (popupKey.codes[0] == -107) {

			// Code -107 goes to whichever of seven keyboards is current; both Cangjie instances
			// use the Cangjie cast.
			if(mService == null)
				return false;
			
			if (mService.mCurrentKeyboard == mService.mZhuyinKeyboard) {
				((Zhuyin) mService.mCurrentKeyboard)
						.onLongPress(popupKey.codes[0]);
				return true;
			} 
			else if (mService.mCurrentKeyboard == mService.mCangjieKeyboard) {
				((Cangjie) mService.mCurrentKeyboard)
						.onLongPress(popupKey.codes[0]);

				return true;
			}
			else if (mService.mCurrentKeyboard == mService.mQKCangjieKeyboard) {
				((Cangjie) mService.mCurrentKeyboard)
						.onLongPress(popupKey.codes[0]);

				return true;
			} 
			else if (mService.mCurrentKeyboard == mService.mPinyinKeyboard) {
				((Pinyin) mService.mCurrentKeyboard)
						.onLongPress(popupKey.codes[0]);

				return true;
			} 
			else if (mService.mCurrentKeyboard == mService.mEnglishKeyboard) {
				((EnglishKeyboard)mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);
				
				return true;
			} 
			else if (mService.mCurrentKeyboard == mService.mFullscreenHandwriteKeyboard) {
				((FullscreenHandwriteKeyboard)mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);
				
				return true;
			}
			else if (mService.mCurrentKeyboard == mService.mGridHandwriteKeyboard) {
				((GridHandwriteKeyboard)mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);
				
				return true;
			}

		} else if (popupKey.codes[0] >= 48
				&& popupKey.codes[0] <= 57) {

			// Codes 48 through 57 inclusive are forwarded only to the English keyboard.
			if(mService == null)
				return false;
			
			if (mService.mCurrentKeyboard == mService.mEnglishKeyboard) {
				((EnglishKeyboard) mService.mCurrentKeyboard)
						.onLongPress(popupKey.codes[0]);

				return true;
			}
		} 
		else if (popupKey.codes[0] == 44 || popupKey.codes[0] == 46){
			
			if(mService == null)
				return false;
			
			// With the symbol keyboard current, 44 goes to SymbolKeyboard.onLongPress, while 46
			// finds no match and falls through to super.onLongPress.
			if (mService.mCurrentKeyboard == mService.mEnglishKeyboard) {
				((EnglishKeyboard) mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);

				return true;
			}
			else if (mService.mCurrentKeyboard == mService.mSymbolKeyboard && popupKey.codes[0] == 44) {
				((SymbolKeyboard) mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);

				return true;
			}
		}
		else if (popupKey.codes[0] == 33 || popupKey.codes[0] == 58 || 
				 popupKey.codes[0] == 59 || popupKey.codes[0] == 63){
			
			if(mService == null)
				return false;
			
			if (mService.mCurrentKeyboard == mService.mSymbolKeyboard) {
				((SymbolKeyboard) mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);

				return true;
			}
		}
		// 英文鍵盤的長按處理
		else if (popupKey.codes[0] == -1) {
			
			if(mService == null)
				return false;
			
			if (mService.mCurrentKeyboard == mService.mEnglishKeyboard) {
				((EnglishKeyboard) mService.mCurrentKeyboard)
						.onLongPress(popupKey.codes[0]);

				return true;
			}
		}
		else if (popupKey.codes[0] == -52) {

			if(mService == null)
				return false;
			
			if (mService.mCurrentKeyboard == mService.mEnglishKeyboard) {
				((EnglishKeyboard)mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);
				
				return true;
			}
		}

		else if ((popupKey.codes[0] == 65292) || (popupKey.codes[0] == 12290)) {

			if(mService == null)
				return false;
			
			// Both handwriting layouts go through the HandwriteKeyboard cast, so they share one
			// branch.
			if ((mService.mCurrentKeyboard == mService.mFullscreenHandwriteKeyboard) ||
				(mService.mCurrentKeyboard == mService.mGridHandwriteKeyboard)) {
				
				((HandwriteKeyboard) mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);
				
				return true;
			}
		}
		else if ((popupKey.codes[0] == -401) || (popupKey.codes[0] == -800)) {

			if(mService == null)
				return false;
			
			if ((mService.mCurrentKeyboard == mService.mFullscreenHandwriteKeyboard) ||
				(mService.mCurrentKeyboard == mService.mGridHandwriteKeyboard)) {
				
				((HandwriteKeyboard) mService.mCurrentKeyboard).onLongPress(popupKey.codes[0]);
				
				return true;
			}
		}

		/*
		 * 數字鍵盤時設定按鍵的 popupCharacters
		 */
		if (getKeyboard() == mNumberKeyboard) {
			if (popupKey.codes[0] == 80) {
				popupKey.popupCharacters = "P";
			} 
			else if (popupKey.codes[0] == 48) {
				popupKey.popupCharacters = "0";
			}
		}

		// Codes not handled above end here, including handled codes whose current keyboard did not
		// match.
		return super.onLongPress(popupKey);
	}

	/**
	 * 觸控事件處理 (複寫)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The result of super is ignored and true is always returned, so this view claims every
		// touch event.
		super.onTouchEvent(event);

		/*
		 * 放開時，重新 invalidate 所有按鍵<br>
		 * 避免 Key 的 isPressed 狀態改變無法立即反應
		 */
		if (event.getAction() == MotionEvent.ACTION_UP) {
			invalidateAllKeys();
		}

		return true;
	}

	// ---------------------------------------------------------------------
	// Functions
	// ---------------------------------------------------------------------

	/**
	 * 是否要播放鍵盤聲音
	 * 
	 * @return true/false
	 */
	public boolean GetKeySoundEnable() {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		// AudioManager has three ringer modes, so this is true only in RINGER_MODE_NORMAL.
		return (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager
				.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE);
	}

	/**
	 * 播放鍵盤聲音與震動效果
	 */
	public void PlaySoundAndVibrate() {

		// 播放鍵盤聲音
		if (Settings.getKeySound(mContext) && GetKeySoundEnable()) {
			
			mSoundManager.playKeyDown();
		}

		// 啟動系統震動器
		if (!Settings.getVibrate(mContext).equals( "0" )) {
			// The setting is a numeric string read as milliseconds, with 0 meaning off. For
			// example, 30 vibrates for 30 ms, while a non-numeric value makes Integer.valueOf
			// throw NumberFormatException.
			int nValue = Integer.valueOf(Settings.getVibrate(mContext));
			
			mVibrator.vibrate(nValue);
		}
	}

	// ---------------------------------------------------------------------
	// Member Methods
	// ---------------------------------------------------------------------

	/**
	 * 捲動處理
	 */
	@Override
	public void computeScroll() {
		// computeScrollOffset is true while an animation on mScroller is running. postInvalidate
		// requests another frame, so computeScroll runs again until the animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	/**
	 * 開啟或關閉鍵盤上的按鍵
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Besides the view's own state, every key's mbEnable is set; with no keyboard attached,
		// only the view changes.
		if (mKeyboard != null) {
			List<PenKeyboard.Key> keyList = mKeyboard.getKeys();
			for (int i = 0; i < keyList.size(); i++) {
				keyList.get(i).mbEnable = enabled;
			}
		}
	}

	/**
	 * 開啟或關閉鍵盤上的按鍵
	 * 
	 * @param keyCode 開啟或關閉的 按下值 (key value)
	 * @param enabled 開啟或關閉
	 */
	public void setEnabled(int keyCode, boolean enabled) {
		
		// Only keys whose first code equals keyCode change, and every such key changes if several
		// match. The view's own enabled state is left alone, and nothing happens when no keyboard
		// is attached.
		if (mKeyboard != null) {
			List<PenKeyboard.Key> keyList = mKeyboard.getKeys();
			
			for (int i = 0; i < keyList.size(); i++) {
				
				PenKeyboard.Key key = keyList.get(i);
				if (key.codes[0] == keyCode) {
					key.mbEnable = enabled;
				}
			}
		}
	}

}
