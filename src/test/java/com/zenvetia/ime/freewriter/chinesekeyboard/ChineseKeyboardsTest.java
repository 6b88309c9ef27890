/*
 * Drives the Chinese keyboards through ImeHost. Key -106 steps through them from the handwriting
 * grid, and a long press on -106 opens a switch menu. Each test presses keys, then reads the
 * composing text, the committed text, which keys are enabled, and the labels of the candidate and
 * association strips, tapping entries in either strip. Further checks cover the Quick Cangjie key
 * icon, the strip's fling after a fast drag, and a candidate array that ends in an unpaired
 * surrogate.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import static com.zenvetia.ime.freewriter.ImeHost.labels;
import static com.zenvetia.ime.freewriter.ImeHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.zenvetia.ime.freewriter.AppTestRunner;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.EmojiKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The four Chinese keyboards run from the start: FreeWriterIme makes them current (key -106 or the
 * switch menu) and every key is touched on the keyboard view; candidates and associations are
 * tapped in their strips.
 */
@RunWith(AppTestRunner.class)
public class ChineseKeyboardsTest {
	/**
	 * A fresh host is built for a plain text field before each test, so every test starts from the
	 * same keyboard.
	 */
	private ImeHost host;

	@Before
	public void setUp() {
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
	}

	/** Presses -106 from the handwriting grid: 1 Zhuyin, 2 Pinyin, 3 Cangjie, 4 Quick Cangjie. */
	static ChineseBaseKeyBoard next(ImeHost host, int times) {
		// The count starts from whatever keyboard is current, so calling next(host, 1) again steps
		// on to the following keyboard. The cast fails if the keyboard reached is not a
		// ChineseBaseKeyBoard.
		for (int i = 0; i < times; i++)
			host.press(-106);
		return (ChineseBaseKeyBoard) host.ime.getCurrentKeyboard();
	}

	private boolean enabled(int code) {
		// The second argument of findKey is an out-array for the key's view, which is not needed
		// here. mbEnable is the key's greyed-out flag.
		return host.findKey(code, null).mbEnable;
	}

	@Test
	public void zhuyinSyllableComposesCommitsAndOffersAssociations() {
		ChineseBaseKeyBoard zhuyin = next(host, 1);
		assertTrue(zhuyin instanceof Zhuyin);
		host.press('1');
		assertEquals("ㄅ", host.composing());
		// ㄅ cannot be followed by another initial (ㄉ) nor by a tone yet.
		assertFalse(enabled('2'));
		assertFalse(enabled('4'));
		assertTrue(enabled('8'));
		// The key '8' adds a final to ㄅ. Only after it does the tone key '4' become enabled,
		// completing the syllable.
		host.press('8');
		assertTrue(enabled('4'));
		host.press('4');
		assertEquals(Arrays.asList("爸", "罷", "霸"), labels(zhuyin.mCandidateView));
		assertEquals("爸", host.composing());
		// While a character is composed, the space key carries the key_composed label instead of
		// its usual one.
		assertEquals(host.ime.getString(R.string.key_composed), host.findKey(32, null).label);

		host.press(32);
		assertEquals("爸", host.text());
		assertEquals("", host.composing());
		// After a commit, the association strip lists phrases that begin with the committed
		// character. Tapping 爸媽 adds only 媽, because 爸 is already in the text.
		assertEquals(Arrays.asList("爸爸", "爸媽"), labels(zhuyin.mRelationView));
		tap(zhuyin.mRelationView, "爸媽");
		assertEquals("爸媽", host.text());
		// The next row is seeded with the inserted character.
		assertEquals(Arrays.asList("媽媽"), labels(zhuyin.mRelationView));
	}

	@Test
	public void zhuyinBackspaceDropsTheLastSymbolAndAsksAgain() {
		ChineseBaseKeyBoard zhuyin = next(host, 1);
		host.press('1');
		// The candidates for ㄅ alone are kept so they can be compared with those after the
		// backspace.
		List<String> afterB = labels(zhuyin.mCandidateView);
		host.press('8');
		assertEquals("把", labels(zhuyin.mCandidateView).get(0));
		// Backspace (-5) drops only '8' and asks the engine again. This restores both the
		// candidates and the greyed keys that ㄅ alone had.
		host.press(-5);
		assertEquals("ㄅ", host.composing());
		assertEquals(afterB, labels(zhuyin.mCandidateView));
		assertFalse(enabled('2'));
	}

	@Test
	public void zhuyinLongPresses() {
		next(host, 1);
		host.press('2');
		// A long press on '-' sends that key's alternate symbol, here ㄥ after ㄉ.
		host.longPress('-');
		assertEquals("ㄉㄥ", host.composing());
		host.press('3');
		host.press(32);
		assertEquals("等", host.text());

		// A long press on the symbol key -107 opens the emoji keyboard.
		host.longPress(-107);
		assertTrue(host.ime.getCurrentKeyboard() instanceof EmojiKeyboard);
	}

	@Test
	public void cangjieRadicalsDigitsPunctuationAndShift() {
		ChineseBaseKeyBoard cangjie = next(host, 3);
		assertTrue(cangjie instanceof Cangjie);
		host.press('a');
		host.press('b');
		assertEquals("日月", host.composing());
		assertEquals(Arrays.asList("明", "暈"), labels(cangjie.mCandidateView));
		host.press(32);
		assertEquals("明", host.text());
		assertEquals("明天", labels(cangjie.mRelationView).get(0));

		// The last two codes pressed are those of 。 and ？, as the expected text shows.
		host.press('a');
		host.press('2');
		host.press(12290);
		host.press(65311);
		// A digit ends the pending code: the radical stays as typed and the rest is committed.
		assertEquals("明日2。？", host.text());
		assertEquals("", host.composing());

		// The test compares against the state before the press rather than a fixed value, and -1
		// must flip it either way.
		boolean shifted = cangjie.mInputView.isShifted();
		host.press(-1);
		assertEquals(!shifted, cangjie.mInputView.isShifted());
	}

	@Test
	public void quickCangjieUsesTwoKeyCodes() {
		ChineseBaseKeyBoard quick = next(host, 4);
		assertTrue(quick instanceof QKCangjie);
		// The -106 key shows Quick Cangjie's own icon. Robolectric's shadow tells which resource
		// the drawable was made from.
		assertEquals(R.drawable.hw_setting_eng_qk, shadowOf(host.findKey(-106, null).icon).getCreatedFromResId());
		host.press('a');
		host.press('b');
		// Two keys make a whole Quick code: the character is composed at once and no key follows.
		assertEquals(Arrays.asList("明"), labels(quick.mCandidateView));
		assertEquals("明", host.composing());
		assertFalse(enabled('a'));
		host.press(32);
		assertEquals("明", host.text());
	}

	@Test
	public void pinyinLettersCandidatesAndSimplifiedAssociations() {
		ChineseBaseKeyBoard pinyin = next(host, 2);
		assertTrue(pinyin instanceof Pinyin);
		host.press('n');
		// After n, the key b is greyed and i stays enabled.
		assertFalse(enabled('b'));
		assertTrue(enabled('i'));
		host.press('i');
		assertEquals("ni", host.composing());
		assertEquals("你", labels(pinyin.mCandidateView).get(0));
		tap(pinyin.mCandidateView, "你");
		assertEquals("你", host.text());
		// Code page 936: simplified phrases.
		assertEquals(Arrays.asList("你们", "你好", "你的"), labels(pinyin.mRelationView));
		// Tapping 你好 adds only 好 after the 你 that was already committed.
		tap(pinyin.mRelationView, "你好");
		assertEquals("你好", host.text());

		host.press('n');
		host.press('i');
		// Space commits the first candidate of the pending spelling, here 你.
		host.press(32);
		assertEquals("你好你", host.text());
		assertEquals("", host.composing());
	}

	@Test
	public void aCandidateChosenLaterInTheRowComesFirstNextTime() {
		ChineseBaseKeyBoard cangjie = next(host, 3);
		host.press('a');
		assertEquals("日", labels(cangjie.mCandidateView).get(0));
		// 早 is taken from further along the row, and afterwards the same code 'a' offers it first
		// instead of 日.
		tap(cangjie.mCandidateView, "早");
		assertEquals("早", host.text());
		host.press('a');
		assertEquals("早", labels(cangjie.mCandidateView).get(0));
	}

	@Test
	public void switchingReconnectsTheRightDictionary() {
		// By key -106: each keyboard looks its keys up in its own table.
		host.press(-106);
		host.press('1');
		assertEquals("不", labels(((ChineseBaseKeyBoard) host.ime.getCurrentKeyboard()).mCandidateView).get(0));
		host.press(-106);
		host.press('n');
		assertEquals("嗯", labels(((ChineseBaseKeyBoard) host.ime.getCurrentKeyboard()).mCandidateView).get(0));
		host.press(-106);
		host.press('a');
		host.press('b');
		assertEquals(Arrays.asList("明", "暈"), labels(((ChineseBaseKeyBoard) host.ime.getCurrentKeyboard()).mCandidateView));
		// Quick Cangjie answers a b with 明 alone, where Cangjie gave two candidates, so the two
		// keyboards do not share a table.
		host.press(-106);
		host.press('a');
		host.press('b');
		assertEquals(Arrays.asList("明"), labels(((ChineseBaseKeyBoard) host.ime.getCurrentKeyboard()).mCandidateView));

		// By the switch menu (long press on -106): Zhuyin, then Cangjie again.
		chooseFromMenu(R.string.ime_settings_zhuyin);
		assertTrue(host.ime.getCurrentKeyboard() instanceof Zhuyin);
		host.press('1');
		assertEquals("不", labels(((ChineseBaseKeyBoard) host.ime.getCurrentKeyboard()).mCandidateView).get(0));
		chooseFromMenu(R.string.ime_settings_cangjie);
		// An exact class comparison is used because instanceof would also accept a subclass of
		// Cangjie.
		assertEquals(Cangjie.class, host.ime.getCurrentKeyboard().getClass());
		host.press('a');
		host.press('b');
		assertEquals(Arrays.asList("明", "暈"), labels(((ChineseBaseKeyBoard) host.ime.getCurrentKeyboard()).mCandidateView));
	}

	@Test
	public void theCandidateStripFlingsOnAfterAQuickDrag() {
		ChineseBaseKeyBoard zhuyin = next(host, 1);
		host.press('1');
		// The row is measured and laid out at 300 by 60 so that the strip has a real width for the
		// drag to scroll.
		View row = zhuyin.mCandidateView.getLayout();
		row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 300, 60);
		CandidateView strip = row.findViewById(R.id.ChineseCandidateScrollView);
		long down = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 250, 30, 0));
		// Eight moves from x=230 down to x=90, with 10 ms of clock before each, make a drag of 160
		// px from the x=250 down in about 80 ms.
		for (int x = 230; x >= 90; x -= 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			strip.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 30, 0));
		}
		strip.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 90, 30, 0));
		// This is the scroll position at lift, which the fling must carry past.
		int lifted = strip.getScrollX();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// computeScroll applies the 100 ms that have passed, and the strip must end with a larger
		// scrollX than at lift.
		strip.computeScroll();
		assertTrue(lifted + " then " + strip.getScrollX(), strip.getScrollX() > lifted);
	}

	@Test
	public void aLoneHighSurrogateAtTheEndGetsAButtonOfItsOwn() {
		ChineseBaseKeyBoard zhuyin = next(host, 1);
		host.press('1');
		// The array is read up to the 0. The high surrogate just before the 0 has no partner but
		// must still get a button.
		zhuyin.mCandidateView.setData(new char[] { '明', '\uD83D', 0 });
		assertEquals(Arrays.asList("明", "\uD83D"), labels(zhuyin.mCandidateView));
	}

	private void chooseFromMenu(int nameId) {
		host.longPress(-106);
		// ShadowDialog returns the dialog shown most recently, here the switch menu.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
		// Items are found by their localized label, so the test does not depend on the order of
		// the menu.
		shadowOf(menu).clickOnItem(items.indexOf(host.ime.getString(nameId)));
		// Runs the pending main-looper work so that the switch has happened before the caller
		// checks it.
		ImeHost.idle();
	}
}
