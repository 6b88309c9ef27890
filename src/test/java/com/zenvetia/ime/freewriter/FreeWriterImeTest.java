package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FreeWriterImeTest {

	@Test
	public void plainTextFieldStartsOnTheWritingPad() {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		assertSame(host.ime.mGridHandwriteKeyboard, host.ime.getCurrentKeyboard());
		assertNotNull(host.inputView());
		assertTrue(ImeHost.keyboardViews(host.inputView()).size() > 0);
	}

	@Test
	public void nextKeyMovesThroughTheEnabledKeyboardsAndEachShowsItsView() {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		FreeWriterIme ime = host.ime;
		BaseKeyboard[] order = { ime.mZhuyinKeyboard, ime.mPinyinKeyboard, ime.mCangjieKeyboard,
				ime.mQKCangjieKeyboard, ime.mEnglishKeyboard, ime.mGridHandwriteKeyboard };
		for (BaseKeyboard expected : order) {
			host.press(-106);
			assertSame(expected, ime.getCurrentKeyboard());
			assertTrue(ImeHost.keyboardViews(host.inputView()).size() > 0);
		}
	}

	@Test
	public void typingOnTheEnglishKeyboardPutsTheWordInTheEditor() {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		while (host.ime.getCurrentKeyboard() != host.ime.mEnglishKeyboard)
			host.press(-106);
		for (char c : "hello".toCharArray())
			host.press(c);
		assertEquals("hello", host.text());
	}

	@Test
	public void phoneFieldGetsThePhoneKeyboard() {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_PHONE);
		assertSame(host.ime.mPhoneKeyboard, host.ime.getCurrentKeyboard());
		host.press('5');
		host.press('0');
		assertEquals("50", host.text());
	}

	@Test
	public void hideKeyAsksTheSystemToHideTheKeyboard() throws Exception {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_PHONE);
		host.connectSystem();
		host.press(-3);
		assertEquals(1, host.hideRequests);
	}
}
