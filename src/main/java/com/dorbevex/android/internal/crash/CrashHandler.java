package com.dorbevex.android.internal.crash;

import android.content.Context;

import com.dorbevex.android.internal.utils.InstallationChecker;

/**
 * Default uncaught exception handler installed by Hub.init. It records the validator's test crash
 * (an exception whose message is InstallationChecker.KEY_CRASH_NAME) so the validator reports it
 * at the next start, then hands every exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (InstallationChecker.KEY_CRASH_NAME.equals(throwable.getMessage())) {
            InstallationChecker.showValidatorAtStart(true);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
