/*
 * A DialogFragment that shows DatePickerDialog for one property and relays the outcome to its
 * parent fragment. create packs the title, initial date and property id into the arguments, and
 * onCreateDialog builds the dialog from them. onAttach takes the parent as listener and onDetach
 * drops it. The inner listener turns the picked fields into a GregorianCalendar and hands it back
 * with the property id, which tells the parent which field the result belongs to.
 */
package com.cymelia.docushare.android.fragment.dialog.datetime;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.DatePicker;

import com.cymelia.docushare.android.helpers.Fragments;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PickDateDialogFragment extends DialogFragment {

    public static final String TAG = PickDateDialogFragment.class.getSimpleName();
    private static final String KEY_TITLE = "title";
    private static final String KEY_INITIAL_VALUE = "initial_value";
    private static final String KEY_PROPERTY_ID = "property_id";

    private PickDateDialogFragmentListener listener;
    /**
     * The callbacks check listener for null because it is set only between onAttach and onDetach,
     * and it stays null when there is no parent fragment.
     */
    private DatePickerDialog.DatePickerDialogListener datePickerDialogListener = new DatePickerDialog.DatePickerDialogListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (listener != null) {
                // Builds midnight of the chosen day in the default time zone; the month is
                // zero-based, as the picker reports it.
                GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                listener.onDateSet(cal, getArguments().getString(KEY_PROPERTY_ID));
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onDateSetCancel(getArguments().getString(KEY_PROPERTY_ID));
            }
        }

    };

    public static PickDateDialogFragment create(String title, GregorianCalendar initialValue, String propertyId) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putSerializable(KEY_INITIAL_VALUE, initialValue);
        args.putString(KEY_PROPERTY_ID, propertyId);
        PickDateDialogFragment f = Fragments.setArguments(new PickDateDialogFragment(), args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        String title = args.getString(KEY_TITLE);

        GregorianCalendar initialValue = (GregorianCalendar) args.getSerializable(KEY_INITIAL_VALUE);

        GregorianCalendar calendar;

        if (initialValue == null) {
            calendar = new GregorianCalendar();
        } else {
            // Cloning leaves the argument's calendar untouched. Switching the clone to the default
            // zone makes the fields below read in local time, so an instant of 23:30 UTC read in a
            // UTC+2 zone yields the following day.
            calendar = (GregorianCalendar) initialValue.clone();
            calendar.setTimeZone(TimeZone.getDefault());
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        this.setCancelable(true);

        Configuration config = getResources().getConfiguration();
        // On large screens the calendar view is shown, which also makes the dialog keep a fixed
        // title instead of the formatted date.
        boolean isLargeScreen = config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);

        DatePickerDialog dlg = new DatePickerDialog(getActivity(), datePickerDialogListener, year, month, day, isLargeScreen);

        if (title != null) {
            dlg.setTitle(title);
        }

        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);

        return dlg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(TAG, "onAttach");

        Fragment parent = getParentFragment();

        try {
            // Casting null succeeds, so with no parent fragment the listener is simply null and
            // results are dropped; only a parent of the wrong type leads to the exception below.
            listener = (PickDateDialogFragmentListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent fragment " + parent.getClass() + " must implement " + PickDateDialogFragmentListener.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DatePickerDialog dlg = (DatePickerDialog) getDialog();

        if (dlg != null) {
            Bundle args = getArguments();
            // Writing the on-screen date back into the arguments makes a recreated dialog start
            // from the user's current choice instead of the original value.
            args.putSerializable(KEY_INITIAL_VALUE, dlg.getCurrentDate());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Dropping the dismiss message before super.onDestroyView means the dialog taken down
            // here sends no dismiss message.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public interface PickDateDialogFragmentListener {

        void onDateSet(GregorianCalendar calendar, String propertyId);

        void onDateSetCancel(String propertyId);

    }

}
