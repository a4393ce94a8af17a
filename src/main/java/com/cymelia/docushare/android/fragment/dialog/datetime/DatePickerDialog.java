/*
 * An alert dialog built on a custom layout that lets the user choose a date and reports the
 * choice, or a cancel, to a DatePickerDialogListener. The constructor inflates the shared dialog
 * frame, wires the two buttons, inserts the date picker into the content wrapper and registers
 * itself as the picker's change listener. Each change re-runs updateTitle, which shows either the
 * chosen date or a fixed heading, depending on whether the calendar view is visible. The callback
 * is cleared after the first notification, so at most one of onDateSet or onCancel reaches it.
 */
package com.cymelia.docushare.android.fragment.dialog.datetime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerDialog extends AlertDialog implements DatePicker.OnDateChangedListener {

    private static final String LOG_TAG = DatePickerDialog.class.getCanonicalName();

    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    private TextView titleView;
    private Button cancelBtn;
    private Button setDateBtn;

    /**
     * Set to null once either callback has fired, which keeps repeated taps, or a cancel after a
     * set, from notifying twice.
     */
    private DatePickerDialogListener mCallBack;
    private final DatePicker mDatePicker;
    /**
     * Reused scratch calendar for formatting the title; each call overwrites only its year, month
     * and day fields.
     */
    private final Calendar mCalendar;

    /**
     * Starts true so that the first pass in calendar-view mode writes the fixed heading; see
     * updateTitle.
     */
    private boolean mTitleNeedsUpdate = true;

    public DatePickerDialog(Context context, DatePickerDialogListener callBack,
                            int year, int monthOfYear, int dayOfMonth, boolean datePickerShown) {
        this(context, 0, callBack, year, monthOfYear, dayOfMonth, datePickerShown);
    }

    public DatePickerDialog(Context context, int theme, DatePickerDialogListener callBack,
                            int year, int monthOfYear, int dayOfMonth, boolean calendarViewShown) {
        super(context, theme);

        mCallBack = callBack;
        mCalendar = Calendar.getInstance();

        // init layout

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.dialog, null);
        titleView = (TextView) v.findViewById(R.id.title);
        // The context must be an Activity; otherwise this cast throws ClassCastException.
        titleView.setTypeface(DocuShareApp.get((Activity) context).typefaceRobotoThin);

        cancelBtn = (Button) v.findViewById(R.id.btn_negative);
        cancelBtn.setBackgroundColor(Color.parseColor("#BCC2CB"));
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                DatePickerDialog.this.cancel();
            }
        });

        setDateBtn = (Button) v.findViewById(R.id.btn_positive);
        setDateBtn.setBackgroundColor(Color.parseColor("#3B93EC"));
        setDateBtn.setText(R.string.date_time_set);
        setDateBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                DatePickerDialog.this.tryNotifyDateSet();
            }
        });

        // inflate datePicker in the content Wrapper
        inflater.inflate(R.layout.dialog_date_picker, (ViewGroup) v.findViewById(R.id.content_wrapper), true);

        setView(v);

        mDatePicker = (DatePicker) v.findViewById(R.id.date_picker);

        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
        mDatePicker.setCalendarViewShown(calendarViewShown);

        // This call must follow the picker lookup and setCalendarViewShown, because updateTitle
        // reads the picker's calendar-view state.
        updateTitle(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void setTitle(int titleId) {
        // Writes into the custom title view rather than the platform title, so calling either
        // setTitle before titleView is assigned would throw NullPointerException.
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void cancel() {
        // Notifies and clears the callback before the platform cancel, so the cancel button, a
        // back press and an outside touch each report onCancel at most once.
        if (mCallBack != null) {
            mCallBack.onCancel();
            mCallBack = null;
        }
        super.cancel();
    }

    public void onDateChanged(DatePicker view, int year, int month,
                              int dayOfMonth) {
        // Re-running init moves the picker to the reported date and keeps this dialog registered
        // as its change listener.
        mDatePicker.init(year, month, dayOfMonth, this);
        updateTitle(year, month, dayOfMonth);
    }

    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    public void updateDate(int year, int month, int dayOfMonth) {
        mDatePicker.updateDate(year, month, dayOfMonth);
    }

    private void tryNotifyDateSet() {
        if (mCallBack != null) {
            // Clearing focus lets the picker take in a value still being typed before its fields
            // are read.
            mDatePicker.clearFocus();
            mCallBack.onDateSet(mDatePicker,
                    mDatePicker.getYear(),
                    mDatePicker.getMonth(),
                    mDatePicker.getDayOfMonth());
            // The callback is nulled before dismiss, so the cancel path cannot notify afterwards
            // as well.
            mCallBack = null;
        }
        dismiss();
    }

    private void updateTitle(int year, int month, int day) {
        // Without the calendar view, the title spells out the picked date with weekday and year,
        // month and weekday abbreviated, in the locale's format. The flag is re-armed for a later
        // switch to calendar view.
        if (!mDatePicker.getCalendarViewShown()) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);
            String title = DateUtils.formatDateTime(getContext(),
                    mCalendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_ABBREV_MONTH
                            | DateUtils.FORMAT_ABBREV_WEEKDAY);
            setTitle(title);
            mTitleNeedsUpdate = true;
        } else {
            // In calendar-view mode the fixed heading is set once; the flag then stays false, so
            // later date changes leave the title alone.
            if (mTitleNeedsUpdate) {
                mTitleNeedsUpdate = false;
                setTitle(R.string.date_picker_dialog_title);
            }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Adds the picker's year, zero-based month and day to the platform state;
        // onRestoreInstanceState reads them back through init.
        Bundle state = super.onSaveInstanceState();
        state.putInt(YEAR, mDatePicker.getYear());
        state.putInt(MONTH, mDatePicker.getMonth());
        state.putInt(DAY, mDatePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year = savedInstanceState.getInt(YEAR);
        int month = savedInstanceState.getInt(MONTH);
        int day = savedInstanceState.getInt(DAY);
        mDatePicker.init(year, month, day, this);
    }

    /**
     * Builds midnight of the picked day in the default time zone; PickDateDialogFragment stores it
     * so the choice survives recreation.
     */
    public GregorianCalendar getCurrentDate() {
        int year = mDatePicker.getYear();
        int month = mDatePicker.getMonth();
        int day = mDatePicker.getDayOfMonth();

        GregorianCalendar calendar = new GregorianCalendar(year, month, day);

        return calendar;
    }

    private void log(String msg) {
        Log.d(LOG_TAG, msg);
    }

    /**
     * The callback used to indicate the user is done filling in
     * the date.
     */
    public interface DatePickerDialogListener {

        /**
         * @param view        The view associated with this listener.
         * @param year        The year that was set.
         * @param monthOfYear The month that was set (0-11) for
         *                    compatibility
         *                    with {@link Calendar}.
         * @param dayOfMonth  The day of the month that was set.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);

        /**
         * Called when the dialog is cancelled, at most once and never after onDateSet.
         */
        void onCancel();

    }

}
