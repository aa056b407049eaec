/*
 * Creates threads that all get the priority and, when one was given, the name passed to the
 * constructor.
 */
package com.ixvimex.support;

import java.util.concurrent.ThreadFactory;

public class ConfigurablePriorityThreadFactory implements ThreadFactory {
    private final int mPriority;
    private final String mName;

    public ConfigurablePriorityThreadFactory(int priority, String name) {
        mPriority = priority;
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setPriority(mPriority);
        // A null name leaves the thread with its default name.
        if (mName != null) {
            thread.setName(mName);
        }
        return thread;
    }
}
