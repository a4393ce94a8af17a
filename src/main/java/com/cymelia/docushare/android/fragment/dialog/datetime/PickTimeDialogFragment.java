/*
 * Shows TimePickerDialog for one property and relays the chosen time, or a cancel, to the parent
 * fragment as a PickTimeDialogFragmentListener. The arguments set by create carry the title,
 * starting time and property id, and onCreateDialog reads them. onAttach and onDetach bound the
 * period during which the listener is set. The picked hour and minute come back as a calendar on
 * the current date, with seconds and milliseconds cleared.
 */
package com.cymelia.docushare.android.fragment.dialog.datetime;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import com.cymelia.docushare.android.helpers.Fragments;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PickTimeDialogFragment extends DialogFragment {

    public static final String TAG = PickTimeDialogFragment.class.getSimpleName();
    private static final String KEY_TITLE = "title";
    private static final String KEY_INITIAL_VALUE = "initial_value";
    private static final String KEY_PROPERTY_ID = "property_id";

    private PickTimeDialogFragmentListener listener;
    private TimePickerDialog.TimePickerDialogListener timePickerListener = new TimePickerDialog.TimePickerDialogListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (listener != null) {
                // Starts from now, so the date part is the day the user confirms; picking 14:05
                // yields today at 14:05:00.000 in the default zone.
                GregorianCalendar cal = new GregorianCalendar();
                cal.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
                cal.set(GregorianCalendar.MINUTE, minute);
                cal.set(GregorianCalendar.SECOND, 0);
                cal.set(GregorianCalendar.MILLISECOND, 0);
                listener.onTimeSet(cal, getArguments().getString(KEY_PROPERTY_ID));
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onTimeSetCancel(getArguments().getString(KEY_PROPERTY_ID));
            }
        }

    };

    public static PickTimeDialogFragment create(String title, GregorianCalendar initialValue, String propertyId) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putSerializable(KEY_INITIAL_VALUE, initialValue);
        args.putString(KEY_PROPERTY_ID, propertyId);
        PickTimeDialogFragment f = Fragments.setArguments(new PickTimeDialogFragment(), args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(KEY_TITLE);
        GregorianCalendar initialValue = (GregorianCalendar) args.getSerializable(KEY_INITIAL_VALUE);

        GregorianCalendar calendar;

        if (initialValue == null) {
            calendar = new GregorianCalendar();
        } else {
            calendar = (GregorianCalendar) initialValue.clone();
            // Only hour and minute are taken, read in the default zone after cloning, so the
            // argument's calendar stays as it was.
            calendar.setTimeZone(TimeZone.getDefault());
        }

        int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        int minute = calendar.get(GregorianCalendar.MINUTE);

        // The 12- or 24-hour display follows the device's time format setting.
        TimePickerDialog dlg = new TimePickerDialog(getActivity(), timePickerListener, hour, minute, DateFormat.is24HourFormat(getActivity()));

        if (title != null) {
            dlg.setTitle(title);
        }

        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);

        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        TimePickerDialog dlg = (TimePickerDialog) getDialog();

        if (dlg != null) {
            Bundle args = getArguments();
            // Saves the on-screen time into the arguments so a recreated dialog reopens at the
            // user's current choice; the stored calendar carries the date of the save.
            args.putSerializable(KEY_INITIAL_VALUE, dlg.getCurrentTime());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(TAG, "onAttach");

        Fragment parent = getParentFragment();

        try {
            // A missing parent gives a null listener without an exception, and results are then
            // ignored.
            listener = (PickTimeDialogFragmentListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent fragment " + parent.getClass() + " must implement " + PickTimeDialogFragmentListener.class);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach reach no stale parent.
        listener = null;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Dropping the dismiss message before super.onDestroyView keeps the dialog taken down
            // here from sending one.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public interface PickTimeDialogFragmentListener {

        void onTimeSet(GregorianCalendar calendar, String propertyId);

        void onTimeSetCancel(String propertyId);

    }

}
