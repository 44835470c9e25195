/*
 * Static logger that writes to Android logcat and, when enabled, appends the same lines to a file
 * in a configured directory. Debug messages first pass a level check. writeMsgToFile then opens
 * the file lazily through createLogFile, appends a formatted line and rotates the file to a single
 * backup once it exceeds 256 KB. Writes and rotation are serialized on fileLock. The directory and
 * name must be set by setFileLoggingParams or enableFileLogging(dir, name) before file output can
 * start.
 */
package com.ixtetra.utils.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {
	
	private static final String TAG = "Log";

	public static int ERROR = 0;
	public static int DEBUG = 1;
	/**
	 * Higher values log more: ERROR is 0 and DEBUG 1, so the default admits both and
	 * setLevel(ERROR) silences debug; error() ignores the level.
	 */
	private static int level = DEBUG;
	
	private static boolean enableFileLogging = false;
	private static Object fileLock = new Object();
	private static String logFileName;
	private static String logFileDir;
	private static String backupLogFileName;
	private static FileOutputStream fileOutStream = null;
	/**
	 * Set once the directory or stream cannot be created, after which file output stops for good,
	 * since only createLogFile changes it and only to true.
	 */
	private static boolean cannotLogToFile = false;
	private static int MAX_LOG_SIZE = 256*1024;
	
	
	public static void error(String tag, String message) {
		android.util.Log.e(tag, message);
		if (enableFileLogging) {
			writeMsgToFile(tag, message, ERROR, null);
		}
	}
	
	
	public static void error(String tag, String message, Throwable t) {
		android.util.Log.e(tag, message, t);
		if (enableFileLogging) {
			writeMsgToFile(tag, message, ERROR, t);
		}
	}

	
	public static void debug(String tag, String message) {
		if (level >= DEBUG) {
			android.util.Log.d(tag, message);
			if (enableFileLogging) {
				writeMsgToFile(tag, message, DEBUG, null);
			}
		}
			
	}
	
	
	public static void setLevel(int level) {
		Log.level = level;
	}
	
	
	public static boolean isLoggable (int level) {
		if (level <= Log.level) {
			return true;
		}
		else {
			return false;
		}
	
	}

	public static void setFileLoggingParams (String dir, String fileName) {
		logFileName = fileName;
		logFileDir = dir;
		// The backup sits in the same directory, e.g. app.log gives backup-app.log.
		backupLogFileName = "backup-"+logFileName;
	}
	
	public static void enableFileLogging (boolean value) {
		// Enabling is refused while any file parameter is null, so this overload only takes effect
		// after setFileLoggingParams.
		if ((value == true) &&
				(logFileName != null) && (logFileDir != null) && (backupLogFileName != null)) {
			enableFileLogging=true;
		}
		else {
			enableFileLogging=false;
		}
	}
	
	public static boolean isFileLoggingEnabled() {
		return enableFileLogging;
	}

	public static void enableFileLogging(String dir, String fileName) {
		// Sets the parameters and enables in one step, with no null checks.
		enableFileLogging=true;
		logFileName=fileName;
		logFileDir = dir;
		backupLogFileName = "backup-"+logFileName;
	}
	
	public static String getLogDir() {
		return logFileDir;
	}
	
	public static String getLogFile() {
		return logFileName;
	}
	
	public static String getBackupLogFile() {
		return backupLogFileName;
	}
	
	public static boolean doesLogFileExist() {
		String name = Log.logFileDir+"/"+Log.logFileName;
		File file = new File(name);
		return (file.exists());
	}
	
	public static boolean doesBackupLogFileExist() {
		String name = Log.logFileDir+"/"+Log.backupLogFileName;
		File file = new File(name);
		return (file.exists());
	}
	
	
	private static void writeMsgToFile(String tag, String message, int level, Throwable t) {
		
		synchronized (fileLock) {
			// create the log file if necessary
			createLogFile();
			
			
			// log is created
			if (fileOutStream != null) {
				StringBuffer stringMsg = new StringBuffer();
				
				// Any level other than ERROR is labelled DEBUG, giving lines such as "[DEBUG/tag]
				// message".
				String levelStr = (level == Log.ERROR)?"ERROR":"DEBUG";
				stringMsg.append("[").append(levelStr).append("/").append(tag).append("]")
					.append(" ").append(message).append("\n");
				
				if (t!= null) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					t.printStackTrace(pw);
					stringMsg.append(sw.toString()).append("\n");
				}
				try {
					// A failed write is reported to logcat only, and the size check below still
					// runs.
					fileOutStream.write(stringMsg.toString().getBytes("UTF-8"));
				} catch (Exception e) {
					android.util.Log.e(TAG, "Cannot write msg to log file", e);
				}
				// check file size: if greater than 256K then rotate
				// (only one backup file is maintained)
				try {
					String name = Log.logFileDir+"/"+Log.logFileName;
					File file = new File(name);
					// Checked after each write. A file of 262150 bytes exceeds 256 × 1024 =
					// 262144, so it replaces any earlier backup and a fresh file is opened for
					// later messages.
					if (file.length() > MAX_LOG_SIZE) {
						fileOutStream.close();
						fileOutStream = null;
						name = Log.logFileDir+"/"+Log.backupLogFileName;
						File backupFile = new File (name);
						backupFile.delete();
						file.renameTo(backupFile);
						createLogFile();
					}
					
				} catch (Exception e) {
					android.util.Log.e(TAG, "Cannot rotate log file ", e);
				}
			}
		}
		
	}
	
	private static boolean createLogFile() {
		boolean result = false;
		// Does nothing when a stream is already open and returns whether one is open afterwards.
		// mkdir creates only the last path level, so a missing parent also disables file logging.
		if (fileOutStream == null  && cannotLogToFile == false) {
			File file = new File(Log.logFileDir);
			if (!file.exists()) {
				boolean created = file.mkdir();
				if (!created) {
					// do not try anymore otherwise it will fill the logcat
					cannotLogToFile = true;
					return result;
				}
			}
			
			try {
				// Append mode keeps earlier contents when the stream is reopened, including after
				// rotation or a new process.
				fileOutStream = new FileOutputStream(Log.logFileDir+"/"+Log.logFileName, true);
			} catch (IOException ioe) {
				android.util.Log.e(TAG, "Cannot create log file", ioe);
				// do not try anymore otherwise it will fill the logcat
				cannotLogToFile = true;
				return result;
			}
			
		}
		if (fileOutStream != null) {
			result = true;
		}
		return result;
		
	}

}
