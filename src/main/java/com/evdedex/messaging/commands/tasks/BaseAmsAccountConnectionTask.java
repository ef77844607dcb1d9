package com.evdedex.messaging.commands.tasks;

import com.evdedex.messaging.TaskExecutionState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One step of the account connection for a brand; it reports to its callback. ConcurrentTasks
 * keeps the tasks it runs, with their states.
 */
public abstract class BaseAmsAccountConnectionTask {
    /**
     * Must be set before execute; tasks use it as the brand of their requests.
     */
    public String mBrandId;
    protected BaseAmsAccountConnectionCallback mCallback;
    protected final Map<BaseAmsAccountConnectionTask, TaskExecutionState> concurrentTasks = new ConcurrentHashMap<>();

    public void setCallback(BaseAmsAccountConnectionCallback callback) {
        mCallback = callback;
    }

    public void addConcurrentTask(BaseAmsAccountConnectionTask task) {
        // Only a task that runs others overrides this, so calling it on any other task throws.
        throw new UnsupportedOperationException(getName() + " runs no other tasks");
    }

    public abstract void execute();

    public abstract String getName();
}
