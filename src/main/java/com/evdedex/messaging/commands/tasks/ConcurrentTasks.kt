/*
 * Runs a group of connection tasks at the same time and reports one combined result to its own
 * callback. addConcurrentTask wraps each task's callback and records it as CREATED in the shared
 * concurrentTasks map, so tasks must be added before execute. execute starts every CREATED or
 * FAILURE task. The wrappers then update each task's state under a lock on this instance. Success
 * is reported once, when every task is SUCCESS. A failure is forwarded only if no task has already
 * failed, unless it is an expiry or certificate problem.
 */
package com.evdedex.messaging.commands.tasks

import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.types.AuthFailureReason
import com.evdedex.infra.model.types.FailureReason
import com.evdedex.messaging.LpError
import com.evdedex.messaging.TaskExecutionState
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.model.AmsConnectionAnalytics

class ConcurrentTasks : BaseAmsAccountConnectionTask() {

    companion object{
        private const val TAG =  "ConcurrentTasks"
    }

    override fun execute() {
        AmsConnectionAnalytics.concurrentTasksStart()
        // Execute all the tasks in the concurrent Map that were created or have failed.
        concurrentTasks.forEach { (key, value) ->
            synchronized(this){
                // STARTED and SUCCESS tasks are skipped, so a repeat call retries only new or
                // failed tasks.
                if (value == TaskExecutionState.CREATED || value == TaskExecutionState.FAILURE) {
                    // The brand id is copied into each task before it runs, because the tasks read
                    // mBrandId.
                    key.mBrandId = mBrandId
                    LPLog.d(TAG, "Executing task: ${key.name} with state: $value")
                    // STARTED is set before execute because the lock is reentrant. A task that
                    // calls back synchronously sets SUCCESS or FAILURE after this line, and that
                    // is not overwritten.
                    concurrentTasks[key] = TaskExecutionState.STARTED
                    key.execute()
                }
            }
        }
    }

    /**
     * Add tasks to be executed concurrently.
     */
    override fun addConcurrentTask(task: BaseAmsAccountConnectionTask) {
        // Replacing the task's callback routes all of its results through the wrapper below.
        task.setCallback(getCallBack(task))
        concurrentTasks[task] = TaskExecutionState.CREATED
    }

    private fun getCallBack(task: BaseAmsAccountConnectionTask) = object : BaseAmsAccountConnectionCallback() {
        override fun onTaskSuccess() {
            // This locks the ConcurrentTasks instance, as execute and the other tasks' callbacks do,
            // so only the last task to succeed sees every task SUCCESS.
            synchronized(this@ConcurrentTasks) {
                LPLog.d(TAG, "Finished executing task: ${task.name}")
                concurrentTasks[task] = TaskExecutionState.SUCCESS
                if (successfullyExecutedAllTasks()) {
                    AmsConnectionAnalytics.concurrentTasksEnd()
                    mCallback?.onTaskSuccess()
                }
            }
        }

        override fun onTaskError(taskType: TaskType, error: LpError, exception: Exception?) {
            LPLog.w(TAG,"Failed to execute task: ${task.name}")
            // The failed state is recorded after the check, so the current task's own failure is
            // not yet counted there; the lock keeps a second failure from passing the check too.
            synchronized(this@ConcurrentTasks) {
                if (shouldNotifyFailedTask(error, null))
                    mCallback?.onTaskError(taskType, error, exception)
                concurrentTasks[task] = TaskExecutionState.FAILURE
            }
        }

        override fun onTaskError(taskType: TaskType, error: LpError, reason: FailureReason?, exception: Exception?) {
            LPLog.w(TAG,"Failed to execute task: ${task.name}")
            synchronized(this@ConcurrentTasks) {
                if (shouldNotifyFailedTask(error, reason))
                    mCallback?.onTaskError(taskType, error, reason, exception)
                concurrentTasks[task] = TaskExecutionState.FAILURE
            }
        }

        // The flag is passed straight to the group's callback, with no state change.
        override fun setSecondaryTask(secondaryTask: Boolean) {
            mCallback?.setSecondaryTask(secondaryTask)
        }

        // For example, states {SUCCESS, STARTED} give false, and an empty map gives true.
        fun successfullyExecutedAllTasks() : Boolean {
            var success = true
            concurrentTasks.values.forEach { status: TaskExecutionState ->
                if (status != TaskExecutionState.SUCCESS) success = false }
            return success
        }

        // Expired user or token and certificate errors are always forwarded. Otherwise the first
        // failure is forwarded and later ones are not: if A fails first it is reported, and B
        // failing afterwards finds A as FAILURE and is suppressed.
        fun shouldNotifyFailedTask(error: LpError, reason: FailureReason?) : Boolean {
            if (reason == AuthFailureReason.USER_EXPIRED ||
                    reason == AuthFailureReason.TOKEN_EXPIRED ||
                    reason == AuthFailureReason.INVALID_CERTIFICATE ||
                    error == LpError.INVALID_SDK_VERSION ||
                    error == LpError.INVALID_CERTIFICATE)
                return true

            if (concurrentTasks.values.find {status: TaskExecutionState -> status == TaskExecutionState.FAILURE} != null)
                return false

            return true
        }
    }

    override fun getName(): String {
        return TAG
    }
}
