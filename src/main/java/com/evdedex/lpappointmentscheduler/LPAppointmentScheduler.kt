package com.evdedex.lpappointmentscheduler

import android.content.Context

import com.evdedex.lpappointmentscheduler.logger.AppointmentSchedulerLog
import com.evdedex.lpappointmentscheduler.logger.LPAppointmentLog
import com.evdedex.lpappointmentscheduler.models.LPAppointmentInfo

import org.json.JSONObject

class LPAppointmentScheduler {

    companion object {
        private const val TAG = "LPAppointmentList"
        private const val KEY_TYPE = "type"
        private const val SCHEDULE_TYPE = "scheduleSlotList"

        /**
         * Initializes the appointment scheduler
         *
         * @param context The context in which the scheduler should be initialized.
         * @param appointmentListJSON The JSON of type 'scheduleSlotList' describing the appointment slots
         * @param appointmentSchedulerOperations Callbacks for the scheduler
         * @return The LPAppointmentInfo that will be used to launch the scheduler
         */
        @Throws(IllegalArgumentException::class)
        fun initialize(
            context: Context,
            appointmentListJSON: JSONObject,
            appointmentSchedulerOperations: AppointmentSchedulerOperations
        ): LPAppointmentInfo {
            // Every failure, including a missing "type" key, leaves as IllegalArgumentException
            // wrapping the cause.
            return try {
                // Only JSON whose "type" is "scheduleSlotList" is accepted; any other type throws
                // below.
                if (appointmentListJSON.getString(KEY_TYPE) == SCHEDULE_TYPE) {
                    LPAppointmentInfo(
                        context,
                        appointmentListJSON,
                        appointmentSchedulerOperations
                    )
                } else {
                    // Caught by the handler below and wrapped again, so callers get an
                    // IllegalArgumentException whose cause is this one.
                    throw IllegalArgumentException(
                        "Invalid JSON Type. Type should be " +
                                "'$SCHEDULE_TYPE'. Current type: ${appointmentListJSON.getString(KEY_TYPE)}"
                    )
                }
            } catch (e: Exception) {
                LPAppointmentLog.e(TAG, "Failed to initialize appointment scheduler. $e")
                throw IllegalArgumentException(e)
            }
        }

        /**
         * Subscribes to logs produced by the appointment scheduler
         *
         * @param appointmentSchedulerLog The component of the type AppointmentSchedulerLog that will be notified when a log message is produced.
         */
        fun subscribeToLogs(appointmentSchedulerLog: AppointmentSchedulerLog) {
            // Subscribers receive every message logged through LPAppointmentLog.
            LPAppointmentLog.addSubscription(appointmentSchedulerLog)
        }

        /**
         * Unsubscribes from logs produced by the appointment scheduler
         *
         * @param appointmentSchedulerLog The component of the type AppointmentSchedulerLog that will no longer be notified when a log message is produced.
         */
        fun unSubscribeToLogs(appointmentSchedulerLog: AppointmentSchedulerLog) {
            // Takes the same instance passed to subscribeToLogs.
            LPAppointmentLog.removeSubscription(appointmentSchedulerLog)
        }
    }
}
