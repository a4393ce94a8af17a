/*
 * Turns the property definitions of a CMIS object type into an editable form inside a dialog, with
 * one table row per property, and moves the user's input to and from Bundles.
 * getFilteredDefinedProperties picks the writable properties and orders them. fillTable builds a
 * row for each through createTableRow and splits the rows into a required section and an optional
 * section, which the show-all button can reveal. While the rows are built, each required, editable
 * field registers a ReadyStateProvider in a shared list, and a MainActionHelper checks that list
 * to enable the main button, so the form must be built before
 * restoreUserInputAndInitMainActionHelper runs. putUserInputToBundle writes either raw view state,
 * which restoreUserInput reads back, or typed property values. Date and time pickers report back
 * by property id, and visitPropertyTableRow uses that id to find the row.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.datetime.PickDateDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.datetime.PickTimeDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.property.DefinedProperty;
import com.cymelia.docushare.android.fragment.dialog.property.DocumentTypePropertyDefnition;
import com.cymelia.docushare.android.fragment.dialog.property.PropertyTypeId;
import com.cymelia.docushare.android.fragment.view.adapter.ChoiceSpinnerAdapter;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.DateTimeHelper;
import com.cymelia.docushare.android.helpers.InputFilterHelper;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.helpers.filter.DocumentTitleInputFilter;
import com.cymelia.docushare.android.helpers.stubs.TextWatcherStub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyBooleanDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDateTimeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDecimalDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIntegerDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyStringDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.DateTimeResolution;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ChoiceImpl;

/**
 * Subclasses supply getTitle and call buildForm, initShowAllPropertiesButton and
 * restoreUserInputAndInitMainActionHelper during their own view setup. The class also receives the
 * results of the date and time child dialogs as their listener.
 */
public abstract class BasePropertiesDialogFragment extends WideDialogFragment implements
    PickDateDialogFragment.PickDateDialogFragmentListener,
    PickTimeDialogFragment.PickTimeDialogFragmentListener {
  /**
   * Argument key; when it is true the optional section is shown from the start and the show-all
   * button stays hidden.
   */
  protected static final String KEY_SHOW_ALL_PROPERTIES = "show_all_properties";
  private static final String TAG = BasePropertiesDialogFragment.class.getSimpleName();
  /**
   * Key under which the raw form input Bundle is nested inside a larger Bundle; see putInputState
   * and getInputState.
   */
  private static final String KEY_INPUT_STATE = BasePropertiesDialogFragment.class.getSimpleName()
      + ".inputState";
  /**
   * Sentinel telling initEditText to keep the input type set by the layout instead of calling
   * setInputType.
   */
  private static final int NO_INPUT_TYPE = -1;
  /**
   * Keys inside the per-property datetime sub-bundle, which keeps the date part and the time part
   * as separate calendars.
   */
  private static final String KEY_DATE = "date";
  private static final String KEY_TIME = "time";
  /**
   * Saved-state key that records whether the show-all button was still visible, so a restored
   * dialog keeps its optional rows hidden or shown.
   */
  private static final String KEY_SHOW_ALL_PROPERTIES_BTN_VISIBLE =
      "show_all_properties_btn_visible";

  /**
   * Value of the synthetic "nothing chosen" spinner entry; in typed mode putUserInputToBundle
   * compares the selection against it and leaves the entry out instead of sending it as a property
   * value.
   */
  public static final String PROMPT_CHOICE_VALUE = UploadDocumentPropertiesDialogFragment.class
      .getName() + ".PROMPT_CHOICE";
  /**
   * One static instance shared by all dialogs; onAttach overwrites its display name from a string
   * resource each time a fragment attaches.
   */
  private static final ChoiceImpl<String> PROMPT_CHOICE = createPromptChoice();

  /**
   * Only the value is set here; the label is filled in later, in onAttach, once an Activity is
   * available for resources.
   */
  private static ChoiceImpl<String> createPromptChoice() {
    ChoiceImpl<String> promptChoice = new ChoiceImpl<String>();
    promptChoice.setValue(PROMPT_CHOICE_VALUE);
    return promptChoice;
  }

  /**
   * Updatability modes accepted when an object is being created: properties writable only on
   * create, and properties that are always writable.
   */
  protected final static EnumSet<Updatability> FILTER_CREATE = EnumSet.of(Updatability.ONCREATE,
      Updatability.READWRITE);

  /**
   * Created in restoreUserInputAndInitMainActionHelper and null before that, which is why the text
   * watcher in processRequiredPropertyTextView checks for null.
   */
  protected MainActionHelper mainActionHelper;
  /**
   * Holds one provider for each required, editable field, added while the rows are built;
   * onCreateDialog clears the list so a rebuilt dialog does not keep providers bound to discarded
   * views.
   */
  private ArrayList<ReadyStateProvider> requiredPropertyReadyStateProviders = Lists.newArrayList();

  protected LayoutInflater layoutInflater;
  /**
   * getState falls back to this Bundle when no saved Bundle is passed in.
   */
  private Bundle lastOutState; // Last outState of onSaveInstanceState of dialog.
  private Button showAllPropertiesBtn;

  /**
   * Orders wrapped properties by handing their definitions to propertyDefinitionsComparator.
   */
  private Comparator<DefinedProperty> definedPropertyComparator =
      new Comparator<DefinedProperty>() {
        @Override
        public int compare(DefinedProperty o1, DefinedProperty o2) {
          return propertyDefinitionsComparator.compare(o1.propertyDefinition, o2.propertyDefinition);
        }
      };

  /**
   * Sorts by an ordinal parsed from each definition's local name. Definitions with no parsable
   * ordinal get Integer.MAX_VALUE, so they sort after all numbered ones and compare equal among
   * themselves.
   */
  private Comparator<PropertyDefinition<?>> propertyDefinitionsComparator =
      new Comparator<PropertyDefinition<?>>() {
        @Override
        public int compare(PropertyDefinition<?> o1, PropertyDefinition<?> o2) {
          int ord1, ord2;
          ord1 = extractOrdinal(o1);
          ord2 = extractOrdinal(o2);

          // Uses an explicit three-way comparison instead of subtraction, which could overflow
          // when one side is Integer.MAX_VALUE and the other is negative. For example, ordinals 3
          // and MAX_VALUE give -1.
          return ord1 < ord2 ? -1 : ord1 == ord2 ? 0 : 1;
        }

        // Extracts the number after the last ';' of the local name, e.g.
        // 'a51076f4;0' -> 0
        private int extractOrdinal(PropertyDefinition<?> propertyDefinition) {
          String id = propertyDefinition.getLocalName();
          int index = id.lastIndexOf(';');
          // A local name without ';', such as 'abc', has no ordinal and sorts last.
          if (index == -1) {
            return Integer.MAX_VALUE;
          }
          // A tail that does not parse, such as the empty tail of 'abc;' or the text tail of
          // 'abc;x', throws NumberFormatException and also falls back to MAX_VALUE.
          try {
            return Integer.parseInt(id.substring(index + 1));
          } catch (Exception e) {
            return Integer.MAX_VALUE;
          }
        }

      };
  /**
   * One Toast, created in onAttach and reused for hints and messages, so a new message replaces
   * the text of the current one instead of queuing another toast.
   */
  protected Toast toast;

  /**
   * Text shown in the dialog header, set in onViewCreated.
   */
  protected abstract String getTitle();

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    layoutInflater = getActivity().getLayoutInflater();
    PROMPT_CHOICE.setDisplayName(activity.getString(R.string.menu_property_prompt_label));
    toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater i = getActivity().getLayoutInflater();
    View v = i.inflate(R.layout.dialog, container, false);

    i.inflate(R.layout.dialog_content_cmis_object_properties,
        (ViewGroup) v.findViewById(R.id.content_wrapper), true);

    return v;
  };

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Sets the header title and gives it the app's thin typeface.
    TextView viewById = (TextView) view.findViewById(R.id.title);
    viewById.setText(getTitle());
    viewById.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);
  }

  /**
   * Seeds a Bundle with the first default value of each property, in the raw format that
   * restoreUserInput reads. Ids already in the Bundle are skipped, so values supplied earlier win.
   * Returns the Bundle it was given.
   */
  protected static Bundle fillWithDefaultPropertyValues(Bundle bundle,
      Iterable<DefinedProperty> definedProperties) {
    for (DefinedProperty definedProperty : definedProperties) {
      String id = definedProperty.propertyDefinition.getId();
      if (bundle.containsKey(id)) {
        continue;
      }
      // Only the first element of a multi-valued default is used; properties with no default, or
      // of types not listed below, add nothing.
      switch (definedProperty.propertyTypeId) {
        case BOOLEAN: {
          List<Boolean> defaultValue = ((PropertyBooleanDefinition) definedProperty.propertyDefinition)
              .getDefaultValue();
          if (defaultValue != null && !defaultValue.isEmpty()) {
            bundle.putBoolean(id, defaultValue.get(0).booleanValue());
          }
        }
          break;
        case DATETIME: {
          List<GregorianCalendar> defaultValue = ((PropertyDateTimeDefinition)
              definedProperty.propertyDefinition).getDefaultValue();
          if (defaultValue != null && !defaultValue.isEmpty()) {
            GregorianCalendar date = defaultValue.get(0);
            // Copies the default's instant into a fresh GregorianCalendar and stores that one
            // calendar as both the date part and the time part.
            GregorianCalendar dateTime = new GregorianCalendar();
            dateTime.setTimeInMillis(date.getTimeInMillis());
            bundle.putBundle(id, buildDateTimeBundle(dateTime, dateTime));
          }
        }
          break;
        case DECIMAL:
        case INTEGER:
        case URI:
        case NAME:
        case EMAIL:
        case TEXT:
        case STRING: {
          // Numeric and text defaults are stored with toString, which matches the raw strings an
          // EditText holds; for example, a BigInteger default of 42 becomes "42".
          List<?> defaultValue = definedProperty.propertyDefinition.getDefaultValue();
          if (defaultValue != null && !defaultValue.isEmpty()) {
            bundle.putString(id, defaultValue.get(0).toString());
          }
        }
          break;
        // Menus store the matching Choice object rather than the bare value, because
        // restoreUserInput reads a Choice and matches its first value against the spinner items.
        // If no choice matches the default, nothing is stored and no item is selected on restore.
        case MENU: {
          PropertyStringDefinition propertyDef =
              (PropertyStringDefinition) definedProperty.propertyDefinition;
          List<String> defaultList = propertyDef.getDefaultValue();
          if (defaultList != null && !defaultList.isEmpty()) {
            String propValue = defaultList.get(0);
            List<Choice<String>> choices = propertyDef.getChoices();
            for (Choice<String> choice : choices) {
              List<String> choiceValue = choice.getValue();
              if (!choiceValue.isEmpty() && propValue.equals(choiceValue.get(0))) {
                bundle.putSerializable(id, choice);
                break;
              }
            }
          }
        }
          break;
        // The same lookup as for menus, but ObjectType values are matched with equals against each
        // choice's first value.
        case OBJECT_TYPE: {
          DocumentTypePropertyDefnition propertyDef =
              (DocumentTypePropertyDefnition) definedProperty.propertyDefinition;
          List<ObjectType> defaultList = propertyDef.getDefaultValue();
          if (defaultList != null && !defaultList.isEmpty()) {
            ObjectType propValue = defaultList.get(0);
            List<Choice<ObjectType>> choices = propertyDef.getChoices();
            for (Choice<ObjectType> choice : choices) {
              List<ObjectType> choiceValue = choice.getValue();
              if (!choiceValue.isEmpty() && propValue.equals(choiceValue.get(0))) {
                bundle.putSerializable(id, choice);
                break;
              }
            }
          }
        }
          break;
        default:
      }
    }
    return bundle;
  }

  /**
   * Pre-fills the NAME property's field with the given title.
   */
  protected static void fillNameField(Bundle bundle, String title) {
    bundle.putString(PropertyTypeId.getNameId(), title);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    requiredPropertyReadyStateProviders.clear();
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    return dialog;

  }

  /**
   * Decides the first visibility of the optional section. The argument forces everything visible.
   * Otherwise the saved flag, which defaults to true when absent, keeps the button visible and the
   * optional rows hidden until the button is clicked; a saved false means the user already
   * revealed them. savedInstanceState must not be null, and the rows must already exist because
   * their visibility is changed here.
   */
  protected void initShowAllPropertiesButton(final View view, Bundle savedInstanceState) {
    showAllPropertiesBtn = (Button) view.findViewById(R.id.btn_show_all_properties);
    Bundle args = getArguments();
    boolean showAllProperties = args.getBoolean(KEY_SHOW_ALL_PROPERTIES);
    if (showAllProperties) {
      showAllPropertiesBtn.setVisibility(View.GONE);
      showOptinalProperties(view, true);
    } else if (savedInstanceState.getBoolean(KEY_SHOW_ALL_PROPERTIES_BTN_VISIBLE, true)) {
      showAllPropertiesBtn.setVisibility(View.VISIBLE);
      showAllPropertiesBtn.setOnClickListener(new ClickListener() {
        @Override
        protected void click(View v) {
          TrackersFollowAnalytics.sendEventForFlow(getActivity(),
              R.string.ga_action_show_all_properties, null);
          // Once clicked, the button is hidden for good and the optional rows stay shown;
          // onSaveInstanceState records this through the button's visibility.
          showAllPropertiesBtn.setVisibility(View.GONE);
          showOptinalProperties(view, true);
        }
      });
      showOptinalProperties(view, false);
    } else {
      showAllPropertiesBtn.setVisibility(View.GONE);
      showOptinalProperties(view, true);
    }
  }

  /**
   * Must run after fillTable, because the helper is given the provider list filled while the rows
   * were created. Input is restored before the first evaluateState, so the button reflects the
   * restored values. inputState is the outer Bundle; restoreUserInput unwraps the nested state
   * itself.
   */
  protected void restoreUserInputAndInitMainActionHelper(final Bundle inputState, TableLayout table,
      final Button mainActionButton) {
    mainActionHelper =
        new MainActionHelper(requiredPropertyReadyStateProviders) {
          @Override
          public void manageMainAction(boolean ready) {
            // The helper decides whether the form is ready; this override only enables or disables
            // the button to match.
            mainActionButton.setEnabled(ready);
          }
        };
    restoreUserInput(table, inputState);
    mainActionHelper.evaluateState();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    TableLayout table = (TableLayout) getDialog().findViewById(R.id.root);
    // If the root table is not found, only the button state is saved.
    if (table != null) {
      putInputState(outState, putUserInputToBundle(table, new Bundle(), false));
    }
    if (showAllPropertiesBtn != null) {
      outState.putBoolean(KEY_SHOW_ALL_PROPERTIES_BTN_VISIBLE,
          showAllPropertiesBtn.getVisibility() == View.VISIBLE);
    }
    lastOutState = outState;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Before restoreUserInputAndInitMainActionHelper has run the helper is null, so there is
    // nothing to re-evaluate.
    if (mainActionHelper != null) {
      mainActionHelper.evaluateState();
    }
  }

  @Override
  public void onDestroyView() {
    // Clears the dialog's dismiss message before the base class tears down the view.
    if (getDialog() != null) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  /**
   * Removes every existing row, header rows included, and then builds the form from the filtered
   * and sorted properties.
   */
  protected void buildForm(final TableLayout table, ObjectType objectType,
      final DocumentTypePropertyDefnition documentTypeDefinition,
      final EnumSet<Updatability> modes) {

    table.removeAllViews();

    List<DefinedProperty> definedProperties =
        getFilteredDefinedProperties(objectType, documentTypeDefinition, modes);
    fillTable(table, definedProperties);
  }

  /**
   * Nests the raw input state under a private key, so it can share a Bundle with other entries.
   */
  static Bundle putInputState(Bundle bundle, Bundle inputState) {
    bundle.putBundle(KEY_INPUT_STATE, inputState);
    return bundle;
  }

  static Bundle getInputState(Bundle bundle) {
    // Returns null when no input state was stored.
    return bundle.getBundle(KEY_INPUT_STATE);
  }

  /**
   * Wraps each definition, drops those typed as ID, OBJECT_TYPE or UNKNOWN and those whose
   * updatability is not in modes, appends the document-type pseudo-property (which bypasses those
   * filters), and sorts the result. The transform and filter are lazy views and are only evaluated
   * when the list is copied or sorted.
   */
  protected List<DefinedProperty> getFilteredDefinedProperties(ObjectType objectType,
      final DocumentTypePropertyDefnition documentTypeDefinition,
      final EnumSet<Updatability> modes) {
    Collection<PropertyDefinition<?>> propertyDefinitions = objectType.getPropertyDefinitions()
        .values();

    Iterable<DefinedProperty> filtered = Iterables.transform(propertyDefinitions,
        DefinedProperty.BUILDER);

    Predicate<DefinedProperty> updatable = new Predicate<DefinedProperty>() {
      @Override
      public boolean apply(DefinedProperty definedProperty) {
        return modes.contains(definedProperty.propertyDefinition.getUpdatability());
      }
    };

    // The object type property itself is excluded here; the document-type choice comes in through
    // documentTypeDefinition instead.
    EnumSet<PropertyTypeId> excludedProperties = EnumSet.of(PropertyTypeId.ID,
        PropertyTypeId.OBJECT_TYPE, PropertyTypeId.UNKNOWN);

    filtered = Iterables.filter(filtered,
        Predicates.and(new DefinedProperty.NotOneOfIds(excludedProperties), updatable));

    if (documentTypeDefinition != null) {
      // Copies the lazy view into a list so the extra property can be appended.
      List<DefinedProperty> lst = Lists.<DefinedProperty>newArrayList(filtered);
      lst.add(DefinedProperty.of(documentTypeDefinition));
      filtered = lst;
    }
    // sortedCopy returns a new list and sorts stably, so properties with equal ordinals, including
    // all unnumbered ones, keep their original order.
    return Ordering.from(definedPropertyComparator).sortedCopy(filtered);
  }

  /**
   * Rows for which createTableRow returns null are skipped. The required section comes first, then
   * the optional one, and each gets a header row even when it is empty.
   */
  protected void fillTable(TableLayout table, List<DefinedProperty> definedProperties) {
    List<TableRow> requiredProperties = Lists.newArrayList();
    List<TableRow> optionalProperties = Lists.newArrayList();

    for (DefinedProperty definedProperty : definedProperties) {
      TableRow tableRow = createTableRow(definedProperty); // Get appropriate table row
      if (tableRow != null) {
        tableRow.setSaveEnabled(false); // Do not save, handled by BasePropertiesDialogFragment
        List<TableRow> sectionProperties =
            definedProperty.propertyDefinition.isRequired() ? requiredProperties
                : optionalProperties;
        sectionProperties.add(tableRow);
      }
    }

    addSection(table, requiredProperties, R.string.required_fields, Boolean.FALSE);
    addSection(table, optionalProperties, R.string.optional_fields, Boolean.TRUE);
  }

  /**
   * The header and every row of the section get the same optional tag, so showOptinalProperties
   * hides or shows the header together with its rows. The requiredProperties parameter holds
   * whichever section is being added.
   */
  private void addSection(TableLayout errandTable, List<TableRow> requiredProperties, int title,
      Boolean isOptional) {
    TableRow requiredFieldsHeader =
        (TableRow) layoutInflater.inflate(R.layout.property_header_row, null);
    TextView label = (TextView) requiredFieldsHeader.findViewById(R.id.label);
    label.setText(title);
    requiredFieldsHeader.setTag(R.id.optional_section_row_tag, isOptional);
    errandTable.addView(requiredFieldsHeader);
    for (TableRow tableRow : requiredProperties) {
      tableRow.setTag(R.id.optional_section_row_tag, isOptional);
      errandTable.addView(tableRow);
    }
  }

  /**
   * Builds the row for one property and, for required editable fields, registers listeners and
   * ReadyStateProviders. Returns null for types that are not handled and for MENU or OBJECT_TYPE
   * with a cardinality other than SINGLE.
   */
  protected TableRow createTableRow(final DefinedProperty definedProperty) {
    TableRow tr = null;
    switch (definedProperty.propertyTypeId) {
      case NAME: {
        tr = initTableRow(R.layout.property_row_string, definedProperty);
        final EditText editText =
            initEditTextWithString(definedProperty, NO_INPUT_TYPE, tr);
        // The title filter is added on top of the maximum length already set by
        // initEditTextWithString.
        InputFilterHelper.addFilter(editText, new DocumentTitleInputFilter());
      }
        break;
      case URI:
        tr = initTableRow(R.layout.property_row_string, definedProperty);
        initEditText(definedProperty,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, tr);
        break;
      case MENU:
        if (definedProperty.propertyDefinition.getCardinality() == Cardinality.SINGLE) {
          tr = initTableRow(R.layout.property_row_dropdown, definedProperty);
          Spinner spinner = (Spinner) tr.findViewById(R.id.spinner);
          // The spinner's own state saving is off; its selection is saved by putUserInputToBundle
          // and restored by restoreUserInput.
          spinner.setSaveEnabled(false);// do not save, restored by restoreUserInput
          List<Choice<String>> choices =
              prepareChoices(definedProperty, PROMPT_CHOICE);
          initSpinner(spinner, choices);
        }
        break;
      case OBJECT_TYPE:
        if (definedProperty.propertyDefinition.getCardinality() == Cardinality.SINGLE) {
          tr = initTableRow(R.layout.property_row_dropdown, definedProperty);
          Spinner spinner = (Spinner) tr.findViewById(R.id.spinner);
          spinner.setSaveEnabled(false);// do not save, restored by restoreUserInput
          final List<Choice<ObjectType>> choices =
              prepareChoices(definedProperty, null);
          initSpinner(spinner, choices);
          spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
              // Compares the chosen type with the definition's first default value by id, and only
              // a different type reaches onObjectTypeChanged. Selecting the default, including the
              // first selection event for it, notifies nothing. The default list must not be
              // empty.
              ObjectType objectType = choices.get(position).getValue().get(0);
              ObjectType def =
                  (ObjectType) definedProperty.propertyDefinition.getDefaultValue().get(0);
              if (!objectType.getId().equals(def.getId())) {
                onObjectTypeChanged(objectType);
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });
        }
        break;
      case EMAIL:
        tr = createTableRowWithEditText(definedProperty,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        break;
      case TEXT:
        tr = createTableRowWithEditText(definedProperty,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        break;
      case STRING:
        tr = createTableRowWithEditText(definedProperty,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        break;
      case INTEGER: {
        // Number keyboard, with the definition's minimum and maximum handed to the input filter
        // helper.
        int inputType = InputType.TYPE_CLASS_NUMBER;
        tr = initTableRow(R.layout.property_row_string, definedProperty);
        EditText editText = initEditText(definedProperty, inputType, tr);
        PropertyIntegerDefinition propDef =
            (PropertyIntegerDefinition) definedProperty.propertyDefinition;
        InputFilterHelper.setMinMaxValue(editText, propDef.getMinValue(), propDef.getMaxValue());
        break;
      }
      case DECIMAL: {
        // Decimal number keyboard, with the decimal definition's limits handed to the same helper.
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        tr = initTableRow(R.layout.property_row_string, definedProperty);
        EditText editText = initEditText(definedProperty, inputType, tr);
        PropertyDecimalDefinition propDef =
            (PropertyDecimalDefinition) definedProperty.propertyDefinition;
        InputFilterHelper.setMinMaxValue(editText, propDef.getMinValue(), propDef.getMaxValue());
        break;
      }
      case BOOLEAN: {
        PropertyBooleanDefinition def =
            (PropertyBooleanDefinition) definedProperty.propertyDefinition;
        tr = initTableRow(R.layout.property_row_boolean, definedProperty);
        final RadioGroup radioGroup = (RadioGroup) tr.findViewById(R.id.radio_btn_group);
        radioGroup.setSaveEnabled(false);// do not save, restored by restoreUserInput
        initRadioGroup(radioGroup, def);
        // A required, editable boolean is ready once either button is checked. Its change listener
        // calls mainActionHelper directly, so the helper must exist before the user can change the
        // selection.
        if (definedProperty.propertyDefinition.isRequired() && !isReadOnly()) {
          radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
              mainActionHelper.evaluateState();
            }
          });
          requiredPropertyReadyStateProviders.add(new ReadyStateProvider() {
            @Override
            public boolean isReady() {
              return radioGroup.getCheckedRadioButtonId() != -1;
            }
          });
        }
        break;
      }
      case DATETIME: {
        // Date and time are separate TextViews. Each one's tag holds its calendar, or null, and an
        // untagged view shows a prompt text instead.
        tr = initTableRow(R.layout.property_row_datetime, definedProperty);
        final TextView date = (TextView) tr.findViewById(R.id.date);
        final TextView time = (TextView) tr.findViewById(R.id.time);
        date.setSaveEnabled(false);// do not save, restored by restoreUserInput
        time.setSaveEnabled(false);
        PropertyDateTimeDefinition def =
            (PropertyDateTimeDefinition) definedProperty.propertyDefinition;
        DateTimeResolution dateTimeResolution = def.getDateTimeResolution();
        Log.d(TAG, "createTableRow: dateTimeResolution " + dateTimeResolution);
        // Both views start as prompts; restoreUserInput later fills in any saved calendars.
        setDateToView(null, date);
        setTimeToView(null, time);
        date.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Both views are disabled while a picker is open, so a second tap cannot open another
            // picker. onDateSet, onTimeSet and the cancel callbacks enable them again, using the
            // property id passed to the picker to find this row.
            if (v.isEnabled()) {
              date.setEnabled(false);
              time.setEnabled(false);
              PickDateDialogFragment.create(
                  definedProperty.propertyDefinition.getDisplayName(),
                  (GregorianCalendar) v.getTag(R.id.date_time_tag),
                  definedProperty.propertyDefinition.getId())
                  .show(getChildFragmentManager(), PickDateDialogFragment.TAG);
            }
          }
        });
        time.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (v.isEnabled()) {
              date.setEnabled(false);
              time.setEnabled(false);
              PickTimeDialogFragment.create(
                  definedProperty.propertyDefinition.getDisplayName(),
                  (GregorianCalendar) v.getTag(R.id.date_time_tag),
                  definedProperty.propertyDefinition.getId())
                  .show(getChildFragmentManager(), PickTimeDialogFragment.TAG);
            }
          }
        });
        // setDateToView changes the text, which fires these watchers and re-evaluates readiness.
        // The field counts as ready only when both the date tag and the time tag are set.
        if (definedProperty.propertyDefinition.isRequired() && !isReadOnly()) {
          TextWatcherStub textWatcher = new TextWatcherStub() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              mainActionHelper.evaluateState();
            }
          };
          date.addTextChangedListener(textWatcher);
          time.addTextChangedListener(textWatcher);
          requiredPropertyReadyStateProviders.add(new ReadyStateProvider() {
            @Override
            public boolean isReady() {
              return date.getTag(R.id.date_time_tag) != null
                  && time.getTag(R.id.date_time_tag) != null;
            }
          });
        }
        break;
      }
      default:
        break;
    }
    return tr;
  }

  @SuppressWarnings("unchecked")
  private <T> List<Choice<T>> prepareChoices(final DefinedProperty definedProperty,
      Choice<T> promptChoice) {
    List<Choice<T>> choices = (List) definedProperty.propertyDefinition.getChoices();
    if (!definedProperty.propertyDefinition.isRequired() && promptChoice != null) {
      choices = Lists.newArrayList(choices);
      choices.add(0, promptChoice);
    }
    return choices;
  }

  /**
   * Inflates the row and sets its label and hint; the document-type pseudo-definition supplies
   * resource ids instead of text. The DefinedProperty tag is what later code uses to tell property
   * rows from header rows.
   */
  protected TableRow initTableRow(int layoutId, DefinedProperty definedProperty) {
    TableRow tr = (TableRow) layoutInflater.inflate(layoutId, null);
    TextView labelTextView = (TextView) tr.findViewById(R.id.label);
    labelTextView.setSaveEnabled(false); // do not save, restored by restoreUserInput
    PropertyDefinition<?> pDef = definedProperty.propertyDefinition;
    String label, hint;
    if (pDef instanceof DocumentTypePropertyDefnition) {
      DocumentTypePropertyDefnition docTypeTypeDef = ((DocumentTypePropertyDefnition) pDef);
      label = getString(docTypeTypeDef.getDisplayNameResId());
      hint = getString(docTypeTypeDef.getDescriptionResId());
    } else {
      label = pDef.getDisplayName();
      hint = pDef.getDescription();
    }
    labelTextView.setText(label);
    setPropertyHint(labelTextView, hint);
    tr.setTag(R.id.object_property_tag, definedProperty);
    return tr;
  }

  protected void setPropertyHint(TextView labelTextView, String hint) {
    // Only a non-empty hint makes the label clickable.
    if (!TextUtils.isEmpty(hint)) {
      labelTextView.setTag(R.id.property_hint_tag, hint);
      labelTextView.setOnClickListener(propertyLabelClickListener);
    }
  }

  /**
   * Shows the label's hint in the shared toast near the top of the screen, 20 pixels down.
   */
  protected final View.OnClickListener propertyLabelClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String hint = String.valueOf(v.getTag(R.id.property_hint_tag));
      toast.setText(hint);
      toast.setGravity(Gravity.TOP, 0, 20);
      toast.show();
    }
  };


  /**
   * Relabels the buttons only when there are exactly two choices, one true and one false;
   * otherwise the layout's labels stay. For example, choices true "Yes" and false "No" make the
   * buttons read Yes and No.
   */
  private void initRadioGroup(RadioGroup radioGroup, PropertyBooleanDefinition def) {
    RadioButton radioBtnTrue = (RadioButton) radioGroup.findViewById(R.id.radio_btn_true);
    RadioButton radioBtnFalse = (RadioButton) radioGroup.findViewById(R.id.radio_btn_false);
    radioBtnTrue.setSaveEnabled(false);// do not save, restored by restoreUserInput
    radioBtnFalse.setSaveEnabled(false);
    List<Choice<Boolean>> choices = def.getChoices();
    Choice<Boolean> trueChoice = null;
    Choice<Boolean> falseChoice = null;
    if (choices != null && choices.size() == 2) {
      for (Choice<Boolean> one : choices) {
        List<Boolean> value = one.getValue();
        if (value != null && !value.isEmpty()) {
          if (value.get(0)) {
            trueChoice = one;
          } else {
            falseChoice = one;
          }
        }
      }
      if (trueChoice != null && falseChoice != null && trueChoice != falseChoice) {
        radioBtnTrue.setText(trueChoice.getDisplayName());
        radioBtnFalse.setText(falseChoice.getDisplayName());
      }
    }
  }

  /**
   * Plain string row: the given input type and the string definition's maximum length.
   */
  private TableRow createTableRowWithEditText(final DefinedProperty definedProperty, int inputType) {
    TableRow tr = initTableRow(R.layout.property_row_string, definedProperty);
    initEditTextWithString(definedProperty, inputType, tr);
    return tr;
  }

  /**
   * The definition must be a PropertyStringDefinition, since its maximum length is read for the
   * length filter.
   */
  private EditText initEditTextWithString(final DefinedProperty definedProperty,
      int inputType, TableRow tr) {
    EditText editText = initEditText(definedProperty, inputType, tr);
    PropertyStringDefinition pDef =
        (PropertyStringDefinition) definedProperty.propertyDefinition;
    InputFilterHelper.setMaxTextLengh(editText, pDef.getMaxLength());
    return editText;
  }

  /**
   * Finds the row's EditText, turns off its own state saving and applies the input type unless it
   * is NO_INPUT_TYPE. Required, editable fields are also registered for readiness.
   */
  private EditText initEditText(final DefinedProperty definedProperty, int inputType,
                                TableRow tr) {
    EditText editText = (EditText) tr.findViewById(R.id.text);
    editText.setSaveEnabled(false); // do not save, restored by restoreUserInput
    if (inputType != NO_INPUT_TYPE) {
      editText.setInputType(inputType);
    }
    if (definedProperty.propertyDefinition.isRequired() && !isReadOnly()) {
      processRequiredPropertyTextView(editText);
    }
    return editText;
  }

  protected <T> void initSpinner(Spinner spinner, List<Choice<T>> choices) {
    spinner.setAdapter(new ChoiceSpinnerAdapter(getActivity(), choices));
  }

  /**
   * Hook that defaults to editable. When a subclass returns true, inputs are disabled on restore
   * and no required-field listeners or providers are registered.
   */
  protected boolean isReadOnly() {
    return false;
  }

  /**
   * Walks every row of the table, skipping header rows, which have no property tag, and writes the
   * raw saved values back into the views. Missing keys leave a boolean unchecked and a datetime
   * showing its prompts; a text field gets null and so becomes empty. Read-only mode is applied
   * here as well. A second switch handles the spinners.
   */
  protected void restoreUserInput(TableLayout table, Bundle inputState) {
    inputState = getInputState(inputState);
    int count = table.getChildCount();
    for (int i = 0; i < count; i++) {
      TableRow tableRow = (TableRow) table.getChildAt(i);
      DefinedProperty definedProperty =
          (DefinedProperty) tableRow.getTag(R.id.object_property_tag);
      if (definedProperty != null) {
        PropertyDefinition<?> propertyDefinition = definedProperty.propertyDefinition;
        String id = propertyDefinition.getId();
        switch (definedProperty.propertyTypeId) {
          case BOOLEAN:
            RadioGroup radioGroup = (RadioGroup) tableRow.findViewById(R.id.radio_btn_group);
            if (inputState.containsKey(id)) {
              radioGroup.check(inputState.getBoolean(id) ? R.id.radio_btn_true
                  : R.id.radio_btn_false);
            }
            // Both the buttons and the group are disabled, because disabling only the RadioGroup
            // would leave its buttons clickable.
            for (int j = 0; j < radioGroup.getChildCount(); j++) {
              radioGroup.getChildAt(j).setEnabled(!isReadOnly());
            }
            radioGroup.setEnabled(!isReadOnly());
            break;
          case DATETIME:
            Bundle datetime = inputState.getBundle(id);
            if (datetime != null) {
              GregorianCalendar initialDate = getDate(datetime);
              setDateToView(initialDate, (TextView) tableRow.findViewById(R.id.date));
              GregorianCalendar initialTime = getTime(datetime);
              setTimeToView(initialTime, (TextView) tableRow.findViewById(R.id.time));
            }
            break;
          case NAME:
          case EMAIL:
          case URI:
          case TEXT:
          case STRING:
          case DECIMAL:
          case INTEGER:
            EditText editText = (EditText) tableRow.findViewById(R.id.text);
            editText.setText(inputState.getString(id));
            editText.setEnabled(!isReadOnly());
            break;
          default:
        }
        switch (definedProperty.propertyTypeId) {
          case MENU:
          case OBJECT_TYPE:
            if (definedProperty.propertyDefinition.getCardinality() == Cardinality.SINGLE) {
              Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
              // The saved Choice is not one of the adapter's items, so it is matched by equality
              // of first values. With no saved choice, or no match, the selection becomes -1.
              Choice<?> choice = (Choice<?>) inputState.getSerializable(id);
              int selection = -1;
              if (choice != null) {
                Object choiceValue = choice.getValue().get(0);
                int spinnerCount = spinner.getCount();
                for (int j = 0; j < spinnerCount; j++) {
                  Choice<?> item = (Choice<?>) spinner.getItemAtPosition(j);
                  if (choiceValue.equals(item.getValue().get(0))) {
                    selection = j;
                    break;
                  }
                }
              }
              spinner.setSelection(selection);
              spinner.setEnabled(!isReadOnly());
            }
            break;
          default:
        }
      }
    }
  }

  /**
   * In raw mode (typed false) it writes strings, Choice objects and date-time sub-bundles for
   * restoreUserInput. In typed mode it writes values to send: Boolean, GregorianCalendar,
   * BigDecimal or BigInteger, trimmed strings or string lists, and choice values as strings. Most
   * empty inputs are left out in typed mode.
   */
  protected Bundle putUserInputToBundle(TableLayout table, Bundle bundle, boolean typed) {
    Log.v(TAG, "putUserInputToBundle table=" + table + " inputState=" + bundle);
    // In upload mode, typed strings that are blank after trimming are dropped; in other dialogs
    // they are sent as empty strings.
    boolean isUpload = this instanceof UploadDocumentPropertiesDialogFragment;
    int count = table.getChildCount();
    for (int i = 0; i < count; i++) {
      TableRow tableRow = (TableRow) table.getChildAt(i);
      DefinedProperty definedProperty =
          (DefinedProperty) tableRow.getTag(R.id.object_property_tag);
      if (definedProperty != null) {
        PropertyDefinition<?> propertyDefinition = definedProperty.propertyDefinition;
        String id = propertyDefinition.getId();
        switch (definedProperty.propertyTypeId) {
          case BOOLEAN:
            RadioGroup radioGroup = (RadioGroup) tableRow.findViewById(R.id.radio_btn_group);
            int checkedId = radioGroup.getCheckedRadioButtonId();
            Boolean value;
            // An unchecked group gives null, which is left out in both modes.
            if (checkedId == -1) {
              value = null;
            } else {
              value = checkedId == R.id.radio_btn_true;
            }
            if (typed) {
              if (value != null) {
                bundle.putSerializable(id, value);
              }
            } else {
              if (value != null) {
                bundle.putBoolean(id, value);
              }
            }
            break;
          case DATETIME:
            GregorianCalendar dateCalendar;
            GregorianCalendar timeCalendar;
            TextView date = (TextView) tableRow.findViewById(R.id.date);
            dateCalendar = (GregorianCalendar) date.getTag(R.id.date_time_tag);
            TextView time = (TextView) tableRow.findViewById(R.id.time);
            timeCalendar = (GregorianCalendar) time.getTag(R.id.date_time_tag);
            // Builds a new calendar in the default time zone from the date part plus the time
            // part; with no time part, hour, minute and second are 0. A time part without a date
            // part is dropped.
            if (typed) {
              if (dateCalendar != null) {
                int year = dateCalendar.get(Calendar.YEAR);
                int month = dateCalendar.get(Calendar.MONTH);
                int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
                int h = 0, m = 0, s = 0;
                if (timeCalendar != null) {
                  h = timeCalendar.get(Calendar.HOUR_OF_DAY);
                  m = timeCalendar.get(Calendar.MINUTE);
                  s = timeCalendar.get(Calendar.SECOND);
                }
                bundle.putSerializable(id, new GregorianCalendar(year, month, day, h, m, s));
              }
            } else {
              // Raw mode keeps both calendars even when one or both are null.
              bundle.putBundle(id, buildDateTimeBundle(dateCalendar, timeCalendar));
            }
            break;
          case DECIMAL:
            EditText editText = (EditText) tableRow.findViewById(R.id.text);
            String valueText = editText.getText().toString();
            if (typed) {
              // Empty text is left out; text that is not a valid number, such as "-", makes the
              // constructor throw NumberFormatException.
              if (!valueText.isEmpty()) {
                bundle.putSerializable(id, new BigDecimal(valueText));
              }
            } else {
              bundle.putString(id, valueText);
            }
            break;
          case INTEGER:
            editText = (EditText) tableRow.findViewById(R.id.text);
            valueText = editText.getText().toString();
            if (typed) {
              if (!valueText.isEmpty()) {
                bundle.putSerializable(id, new BigInteger(valueText));
              }
            } else {
              bundle.putString(id, valueText);
            }
            break;
          case NAME:
          case EMAIL:
          case URI:
          case TEXT:
          case STRING:
            editText = (EditText) tableRow.findViewById(R.id.text);
            String stringValue = editText.getText().toString();
            if (typed) {
              String trimmedValue = stringValue.trim();
              if (!isUpload || !trimmedValue.isEmpty()) {
                if (propertyDefinition.getCardinality() == Cardinality.SINGLE) {
                  bundle.putString(id, trimmedValue);
                } else {
                  // A multi-valued string is split on commas, with parts trimmed and empty parts
                  // dropped; " a, ,b " becomes ["a", "b"]. The cast holds because
                  // Lists.newArrayList returns an ArrayList.
                  Iterable<String> split =
                      Splitter.on(',').omitEmptyStrings().trimResults().split(trimmedValue);
                  List<String> stringList = Lists.newArrayList(split);
                  bundle.putSerializable(id, (ArrayList<String>) stringList);
                }
              }
            } else {
              bundle.putString(id, stringValue);
            }
            break;
          default:
        }
        switch (definedProperty.propertyTypeId) {
          case MENU:
          case OBJECT_TYPE:
            if (propertyDefinition.getCardinality() == Cardinality.SINGLE) {
              Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
              int selectedItemsPosition = spinner.getSelectedItemPosition();
              // A hidden optional row with no selection is read at position 0, which is the prompt
              // entry for optional menus and is then skipped in typed mode.
              if (selectedItemsPosition == AdapterView.INVALID_POSITION
                  && tableRow.getVisibility() == View.GONE) {
                selectedItemsPosition = 0;
              }
              Choice<?> selectedItem =
                  (Choice<?>) spinner.getItemAtPosition(selectedItemsPosition);
              if (typed) {
                Object value = selectedItem.getValue().get(0);
                String valueString = String.valueOf(value);
                // The prompt entry is never sent as a value; raw mode still stores it as a Choice
                // so the selection can be restored.
                if (!PROMPT_CHOICE_VALUE.equals(valueString)) {
                  bundle.putString(id, valueString);
                }
              } else {
                bundle.putSerializable(id, selectedItem);
              }
            }
            break;
          default:
        }
      }
    }
    return bundle;
  }

  /**
   * Either calendar may be null; the getters below then return null.
   */
  static Bundle buildDateTimeBundle(Calendar date, Calendar time) {
    Bundle datetimeBundle = new Bundle();
    datetimeBundle.putSerializable(KEY_DATE, date);
    datetimeBundle.putSerializable(KEY_TIME, time);
    return datetimeBundle;
  }

  static GregorianCalendar getDate(Bundle datetime) {
    return (GregorianCalendar) datetime.getSerializable(KEY_DATE);
  }

  static GregorianCalendar getTime(Bundle datetime) {
    return (GregorianCalendar) datetime.getSerializable(KEY_TIME);
  }

  /**
   * The watcher re-evaluates on each text change, and the provider counts the field as ready only
   * when its trimmed text is non-empty, so "  " is not ready.
   */
  private void processRequiredPropertyTextView(final EditText editText) {
    TextWatcherStub addedTextWatcher = new TextWatcherStub() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mainActionHelper != null) {
          mainActionHelper.evaluateState();
        }
      }
    };
    editText.addTextChangedListener(addedTextWatcher);
    ReadyStateProvider readyStateProvider = new ReadyStateProvider() {
      @Override
      public boolean isReady() {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
      }
    };
    requiredPropertyReadyStateProviders.add(readyStateProvider);
  }

  /**
   * Callback that visitPropertyTableRow runs on the row it finds for a property id.
   */
  private interface PropertyTableRowVisitor {
    void processPropertyTableRow(TableRow tableRow);
  }

  /**
   * The tag holds the calendar that putUserInputToBundle and the ready check read. A null calendar
   * shows the time prompt. The view is enabled unless the form is read-only.
   */
  private void setTimeToView(final GregorianCalendar initialTime, final TextView timeView) {
    timeView.setTag(R.id.date_time_tag, initialTime);
    if (initialTime != null) {
      timeView.setText(DateTimeHelper.formatTime(getActivity(), initialTime));
    } else {
      timeView.setText(R.string.set_time_prompt);
    }
    timeView.setEnabled(!isReadOnly());

  }

  /**
   * Same as setTimeToView, but for the date view and its prompt.
   */
  private void setDateToView(final GregorianCalendar initialDate, final TextView dateView) {
    dateView.setTag(R.id.date_time_tag, initialDate);
    if (initialDate != null) {
      dateView.setText(DateTimeHelper.formatDate(getActivity(), initialDate));
    } else {
      dateView.setText(R.string.set_date_prompt);
    }
    dateView.setEnabled(!isReadOnly());

  }

  @Override
  public void onDateSet(final GregorianCalendar date, final String propertyId) {
    visitPropertyTableRow(propertyId, new PropertyTableRowVisitor() {
      @Override
      public void processPropertyTableRow(TableRow tableRow) {
        setDateToView(date, (TextView) tableRow.findViewById(R.id.date));
        enableDateTimeViews(propertyId);
      }
    });

  }

  @Override
  public void onTimeSet(final GregorianCalendar date, final String propertyId) {
    visitPropertyTableRow(propertyId, new PropertyTableRowVisitor() {
      @Override
      public void processPropertyTableRow(TableRow tableRow) {
        setTimeToView(date, (TextView) tableRow.findViewById(R.id.time));
        enableDateTimeViews(propertyId);
      }
    });
  }

  @Override
  public void onDateSetCancel(String propertyId) {
    enableDateTimeViews(propertyId);
  }

  @Override
  public void onTimeSetCancel(String propertyId) {
    enableDateTimeViews(propertyId);
  }

  /**
   * Enables the views without checking isReadOnly; this only runs after a picker was opened, which
   * requires the views to be enabled.
   */
  private void enableDateTimeViews(final String propertyId) {
    visitPropertyTableRow(propertyId, new PropertyTableRowVisitor() {
      @Override
      public void processPropertyTableRow(TableRow tableRow) {
        tableRow.findViewById(R.id.date).setEnabled(true);
        tableRow.findViewById(R.id.time).setEnabled(true);
      }
    });
  }

  /**
   * Runs the visitor on the first row whose property id matches, and does nothing if no row
   * matches. The dialog must be showing so the root table can be found.
   */
  private void visitPropertyTableRow(String id, PropertyTableRowVisitor visitor) {
    Dialog dialog = getDialog();
    TableLayout table = (TableLayout) dialog.findViewById(R.id.root);
    int count = table.getChildCount();
    for (int i = 0; i < count; i++) {
      TableRow tableRow = (TableRow) table.getChildAt(i);
      DefinedProperty definedProperty =
          (DefinedProperty) tableRow.getTag(R.id.object_property_tag);
      if (definedProperty != null && definedProperty.propertyDefinition.getId().equals(id)) {
        visitor.processPropertyTableRow(tableRow);
        break;
      }
    }
  }

  /**
   * Prefers the Bundle passed in, then the last outState, and otherwise returns a new empty
   * Bundle.
   */
  protected Bundle getState(Bundle savedState) {
    return Iterables.tryFind(
        Lists.newArrayList(savedState, lastOutState), Predicates.<Bundle>notNull()).or(new Bundle());
  }

  /**
   * Reuses the shared toast at the bottom centre, keeping its current offsets, so this message
   * replaces any hint on screen.
   */
  protected void showToast(int message) {
    toast.setText(message);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, toast.getXOffset(),
        toast.getYOffset());
    toast.show();
  }

  /**
   * Lets subclasses add their own readiness conditions to the same list the main action checks.
   */
  protected void addRequiredPropertyReadyStateProvider(
      ReadyStateProvider requiredPropertyReadyStateProvider) {
    requiredPropertyReadyStateProviders.add(requiredPropertyReadyStateProvider);
  }

  /**
   * Shows or hides every row tagged as optional, the section header included; rows without the tag
   * are left alone.
   */
  private void showOptinalProperties(final View view, final boolean isShow) {
    TableLayout root = (TableLayout) view.findViewById(R.id.root);
    int childCount = root.getChildCount();
    for (int i = 0; i < childCount; i++) {
      TableRow child = (TableRow) root.getChildAt(i);
      Object optinalSectionRowTag = child.getTag(R.id.optional_section_row_tag);
      if (optinalSectionRowTag != null && Boolean.TRUE.equals(optinalSectionRowTag)) {
        child.setVisibility(isShow ? View.VISIBLE : View.GONE);
      }
    }
  }

  protected boolean isShowingAllProperties() {
    // The button is gone either because the argument forced all properties or because the user
    // clicked it; initShowAllPropertiesButton must have run first.
    return showAllPropertiesBtn.getVisibility() == View.GONE;
  }

  /**
   * No-op hook, called when the object type spinner selects a type whose id differs from the
   * default.
   */
  protected void onObjectTypeChanged(ObjectType objectType) {}

  /**
   * Callback for parties that want to hear when the user picks a different object type.
   */
  public interface OnObjectTypeChangedListener {
    void onObjectTypeChanged(ObjectType objectType);
  }

}
