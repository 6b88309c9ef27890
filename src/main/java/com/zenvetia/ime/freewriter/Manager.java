/*
 * Manages the input engine data files kept in the app's private data directory: it copies them out
 * of raw resources, checks whether they are present, deletes them, and reports free internal
 * storage next to a required amount. Most resources are looked up by name at run time with
 * getIdentifier, so a missing resource gives id 0 and its copy is skipped instead of failing. The
 * Japan environment check in Utility adds Japanese files to the copy, check and delete sets and
 * raises the required size. Copy methods return the sum of the Utility.CopyTo results.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;

public class Manager
{
	public static final String TAG = "Manager";
	
	/**
	 * This is the only non-final flag here, so it can be changed at run time.
	 */
	public static boolean Settings_Voice_Enable = true;
	
	public static final boolean Rom_Build = false;

	public static final String Sys_DBPath = "/system/lib";
	
	public static final boolean Settings_Feedback_Enable = true;

	public static final boolean Settings_Help_Enable = true;

	public static long getInternalStorageSize()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Both factors are longs, so the byte product does not overflow int; integer division by
		// Const.VALUE_1M then truncates toward zero.
		long availMB = stat.getBlockSizeLong() * stat.getAvailableBlocksLong()
				/ Const.VALUE_1M;

		PPLog.debugLog(TAG, "Available MB : " + availMB);

		return availMB;
	}

	/**
	 * The Japan environment needs more space (15 rather than 12) because copyCoreFileForHWR also
	 * writes the Japanese core and AI files there.
	 */
	public static long getRequiredStorageSize(Context context)
	{
		if (Utility.isJapanEnv(context))
			return 15;
		else
			return 12;
	}

	/**
	 * Each delete's result is ignored, so a file that cannot be removed goes unreported. Deleting
	 * a file that is already absent does nothing.
	 */
	public static void removeCoreFiles(Context context)
	{
		PPLog.releaseLog(TAG, "removeCoreFiles");
		
		removeCoreFile(context, "ppenbig.bin");
		removeCoreFile(context, "ai.dat");

		if (Utility.isJapanEnv(context))
		{
			removeCoreFile(context, "ppenjis.bin");
			removeCoreFile(context, "ai_jis.dat");
			removeCoreFile(context, "phjis30.dat");
			removeCoreFile(context, "phksc30.dat");
		}
		removeCoreFile(context, "pphkcj.bin");
		removeCoreFile(context, "pphkqk.bin");
		removeCoreFile(context, "ppgbpy.bin");
		removeCoreFile(context, "ppb5zy.bin");		
	}

	/**
	 * Returns false both when the file is absent and when the delete fails.
	 */
	private static boolean removeCoreFile(Context context, String filename)
	{
		boolean result = false;
		
		File coreFile = new File(
				context.getApplicationInfo().dataDir + "/" + filename);
		if (coreFile.exists())
			result = coreFile.delete();
		
		return result;
	}

	public static boolean isCoreFilesExist(Context context)
	{
		PPLog.releaseLog(TAG, "isCoreFilesExist");
		boolean result = true;

		// The non-short-circuit & checks every file even after one is missing. The result stays
		// true only if all of them exist.
		result = result & isFileExist(context, "ppenbig.bin")
				& isFileExist(context, "ai.dat");

		// The Japanese files count only in the Japan environment, matching what copyCoreFileForHWR
		// writes there.
		if (Utility.isJapanEnv(context))
		{
			result = result
					& isFileExist(context, "ppenjis.bin")
					& isFileExist(context, "ai_jis.dat");
		}
		
		result = result
				& isFileExist(context, "pphkcj.bin")
				& isFileExist(context, "pphkqk.bin")
				& isFileExist(context, "ppgbpy.bin")
				& isFileExist(context, "ppb5zy.bin");		
		
		PPLog.debugLog(TAG, "result = " + result);
		return result;
	}

	private static boolean isFileExist(Context context, String filename)
	{
		boolean result = false;
		File file = new File(context.getApplicationInfo().dataDir + "/"
				+ filename);

		if (file.exists())
			result = true;

		return result;
	}
	
	/**
	 * The English core file is stored as eight raw parts, ppenbig0 to ppenbig7. They are joined
	 * into ppenbig.bin only when all eight ids resolve; if any one is missing, that file is
	 * skipped entirely.
	 */
	public static int copyCoreFileForHWR(FreeWriterIme ime)
	{
		int result = 0;
		int ppenbigRes0 = ime.getResources().getIdentifier("ppenbig0", "raw",
				ime.getPackageName());
		int ppenbigRes1 = ime.getResources().getIdentifier("ppenbig1", "raw",
				ime.getPackageName());
		int ppenbigRes2 = ime.getResources().getIdentifier("ppenbig2", "raw",
				ime.getPackageName());
		int ppenbigRes3 = ime.getResources().getIdentifier("ppenbig3", "raw",
				ime.getPackageName());
		int ppenbigRes4 = ime.getResources().getIdentifier("ppenbig4", "raw",
				ime.getPackageName());
		int ppenbigRes5 = ime.getResources().getIdentifier("ppenbig5", "raw",
				ime.getPackageName());
		int ppenbigRes6 = ime.getResources().getIdentifier("ppenbig6", "raw",
				ime.getPackageName());
		int ppenbigRes7 = ime.getResources().getIdentifier("ppenbig7", "raw",
				ime.getPackageName());
		if (ppenbigRes0 != 0 && ppenbigRes1 != 0 && ppenbigRes2 != 0 && ppenbigRes3 != 0
				&& ppenbigRes4 != 0 && ppenbigRes5 != 0 && ppenbigRes6 != 0
				&& ppenbigRes7 != 0)
		{
			result += Utility.CopyTo(ime, new int[] { ppenbigRes0, ppenbigRes1,
			ppenbigRes2, ppenbigRes3, ppenbigRes4, ppenbigRes5, ppenbigRes6, ppenbigRes7, },
					"ppenbig.bin");
		}
		
		// copying AI file
		result += Utility.CopyTo(ime, R.raw.ai,
				"ai.dat", true);

		// Outside the Japan environment, the copy stops after the English core and AI files.
		if (!Utility.isJapanEnv(ime))
			return result;
		
		// copying Japanese core file
		int ppenjisRes0 = ime.getResources().getIdentifier("ppenjis0", "raw",
				ime.getPackageName());
		int ppenjisRes1 = ime.getResources().getIdentifier("ppenjis1", "raw",
				ime.getPackageName());
		int ppenjisRes2 = ime.getResources().getIdentifier("ppenjis2", "raw",
				ime.getPackageName());

		// As with ppenbig, the three Japanese parts are copied only as a complete set.
		if (ppenjisRes0 != 0 && ppenjisRes1 != 0 && ppenjisRes2 != 0)
		{
			result += Utility.CopyTo(ime, new int[] { ppenjisRes0, ppenjisRes1,
			ppenjisRes2 }, "ppenjis.bin");
		}

		int resAiId = ime.getResources().getIdentifier("ai_jis", "raw",
				ime.getPackageName());
		if (resAiId != 0)
			result += Utility.CopyTo(ime, resAiId,
					"ai_jis.dat", true);

		return result;
	}
	
	/**
	 * Each of these single-language copy methods follows the same pattern. It copies its table
	 * only if the named resource exists. It then always copies the shared R.raw.ai resource under
	 * its own name, using the same true flag as the AI copies above.
	 */
	public static int copyCoreFileForCangjie(FreeWriterIme ime)
	{
		int result = 0;

		int resId = ime.getResources().getIdentifier("pphkcj", "raw",
				ime.getPackageName());
		if (resId != 0)
			result += Utility.CopyTo(ime, resId, "pphkcj.bin");

		// Unlike pphkcj.bin, this AI copy is not covered by isCoreFilesExist or removeCoreFiles.
		// The same applies to the other per-language AI copies.
		result += Utility.CopyTo(ime, R.raw.ai, "pphkcj_ai.bin", true);		
		return result;
	}
	
	public static int copyCoreFileForQKCangjie(FreeWriterIme ime)
	{
		int result = 0;

		int resId = ime.getResources().getIdentifier("pphkqk", "raw",
				ime.getPackageName());
		if (resId != 0)
			result += Utility.CopyTo(ime, resId, "pphkqk.bin");
		
		result += Utility.CopyTo(ime, R.raw.ai, "pphkqk_ai.bin", true);

		return result;
	}
	
	public static int copyCoreFileForPinyin(FreeWriterIme ime)
	{
		int result = 0;

		int resId = ime.getResources().getIdentifier("ppgbpy", "raw",
				ime.getPackageName());
		if (resId != 0)
			result += Utility.CopyTo(ime, resId, "ppgbpy.bin");
		
		result += Utility.CopyTo(ime, R.raw.ai, "ppgbpy_ai.bin", true);
		
		return result;
	}
	
	public static int copyCoreFileForZhuyin(FreeWriterIme ime)
	{
		int result = 0;

		int resId = ime.getResources().getIdentifier("ppb5zy", "raw",
				ime.getPackageName());
		if (resId != 0)
			result += Utility.CopyTo(ime, resId, "ppb5zy.bin");
		
		result += Utility.CopyTo(ime, R.raw.ai, "ppb5zy_ai.bin", true);
		
		return result;
	}
}
