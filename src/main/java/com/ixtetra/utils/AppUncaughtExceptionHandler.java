/*
 * Process-wide crash handler. installHandler puts it in front of whatever default handler already
 * existed. On a crash it writes the exception and heap figures to the file log, starts a crash
 * activity in a new task and kills the process. The previous handler is kept and is called only
 * when reporting throws, or on request through defaultExcHandling, which replays the last recorded
 * thread and exception to it.
 */
package com.ixtetra.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Process;

import com.ixtetra.utils.log.Log;

public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler oldHandler;
    private Context appContext;
    /**
     * Activity class started on a crash; a raw type passed straight to the Intent.
     */
    private Class crashHandlerActivity;

    private static final String TAG_LOG = AppUncaughtExceptionHandler.class.getSimpleName();

    /**
     * Remembered so origHandling can hand the same crash to the previous handler; this and
     * lastThread stay null until a crash is seen.
     */
    private Throwable lastException;
    private Thread lastThread;

    public AppUncaughtExceptionHandler(Context appContext, Thread.UncaughtExceptionHandler oldHandler,
            Class crashHandlerActivity) {
        this.oldHandler = oldHandler;
        this.appContext = appContext;
        this.crashHandlerActivity = crashHandlerActivity;
    }

    public static void installHandler(Context appContext, Class crashHandlerActivity) {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Skips installing when a handler of this type is already the default, so repeated calls
        // do not chain it to itself.
        if (!(oldHandler instanceof AppUncaughtExceptionHandler)) {
            AppUncaughtExceptionHandler handler = new AppUncaughtExceptionHandler(
                    appContext.getApplicationContext(), oldHandler, crashHandlerActivity);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    public static void defaultExcHandling() {
        Thread.UncaughtExceptionHandler currHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currHandler instanceof AppUncaughtExceptionHandler) {
            AppUncaughtExceptionHandler handler = (AppUncaughtExceptionHandler)Thread.getDefaultUncaughtExceptionHandler();
            // Replays the stored crash; called before any crash, it passes a null thread and
            // exception to the previous handler.
            handler.origHandling();
        }
    }

    public void origHandling() {
        if (oldHandler != null) {
            oldHandler.uncaughtException(lastThread, lastException);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        lastThread = thread;
        lastException = ex;
        try {
            // File logging is forced on so the crash details below are written to the log file.
            if (!Log.isFileLoggingEnabled()) {
                Log.enableFileLogging(true);
            }
            Log.error(TAG_LOG, "Caught unhandled exception in thread " + thread, ex);
            Log.error(TAG_LOG, "****** MEMORY INFO ******");
            Log.error(TAG_LOG, "Heap max memory:" + Runtime.getRuntime().maxMemory());
            Log.error(TAG_LOG, "Heap total memory:" + Runtime.getRuntime().totalMemory());
            Log.error(TAG_LOG, "Heap free memory:" + Runtime.getRuntime().freeMemory());
            Log.error(TAG_LOG, "Native heap size:" + Debug.getNativeHeapSize());
            Log.error(TAG_LOG, "Native heap allocated size:" + Debug.getNativeHeapAllocatedSize());
            Log.error(TAG_LOG, "Native heap free size:" + Debug.getNativeHeapFreeSize());

            // Show the crash handler activity, then terminate the process
            if (appContext != null) {
                Intent crashedIntent = new Intent(appContext, crashHandlerActivity);
                crashedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(crashedIntent);

                // killProcess ends the process; System.exit with status 10 follows in case the
                // kill returns.
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        } catch (Throwable t) {
            // Neither a report nor an end: the previous handler takes the crash.
            origHandling();
        }

    }

}
