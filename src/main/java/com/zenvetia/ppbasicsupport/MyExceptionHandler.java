/*
 * Handles uncaught exceptions for a thread. uncaughtException passes the throwable to
 * handleException, which writes the full trace through PPLog.LogToFile when external storage is
 * mounted, logs a summary, and shows a toast from a new looper thread. After a three-second pause
 * the handler finishes the Activity or stops the Service held in mContext, then exits the process.
 * The listener and the output path are static fields, so every instance shares them.
 */
package com.zenvetia.ppbasicsupport;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A customize exception handler
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler{
	private static final String TAG	= "MyExceptionHandler";
	/**
	 * The kind of this context decides how shutdown happens in uncaughtException.
	 */
	private final Context 	mContext	;
	/**
	 * Static, so each call to the two-argument constructor replaces the listener for every
	 * instance.
	 */
	private static ExceptionCallbackListener mCallbackListener = null;
	/**
	 * Null before the first crash, "" when file logging is off, otherwise the log path. It keeps
	 * its old value when storage is not mounted.
	 */
	private static String mOutputFile = null;
    public static final String LABEL="HAS_CRASH";

    public interface ExceptionCallbackListener {
        void    onExceptionCaught(String buffer);
    }

	/**
	 * A customize constructor
	 */
	public MyExceptionHandler(final Context context)
	{
		mContext = context;
	}

	/**
	 * A customize constructor
	 */
	public MyExceptionHandler(final Context context, ExceptionCallbackListener callbackListener)
	{
		mContext = context;
		mCallbackListener = callbackListener;
	}

	/**
	 * A customize exception handler
	 * This function is call that when occur uncaught excpetion. 
	 * To get the throwable object information, write the data to log file, 
	 * log it and toast an error message to the user. 
	 */
	public static synchronized boolean handleException(final Throwable ex, final Context context)
	{												
		// context must be non-null, because it is used before ex is checked.
		Logger.getLogger(context.getPackageName());
		
		// Returning false makes uncaughtException skip the pause, the finish and the exit.
		if(ex == null)
			return false;
		
		// write debug log
		writeCrashInfoToFile(ex);
		
		StackTraceElement[] stackTrace = ex.getStackTrace();

		// Each frame becomes one line.
		String strStackTrace = "";
		for (StackTraceElement stackTraceElement : stackTrace) {
			strStackTrace += stackTraceElement.toString() + "\n";
		}
		
		String errorMsg = "Message: " + ex.getMessage(); 		    
		errorMsg += " LocalizedMessage: " + ex.getLocalizedMessage(); 		    
		errorMsg += " \n Cause: " + ex.getCause();		          	          	       
		errorMsg += " \n StackTrace: " + strStackTrace;
		
		PPLog.releaseLog(TAG, "FATAL EXCEPTION: " + errorMsg, ex);
		
		// A Toast needs a thread with a Looper, so a fresh thread prepares one and loops.
		// Looper.loop does not return, so this thread lasts until the process exits.
		new Thread(){
			public void run(){
				Looper.prepare();
				// toast error message to user
				Toast.makeText(context, "process error..", Toast.LENGTH_SHORT).show();	
				Looper.loop();
			}
		}.start();	

		return true;
	}	
	
	private static String writeCrashInfoToFile(Throwable ex) {
		Map<String,String> info = new HashMap<String,String>();				
		StringBuffer sb = new StringBuffer();
        for(Map.Entry<String,String> entry:info.entrySet()){
              String key = entry.getKey();
              String value = entry.getValue();
              sb.append(key +"=" + value +"\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace already prints the Caused by sections, and the loop below appends each
        // cause's full trace again after them.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while(cause!=null){
              cause.printStackTrace(printWriter);
              cause=cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        
        String sFilePath = "";        
        // The file is written only when the state is MEDIA_MOUNTED. Otherwise mOutputFile is left
        // as it was.
        boolean canRead = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(canRead){        	
        	if(PPLog.LOG_TO_FILE == true){
        		// LogToFile returns "" on any failure, so mOutputFile can be "" even with file
        		// logging enabled.
        		sFilePath = PPLog.LogToFile(sb.toString());
        		mOutputFile = new String(sFilePath);
        	}else{
        		mOutputFile = "";
        	}        	        	            
        }
		return mOutputFile;
	}

	/**
	 * A customize uncaught excpetion handler
	 * Parameter thread is the thread which throw the uncaught exception.
	 * Parameter ex is the throwable object which is thrown.  
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// debugLog also passes the message to LogToFile.
		PPLog.debugLog(TAG, "uncaughtException Handler, mContext = " + mContext + ", mOutputFile = " + mOutputFile);
        if(handleException(ex, mContext))
        {
            try {
                // The pause gives the toast thread time to show its message before the process
                // ends.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An Activity is finished, and a Service is stopped through its Application with an
            // intent naming its class. Any other context goes straight to exit.
            if (mContext instanceof Activity) {
                ((Activity)mContext).finish();
            } else if (mContext instanceof Service) {
                Application application = ((Service)mContext).getApplication();
                application.stopService(
                new Intent(application.getApplicationContext(), ((Service)mContext).getClass()));
            }

            // Status 2 ends the process whatever the branches above did.
            System.exit(2);
        }
	}
}
