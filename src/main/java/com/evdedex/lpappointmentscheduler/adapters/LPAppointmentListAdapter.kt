/*
 * Binds each AppointmentSlot to a row showing its time span, title and description, and marks the
 * row whose slot is LPAppointmentInfo.selectedAppointment. The selection is kept in the shared
 * LPAppointmentInfo, not in the adapter, so the mark survives rebinding and the other subscribers
 * of that object hear of each tap.
 */
package com.evdedex.lpappointmentscheduler.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.evdedex.lpappointmentscheduler.R
import com.evdedex.lpappointmentscheduler.databinding.AppointmentListItemBinding
import com.evdedex.lpappointmentscheduler.models.AppointmentSlot
import com.evdedex.lpappointmentscheduler.models.LPAppointmentInfo
import com.evdedex.lpappointmentscheduler.utils.AppointmentUtils

/**
 * The slots of the selected day; a tap selects the slot through LPAppointmentInfo and marks it.
 * A day holds few slots, so the lists are compared on the calling thread.
 */
class LPAppointmentListAdapter(private val lpAppointmentInfo: LPAppointmentInfo) :
    ListAdapter<AppointmentSlot, LPAppointmentListAdapter.ViewHolder>(
        AsyncDifferConfig.Builder(DIFF).setBackgroundThreadExecutor(Runnable::run).build()
    ) {

    class ViewHolder(val binding: AppointmentListItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * attachToParent is false because RecyclerView adds the row to its parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        AppointmentListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val slot = getItem(position)
        val context = holder.itemView.context
        /**
         * The format is read from the row's context on each bind, so it follows that context's
         * resources.
         */
        val timeFormat = context.getString(R.string.lp_appointment_time_format)
        with(holder.binding) {
            appointmentTime.text = AppointmentUtils.getTimeText(slot.startTime, timeFormat, context) +
                    " - " + AppointmentUtils.getTimeText(slot.endTime, timeFormat, context)
            appointmentTitle.text = slot.title
            appointmentDescription.text = slot.description
            // A row is marked only when its slot equals the selected one; after
            // clearAppointmentSelected no row matches.
            appointmentViewHolder.isSelected = slot == lpAppointmentInfo.selectedAppointment
            root.setOnClickListener {
                lpAppointmentInfo.selectAppointment(slot)
                // The list itself is unchanged, so a diff would find nothing; rebinding every row
                // is what moves the mark off the previously selected slot.
                notifyDataSetChanged()
            }
        }
    }

    private companion object {
        /**
         * Identity and content are both plain equality, so an edited slot counts as one removed
         * and one inserted rather than changed in place.
         */
        val DIFF = object : DiffUtil.ItemCallback<AppointmentSlot>() {
            override fun areItemsTheSame(oldItem: AppointmentSlot, newItem: AppointmentSlot) =
                oldItem == newItem

            override fun areContentsTheSame(oldItem: AppointmentSlot, newItem: AppointmentSlot) =
                oldItem == newItem
        }
    }
}
