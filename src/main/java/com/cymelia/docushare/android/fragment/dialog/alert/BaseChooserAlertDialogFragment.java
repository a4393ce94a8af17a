/*
 * Turns the alert dialog into a single-choice list: subclasses supply the item labels and receive
 * the tapped position. The button bar is hidden and the items fill a ListView from the chooser
 * content layout. Because the class extends the outside-cancelable dialog, a tap outside closes it
 * without a selection.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cymelia.docushare.android.R;

public abstract class BaseChooserAlertDialogFragment extends CancelableOutsideAlertDialogFragment {
    protected abstract String[] getItems();
    protected abstract void onItemSelected(int index);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.buttons_bar).setVisibility(View.GONE);
        ListView list = (ListView)view.findViewById(android.R.id.list);
        list.setAdapter(
                new ArrayAdapter<String>(getActivity(), R.layout.dialog_content_chooser_item, R.id.text, getItems()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Dismisses before dispatching, so any dialog the handler opens comes after this
                // one is closing. The position equals the item's index in getItems.
                dismiss();
                onItemSelected(position);
            }
        });
        return view;
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.dialog_content_chooser;
    }
}
