package com.evdedex.messaging

/**
 * Where a connection task stands.
 */
enum class TaskExecutionState {
    /**
     * BaseAmsAccountConnectionTask.concurrentTasks keeps one of these for each task.
     */
    CREATED, STARTED, SUCCESS, FAILURE
}
