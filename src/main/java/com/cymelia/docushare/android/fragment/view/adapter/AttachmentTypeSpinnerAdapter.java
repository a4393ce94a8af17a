/*
 * Spinner adapter that lists every AttachmentType value. For both the closed view and the
 * drop-down rows, it replaces the default toString text with the string resource that each value
 * names, shown in the medium text appearance.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymelia.docushare.android.fragment.dialog.DSEmailDialogFragment.AttachmentType;

/**
 * An {@link ArrayAdapter} used to provide view for the {@link AttachmentType} enum values.
 */
public class AttachmentTypeSpinnerAdapter extends ArrayAdapter<AttachmentType> {

    public AttachmentTypeSpinnerAdapter(final Context context) {
        super(context, android.R.layout.simple_spinner_item, AttachmentType.values());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        updateTextView(position, view);
        return view;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        final View view = super.getDropDownView(position, convertView, parent);
        updateTextView(position, view);
        return view;
    }

    /**
     * The platform spinner layouts are single TextViews, which the cast relies on. The text is set
     * from a string resource id, not from the enum's toString.
     */
    private void updateTextView(final int position, final View view) {
        final TextView textView = (TextView) view;
        textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        final AttachmentType attachmentTypeValue = getItem(position);
        textView.setText(attachmentTypeValue.nameResIs);
    }
}
