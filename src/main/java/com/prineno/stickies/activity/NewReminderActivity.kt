/*
 * Lets the user choose a reminder date, time and enabled flag in a bottom sheet and returns them
 * to the calling activity. The activity reads "reminder" and "reminderenabled" from its intent
 * into a temporary Note, then hands that note and itself to ReminderDialog before showing it. The
 * sheet splits the reminder instant into day, month, year, hour and minute fields. The date and
 * time picker callbacks overwrite those fields, and updateDate and updateTime render them onto the
 * buttons. saveReminder rebuilds the instant from the fields and returns it with RESULT_OK.
 * Discard, cancel or any other dismissal only finishes the activity.
 */
package com.prineno.stickies.activity

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import com.prineno.stickies.Note
import com.prineno.stickies.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar

class NewReminderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet restored after a rotation lacks its activity and note: a new one takes its place.
        supportFragmentManager.findFragmentByTag("TAG")?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        showReminderOptions()
    }

    fun showReminderOptions() {
        val note = Note()
        // With no extras at all, the note keeps the values Note() starts with; onCreateView
        // replaces the time with now plus ten minutes only if it is -1.
        if (intent.extras != null) {
            note.mReminderTime = intent.extras!!.getLong("reminder", -1L)
            if (note.mReminderTime == -1L)
                // A missing or -1 reminder defaults to 1000 * 60 * 10 = 600000 ms, ten minutes
                // from now.
                note.mReminderTime = System.currentTimeMillis() + 1000 * 60 * 10
            note.mReminderEnabled = intent.getIntExtra("reminderenabled", 0)
        }


        val bottomSheetFragment = ReminderDialog()
        bottomSheetFragment.mActivity = this
        bottomSheetFragment.mNoteTemp = note
        bottomSheetFragment.show(supportFragmentManager, "TAG")
    }

    class ReminderDialog : BottomSheetDialogFragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            mHour = hourOfDay
            mMinute = minute
            updateTime()
            // the time-passed mark follows the time too
            updateDate()
        }

        override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            mYear = year
            mMonth = monthOfYear
            mDay = dayOfMonth
            updateDate()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

            // Calendar.MONTH is zero-based, matching the monthOfYear that DatePickerDialog
            // reports, so the fields pass between the two unchanged.
            val c = Calendar.getInstance()
            if (mNoteTemp.mReminderTime == -1L)
                c.timeInMillis = System.currentTimeMillis() + 1000 * 60 * 10
            else
                c.timeInMillis = mNoteTemp.mReminderTime
            mDay = c.get(Calendar.DAY_OF_MONTH)
            mMonth = c.get(Calendar.MONTH)
            mYear = c.get(Calendar.YEAR)
            mHour = c.get(Calendar.HOUR_OF_DAY)
            mMinute = c.get(Calendar.MINUTE)

            // The date and time given to the constructors are overwritten at once by updateDate
            // and updateTime; each picker is built once per view and reused on every button press.
            mDatePickerDialog = DatePickerDialog(mActivity, R.style.DateTimePickerTheme, this, 2012, 1, 1)
            mDatePickerDialog.updateDate(mYear, mMonth, mDay)
            // false selects 12-hour mode, matching the "h:mm a" label.
            mTimePickerDialog = TimePickerDialog(mActivity, R.style.DateTimePickerTheme, this, 1, 1, false)
            mTimePickerDialog.updateTime(mHour, mMinute)

            val view = inflater.inflate(R.layout.bottom_reminder, container, false)

            view.findViewById<Button>(R.id.time_picker).setOnClickListener {
                mTimePickerDialog.show()
            }
            view.findViewById<Button>(R.id.date_picker).setOnClickListener {
                mDatePickerDialog.show()
            }
            view.findViewById<ImageView>(R.id.discard).setOnClickListener {
                dialog?.dismiss()
            }
            view.findViewById<ImageView>(R.id.save).setOnClickListener {
                saveReminder()
            }
            // Only an enabled value of exactly 1 checks the switch; null or any other value leaves
            // the layout's default state.
            if (mNoteTemp.mReminderEnabled != null && mNoteTemp.mReminderEnabled == 1) {
                val s = view.findViewById<Switch>(R.id.enabled)
                s.isChecked = true
            }
            // mRoot must be set before updateTime and updateDate, which find their views through
            // it.
            mRoot = view
            updateTime()
            updateDate()

            return view
        }

        lateinit var mActivity: NewReminderActivity
        lateinit var mDatePickerDialog: DatePickerDialog
        lateinit var mTimePickerDialog: TimePickerDialog
        lateinit var mRoot: View
        private var mDay: Int = 0
        private var mMonth: Int = 0
        private var mYear: Int = 0
        private var mHour: Int = 0
        lateinit var mNoteTemp: Note
        private var mMinute: Int = 0

        /**
         * Cancelling or discarding finishes with no result set, so the caller receives
         * RESULT_CANCELED.
         */
        override fun onCancel(dialog: DialogInterface) {
            mActivity.finish()
            super.onCancel(dialog)
        }

        override fun onDismiss(dialog: DialogInterface) {
            mActivity.finish()
            super.onDismiss(dialog)
        }

        /**
         * Gives the bottom sheet's dialog window a transparent background.
         */
        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
            dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        }


        fun saveReminder() {
            val c = Calendar.getInstance()
            // This Calendar.set overload leaves seconds and milliseconds at the current instant's
            // values; seconds are zeroed next, but milliseconds are not. Picking 9:05 therefore
            // stores 9:05:00 plus the current milliseconds.
            c.set(mYear, mMonth, mDay, mHour, mMinute)
            c.set(Calendar.SECOND, 0)
            mNoteTemp.mReminderTime = c.timeInMillis
            val s = mRoot.findViewById<Switch>(R.id.enabled)
            if (s.isChecked)
                mNoteTemp.mReminderEnabled = 1
            else
                mNoteTemp.mReminderEnabled = 0
            val i = Intent()
            i.putExtra("reminder", c.timeInMillis)
            // mReminderEnabled was assigned just above, so the non-null assertion holds here.
            i.putExtra("reminderenabled", mNoteTemp.mReminderEnabled!!)
            mActivity.setResult(RESULT_OK, i)
            mActivity.finish()
        }


        /**
         * The date label is "MMM dd" in the default locale followed by the year, for example "Mar
         * 05" and then the year. INVISIBLE hides the passed mark but keeps its layout space.
         */
        private fun updateDate() {
            val c = Calendar.getInstance()
            c.set(mYear, mMonth, mDay, mHour, mMinute)
            val t = c.time
            val date = SimpleDateFormat("MMM dd").format(t)

            val dp = mRoot.findViewById<Button>(R.id.date_picker)
            dp.text = "$date $mYear"
            if (isDatePassed())
                mRoot.findViewById<TextView>(R.id.time_passed).visibility = View.VISIBLE
            else
                mRoot.findViewById<TextView>(R.id.time_passed).visibility = View.INVISIBLE
        }


        private fun updateTime() {
            val c = Calendar.getInstance()
            c.set(mYear, mMonth, mDay, mHour, mMinute)
            val t = c.time
            // A time of 14:30 renders as "2:30 PM".
            val time = SimpleDateFormat("h:mm a").format(t)

            val dp = mRoot.findViewById<Button>(R.id.time_picker)
            dp.text = time
        }

        /**
         * Seconds and milliseconds come from getInstance, which runs before currentTimeMillis, so
         * choosing the current minute normally counts as passed.
         */
        private fun isDatePassed(): Boolean {
            val c = Calendar.getInstance()
            c.set(mYear, mMonth, mDay, mHour, mMinute)
            return c.timeInMillis < System.currentTimeMillis()
        }
    }
}
