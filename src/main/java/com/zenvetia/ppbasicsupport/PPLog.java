/*
 * Static logging front end. Each level is gated by a public flag, written to logcat (debug as d,
 * trace as w, release as i, error as e) and then passed to LogToFile. LogToFile appends a
 * timestamped line to a daily file only while LOG_TO_FILE is true. Paths start under external
 * storage, and InitRootDir repoints them to the app's data directory. All flags and paths are
 * static and mutable, so every caller in the process shares them.
 */
package com.zenvetia.ppbasicsupport;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;

/**
 * The log class, including TRACE, DEBUG, RELEASE, ERROR mode, and can export msg to a daily log file.
 */
public class PPLog {
	
	public static boolean TRACE_ENABLE	= false;
	public static boolean DEBUG_ENABLE	= true;
	public static boolean ERROR_ENABLE	= true;
	public static boolean RELEASE_ENABLE= true;
	public static boolean LOG_TO_FILE	= false;
	
	/**
	 * 3*24*60*60*1000 = 259,200,000 ms, which still fits in an int, so the multiplication does not
	 * overflow before it is widened to long.
	 */
	private final static long mLimitation = 3 * 24 * 60 * 60 * 1000;//3 days
	private static String mProductName = "FreeWriterIme";// default name
	private static String ROOT_PATH = Environment.getExternalStorageDirectory()
			+ "/FreeWriterIme/";
	/**
	 * Files are named prefix + yyyyMMdd + ".txt", one per UTC day.
	 */
	public static String LogFilePrefix = ROOT_PATH + "Log_";
	private static long	mLastCheckTime = 0;
	
	/**
	 * LogFilePrefix depends on ROOT_PATH, so it must be recomputed whenever ROOT_PATH changes.
	 */
	public static void InitRootDir(Context context){
		ROOT_PATH = context.getApplicationInfo().dataDir + File.separator;
		LogFilePrefix = ROOT_PATH + "Log_";
	}
	
	/**
	 * A null or empty name returns before any path changes. mkdir creates only the last directory
	 * level.
	 */
	public static void changeProductName(Context context,String productName){
		if(productName==null||productName.isEmpty()){
			return;
		}		
		mProductName = productName;
		InitRootDir(context);
		File file = new File(ROOT_PATH);
		if(!file.exists()){
			boolean bResult = file.mkdir();
			debugLog("DevDebugGo","創建目錄:"+file.getAbsolutePath()+" bResult = "+bResult);
		}		
	}

    public static void debugLog(String tag, String msg) {
        debugLog(tag, msg, null);
    }

    /**
     * The tag goes only to logcat; the file line holds just the timestamp and msg.
     */
    public static void debugLog(String tag, String msg, Throwable tr)
    {
    	if (DEBUG_ENABLE)
    	{
    		if (tr != null) {
    			Log.d(tag, msg, tr);
    		} else {
    			Log.d(tag, msg);
    		}

    		// Called inside the flag check, so disabled levels never reach the file.
    		LogToFile(msg);
    	}
    }

    public static void traceLog(String tag, String msg) {
        traceLog(tag, msg, null);
    }

    public static void traceLog(String tag, String msg, Throwable tr)
    {
    	if (TRACE_ENABLE)
    	{
    		if (tr != null) {
    			Log.w(tag, msg, tr);
    		} else {
    			Log.w(tag, msg);
    		}
    		
    		LogToFile(msg);
    	}
    }
    
    public static void releaseLog(String tag, String msg) {
        releaseLog(tag, msg, null);
    }

    public static void releaseLog(String tag, String msg, Throwable tr)
    {
    	if (RELEASE_ENABLE)
    	{
    		if (tr != null) {
    			Log.i(tag, msg, tr);
    		} else {
    			Log.i(tag, msg);
    		}
    		
    		LogToFile(msg);
    	}
    }
	
	/**
	 * Finds the current UTC midnight in ms and scans at most once per three days, tracked by
	 * mLastCheckTime. It returns false on every path.
	 */
	private static boolean RemoveLogFilesOver3Days(File path){
		if(path==null||!path.exists()){
			return false;
		}	
		//取得目前時間
		String sCurrentDate  = DateTimeUtil.getCurrentDate("yyyyMMdd");
		try {
			long	lCurrentDate = DateTimeUtil.convertStringToUnixTime(sCurrentDate,"yyyyMMdd");
			// A midnight earlier than the last check means the clock moved back, so the scan is
			// skipped.
			if(lCurrentDate<mLastCheckTime)
				return false;
			if((lCurrentDate-mLastCheckTime)<mLimitation){
				return false;
			}
			//取得當前目錄下所有檔案 
			File[] filesList = path.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name){
					if(name==null||name.isEmpty())
						return false;
					boolean assertPrefixName = name.startsWith("Log_");
					// listFiles passes the scanned directory as dir, so this normally holds and
					// the prefix is what filters.
					boolean assertPath = dir.getAbsolutePath().equalsIgnoreCase(path.getAbsolutePath());
					return assertPrefixName&&assertPath;						
				}				
			});
			if(filesList==null)
				return false;
			//取得每個檔案的日期使用現在的時間比較
			for(File file:filesList){
				long lastModifyTime = file.lastModified();
				//lastModifyTime大於currentDate代表檔案是"未來"的，不應該被刪除
				//(currentDate-lastModifyTime)差異超過3天的給於刪除
				 if(lastModifyTime<lCurrentDate&&((lCurrentDate-lastModifyTime)>=mLimitation)){
					 boolean deleteFile = file.delete();
					 debugLog("DevDebugGo","檔案刪除: "+deleteFile);
				 }					 
			}
			// Updated only after a full scan; a ParseException leaves the old value.
			mLastCheckTime = lCurrentDate;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		 				
		 return false;
	}
	
	/**
	 * Returns the file path on success, or "" when logging is off or any step fails.
	 */
	public static String LogToFile(String sMessage){		
		File logFile = null;
		FileOutputStream fOs = null;		

		if(!LOG_TO_FILE){
			return "";
		}
		
		// The date is UTC, so a new file starts at UTC midnight and not at local midnight.
		String sFileName = LogFilePrefix+ DateTimeUtil.getCurrentDate("yyyyMMdd")+".txt";
		logFile = new File(sFileName);
		
		String sFileDir = logFile.getParent();
		if((sFileDir == null) || (sFileDir.isEmpty()) ){
			return "";
		}
		 
		File obFilePath = new File(sFileDir);
		//檢查dir是否是存在，且不是目錄而是檔案，這邊的判斷是為了防止不正常的檔案結構，在log dir一樣的檔案名稱，導致無法寫檔
		if(obFilePath.exists() && !obFilePath.isDirectory())
			return "";
		// create log dir
		else if(!obFilePath.exists())
		{
			// Only one level is created, so a missing parent makes this fail and return "".
			if(!obFilePath.mkdir())
				return "";
		}
		String sLogTime = DateTimeUtil.getCurrentDate("yyyy/MM/dd HH:mm:ss:SSS");

		try {
			if(!logFile.exists()){
				if(!logFile.createNewFile()){
					return "";
				}
			}
			// Opened in append mode; each call writes one CRLF-terminated line and closes.
			// getBytes uses the platform default charset.
			fOs = new FileOutputStream(logFile, true);			
			fOs.write((sLogTime + " " + sMessage + "\r\n").getBytes());
			fOs.flush();
			fOs.close();			
		} catch (IOException e) {
			e.printStackTrace();
			if (fOs != null)
				try { fOs.close(); } catch (IOException ignored) { }
			return "";
		}
		return sFileName;
	}

    public static void errorLog(String tag, String msg) {
        // Unlike the other levels, there is no overload that takes a Throwable.
        if (ERROR_ENABLE) {
            Log.e(tag, msg);

            LogToFile(msg);
        }
    }
}
