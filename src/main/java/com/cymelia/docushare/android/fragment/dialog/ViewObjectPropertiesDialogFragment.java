/*
 * Shows a CMIS object's properties in a read-only dialog, with an Edit button for objects that
 * allow updates. create snapshots the object's id, name, type and converted property values into
 * the fragment arguments, with type and values as byte arrays. It also hands the live type and
 * values to the instance so the first display skips deserializing. After the fragment is recreated
 * those cached fields are null, and the getters rebuild them from the arguments. onViewCreated
 * seeds the input state, builds read-only rows through the base class, and restoreUserInput writes
 * each stored value into its row. The Edit button passes the same serialized arguments to the
 * parent fragment's listener.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.property.DefinedProperty;
import com.cymelia.docushare.android.helpers.Bundles;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.DateTimeHelper;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Serializables;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

public class ViewObjectPropertiesDialogFragment extends BasePropertiesDialogFragment {

    // fragment argument keys
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_OBJECT_NAME = "objectName";
    private static final String KEY_OBJECT_TYPE = "objectType";
    private static final String KEY_OBJECT_PROPERTIES = "objectProperties";
    private static final String KEY_CAN_EDIT = "canUpdateProperties";

    private static final String TAG = ViewObjectPropertiesDialogFragment.class.getSimpleName();
    /**
     * Every updatability value, so the form lists all of the type's properties whether or not they
     * can be changed.
     */
    private static final EnumSet<Updatability> FILTER_ALL_UPDATABILITIES = EnumSet.allOf(Updatability.class);

    private ViewObjectPropertiesDialogListener listener;
    /**
     * These two fields are set only by create and are not kept across recreation; null means
     * "deserialize from arguments on next use".
     */
    private ObjectType cachedObjectType;
    private Bundle cachedObjectProperties;

    /**
     * Must be implemented by the parent fragment; it receives the serialized type and values
     * exactly as stored in the arguments.
     */
    public interface ViewObjectPropertiesDialogListener {
        void onEditObjectPropertiesButtonPressed(String objectId, String objectName, byte[] objectTypeBytes, byte[] objectPropertiesBytes, boolean showingAllProperties);
    }

    public static void createAndShow(FragmentManager fm, CmisObject cmisObject) {
        ViewObjectPropertiesDialogFragment fragment = create(cmisObject);
        fragment.show(fm, TAG);
    }

    /**
     * The converted value bundle is stored twice: serialized into the arguments so it survives
     * recreation, and cached as-is for the first display.
     */
    public static ViewObjectPropertiesDialogFragment create(CmisObject cmisObject) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_OBJECT_ID, cmisObject.getId());
        arguments.putString(KEY_OBJECT_NAME, cmisObject.getName());
        ObjectType objectType = cmisObject.getType();
        Bundle objectProperties = propertiesToUserInputBundle(cmisObject, new Bundle());
        arguments.putByteArray(KEY_OBJECT_TYPE, Serializables.serialize(objectType));
        arguments.putByteArray(KEY_OBJECT_PROPERTIES, Bundles.serialize(objectProperties));
        // The edit permission is captured once here, from the allowable actions at creation time,
        // and is not re-checked later.
        boolean canUpdateProperties = cmisObject.getAllowableActions().getAllowableActions().contains(Action.CAN_UPDATE_PROPERTIES);
        arguments.putBoolean(KEY_CAN_EDIT, canUpdateProperties);
        ViewObjectPropertiesDialogFragment fragment = new ViewObjectPropertiesDialogFragment();
        fragment.setCachedObjectType(objectType);
        fragment.setCachedObjectProperties(objectProperties);
        return Fragments.setArguments(fragment, arguments);
    }

    public void setCachedObjectType(ObjectType objectType) {
        this.cachedObjectType = objectType;
    }

    public void setCachedObjectProperties(Bundle objectProperties) {
        this.cachedObjectProperties = objectProperties;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener comes from the parent fragment, not the activity; a parent of the wrong
        // type fails here with a descriptive exception.
        Fragment fragment = getParentFragment();
        try {
            listener = (ViewObjectPropertiesDialogListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent fragment " + fragment.getClass() + " must implement "
                    + ViewObjectPropertiesDialogListener.class);
        }
    }

    @Override
    protected String getTitle() {
        return getObjectName();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TableLayout tableLayout = (TableLayout) view.findViewById(R.id.root);
        Button editButton = (Button) view.findViewById(R.id.btn_positive);
        editButton.setBackgroundColor(Color.parseColor("#3B93EC"));
        editButton.setText(R.string.view_object_properties_dialog_edit_btn_label);
        // Without CAN_UPDATE_PROPERTIES the button is removed from the layout, not just disabled.
        editButton.setVisibility(getCanUpdateProtperties() ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new ClickListener() {

            @Override
            protected void click(View view) {
                // The dialog is dismissed before the listener is called.
                dismiss();
                Bundle arguments = getArguments();
                listener.onEditObjectPropertiesButtonPressed(getObjectId(), getObjectName(), arguments.getByteArray(KEY_OBJECT_TYPE),
                        arguments.getByteArray(KEY_OBJECT_PROPERTIES), isShowingAllProperties());
            }
        });

        Bundle state = getState(savedInstanceState);
        // Seeds the input state only when none exists yet, so a state restored from
        // savedInstanceState is kept. Defaults go in first, then putAll overwrites them with the
        // object's actual values for any key both contain.
        if (getInputState(state) == null) {
            Bundle bundle = new Bundle();
            fillWithDefaultPropertyValues(bundle, getFilteredDefinedProperties(getObjectType(), null, FILTER_ALL_UPDATABILITIES));
            bundle.putAll(getObjectProperties());
            putInputState(state, bundle);
        }
        buildForm(tableLayout, getObjectType(), null, FILTER_ALL_UPDATABILITIES);
        initShowAllPropertiesButton(view, state);
        restoreUserInputAndInitMainActionHelper(state, tableLayout, editButton);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    protected void fillTable(TableLayout tableLayout, List<DefinedProperty> allProperties) {
        for (DefinedProperty property : allProperties) {
            TableRow tableRow = createTableRow(property);
            // Rows for properties that are not required get the tag value true, and required ones
            // false.
            tableRow.setTag(R.id.optional_section_row_tag, false == property.propertyDefinition.isRequired());
            tableLayout.addView(tableRow);
        }
    }

    @Override
    protected TableRow createTableRow(DefinedProperty property) {
        return initTableRow(R.layout.property_row_readonly, property);
    }

    @Override
    protected Bundle putUserInputToBundle(TableLayout tableLayout, Bundle bundle, boolean propertiesForAdd) {
        // Nothing is read from the table, since the rows are read-only; the "input" is always the
        // stored object values.
        bundle.putAll(getObjectProperties());
        return bundle;
    }

    @Override
    protected void restoreUserInput(TableLayout tableLayout, Bundle inputState) {
        // The incoming bundle is the outer state; the per-property values sit in the nested
        // input-state bundle.
        inputState = getInputState(inputState);

        for (int i = 0, n = tableLayout.getChildCount(); i < n; i++) {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
            DefinedProperty property = (DefinedProperty) tableRow.getTag(R.id.object_property_tag);
            // Rows without a property tag carry no value and are left alone.
            if (property == null) {
                continue;
            }
            PropertyDefinition<?> propertyDefinition = property.propertyDefinition;
            String editableId = propertyDefinition.getId();
            // Properties with no stored value keep whatever text initTableRow gave them.
            if (false == inputState.containsKey(editableId)) {
                continue;
            }
            TextView textView = (TextView) tableRow.findViewById(R.id.value);
            switch (DefinedProperty.of(propertyDefinition).propertyTypeId) {
                case MENU:
                case OBJECT_TYPE:
                    textView.setText(((Choice<?>) inputState.getSerializable(editableId)).getDisplayName());
                    break;

                case BOOLEAN:
                    textView.setText(inputState.getBoolean(editableId) ? //
                            R.string.view_object_properties_value_true :
                            R.string.view_object_properties_value_false);
                    break;

                case DATETIME: {
                    final Bundle dateTimeBundle = inputState.getBundle(editableId);

                    // Date and time are kept as separate halves; year, month and day are taken
                    // from one and hour, minute and second from the other, then the date half's
                    // time zone is applied.
                    GregorianCalendar tmpDate = getDate(dateTimeBundle);
                    GregorianCalendar tmpTime = getTime(dateTimeBundle);

                    GregorianCalendar date = new GregorianCalendar(tmpDate.get(Calendar.YEAR), tmpDate.get(Calendar.MONTH), tmpDate.get(Calendar.DATE),
                            tmpTime.get(Calendar.HOUR_OF_DAY), tmpTime.get(Calendar.MINUTE), tmpTime.get(Calendar.SECOND));
                    date.setTimeZone(tmpDate.getTimeZone());

                    textView.setText(DateTimeHelper.formatDateTime(getActivity(), date));
                    break;
                }

                case INTEGER:
                case DECIMAL:
                case STRING:
                case TEXT:
                case NAME:
                case OBJECT_ID:
                case URI:
                case EMAIL:
                    textView.setText(inputState.getString(editableId));
                    break;
            }
        }
    }

    /**
     * Converts each property the object's type defines into the bundle entry form restoreUserInput
     * reads back: a Choice as a Serializable, a boolean, a nested date/time bundle, or a string.
     * Properties that are absent or null-valued get no key at all. The bundle passed in is filled
     * and returned.
     */
    static Bundle propertiesToUserInputBundle(CmisObject object, Bundle bundle) {
        Set<String> propertyDefinitionIds = object.getType().getPropertyDefinitions().keySet();
        for (String id : propertyDefinitionIds) {
            Property<Object> p = object.getProperty(id);
            if (p == null || p.getValue() == null) {
                continue;
            }
            PropertyDefinition<?> propertyDefinition = p.getDefinition();
            switch (DefinedProperty.of(propertyDefinition).propertyTypeId) {
                case MENU:
                case OBJECT_TYPE:
                    // Only a matching choice is stored; if no choice matches, the key stays absent
                    // and the row shows no value.
                    Choice<?> choice = findChoice(p, propertyDefinition);
                    if (choice != null) {
                        bundle.putSerializable(id, choice);
                    }
                    break;

                case BOOLEAN:
                    // Any value that is not Boolean.TRUE, including a non-Boolean one, is stored
                    // as false.
                    bundle.putBoolean(id, Boolean.TRUE.equals(p.getValue()));
                    break;

                case DATETIME: {
                    final GregorianCalendar tmpDate = p.getValue();
                    // The instant is copied into a new calendar in the default time zone, and that
                    // single calendar supplies both the date and the time half.
                    final GregorianCalendar date = new GregorianCalendar();
                    date.setTimeInMillis(tmpDate.getTimeInMillis());
                    final GregorianCalendar time = date;
                    bundle.putBundle(id, buildDateTimeBundle(date, time));
                    break;
                }

                case INTEGER:
                case DECIMAL:
                case STRING:
                case TEXT:
                case NAME:
                case OBJECT_ID:
                case URI:
                case EMAIL:
                    // Numbers and text alike are stored as the string from getValueAsString.
                    bundle.putString(id, p.getValueAsString());
                    break;
            }
        }
        return bundle;
    }

    /**
     * Only the property's first value is compared, against the first value of each choice in
     * order. Choices with empty value lists are skipped, the first match wins, and null means no
     * match.
     */
    private static <T> Choice<T> findChoice(Property<Object> p, PropertyDefinition<T> propertyDefinition) {
        for (Choice<T> choice : propertyDefinition.getChoices()) {
            List<T> value = choice.getValue();
            if (value.isEmpty()) {
                continue;
            }
            if (p.getFirstValue().equals(value.get(0))) {
                return choice;
            }
        }
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the detached fragment from holding on to its former parent.
        listener = null;
    }

    private String getObjectId() {
        return getArguments().getString(KEY_OBJECT_ID);
    }

    private String getObjectName() {
        return getArguments().getString(KEY_OBJECT_NAME);
    }

    /**
     * Lazily rebuilds the type from the argument bytes once, then reuses it.
     */
    private ObjectType getObjectType() {
        if (cachedObjectType == null) {
            cachedObjectType = (ObjectType) Serializables.deserialize(getArguments().getByteArray(KEY_OBJECT_TYPE));
        }
        return cachedObjectType;
    }

    /**
     * Same lazy rebuild for the property values, which were serialized with Bundles rather than
     * Serializables.
     */
    private Bundle getObjectProperties() {
        if (cachedObjectProperties == null) {
            cachedObjectProperties = Bundles.deserialize(getArguments().getByteArray(KEY_OBJECT_PROPERTIES));
        }
        return cachedObjectProperties;
    }

    private boolean getCanUpdateProtperties() {
        return getArguments().getBoolean(KEY_CAN_EDIT);
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }
}
