package com.galviren.library.threadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One executor with a single worker thread, shared by every caller and created on first use, so
 * the tasks submitted to it run one after another in submission order.
 */
public class SingleThreadFactory {

    private static ExecutorService instance;

    private SingleThreadFactory() {
    }

    public static synchronized ExecutorService getInstance() {
        if (instance == null) {
            instance = Executors.newSingleThreadExecutor();
        }
        return instance;
    }
}
