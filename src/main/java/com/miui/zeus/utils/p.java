package com.miui.zeus.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class p {
    public static final ExecutorService bz = Executors.newSingleThreadExecutor();
}
