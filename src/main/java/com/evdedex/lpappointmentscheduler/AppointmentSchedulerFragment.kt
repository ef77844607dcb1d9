/*
 * Shows an appointment scheduler screen built from an LPAppointmentInfo passed in the fragment
 * arguments. A view model's LiveData drives the header, week label, confirm button and slot list.
 * onCreateView reads the arguments, builds the view model and adapter, then registers observers
 * and click listeners, and it closes at once if the info is missing. While started, the activity's
 * orientation is locked to the current screen shape, and the value saved on the first onStart is
 * put back on close and on destroy. Closing either calls the host's operations callback or,
 * without one, removes the fragment itself.
 */
package com.evdedex.lpappointmentscheduler

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration

import com.evdedex.lpappointmentscheduler.adapters.LPAppointmentListAdapter
import com.evdedex.lpappointmentscheduler.databinding.AppointmentSchedulerFragmentBinding
import com.evdedex.lpappointmentscheduler.logger.LPAppointmentLog
import com.evdedex.lpappointmentscheduler.models.AppointmentSchedulerViewModel
import com.evdedex.lpappointmentscheduler.models.AppointmentSchedulerViewModelFactory
import com.evdedex.lpappointmentscheduler.models.LPAppointmentInfo

class AppointmentSchedulerFragment : Fragment() {
    private var _binding: AppointmentSchedulerFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    private val binding get() = _binding!!

    /**
     * These three are assigned only when the arguments carry the info, and the close path that
     * skips them reads none of them.
     */
    private lateinit var viewModel: AppointmentSchedulerViewModel
    private lateinit var viewModelFactory: AppointmentSchedulerViewModelFactory
    private lateinit var appointmentListAdapter: LPAppointmentListAdapter
    /**
     * null means no orientation has been saved yet, so only the first onStart records the activity's
     * original value (which may itself be -1, SCREEN_ORIENTATION_UNSPECIFIED).
     */
    private var mOldOrientation: Int? = null

    private var lpAppointmentInfo: LPAppointmentInfo? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AppointmentSchedulerFragmentBinding.inflate(inflater, container, false)

        // A missing arguments bundle or a missing key both yield null here.
        lpAppointmentInfo = arguments?.getParcelable("LPAppointmentInitInfo")

        if (lpAppointmentInfo == null) {
            LPAppointmentLog.w(TAG, "LPAppointmentInfo is null. Closing Appointment Scheduler")
            // With null info this removes the fragment and sets the requested orientation to
            // unspecified, because onStart has not saved a value yet. The root view is still
            // returned below.
            closeScheduler()
        } else {
            viewModelFactory = AppointmentSchedulerViewModelFactory(lpAppointmentInfo!!)

            // Scoped to this fragment, so the view model is created by the factory once and
            // survives configuration changes.
            viewModel = ViewModelProvider(this, viewModelFactory)[AppointmentSchedulerViewModel::class.java]

            appointmentListAdapter = LPAppointmentListAdapter(lpAppointmentInfo!!)

            binding.appointmentList.adapter = appointmentListAdapter
            binding.appointmentList.addItemDecoration(
                DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                )
            )

            // Observers use both the adapter and the binding, so they are registered only after
            // both are set.
            addViewModelObservers()
            initViews()
        }

        return binding.root
    }

    private fun initViews() {
        LPAppointmentLog.d(TAG, "initViews: Initializing views")

        if(context != null) {
            binding.appointmentWeekView.initViews(requireContext(), viewModel, lpAppointmentInfo)
            binding.closeButton.setOnClickListener {
                closeScheduler()
            }
            binding.buttonConfirm.setOnClickListener {
                // Reads the selection at click time. With no slot chosen, confirm skips the
                // callback and just closes.
                val appointment = viewModel.selectedAppointmentSlot.value
                if (appointment != null) {
                    LPAppointmentLog.i(
                        TAG,
                        "Consumer confirmed appointment: $appointment"
                    )
                    lpAppointmentInfo?.appointmentSchedulerOperations?.onAppointmentConfirmed(
                        appointment
                    )
                }
                closeScheduler()
            }
        } else {
            LPAppointmentLog.e(TAG, "initViews: context is null. Closing Appointment Scheduler")
            closeScheduler()
        }
    }

    private fun addViewModelObservers() {
        LPAppointmentLog.d(TAG, "addViewModelObservers: Setting LiveData observers")
        viewModel.headerTitle.observe(viewLifecycleOwner) {
            binding.headerTitle.text = it
        }
        viewModel.headerDate.observe(viewLifecycleOwner) {
            binding.headerDate.text = it
        }
        // A null selection state leaves the button's enabled flag as it was.
        viewModel.isAppointmentSelected.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.buttonConfirm.isEnabled = it
            }
        }
        viewModel.weekDate.observe(viewLifecycleOwner) {
            binding.weekDateView.text = it
        }
        viewModel.currentAppointmentSlots.observe(viewLifecycleOwner) {
            if (it != null) {
                appointmentListAdapter.submitList(it)
                // Rebinds every row in addition to handing the new list to the adapter.
                appointmentListAdapter.notifyDataSetChanged()
                LPAppointmentLog.d(
                    TAG,
                    "Loaded ${it.size} appointment slots into the view"
                )
            }
        }
    }

    private fun closeScheduler() {
        // When the host supplied callbacks, dismissing the screen is left to
        // onAppointmentSchedulerClosed. Otherwise the fragment removes itself through the
        // activity's fragment manager.
        if (lpAppointmentInfo != null && lpAppointmentInfo!!.appointmentSchedulerOperations != null) {
            lpAppointmentInfo!!.appointmentSchedulerOperations?.onAppointmentSchedulerClosed()
        } else {
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }
        // Runs on both paths, so the orientation lock is released however the scheduler closes.
        restoreOriginalOrientation()
    }

    override fun onStart() {
        super.onStart()
        holdCurrentOrientation()
    }

    private fun holdCurrentOrientation() {
        // This is the current screen shape, not the orientation the activity requested.
        val config: Int = resources.configuration.orientation
        LPAppointmentLog.d(
            TAG,
            "holdCurrentOrientation: config = " + if (config == Configuration.ORIENTATION_PORTRAIT) "Configuration.ORIENTATION_PORTRAIT" else "Configuration.ORIENTATION_LANDSCAPE"
        )
        LPAppointmentLog.d(
            TAG,
            "holdCurrentOrientation: old orientation = " + requireActivity().requestedOrientation
        )
        // Only the first onStart saves a value, so a later onStart does not record the lock as the
        // original. Example: the activity requested -1 (unspecified), so the first onStart saves
        // -1 and locks portrait (1). A later onStart keeps -1 rather than saving 1.
        if (mOldOrientation == null) {
            mOldOrientation = requireActivity().requestedOrientation //Save the old orientation
        }
        LPAppointmentLog.d(TAG, "holdCurrentOrientation: Getting old orientation: $mOldOrientation")

        //Hold the new orientation
        if (config == Configuration.ORIENTATION_PORTRAIT) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (config == Configuration.ORIENTATION_LANDSCAPE) {
            // Any other value, such as ORIENTATION_UNDEFINED, matches neither branch and leaves
            // the activity's request unchanged.
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Reached from both closeScheduler and onDestroy, so it can run twice. mOldOrientation is
     * never cleared, so the second call sets the same value again.
     */
    private fun restoreOriginalOrientation() {
        LPAppointmentLog.d(
            TAG,
            "restoreOriginalOrientation: oldOrientation = $mOldOrientation"
        )
        // If onStart never ran, this restores -1. Once detached (the host removed the fragment at
        // once), onDestroy has already restored it.
        activity?.requestedOrientation = mOldOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference once the view is gone. Any later use of binding throws.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Back navigation or removal by the host skips closeScheduler, so the lock is released here.
        restoreOriginalOrientation()
    }

    companion object {
        /**
         * Other classes can read the log tag through the public getter, but only this class can
         * change it.
         */
        var TAG: String = "AppointmentSchedulerFragment"
            private set
    }
}
