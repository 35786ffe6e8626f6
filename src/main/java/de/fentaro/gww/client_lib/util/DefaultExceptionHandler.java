/*
 * Wraps the previous default uncaught-exception handler. It logs the failure and thread name
 * through ALog, forces the buffer to file, then passes the exception on to the earlier handler.
 */
package de.fentaro.gww.client_lib.util;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "GW_EXH";

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    // constructor
    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }

    /**
     * uncaughtException
     *
     * @param t the thread
     * @param e the exception
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        ALog.e(e, "Caught Exception", t.getName());
        ALog.save();

        defaultExceptionHandler.uncaughtException(t, e);
    }

}
