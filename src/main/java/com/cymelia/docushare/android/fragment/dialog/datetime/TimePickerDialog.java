/*
 * An alert dialog on a custom layout that lets the user pick an hour and minute and reports the
 * result, or a cancel, to a TimePickerDialogListener. The constructor inflates the shared dialog
 * frame, sets a fixed title, wires the cancel and set buttons, and places the time picker in the
 * content wrapper. Both notification paths clear the callback after use, so the listener hears at
 * most one of onTimeSet or onCancel. Saved state keeps the hour, the minute and the 12/24-hour
 * mode across recreation.
 */
package com.cymelia.docushare.android.fragment.dialog.datetime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

import java.util.GregorianCalendar;

public class TimePickerDialog extends AlertDialog implements TimePicker.OnTimeChangedListener {

    private static final String TAG = TimePickerDialog.class.getCanonicalName();


    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String IS_24_HOUR = "is24hour";

    /**
     * Null after the first notification; both cancel and tryNotifyTimeSet check it.
     */
    private TimePickerDialogListener mCallback;
    private final TimePicker mTimePicker;

    private boolean mIs24HourView;

    private TextView titleView;
    private Button cancelBtn;
    private Button setDateBtn;

    public TimePickerDialog(Context context, TimePickerDialogListener callBack,
                            int hourOfDay, int minute, boolean is24HourView) {
        this(context, 0, callBack, hourOfDay, minute, is24HourView);
    }

    public TimePickerDialog(Context context, int theme, TimePickerDialogListener callBack,
                            int hourOfDay, int minute, boolean is24HourView) {
        super(context, theme);
        mCallback = callBack;
        mIs24HourView = is24HourView;

        // init layout

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.dialog, null);
        titleView = (TextView) v.findViewById(R.id.title);
        // The context must be an Activity; otherwise this cast throws ClassCastException.
        titleView.setTypeface(DocuShareApp.get((Activity) context).typefaceRobotoThin);
        // This must come after titleView is assigned, because the overridden setTitle writes into
        // it.
        setTitle(R.string.time_picker_dialog_title);

        cancelBtn = (Button) v.findViewById(R.id.btn_negative);
        cancelBtn.setBackgroundColor(Color.parseColor("#BCC2CB"));
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                TimePickerDialog.this.cancel();
            }
        });

        setDateBtn = (Button) v.findViewById(R.id.btn_positive);
        setDateBtn.setBackgroundColor(Color.parseColor("#3B93EC"));
        setDateBtn.setText(R.string.date_time_set);
        setDateBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                TimePickerDialog.this.tryNotifyTimeSet();
            }
        });

        // inflate timePicker in the content Wrapper
        inflater.inflate(R.layout.dialog_time_picker, (ViewGroup) v.findViewById(R.id.content_wrapper), true);

        setView(v);

        mTimePicker = (TimePicker) v.findViewById(R.id.time_picker);
        // The mode is applied before the hour and minute, the same order onRestoreInstanceState
        // uses.
        mTimePicker.setIs24HourView(mIs24HourView);
        // hourOfDay is 0-23 whatever the display mode.
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void onTimeChanged(TimePicker view, int hour, int min) {

    }

    /**
     * Only moves the picker; the listener is told nothing until the set button is pressed.
     */
    public void updateTime(int hourOfDay, int minuteOfHour) {
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minuteOfHour);
    }

    @Override
    public void cancel() {
        // Reports onCancel once and clears the callback before the platform cancel, so the cancel
        // button, a back press and an outside touch all end here.
        if (mCallback != null) {
            mCallback.onCancel();
            mCallback = null;
        }

        super.cancel();
    }


    public TimePicker getTimePicker() {
        return mTimePicker;
    }

    private void tryNotifyTimeSet() {
        if (mCallback != null) {
            // Clearing focus lets the picker take in a value still being typed before hour and
            // minute are read.
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker,
                    mTimePicker.getCurrentHour(),
                    mTimePicker.getCurrentMinute());
            // Nulling the callback before dismiss keeps a later cancel from notifying as well.
            mCallback = null;
        }
        dismiss();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Hour, minute and mode go on top of the platform state; onRestoreInstanceState applies
        // the mode first, then the time.
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
    }

    /**
     * Returns today's date in the default zone with the picker's hour and minute and with seconds
     * and milliseconds zeroed; 9:30 gives today at 09:30:00.000.
     */
    public GregorianCalendar getCurrentTime() {
        GregorianCalendar calendar = new GregorianCalendar();

        calendar.set(GregorianCalendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
        calendar.set(GregorianCalendar.MINUTE, mTimePicker.getCurrentMinute());
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);

        return calendar;
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the 'Set' button).
     */
    public interface TimePickerDialogListener {

        /**
         * @param view      The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute    The minute that was set.
         */
        void onTimeSet(TimePicker view, int hourOfDay, int minute);

        /**
         * Called at most once, and never after onTimeSet.
         */
        void onCancel();
    }

}
