/*
 * Holds the scheduler screen's state as LiveData: the header title and dates, the slots of the
 * chosen date, and the picked slot, if any. On creation it builds a listener and subscribes it to
 * lpAppointmentInfo. The listener's callbacks set the picked slot and the selected flag, and
 * onCleared removes the same listener. onDateSelected ignores a repeat of the current date.
 * Otherwise it swaps in that date's slots and clears any pick, both here and in lpAppointmentInfo.
 */
package com.evdedex.lpappointmentscheduler.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evdedex.lpappointmentscheduler.AppointmentSelectionListener
import com.evdedex.lpappointmentscheduler.logger.LPAppointmentLog

class AppointmentSchedulerViewModel(
    private val lpAppointmentInfo: LPAppointmentInfo
) : ViewModel() {

    private lateinit var appointmentSelectionListener: AppointmentSelectionListener
    val TAG = "AppointmentSchedulerViewModel"

    private val _headerTitle = MutableLiveData<String>()
    private val _headerDate = MutableLiveData<String>()
    private val _weekDate = MutableLiveData<String>()
    private val _isAppointmentSelected = MutableLiveData<Boolean>()
    private val _selectedAppointmentSlot = MutableLiveData<AppointmentSlot?>()
    private val _currentAppointmentSlots = MutableLiveData<List<AppointmentSlot>>()

    /**
     * Key of the date whose slots are shown. onDateSelected compares against it to skip reloading
     * the same date.
     */
    private var currentSelectedDate: String = ""

    val headerTitle: LiveData<String>
        get() = _headerTitle

    val headerDate: LiveData<String>
        get() = _headerDate

    val weekDate: LiveData<String>
        get() = _weekDate

    val isAppointmentSelected: LiveData<Boolean>
        get() = _isAppointmentSelected

    val selectedAppointmentSlot: LiveData<AppointmentSlot?>
        get() = _selectedAppointmentSlot

    val currentAppointmentSlots: LiveData<List<AppointmentSlot>>
        get() = _currentAppointmentSlots

    init {
        _headerTitle.value = lpAppointmentInfo.title
        // Must run before observeAppointmentSelection, which reads the lateinit listener. In the
        // other order it throws UninitializedPropertyAccessException.
        setAppointmentSelectionListener()
        observeAppointmentSelection()
    }

    fun setWeekDate(date: String) {
        // postValue delivers on the main thread later, so observers can see this after the
        // setValue changes made in the same onDateSelected call.
        _weekDate.postValue(date)
    }

    fun setHeaderDate(date: String) {
        _headerDate.postValue(date)
    }

    private fun setSelectedAppointmentSlot(appointment: AppointmentSlot?) {
        _selectedAppointmentSlot.value = appointment
    }

    private fun observeAppointmentSelection() {
        LPAppointmentLog.d(TAG, "observeAppointmentSelection: Subscribe to appointment selection")
        lpAppointmentInfo.subscribeToAppointmentSelectionChange(appointmentSelectionListener)
    }

    private fun setAppointmentSelectionListener() {
        appointmentSelectionListener = object : AppointmentSelectionListener {
            override fun onAppointmentSelected(appointment: AppointmentSlot) {
                setSelectedAppointmentSlot(appointment)
                _isAppointmentSelected.value = true
            }
        }
    }

    fun onDateSelected(headerDate: String, weekDate: String, selectedDate: String) {
        if (currentSelectedDate != selectedDate) {
            setHeaderDate(headerDate)
            setWeekDate(weekDate)
            _currentAppointmentSlots.value =
                lpAppointmentInfo.appointmentSlots[selectedDate]
            _isAppointmentSelected.value = false
            setSelectedAppointmentSlot(null)
            lpAppointmentInfo.clearAppointmentSelected()
            currentSelectedDate = selectedDate
        }
    }

    override fun onCleared() {
        super.onCleared()
        LPAppointmentLog.d(TAG, "onCleared: Clear appointment selection subscription")
        lpAppointmentInfo.unsubscribeFromAppointmentSelectionChange(appointmentSelectionListener)
    }
}
