package com.zenvetia.ime.freewriter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.keyboard.CandidateController;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for the tests and the start: creates FreeWriterIme as a service, binds an
 * EditText's InputConnection, starts the input view and touches keys on the keyboard views.
 */
public class ImeHost {
	public final ServiceController<FreeWriterIme> controller;
	public final FreeWriterIme ime;
	public final EditText edit;
	public EditorInfo editorInfo;

	/** Every installed app has a signing certificate; Robolectric's package gets one here. */
	public static void installSignature() {
		// A device has shared storage, so getObbDir() has a folder.
		if (RuntimeEnvironment.getApplication().getObbDir() == null)
			ShadowEnvironment.addExternalDir("emulated");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName());
		info.signatures = new Signature[] { new Signature("3082016a30820113a003020102020101300d") };
	}

	public ImeHost(int inputType) {
		installSignature();
		Context context = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(FreeWriterIme.class).create();
		ime = controller.get();
		edit = new EditText(context);
		idle();
		startInput(inputType);
	}

	/** Binds the editor with the given input type and starts the input view, as Android does on focus. */
	public void startInput(int inputType) {
		edit.setInputType(inputType);
		editorInfo = new EditorInfo();
		editorInfo.packageName = ime.getPackageName();
		InputConnection ic = edit.onCreateInputConnection(editorInfo);
		((InputMethod) ime.onCreateInputMethodInterface()).startInput(ic, editorInfo);
		// The editor asked for the soft keyboard (what showSoftInput tells the service).
		ReflectionHelpers.setField(ime, "mShowInputRequested", true);
		ime.onStartInputView(editorInfo, false);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The candidate row's buttons that show text, in order. */
	public static List<Button> buttons(CandidateController row) {
		LinearLayout layout = row.getLayout().findViewById(R.id.linearLayout1);
		List<Button> list = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			Button button = (Button) layout.getChildAt(i);
			if (button.getText().length() > 0)
				list.add(button);
		}
		return list;
	}

	/** The texts of those buttons. */
	public static List<String> labels(CandidateController row) {
		List<String> list = new ArrayList<>();
		for (Button button : buttons(row))
			list.add(button.getText().toString());
		return list;
	}

	/** Taps the button with that text. */
	public static void tap(CandidateController row, String label) {
		for (Button button : buttons(row)) {
			if (button.getText().toString().equals(label)) {
				button.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError(label + " is not in " + labels(row));
	}

	public String text() {
		return edit.getText().toString();
	}

	/** The editor's composing text, "" when none. */
	public String composing() {
		int start = BaseInputConnection.getComposingSpanStart(edit.getText());
		return start < 0 ? "" : text().substring(start, BaseInputConnection.getComposingSpanEnd(edit.getText()));
	}

	/** The view the current keyboard handed to setInputView. */
	public View inputView() {
		ViewGroup frame = ReflectionHelpers.getField(ime, "mInputFrame");
		return frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
	}

	/** The IME window's content: candidates and input view. */
	public View windowView() {
		return ime.getWindow().getWindow().getDecorView();
	}

	public static List<PenKeyboardView> keyboardViews(View root) {
		List<PenKeyboardView> list = new ArrayList<>();
		collect(root, list);
		return list;
	}

	private static void collect(View view, List<PenKeyboardView> list) {
		if (view instanceof PenKeyboardView)
			list.add((PenKeyboardView) view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), list);
		}
	}

	/** Finds the key with this code on the shown keyboard views; null when none has it. */
	public PenKeyboard.Key findKey(int code, PenKeyboardView[] owner) {
		List<PenKeyboardView> views = keyboardViews(inputView());
		views.addAll(keyboardViews(windowView()));
		for (PenKeyboardView view : views) {
			if (view.getKeyboard() == null)
				continue;
			for (PenKeyboard.Key key : view.getKeyboard().getKeys()) {
				if (key.codes != null && key.codes.length > 0 && key.codes[0] == code) {
					if (owner != null)
						owner[0] = view;
					return key;
				}
			}
		}
		return null;
	}

	/** Touches the key down and up at its centre, as a finger would. */
	public void press(int code) {
		touch(code, 0);
	}

	/** Holds the key for 1200 ms (a long press) before lifting. */
	public void longPress(int code) {
		touch(code, 1200);
	}

	private void touch(int code, long holdMs) {
		PenKeyboardView[] owner = new PenKeyboardView[1];
		PenKeyboard.Key key = findKey(code, owner);
		if (key == null)
			throw new AssertionError("no key with code " + code + " on " + ime.getCurrentKeyboard());
		float x = key.x + key.width / 2f + owner[0].getPaddingLeft();
		float y = key.y + key.height / 2f + owner[0].getPaddingTop();
		long down = SystemClock.uptimeMillis();
		owner[0].dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
		if (holdMs > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs));
		}
		long up = SystemClock.uptimeMillis();
		owner[0].dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Measures, lays out and draws the view into a PNG file. */
	public static void savePng(View view, int widthPx, File file) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
				Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Shows the IME window as Android does once the editor asks for the keyboard: the system gives
	 * the window its token (attachToken, which Robolectric cannot complete on SDK 35, so the token
	 * is set on the service and its window directly) and calls showWindow. The input view is then
	 * attached, so its posted and delayed work runs and dialogs and popups can show over it.
	 * Robolectric marks windows visible (so popups show) under @GraphicsMode(NATIVE).
	 */
	public void showWindow() {
		IBinder token = new Binder();
		ReflectionHelpers.setField(ime, "mToken", token);
		ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
				ReflectionHelpers.ClassParameter.from(IBinder.class, token));
		ime.showWindow(true);
		idle();
	}

	/** Puts the editor in a focused activity window and shows the IME window, as on a device. */
	public void showOnScreen() {
		org.robolectric.android.controller.ActivityController<android.app.Activity> app = Robolectric
				.buildActivity(android.app.Activity.class).setup();
		app.get().setContentView(edit);
		edit.requestFocus();
		app.windowFocusChanged(true);
		startInput(edit.getInputType());
		showWindow();
	}

	/** The requests the IME made to the system since recordSystemRequests: method name and flags. */
	public final List<String> systemRequests = new ArrayList<>();
	private static Object sSavedImmService;

	/**
	 * Gives the IME the system's side of its two channels, as the input method manager does:
	 * the privileged operations (hiding itself hides its window, as the system answers) and the
	 * input method manager service (the picker). Each request is recorded; end with
	 * stopRecordingSystem.
	 */
	public void recordSystemRequests() {
		Object privOps = ReflectionHelpers.getField(ime, "mPrivOps");
		com.android.internal.inputmethod.IInputMethodPrivilegedOperations ops = recordingService(
				com.android.internal.inputmethod.IInputMethodPrivilegedOperations.class, null, systemRequests);
		ReflectionHelpers.callInstanceMethod(privOps, "set", ReflectionHelpers.ClassParameter
				.from(com.android.internal.inputmethod.IInputMethodPrivilegedOperations.class, ops));
		Class<?> invoker = ReflectionHelpers.loadClass(getClass().getClassLoader(),
				"android.view.inputmethod.IInputMethodManagerGlobalInvoker");
		sSavedImmService = ReflectionHelpers.callStaticMethod(invoker, "getService");
		ReflectionHelpers.setStaticField(invoker, "sServiceCache",
				recordingService(com.android.internal.view.IInputMethodManager.class, sSavedImmService, systemRequests));
	}

	public static void stopRecordingSystem() {
		if (sSavedImmService == null)
			return;
		Class<?> invoker = ReflectionHelpers.loadClass(ImeHost.class.getClassLoader(),
				"android.view.inputmethod.IInputMethodManagerGlobalInvoker");
		ReflectionHelpers.setStaticField(invoker, "sServiceCache", sSavedImmService);
		sSavedImmService = null;
	}

	/**
	 * A system service that records each call as "name arg0 arg1 ..." (int and float arguments),
	 * completes the caller's future, hides the IME window when asked to (hideMySoftInput) and
	 * hands every call to delegate when there is one.
	 */
	@SuppressWarnings("unchecked")
	public <T> T recordingService(Class<T> type, Object delegate, List<String> calls) {
		return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			StringBuilder call = new StringBuilder(method.getName());
			for (Object arg : args == null ? new Object[0] : args) {
				if (arg instanceof Integer || arg instanceof Float)
					call.append(' ').append(arg);
				if (arg instanceof java.util.concurrent.CompletableFuture)
					((java.util.concurrent.CompletableFuture<Object>) arg).complete(null);
			}
			if (method.getDeclaringClass() != Object.class)
				calls.add(call.toString());
			if (method.getName().equals("hideMySoftInput"))
				new android.os.Handler(Looper.getMainLooper()).post(() -> ime.hideWindow());
			if (delegate != null) {
				try {
					return method.invoke(delegate, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause();
				}
			}
			if (method.getDeclaringClass() == Object.class)
				return method.getName().equals("equals") ? proxy == args[0]
						: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
			return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
		});
	}

	/** A speech recognition service installed on the device, as most devices have one. */
	public static void installRecognitionService() {
		Context context = RuntimeEnvironment.getApplication();
		android.content.ComponentName service = new android.content.ComponentName("com.example.speech",
				"com.example.speech.RecognizerService");
		shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(context.getPackageManager()).addIntentFilterForService(service,
				new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
	}

	/** Presses the next-keyboard key (-106) until the keyboard of this class is current. */
	public void switchTo(Class<?> keyboard) {
		for (int i = 0; i < 8 && !keyboard.isInstance(ime.getCurrentKeyboard()); i++)
			press(-106);
		if (!keyboard.isInstance(ime.getCurrentKeyboard()))
			throw new AssertionError("-106 never reached " + keyboard.getSimpleName());
	}

	/**
	 * Shows the IME window as Android does when the keyboard comes up: its content is attached to
	 * the window manager (so views are laid out, drawn and shown) and the input frame is made visible.
	 */
	public void attachWindow() {
		View decor = windowView();
		if (!decor.isAttachedToWindow()) {
			android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(
					android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, android.graphics.PixelFormat.TRANSLUCENT);
			((android.view.WindowManager) ime.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).addView(decor, lp);
		}
		((View) ReflectionHelpers.getField(ime, "mInputFrame")).setVisibility(View.VISIBLE);
		waitFor(() -> false, 100);
	}

	/**
	 * Runs the main looper (its clock and real time) until the condition holds, for at most timeoutMs
	 * of real time: work on background threads (AsyncTask, Glide, HTTP) posts its results there. An
	 * attached IME window is drawn at each step, as the display does (scrolls and flings move on draw).
	 */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			View decor = windowView();
			if (decor.isAttachedToWindow() && decor.getWidth() > 0 && decor.getHeight() > 0)
				decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Touches the view down and up at its centre, through the IME window (attachWindow first). */
	public void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		drag(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0, 0);
	}

	/** Puts a finger down at (x, y) in the IME window, moves it by (dx, dy) in steps and lifts it. */
	public void drag(float x, float y, float dx, float dy) {
		View decor = windowView();
		long down = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10 && (dx != 0 || dy != 0); step++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + dx * step / 10, y + dy * step / 10, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	/** Touches the key with this code on the given keyboard view (one in a popup, say), held holdMs. */
	public void touchKey(PenKeyboardView view, int code, long holdMs) {
		for (PenKeyboard.Key key : view.getKeyboard().getKeys()) {
			if (key.codes == null || key.codes.length == 0 || key.codes[0] != code)
				continue;
			float x = key.x + key.width / 2f + view.getPaddingLeft();
			float y = key.y + key.height / 2f + view.getPaddingTop();
			long down = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			idle();
			if (holdMs > 0)
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs));
			long up = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
			idle();
			return;
		}
		throw new AssertionError("no key with code " + code + " on " + view);
	}
}
