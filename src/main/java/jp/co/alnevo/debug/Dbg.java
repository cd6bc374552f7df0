/*
 * Writes Android debug log lines that are prefixed with the calling method, file and line, taken
 * from a freshly built stack trace, under a tag that can be replaced.
 */
package jp.co.alnevo.debug;

import android.util.Log;

public class Dbg {
	private static final boolean DISABLED = false;
	private static String LOG_TAG = Dbg.class.getName();

	public static void setTag(String tag) {
		LOG_TAG = tag;
	}

	public static void trace(String message, int stackLevel){
		if ( !DISABLED ) {
			StackTraceElement[] stackTrace = new Exception().getStackTrace();
			// Frame 0 is this method, so stackLevel 1 names whoever called it directly.
			StackTraceElement info = stackTrace[stackLevel];
			String sInfo = info.getMethodName()+"("+info.getFileName()+":"+info.getLineNumber()+") "+message;
			
			Log.d(LOG_TAG, sInfo);
		}
	}

	public static void trace(String message){
		// Level 2 skips this overload too, so the log names the method that called trace(message).
		trace(message, 2);
	}

	public static void trace(String message, Exception e){
		trace(message + ":" + e.toString(), 2);
	}

	public static void trace(){
		trace("", 2);
	}

}
