/*
 * Generic spinner adapter over CMIS Choice objects. For both the closed view and the drop-down
 * rows, it shows each choice's display name in the medium text appearance instead of the default
 * toString text.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.Choice;

/**
 * A generic Spinner {@link ArrayAdapter} used to provide views for {@link Choice} objects.
 */
public class ChoiceSpinnerAdapter<T> extends ArrayAdapter<Choice<T>> {

    public ChoiceSpinnerAdapter(final Context context, final List<Choice<T>> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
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
     * The platform spinner layouts are single TextViews, which the cast relies on.
     */
    private void updateTextView(final int position, final View view) {
        final TextView textView = (TextView) view;
        textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        Choice<T> choiceValue = getItem(position);
        textView.setText(choiceValue.getDisplayName());
    }
}
