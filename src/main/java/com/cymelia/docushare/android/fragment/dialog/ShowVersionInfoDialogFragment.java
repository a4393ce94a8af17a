/*
 * Shows a read-only dialog that lists a CMIS document version's properties in two table sections,
 * each placed under its own header row. createAndShow puts the document into the fragment
 * arguments, and onCreate reads it back together with the saved "other properties shown" flag.
 * onViewCreated inserts one row per matching property below each header, and keeps the second
 * section hidden until the show-all button reveals it. The flag is written in onSaveInstanceState
 * so an expanded dialog stays expanded when it is recreated.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.DateTimeHelper;
import com.cymelia.docushare.android.helpers.Fragments;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class ShowVersionInfoDialogFragment extends WideDialogFragment {

    private static final String TAG = "ShowVersionInfoDialogFragment";

    /**
     * Argument key under which createAndShow stores the document and onCreate reads it back.
     */
    private static final String KEY_VERSION = ShowVersionInfoDialogFragment.class.getSimpleName() + ".version";

    /**
     * Saved-state key for otherPropertiesShown.
     */
    private static final String KEY_OTHER_PROPERTIES_SHOWN = ShowVersionInfoDialogFragment.class.getSimpleName()
            + ".other_properties_shown";

    /**
     * Ids for the section that is always visible; the filter keeps the iteration order of
     * version.getProperties(), not the order of this list.
     */
    private static final ArrayList<String> GENERAL_PROPERTIES_IDS = Lists
            .newArrayList(PropertyIds.NAME, PropertyIds.LAST_MODIFICATION_DATE,
                    PropertyIds.VERSION_LABEL, PropertyIds.CREATION_DATE);

    /**
     * Ids for the section that starts hidden and is shown only after the show-all button is
     * tapped.
     */
    private static final ArrayList<String> OTHER_PROPERTIES_IDS = Lists
            .newArrayList(PropertyIds.CONTENT_STREAM_FILE_NAME, PropertyIds.OBJECT_ID,
                    PropertyIds.CONTENT_STREAM_LENGTH, PropertyIds.BASE_TYPE_ID,
                    PropertyIds.CONTENT_STREAM_MIME_TYPE, PropertyIds.CREATION_DATE,
                    PropertyIds.IS_LATEST_VERSION);

    /**
     * Keeps a property only when its id is in GENERAL_PROPERTIES_IDS; the match is an exact string
     * comparison.
     */
    private static final Predicate<Property<?>> GENERAL_PROPERTIES_PREDICATE = new Predicate<Property<?>>() {
        @Override
        public boolean apply(Property<?> property) {
            return GENERAL_PROPERTIES_IDS.contains(property.getId());
        }
    };

    /**
     * Keeps a property only when its id is in OTHER_PROPERTIES_IDS.
     */
    private static final Predicate<Property<?>> OTHER_PROPERTIES_PREDICATE = new Predicate<Property<?>>() {
        @Override
        public boolean apply(Property<?> property) {
            return OTHER_PROPERTIES_IDS.contains(property.getId());
        }
    };

    /**
     * Activity inflater, used for the dialog shell in onCreateView and for every property row in
     * onViewCreated.
     */
    private LayoutInflater layoutInflater;

    private Document version;

    /**
     * Starts false, becomes true on the show-all click, and survives recreation through
     * onSaveInstanceState and onCreate.
     */
    private boolean otherPropertiesShown;

    public static void createAndShow(FragmentManager fm, Document version) {
        Bundle args = new Bundle();
        // The Document must also implement Serializable, or this cast throws ClassCastException
        // before anything is shown.
        args.putSerializable(KEY_VERSION, (Serializable) version);
        Fragments.show(fm, new ShowVersionInfoDialogFragment(), TAG, args);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle args = getArguments();
        // Expects arguments carrying KEY_VERSION, as createAndShow sets them.
        version = (Document) args.getSerializable(KEY_VERSION);

        layoutInflater = getActivity().getLayoutInflater();

        // state is null on first creation, so the flag keeps its default of false and the second
        // section starts hidden.
        if (state != null) {
            otherPropertiesShown = state.getBoolean(KEY_OTHER_PROPERTIES_SHOWN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View content = layoutInflater.inflate(R.layout.dialog, container, false);
        // Places the version-info layout inside content_wrapper of the shared dialog shell.
        layoutInflater.inflate(R.layout.dialog_content_show_version_info,
                (ViewGroup) content.findViewById(R.id.content_wrapper), true);
        return content;
    }

    @Override
    public void onViewCreated(View content, Bundle state) {
        TextView title = (TextView) content.findViewById(R.id.title);
        title.setText(version.getName());
        title.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        final TableLayout table = (TableLayout) content.findViewById(R.id.table);

        TableRow generalPropertiesHeader = (TableRow) table
                .findViewById(R.id.general_properties_header);

        Collection<Property<?>> properties = Collections2.filter(version.getProperties(),
                GENERAL_PROPERTIES_PREDICATE);

        // Rows go right after the header: i starts at the header's index and is pre-incremented,
        // so with the header at index 0 the rows land at 1, 2, 3 in turn.
        int startIndex = findIndexOfRow(table, generalPropertiesHeader);

        int i = startIndex;
        for (Property<?> property : properties) {
            TableRow row = (TableRow) layoutInflater.inflate(R.layout.property_row_readonly, null);
            TextView label = (TextView) row.findViewById(R.id.label);
            // Every row reuses the ids label and value, so view-state saving is turned off;
            // otherwise restored text keyed by those shared ids could overwrite the texts set
            // here.
            label.setSaveEnabled(false);
            label.setText(property.getDisplayName());
            TextView value = (TextView) row.findViewById(R.id.value);
            value.setSaveEnabled(false);
            value.setText(mapPropertyValueToString(property.getType(), property.getValue()));
            table.addView(row, ++i);
        }

        TableRow otherPropertiesHeader = (TableRow) table
                .findViewById(R.id.other_properties_header);

        // One visibility value is applied to the header and to each row of the second section, so
        // they always appear or hide together.
        final int visibility = otherPropertiesShown ? View.VISIBLE : View.GONE;
        otherPropertiesHeader.setVisibility(visibility);

        Collection<Property<?>> otherProperties = Collections2.filter(version.getProperties(),
                OTHER_PROPERTIES_PREDICATE);
        // Looked up only after the first section's rows are inserted, because those inserts shift
        // this header's index down.
        int j = findIndexOfRow(table, otherPropertiesHeader);
        for (Property<?> property : otherProperties) {
            TableRow row = (TableRow) layoutInflater.inflate(R.layout.property_row_readonly, null);
            row.setVisibility(visibility);
            TextView label = (TextView) row.findViewById(R.id.label);
            label.setSaveEnabled(false);
            label.setText(property.getDisplayName());
            TextView value = (TextView) row.findViewById(R.id.value);
            value.setSaveEnabled(false);
            value.setText(mapPropertyValueToString(property.getType(), property.getValue()));
            table.addView(row, ++j);
        }

        final Button showAllPropertiesBtn = (Button) content
                .findViewById(R.id.btn_show_all_properties);
        // After a restore with the flag set, the button stays hidden because everything is already
        // visible.
        if (otherPropertiesShown) {
            showAllPropertiesBtn.setVisibility(View.GONE);
        }
        showAllPropertiesBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                otherPropertiesShown = true;
                v.setVisibility(View.GONE);
                TableRow otherPropertiesHeader = (TableRow) table
                        .findViewById(R.id.other_properties_header);
                // Every child from this header to the end of the table is made visible, so this
                // relies on the second section being the last part of the table.
                int startIndex = findIndexOfRow(table, otherPropertiesHeader);
                for (int i = startIndex, n = table.getChildCount(); i < n; i++) {
                    table.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        });

        Button positiveBtn = (Button) content.findViewById(R.id.btn_positive);
        positiveBtn.setText(R.string.ok);
        positiveBtn.setBackgroundColor(Color.parseColor("#3B93EC"));
        positiveBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog closes it.
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putBoolean(KEY_OTHER_PROPERTIES_SHOWN, otherPropertiesShown);
    }

    /**
     * Converts a single property value to display text by its CMIS type: null gives "", the four
     * text-like types use String.valueOf, numbers and booleans use toString, and DATETIME is
     * formatted by DateTimeHelper. Any other type throws IllegalArgumentException.
     */
    private String mapPropertyValueToString(PropertyType propertyType, Object value) {
        if (value == null) {
            return "";
        }

        switch (propertyType) {
        case STRING:
        case HTML:
        case ID:
        case URI:
            return String.valueOf(value);
        case BOOLEAN:
            return ((Boolean) value).toString();
        case INTEGER:
            return ((BigInteger) value).toString();
        case DECIMAL:
            return ((BigDecimal) value).toString();
        case DATETIME:
            // DATETIME values are cast to GregorianCalendar before formatting.
            return DateTimeHelper.formatDateTime(getActivity(), (GregorianCalendar) value);
        default:
            throw new IllegalArgumentException("unexpected property type " + propertyType);
        }
    }

    /**
     * Linear search by reference among the table's direct children; it returns -1 when row is not
     * one of them, and the insert loops would then start at index 0.
     */
    private int findIndexOfRow(TableLayout imagesTable, TableRow row) {
        for (int i = 0, n = imagesTable.getChildCount(); i < n; i++) {
            if (imagesTable.getChildAt(i) == row) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDestroyView() {
        // getDialog() is null when the fragment is not shown as a dialog, so the dismiss message
        // is cleared only when a dialog exists, and before the base class tears down the view.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

}
