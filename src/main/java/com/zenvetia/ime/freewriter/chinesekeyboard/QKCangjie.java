/*
 * Quick Cangjie keyboard built on the Cangjie keyboard. After the inherited interface setup, it
 * rebinds the native SKB engine to the pphkqk data files. At each input start it sets shift,
 * enables every key, swaps the switch-keyboard icons and pads the input view to the navigation
 * bar.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.view.inputmethod.EditorInfo;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

public class QKCangjie extends Cangjie {
	private static final String TAG = "QKCangjie";

	@Override
	public void onCreate() {
		PPLog.releaseLog(TAG, "Cangjie onCreate");
		Manager.copyCoreFileForQKCangjie(mInputMethodService);
	}

	@Override
	public void onInitializeInterface() {
		super.onInitializeInterface();

		// Closes any engine connection still open so the connect below binds only the pphkqk
		// dictionary pair.
		JNISDK_SKB.SkbDisconnect();

		String strSkbPath;
		String strSkbAIPath;
		strSkbPath = mInputMethodService.getApplicationInfo().dataDir + "/pphkqk.bin";
		strSkbAIPath = mInputMethodService.getApplicationInfo().dataDir + "/pphkqk_ai.bin";
		JNISDK_SKB.SkbConnect(strSkbPath.getBytes(), strSkbAIPath.getBytes());
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		PPLog.debugLog(TAG, "QKCangjie: onStartInputView");
		super.onStartInputView(attribute, restarting);
		setShift();
		enableAllKeys();
		PenKeyboard.Key key = mCurrentKeyboard.searchKey(KEYCODE_SWITCH_KEYBOARD);
		key.icon = mInputMethodService.getResources().getDrawable(R.drawable.hw_setting_eng_qk);
		key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.chinese_quick_cangjie_popup);
		// A Drawable starts with empty bounds and draws nothing, so the preview gets its intrinsic
		// size here.
		if (key.iconPreview != null) {
			key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
		}
		// Replaces any earlier insets listener on the view, and returning CONSUMED keeps child
		// views from also padding; a 48 px navigation-bar inset becomes 48 px of bottom padding.
		ViewCompat.setOnApplyWindowInsetsListener(mInputView, (v, insets) -> {
			v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
			return WindowInsetsCompat.CONSUMED;
		});
	}
}
