/*
 * One shared single-thread executor, so its tasks run one at a time in the order submitted.
 */
package com.miui.zeus.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    public static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();
}
