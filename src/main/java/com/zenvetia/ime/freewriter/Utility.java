package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.PopupWindow;

import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.DateTimeUtil;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the keyboards, the settings screens and the licence checks.
 */
public class Utility
{
	private static final String TAG = "Utility";

	/**
	 * The running input method. FreeWriterIme registers itself with setIMEService before any
	 * keyboard view is inflated, since ZenvetiaSkbView reads it in its constructor.
	 */
	private static FreeWriterIme mIMEService = null;

	/**
	 * Path of a crash file waiting for the storage permission before it is removed. A grant of
	 * request 102 in ActivateActivity clears it.
	 */
	public static String mWaitRemoveCrashFile = null;

	public static void setIMEService(FreeWriterIme service)
	{
		mIMEService = service;
	}

	public static FreeWriterIme getIMEService()
	{
		return mIMEService;
	}

	// ======================== core files ========================

	public static int CopyTo(Context context, int resId, String fileName)
	{
		return CopyTo(context, resId, fileName, false);
	}

	/**
	 * Copies one raw resource to dataDir/fileName and returns the number of files written (1 or
	 * 0). With bKeepExisting an existing file is left alone: the AI files hold what the engines
	 * learned, while the tables are refreshed on every copy.
	 */
	public static int CopyTo(Context context, int resId, String fileName, boolean bKeepExisting)
	{
		File dest = new File(context.getApplicationInfo().dataDir + "/" + fileName);

		if (bKeepExisting && dest.exists())
			return 0;

		return CopyTo(context, new int[] { resId }, fileName);
	}

	/**
	 * Joins the raw resources, in the order given, into dataDir/fileName. Returns 1 when the file
	 * was written and 0 when a part could not be read or the file not written.
	 */
	public static int CopyTo(Context context, int[] resIds, String fileName)
	{
		File dest = new File(context.getApplicationInfo().dataDir + "/" + fileName);
		OutputStream out = null;
		int result = 0;

		try {
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];

			for (int resId : resIds) {
				InputStream in = context.getResources().openRawResource(resId);
				try {
					int len;
					while ((len = in.read(buffer)) > 0)
						out.write(buffer, 0, len);
				} finally {
					in.close();
				}
			}
			result = 1;
		} catch (IOException | Resources.NotFoundException e) {
			PPLog.releaseLog(TAG, "CopyTo " + fileName + " failed", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// A part that failed leaves no half-written file behind.
		if (result == 0)
			dest.delete();

		return result;
	}

	// ======================== environment ========================

	/**
	 * Japanese environment: the device language is Japanese.
	 */
	public static boolean isJapanEnv(Context context)
	{
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null && "ja".equals(locale.getLanguage());
	}

	/**
	 * The device region is mainland China.
	 */
	public static boolean isChinaRegional(Context context)
	{
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null && "CN".equalsIgnoreCase(locale.getCountry());
	}

	public static String getAPPName(Context context)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static boolean isPortrait(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Samsung devices from Android 9 run One UI.
	 */
	public static boolean isSamsungOneUI()
	{
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	}

	/**
	 * The platform's navigation mode: 0 three buttons, 1 two buttons, 2 gestures. 0 when the
	 * platform does not say.
	 */
	public static int getNavBarInteractionMode(Context context)
	{
		Resources res = context.getResources();
		int resourceId = res.getIdentifier("config_navBarInteractionMode", "integer", "android");
		if (resourceId > 0)
			return res.getInteger(resourceId);
		return 0;
	}

	/**
	 * Height of the navigation bar in pixels, 0 when the platform has none defined.
	 */
	public static int getNavigationBarHeight(Context context)
	{
		Resources res = context.getResources();
		int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0)
			return res.getDimensionPixelSize(resourceId);
		return 0;
	}

	public static boolean hasNavBar(Context context)
	{
		Resources res = context.getResources();
		int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
		return resourceId > 0 && res.getBoolean(resourceId);
	}

	public static void dismissPopupWindow(PopupWindow popupWindow)
	{
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
	}

	/**
	 * Same rule as the keyboards' own preview height: twice the key height, or 1.5 times in
	 * portrait below 160 dpi.
	 */
	public static int getPreviewHeightDeviceDensityDpi(Context context, ZenvetiaSkb.SkbKey key)
	{
		if (key == null)
			return 0;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics.densityDpi < DisplayMetrics.DENSITY_MEDIUM && !isLandscape(context))
			return (int) (1.5 * key.height);

		return 2 * key.height;
	}

	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	// ======================== engine buffers ========================

	/**
	 * The engines fill 0-terminated buffers: the text runs up to the first 0 or the end.
	 */
	public static StringBuilder chars2sb(char[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : data) {
			if (c == 0)
				break;
			sb.append(c);
		}
		return sb;
	}

	public static String processRecogResult(char[] result)
	{
		return chars2sb(result).toString();
	}

	/**
	 * With the PUA converter on, each engine 16-bit code becomes its Unicode code point (one or
	 * two chars). With it off, the same array is returned.
	 */
	public static char[] convertUTF16toUTF32(char[] src, boolean bPUAConverter)
	{
		if (!bPUAConverter)
			return src;

		short[] u16buffer = new short[src.length + 1];
		int[] u32buffer = new int[src.length + 1];

		for (int i = 0; i < src.length; i++)
			u16buffer[i] = (short) src[i];

		JNISDK_HWR.HWRConvertUTF16_2_UTF32(u16buffer, u32buffer, src.length);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length; i++)
			sb.append(Character.toChars(u32buffer[i]));

		return sb.toString().toCharArray();
	}

	/**
	 * The reverse of convertUTF16toUTF32: each code point of src becomes one engine 16-bit code.
	 */
	public static String convertUTF32toUTF16(String src, boolean bPUAConverter)
	{
		if (!bPUAConverter)
			return src;

		int count = src.codePointCount(0, src.length());
		int[] u32buffer = new int[count + 1];
		short[] u16buffer = new short[count + 1];

		for (int i = 0, index = 0; i < count; i++) {
			u32buffer[i] = src.codePointAt(index);
			index += Character.charCount(u32buffer[i]);
		}

		JNISDK_HWR.HWRConvertUTF32_2_UTF16(u32buffer, u16buffer, count);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append((char) (u16buffer[i] & 0xFFFF));

		return sb.toString();
	}

	/**
	 * Debug dump of the ink passed to the engine, appended to ROOT_DIR/ink.bin. Only when
	 * Const.NEED_SAVE_DEBUG_INK is on.
	 */
	public static void saveInkdata(short[] ink)
	{
		if (!Const.NEED_SAVE_DEBUG_INK || ink == null)
			return;

		OutputStream out = null;
		try {
			out = new FileOutputStream(Const.ROOT_DIR + "ink.bin", true);
			byte[] bytes = new byte[ink.length * 2];
			for (int i = 0; i < ink.length; i++) {
				bytes[2 * i] = (byte) (ink[i] & 0xFF);
				bytes[2 * i + 1] = (byte) ((ink[i] >> 8) & 0xFF);
			}
			out.write(bytes);
		} catch (IOException e) {
			PPLog.releaseLog(TAG, "saveInkdata failed", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ======================== build ========================

	/**
	 * Which build this package is: one of the Const.FREEWRITER_* values. Any package not named
	 * in Const counts as the Play Lite build.
	 */
	public static int getApplicationVersionInfo(Context context)
	{
		String pkgName = context.getPackageName();

		if (Const.FREEWRITER_OFFICIAL_PACKAGE.equals(pkgName))
			return Const.FREEWRITER_OFFICIAL;
		if (Const.FREEWRITER_LITE_CN_PACKAGE.equals(pkgName))
			return Const.FREEWRITER_LITE_CN;
		if (Const.FREEWRITER_WORLDPENSCAN_PACKAGE.equals(pkgName))
			return Const.FREEWRITER_WORLDPENSCAN;

		return Const.FREEWRITER_LITE_PLAY;
	}

	/**
	 * The build is a Lite one (Play or CN), which runs on trial until it is unlocked.
	 */
	public static boolean isLiteVersion(Context context)
	{
		int version = getApplicationVersionInfo(context);
		return version == Const.FREEWRITER_LITE_PLAY || version == Const.FREEWRITER_LITE_CN;
	}

	/**
	 * 1 in-app billing only, 2 activation code only, 3 let the user choose. The Play build sells
	 * through Play, the CN build (no Play) uses activation codes.
	 */
	public static int getLicenseCheckMechanism(Context context)
	{
		int version = getApplicationVersionInfo(context);

		if (version == Const.FREEWRITER_LITE_PLAY)
			return 1;
		if (version == Const.FREEWRITER_LITE_CN)
			return 2;
		return 3;
	}

	/**
	 * Build date (UTC) as yyyyMMdd, from BuildConfig.TIMESTAMP.
	 */
	public static String getBuildTime(Context context)
	{
		return formatBuildDate("yyyyMMdd");
	}

	public static String getBuildYear(Context context)
	{
		return formatBuildDate("yyyy");
	}

	private static String formatBuildDate(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(BuildConfig.TIMESTAMP));
	}

	// ======================== trial / licence ========================

	/**
	 * Unlocked: this process has seen a verified licence (Const.isLiteVersion cleared by the
	 * checkers), or a licence was recorded by activation code (1) or purchase (4).
	 */
	public static boolean isAllFunctionsEnabled(Context context)
	{
		if (!Const.isLiteVersion)
			return true;

		int mode = Settings.getActiveLicenseMode(context);
		return mode == Const.LICENSE_MODE.CODE || mode == Const.LICENSE_MODE.PLAY;
	}

	/**
	 * True while the trial has uses left (fewer than Const.LITE_VERSION_LIMITATION
	 * recognitions) or all functions are enabled.
	 */
	public static boolean allowEvaluation(Context context)
	{
		if (isAllFunctionsEnabled(context))
			return true;

		return Settings.getEvaluationCount(context) < Const.LITE_VERSION_LIMITATION;
	}

	/**
	 * Counts one recognition. Returns false, without counting, once the trial is used up.
	 */
	public static boolean updateEvaluationCount(Context context)
	{
		if (isAllFunctionsEnabled(context))
			return true;

		boolean allowed = Settings.getEvaluationCount(context) < Const.LITE_VERSION_LIMITATION;
		if (allowed)
			Settings.setEvaluationCount(context, 1);

		PPLog.debugLog(TAG, "updateEvaluationCount allowed = " + allowed);
		return allowed;
	}

	// ======================== accounts / network ========================

	public static void getGoogleAccounts(Context context, ArrayList<String> accountNames)
	{
		Account[] accounts = AccountManager.get(context).getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE);
		for (Account account : accounts)
			accountNames.add(account.name);
	}

	public static boolean isExistGoogleAccount(Context context)
	{
		return AccountManager.get(context).getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE).length > 0;
	}

	/**
	 * The Google account a purchase is bound to: the device's first one, "" when there is none.
	 */
	public static String getBuyAccount(Context context)
	{
		Account[] accounts = AccountManager.get(context).getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE);
		if (accounts.length > 0)
			return accounts[0].name;
		return "";
	}

	/**
	 * Opens the system screen for adding a Google account.
	 */
	public static void invokeAccountSettingActivity(Context context)
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
		intent.putExtra(android.provider.Settings.EXTRA_ACCOUNT_TYPES, new String[] { Const.GOOGLE_ACCOUNT_TYPE });
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable(Context context)
	{
		return isConnected(context);
	}

	/**
	 * Page where an activation code is obtained (activation server).
	 */
	public static String getActiveCodeUrl(Context context)
	{
		return "https://activation.example/Register/GetActivationCode?pkg=" + context.getPackageName();
	}

	/**
	 * Today's date, kept as the activation date.
	 */
	public static String getActivationDateInfo()
	{
		return DateTimeUtil.getCurrentDate("yyyy/MM/dd", TimeZone.getDefault());
	}
}
