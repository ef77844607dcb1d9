package com.evdedex.messaging.commands.tasks;

import com.evdedex.infra.model.types.FailureReason;
import com.evdedex.messaging.LpError;
import com.evdedex.messaging.TaskType;

/**
 * Result of a connection task.
 */
public abstract class BaseAmsAccountConnectionCallback {
    public abstract void onTaskSuccess();

    /**
     * Failures without a reason land here, as do those of the four-argument overload unless it is
     * overridden.
     */
    public abstract void onTaskError(TaskType taskType, LpError error, Exception exception);

    /** A failure with a reason; by default reported like one without. */
    public void onTaskError(TaskType taskType, LpError error, FailureReason reason, Exception exception) {
        // A subclass that needs the reason overrides this overload.
        onTaskError(taskType, error, exception);
    }

    /** Whether the task runs besides the main connection. */
    public void setSecondaryTask(boolean secondaryTask) {
    }
}
