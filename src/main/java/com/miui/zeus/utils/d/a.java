package com.miui.zeus.utils.d;

import com.miui.zeus.logger.d;

/**
 * A Runnable whose work may throw: the exception is logged with the error message instead.
 */
public abstract class a implements Runnable {
    private final String mTag;
    private final String mErrorMessage;

    public a(String tag, String errorMessage) {
        mTag = tag;
        mErrorMessage = errorMessage;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            d.b(mTag, mErrorMessage, e);
        }
    }

    protected abstract void execute() throws Exception;
}
