package com.zenvetia.ime.freewriter.chinesekeyboard;

import static com.zenvetia.ime.freewriter.chinesekeyboard.ChineseKeyboardsTest.next;
import static com.zenvetia.ime.freewriter.ImeHost.labels;
import static com.zenvetia.ime.freewriter.ImeHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.AppTestRunner;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.PenKeyboardView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.EmojiKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** The rules the Chinese keyboards apply to the engine's answers. */
@RunWith(AppTestRunner.class)
public class ChineseRulesTest {
	private static final String ZHUYIN_KEYS = "1234567890-qwertyuiopasdfghjkl;zxcvbnm,.";

	private ImeHost host;

	@Before
	public void setUp() {
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
	}

	private boolean enabled(int code) {
		return host.findKey(code, null).mbEnable;
	}

	@Test
	public void aFinishedSyllableGreysEveryKeyUntilItIsCommitted() {
		next(host, 1);
		// At idle only the tones are greyed: no syllable starts with one.
		for (char c : ZHUYIN_KEYS.toCharArray())
			assertEquals(String.valueOf(c), "3467".indexOf(c) < 0, enabled(c));
		host.press('1');
		host.press('8');
		host.press('4');
		for (char c : ZHUYIN_KEYS.toCharArray())
			assertFalse(String.valueOf(c), enabled(c));
		host.press(32);
		assertEquals("爸", host.text());
		for (char c : ZHUYIN_KEYS.toCharArray())
			assertEquals(String.valueOf(c), "3467".indexOf(c) < 0, enabled(c));
		assertEquals(host.ime.getString(R.string.key_space), host.findKey(32, null).label);

		// Pinyin greys i, u and v at idle; Cangjie greys x.
		next(host, 1);
		assertFalse(enabled('i'));
		assertFalse(enabled('u'));
		assertFalse(enabled('v'));
		assertTrue(enabled('a'));
		next(host, 1);
		assertFalse(enabled('x'));
		assertTrue(enabled('y'));
	}

	@Test
	public void backspaceAfterAToneDropsTheWholeSyllable() {
		ChineseBaseKeyBoard zhuyin = next(host, 1);
		host.press('1');
		host.press('8');
		host.press('4');
		host.press(-5);
		assertEquals("", host.text());
		assertEquals(Collections.emptyList(), labels(zhuyin.mCandidateView));
		assertTrue(enabled('1'));
		assertFalse(enabled('4'));
	}

	@Test
	public void pinyinBackspaceShortensTheSpellingThenEmptiesIt() {
		ChineseBaseKeyBoard pinyin = next(host, 2);
		host.press('n');
		host.press('i');
		host.press(-5);
		assertEquals("n", host.composing());
		assertEquals("嗯", labels(pinyin.mCandidateView).get(0));
		assertTrue(enabled('i'));
		host.press(-5);
		assertEquals("", host.text());
		assertFalse(enabled('i'));
	}

	@Test
	public void aPhraseWhoseLastCharacterHasNoPhrasesEndsTheRow() {
		ChineseBaseKeyBoard cangjie = next(host, 3);
		host.press('a');
		host.press('b');
		host.press(32);
		tap(cangjie.mRelationView, "明天");
		assertEquals("明天", host.text());
		assertEquals("天氣", labels(cangjie.mRelationView).get(0));
		tap(cangjie.mRelationView, "天然");
		assertEquals("明天然", host.text());
		assertEquals(Collections.emptyList(), labels(cangjie.mRelationView));
		host.press('a');
		assertEquals("日", host.composing());
	}

	/** Pinyin and Cangjie take the symbol key's long press to emoji too (Zhuyin's: ChineseKeyboardsTest.zhuyinLongPresses). */
	@Test
	public void symbolKeyLongPressOpensEmojiOnPinyinAndCangjie() {
		next(host, 1);
		for (int i = 0; i < 2; i++) {
			BaseKeyboard keyboard = next(host, 1);
			host.longPress(-107);
			assertTrue(host.ime.getCurrentKeyboard() instanceof EmojiKeyboard);
			host.press(-108);
			assertSame(keyboard, host.ime.getCurrentKeyboard());
		}
	}

	/**
	 * A long press on the symbol key shows the emoji preview; a layout pass while the keyboard's
	 * window is not visible dismisses it. Lifting the finger then sends nothing (it threw
	 * StringIndexOutOfBoundsException in Zhuyin and Pinyin).
	 */
	@Test
	public void liftingAfterTheLongPressPreviewWasDismissedSendsNothing() {
		// Zhuyin, then Pinyin.
		for (int i = 0; i < 2; i++) {
			ChineseBaseKeyBoard keyboard = next(host, 1);
			PenKeyboardView[] view = new PenKeyboardView[1];
			PenKeyboard.Key key = host.findKey(-107, view);
			float x = key.x + key.width / 2f;
			float y = key.y + key.height / 2f;
			long down = SystemClock.uptimeMillis();
			view[0].dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
			keyboard.mInputView.getViewTreeObserver().dispatchOnGlobalLayout();
			view[0].dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			ImeHost.idle();
			assertSame(keyboard, host.ime.getCurrentKeyboard());
			assertEquals("", host.text());
		}
	}

	/** A tap on an emptied association button sends nothing (Pinyin read its first character and threw). */
	@Test
	public void tappingAnEmptyAssociationButtonSendsNothing() {
		ChineseBaseKeyBoard pinyin = next(host, 2);
		host.press('n');
		host.press('i');
		tap(pinyin.mCandidateView, "你");
		LinearLayout row = pinyin.mRelationView.getLayout().findViewById(R.id.linearLayout1);
		Button last = (Button) row.getChildAt(row.getChildCount() - 1);
		assertEquals("", last.getText().toString());
		last.performClick();
		assertEquals("你", host.text());
	}

	/** Leaving the field while the switch menu is open closes the menu with the keyboard. */
	@Test
	public void leavingTheFieldClosesTheSwitchMenu() {
		BaseKeyboard zhuyin = next(host, 1);
		host.longPress(-106);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		host.ime.onFinishInputView(true);
		assertFalse(menu.isShowing());
		assertSame(zhuyin, host.ime.getCurrentKeyboard());
	}
}
