package com.miui.zeus.utils.d;

import com.miui.zeus.logger.Logger;

/**
 * A Runnable whose work may throw: the exception is logged with the error message instead.
 */
public abstract class SafeRunnable implements Runnable {
    private final String mTag;
    private final String mErrorMessage;

    public SafeRunnable(String tag, String errorMessage) {
        mTag = tag;
        mErrorMessage = errorMessage;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            Logger.e(mTag, mErrorMessage, e);
        }
    }

    protected abstract void execute() throws Exception;
}
