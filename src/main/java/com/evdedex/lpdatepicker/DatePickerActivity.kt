/*
 * Runs a date picker screen that reads a CalendarInitInfo extra from the launching intent and sets
 * up a calendar view with month and year spinners, all limited to that info's min and max dates.
 * If the extra is missing or null, the activity finishes at once with RESULT_CANCELED. The
 * spinners and the calendar share currentDate. A spinner pick moves it and pages the calendar, and
 * a calendar page change rebuilds the month list and reselects both spinners. The range listener
 * stores the picked dates and fills the bottom summary, and the confirm button returns them as
 * seconds in the result intent.
 */
package com.evdedex.lpdatepicker

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.evdedex.lpdatepicker.calendar.models.LPICalendarStyleAttributes
import com.evdedex.lpdatepicker.calendar.views.LPDateRangeCalendarView
import com.evdedex.lpdatepicker.calendar.views.LPICalendarListener
import com.evdedex.lpdatepicker.calendar.views.LPICalendarPageChangedListener
import com.evdedex.lpdatepicker.databinding.ActivityDatePickerBinding
import java.util.Calendar

class DatePickerActivity : AppCompatActivity() {

    companion object {
        /**
         * Both result extras hold Long seconds since the epoch, taken from selectedStartDate and
         * selectedEndDate when confirm is pressed.
         */
        const val RESULT_START_DATE_IN_SECONDS = "RESULT_START_DATE_IN_SECONDS"
        const val RESULT_END_DATE_IN_SECONDS = "RESULT_END_DATE_IN_SECONDS"
        const val CALENDAR_INIT_INFO = "CALENDAR_INIT_INFO"
    }

    private lateinit var binding: ActivityDatePickerBinding
    /**
     * The month the calendar shows, shared by both spinner listeners and the page listener;
     * initViews sets it before any listener can read it.
     */
    lateinit var currentDate: Calendar
    /**
     * yearList and monthList back the spinner adapters. They are changed in place, so each adapter
     * only needs notifyDataSetChanged to show the new contents.
     */
    val yearList = mutableListOf<Int>()
    val monthList = mutableListOf<String>()
    /**
     * Set only in onDateRangeSelected and null until then; the value is milliseconds divided by
     * 1000, so any sub-second part is dropped.
     */
    var selectedStartDate: Long? = null
    var selectedEndDate: Long? = null
    private var dateFormat: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDatePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra and a null parcel both end in closeDatePicker, so initViews only ever
        // runs with real init info.
        if (intent.hasExtra(CALENDAR_INIT_INFO)) {
            val calendarInitInfo: CalendarInitInfo? =
                intent.getParcelableExtra(CALENDAR_INIT_INFO)
            if (calendarInitInfo == null) {
                closeDatePicker()
                return
            }
            initViews(calendarInitInfo)
        } else {
            closeDatePicker()
        }
    }

    private fun initViews(initInfo: CalendarInitInfo): Unit = with(binding) {

        dateFormat = initInfo.dateFormat
        tvHeader.text = initInfo.title

        val minDate = CalendarUtils.getCalendarDate(initInfo.minDate)
        val maxDate = CalendarUtils.getCalendarDate(initInfo.maxDate)

        // Today is clamped into the allowed range. For example, with min 1 Jan 2024, max 31 Dec
        // 2024 and today in March 2025, today is past maxDate, so currentDate starts at maxDate.
        val today = Calendar.getInstance().timeInMillis
        currentDate = if (today in initInfo.minDate..initInfo.maxDate) {
            CalendarUtils.getCalendarDate(today)
        } else if (today < initInfo.minDate) {
            CalendarUtils.getCalendarDate(initInfo.minDate)
        } else if (today > initInfo.maxDate) {
            CalendarUtils.getCalendarDate(initInfo.maxDate)
        } else {
            currentDate
        }

        val monthNameList = CalendarUtils.getMonthNameList(this@DatePickerActivity)
        // CalendarUtils builds the month entries from minDate, maxDate and currentDate. The
        // initial selection is found by looking up the current month's name in that list, and
        // indexOf gives -1 if the name is absent.
        monthList.addAll(CalendarUtils.getMonthRange(minDate, maxDate, currentDate, this@DatePickerActivity))
        val monthListAdapter = ArrayAdapter(this@DatePickerActivity, R.layout.lp_spinner_item, monthList)
        spMonth.adapter = monthListAdapter
        spMonth.isSelected = false
        spMonth.setSelection(monthList.indexOf(monthNameList[currentDate[Calendar.MONTH]]), true)
        spMonth.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner may hold only some months, so its position is not the month number.
                // The shown name is mapped back to its 0-based index in the full name list.
                // Adding the difference keeps the day within the month (31 March to February gives
                // its last day) instead of rolling into the next month.
                val monthIndex = monthNameList.indexOf(monthList[position])
                currentDate.add(Calendar.MONTH, monthIndex - currentDate[Calendar.MONTH])
                calendar.setCurrentMonth(currentDate)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        yearList.addAll(CalendarUtils.getYearRange(minDate, maxDate))
        val yearListAdapter = ArrayAdapter<Int>(this@DatePickerActivity, R.layout.lp_spinner_item, yearList)
        spYear.adapter = yearListAdapter
        spYear.isSelected = false
        spYear.setSelection(yearList.indexOf(currentDate[Calendar.YEAR]), true)
        spYear.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Adding keeps 29 February on 28 February in a common year.
                currentDate.add(Calendar.YEAR, yearList[position] - currentDate[Calendar.YEAR])
                // Records whether the new date had to be clamped, so the month spinner can be sent
                // to the first or last allowed entry instead of being looked up by name.
                var yearSpinnerStatus = 0 // 0 = middle, 1-before, 2-after

                // Example: the range is March 2023 to August 2024, currentDate is January 2024 and
                // 2023 is picked. January 2023 is before minDate, so currentDate becomes a clone
                // of minDate and the status is 1.
                if (currentDate.before(minDate)) {
                    currentDate = minDate.clone() as Calendar
                    yearSpinnerStatus = 1
                } else if (currentDate.after(maxDate)) {
                    currentDate = maxDate.clone() as Calendar
                    yearSpinnerStatus = 2
                }
                // The month entries are rebuilt for the new currentDate before any selection is
                // made, so the indexes used below refer to the new list.
                monthList.clear()
                monthList.addAll(
                    CalendarUtils.getMonthRange(
                        minDate,
                        maxDate,
                        currentDate,
                        this@DatePickerActivity
                    )
                )
                calendar.setCurrentMonth(currentDate)
                when (yearSpinnerStatus) {
                    1 -> {
                        spMonth.setSelection(0)
                    }
                    2 -> {
                        spMonth.setSelection(monthList.lastIndex)
                    }
                    else -> {
                        val newText =
                            CalendarUtils.getMonthText(currentDate, this@DatePickerActivity)
                        spMonth.setSelection(monthList.indexOf(newText))
                    }
                }
                // monthList was changed in place, so without this call the spinner would keep
                // drawing the old entries.
                monthListAdapter.notifyDataSetChanged()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        calendar.setVisibleMonthRange(minDate, maxDate)
        calendar.setSelectableDateRange(minDate, maxDate)
        calendar.setCurrentMonth(currentDate)

        calendar.setSelectMode(LPICalendarStyleAttributes.DateSelectionMode.FREE_RANGE)
        // Type.RANGE lets the user pick a free start and end; any other type uses SINGLE mode, and
        // the last setSelectMode call decides the mode.
        calendar.setSelectMode(
            when (initInfo.type) {
                Type.RANGE -> {
                    LPICalendarStyleAttributes.DateSelectionMode.FREE_RANGE
                }
                else -> {
                    LPICalendarStyleAttributes.DateSelectionMode.SINGLE
                }
            }
        )


        calendar.setCalendarListener(object : LPICalendarListener {

            override fun onFirstDateSelected(startDate: Calendar) {

            }

            // Both dates are stored in seconds whatever the mode, and the bottom wrapper only
            // becomes visible once this callback has run.
            override fun onDateRangeSelected(startDate: Calendar, endDate: Calendar) {

                bottomWrapper.visibility = View.VISIBLE
                selectedStartDate = startDate.timeInMillis / 1000L
                selectedEndDate = endDate.timeInMillis / 1000L

                // RANGE fills both date columns and shows the arrow; other types centre and fill
                // only the start column.
                if (initInfo.type == Type.RANGE) {
                    tvEndDate.visibility = View.VISIBLE
                    tvEndDayOfWeek.visibility = View.VISIBLE
                    imgArrow.visibility = View.VISIBLE


                    tvStartDate.text = CalendarUtils.getDateText(
                        startDate,
                        getString(R.string.lp_datepicker_date_text_format),
                        this@DatePickerActivity
                    )
                    tvStartDayOfWeek.text =
                        CalendarUtils.getDayOfWeek(startDate, this@DatePickerActivity)
                    tvEndDate.text = CalendarUtils.getDateText(
                        endDate,
                        getString(R.string.lp_datepicker_date_text_format),
                        this@DatePickerActivity
                    )
                    tvEndDayOfWeek.text =
                        CalendarUtils.getDayOfWeek(endDate, this@DatePickerActivity)
                } else {
                    tvStartDate.gravity = Gravity.CENTER_HORIZONTAL
                    tvStartDayOfWeek.gravity = Gravity.CENTER_HORIZONTAL
                    tvStartDate.text = CalendarUtils.getDateText(
                        startDate,
                        getString(R.string.lp_datepicker_date_text_format),
                        this@DatePickerActivity
                    )
                    tvStartDayOfWeek.text =
                        CalendarUtils.getDayOfWeek(startDate, this@DatePickerActivity)
                }
            }

        })

        calendar.setOnPageChangeListener(object : LPICalendarPageChangedListener {
            override fun onCalendarChanged(calendar: Calendar) {
                // The year is compared before currentDate is overwritten, because the month list
                // is rebuilt only when the year changes. Here the parameter named calendar hides
                // the view of the same name.
                val shouldUpdateSpinner = calendar[Calendar.YEAR] != currentDate[Calendar.YEAR]
                currentDate = calendar.clone() as Calendar
                if (shouldUpdateSpinner) {
                    monthList.clear()
                    monthList.addAll(
                        CalendarUtils.getMonthRange(
                            minDate,
                            maxDate,
                            currentDate,
                            this@DatePickerActivity
                        )
                    )
                }
                // The month is looked up by its display text in the list, which may hold only some
                // months, not by month number.
                binding.spMonth.setSelection(
                    monthList.indexOf(
                        CalendarUtils.getMonthText(
                            currentDate, this@DatePickerActivity
                        )
                    )
                )
                monthListAdapter.notifyDataSetChanged()
                // The year spinner is re-pointed to the year of the page now shown, so paging
                // across a year boundary keeps it in step.
                spYear.setSelection(yearList.indexOf(currentDate[Calendar.YEAR]))
                yearListAdapter.notifyDataSetChanged()
            }

        })

        imgClose.setOnClickListener {
            closeDatePicker()
        }

        btnConfirm.setOnClickListener {
            // RESULT_OK is sent only when the calendar has both a start and an end. The launching
            // intent is reused as the result data, carrying the two second values. In every other
            // case the screen closes with RESULT_CANCELED.
            if (calendar.startDate != null && calendar.endDate != null) {
                intent.putExtra(RESULT_START_DATE_IN_SECONDS, selectedStartDate)
                intent.putExtra(RESULT_END_DATE_IN_SECONDS, selectedEndDate)
                setResult(RESULT_OK, intent)
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
        }
    }

    /**
     * Used by the close button and by both invalid-input paths in onCreate, so every early exit
     * reports a cancel.
     */
    private fun closeDatePicker() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
