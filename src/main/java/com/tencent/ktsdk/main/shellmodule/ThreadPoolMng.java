package com.tencent.ktsdk.main.shellmodule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the one shared executor for the SDK's background work; its tasks run one after another.
 */
public class ThreadPoolMng {

    private static final ThreadPoolMng instance = new ThreadPoolMng();

    private final ExecutorService commonExecutorService = Executors.newSingleThreadExecutor();

    public static ThreadPoolMng getInstance() {
        return instance;
    }

    public ExecutorService getCommonExecutorService() {
        return commonExecutorService;
    }

}
