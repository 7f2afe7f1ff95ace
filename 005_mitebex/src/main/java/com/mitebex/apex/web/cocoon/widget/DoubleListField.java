/*
 * A Cocoon Forms widget that keeps an ordered array of chosen values, which the user grows from an
 * "unselected" list box and shrinks from the selected one. readFromRequest finds an add or remove
 * action, converts the submitted strings with the definition's datatype and builds a new array. On
 * add it rejects the whole batch at the first conversion failure or, unless duplicates are
 * allowed, the first duplicate. It then raises a ValueChangedEvent through engenderChangeEvent.
 * validate turns a stored invalid or duplicate entry into an error, and generateItemSaxFragment
 * writes values, selection list and error as XML. setValue and setValues replace the array
 * directly, and validation and rendering read whatever state the last request or setter left.
 */
package com.mitebex.apex.web.cocoon.widget;

import com.mitebex.foundation.utility.StringUtility;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.apache.cocoon.environment.Request;
import org.apache.cocoon.forms.FormContext;
import org.apache.cocoon.forms.datatype.Datatype;
import org.apache.cocoon.forms.datatype.SelectionList;
import org.apache.cocoon.forms.datatype.convertor.ConversionResult;
import org.apache.cocoon.forms.datatype.convertor.Convertor;
import org.apache.cocoon.forms.event.ValueChangedEvent;
import org.apache.cocoon.forms.event.ValueChangedListener;
import org.apache.cocoon.forms.event.ValueChangedListenerEnabled;
import org.apache.cocoon.forms.event.WidgetEvent;
import org.apache.cocoon.forms.event.WidgetEventMulticaster;
import org.apache.cocoon.forms.formmodel.AbstractWidget;
import org.apache.cocoon.forms.formmodel.DataWidget;
import org.apache.cocoon.forms.formmodel.ExpressionContextImpl;
import org.apache.cocoon.forms.formmodel.SelectableWidget;
import org.apache.cocoon.forms.formmodel.WidgetDefinition;
import org.apache.cocoon.forms.util.I18nMessage;
import org.apache.cocoon.forms.validation.ValidationError;
import org.apache.cocoon.forms.validation.ValidationErrorAware;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Implements DoubleListField. A double list field is a widget used to allow users to select from
 * a list of items with a list box and select those items to be added/remove from the same list box.
 */
public class DoubleListField extends AbstractWidget implements ValidationErrorAware, SelectableWidget, DataWidget,
        ValueChangedListenerEnabled {

    private static final String DOUBLELISTFIELD_EL = "doublelistfield";

    private static final String VALUES_EL = "values";

    private static final String VALUE_EL = "value";

    private static final String VALIDATION_MSG_EL = "validation-message";

    /**
     * Namespace and prefix shared by every element written in generateItemSaxFragment.
     */
    private static final String INSTANCE_NS = "http://apache.org/cocoon/forms/1.0#instance";

    private static final String INSTANCE_PREFIX_COLON = "fi:";

    /**
     * Supplies the datatype, selection list, initial listener, the hidden add/remove widget ids
     * and the duplicate and case-sensitivity flags.
     */
    private final DoubleListFieldDefinition definition;

    /**
     * Our enumeration of values to choose from.
     */
    private SelectionList selectionList;

    /** Values entered in the request */
    private String[] enteredValues;

    /** Invalid value entered in the request */
    private String invalidEnteredValue;

    /** Duplicate value entered in the request */
    private String duplicateEnteredValue;

    /** Values currently selected */
    private Object[] values;

    /** A ValidationError if the submitted value was invalid, otherwise null. */
    private ValidationError validationError;

    /**
     * Starts as the definition's listener; addValueChangedListener may later wrap it in a
     * multicaster, so the combined listener belongs to this instance only.
     */
    private ValueChangedListener listener;

    public DoubleListField(DoubleListFieldDefinition definition) {
        super(definition);
        this.definition = definition;
        this.listener = definition.getValueChangedListener();
    }

    @Override
    public void initialize() {
        // Taken from the definition at initialization; any setSelectionList overload can replace
        // it afterwards.
        selectionList = definition.getSelectionList();
        super.initialize();
    }

    public WidgetDefinition getDefinition() {
        return this.definition;
    }

    public void readFromRequest(FormContext formContext) {
        // When inputs are not accepted, values, entered strings and error stay as they were and no
        // event is raised.
        if (!getCombinedState().isAcceptingInputs()) {
            return;
        }
        Request req = formContext.getRequest();
        String paramName = getRequestParameterName();

        // Decide what action to take
        String action = (String) req.getAttribute(paramName + ".action");

        // A request attribute named "<param>.action" wins over the submitted parameter of the same
        // name; the parameter is only read when the attribute is missing or empty.
        if (StringUtility.isEmptyString(action)) {
            action = req.getParameter(paramName + ".action");
        }

        if (StringUtility.isEmptyString(action)) {
            action = req.getParameter(paramName + ".action");
        }

        // This is invoked if a hidden field is used in place of a button
        if (StringUtility.isEmptyString(action)) {
            // Fallback for hidden fields: a non-empty parameter named after the add widget id
            // means add, otherwise the remove widget id means remove; add is checked first, so it
            // wins when both are present.
            if (!StringUtility.isEmptyString(req.getParameter(definition.getAddWidgetId()))) {
                action = "add";
            } else if (!StringUtility.isEmptyString(req.getParameter(definition.getRemoveWidgetId()))) {
                action = "remove";
            }
        }

        // With no action the method returns before the reset below, so an earlier invalid or
        // duplicate marker and validation error survive this request.
        if (StringUtility.isEmptyString(action)) {
            return;
        }

        // Prepare
        this.invalidEnteredValue = null;
        this.duplicateEnteredValue = null;
        this.validationError = null;
        // this.values is only ever reassigned to a fresh array below, never changed in place, so
        // oldValues stays usable for the change comparison.
        Object[] oldValues = this.values;

        // Working copy seeded with the current selection; added entries go to the end and removals
        // drop matching elements.
        ArrayList<Object> newValues = new ArrayList<Object>();
        if (this.values != null) {
            newValues.addAll(Arrays.asList(this.values));
        }
        // Get the add list
        if (action.equalsIgnoreCase("add")) {
            // Get the values from the request
            this.enteredValues = req.getParameterValues(paramName + ".unselected");
            boolean conversionFailed = false;

            // isEmpty is true when every submitted string is empty, e.g. ["", ""]; then nothing is
            // converted and values stay unchanged, although enteredValues now holds those strings.
            if (this.enteredValues != null && !isEmpty(this.enteredValues)) {
                // Convert the values to the right type
                Object[] tempValues = (Object[]) Array.newInstance(getDatatype().getTypeClass(), this.enteredValues.length);

                // tempValues is typed to the datatype's class and is filled slot by slot; it is
                // only merged when the loop finishes without a break, so every slot is set by
                // then.
                for (int i = 0; i < this.enteredValues.length; i++) {
                    String param = this.enteredValues[i];
                    ConversionResult conversionResult = definition.getDatatype().convertFromString(param,
                            formContext.getLocale());

                    if (conversionResult.isSuccessful()) {
                        // Duplicates are checked against newValues, which still holds only the
                        // prior selection, not earlier entries of this batch: with selection [A],
                        // submitting [B, B] gives [A, B, B].
                        if (!definition.isAllowsDuplicates() && containsValue(newValues, conversionResult.getResult())) {
                            this.duplicateEnteredValue = param;
                            conversionFailed = true;

                            // The error is set and the widget refreshed here only for Ajax
                            // requests. Otherwise the stored invalid or duplicate entry is left
                            // for validate(), which reports it.
                            if (formContext.getRequest().getParameter("cocoon-ajax") != null) {
                                this.validationError = new ValidationError(new I18nMessage(
                                        "doublelistfield.duplicatevalue", new String[] { duplicateEnteredValue }, "forms"));
                                getForm().addWidgetUpdate(this);
                            }
                            // Stopping at the first failure makes add all-or-nothing: submitting
                            // [X, bad] adds neither X nor anything else.
                            break;
                        } else {
                            tempValues[i] = conversionResult.getResult();
                        }
                    } else {
                        // Only the raw string is kept here; outside Ajax requests validate() turns
                        // it into the conversion error.
                        this.invalidEnteredValue = param;
                        conversionFailed = true;

                        if (formContext.getRequest().getParameter("cocoon-ajax") != null) {
                            this.validationError = new ValidationError(new I18nMessage("multivaluefield.conversionfailed",
                                    new String[] { invalidEnteredValue }, "forms"));
                            getForm().addWidgetUpdate(this);
                        }
                        break;
                    }
                }

                // On success the converted entries are appended in the order they were submitted.
                if (!conversionFailed) {
                    newValues.addAll(Arrays.asList(tempValues));
                    this.values = newValues.toArray();
                    getForm().addWidgetUpdate(this);
                }
            }
        }

        // To remove
        if (action.equalsIgnoreCase("remove")) {
            // Get the values from the request
            this.enteredValues = req.getParameterValues(paramName);

            // Removal reads the parameter under the bare name, the selected list box; when it is
            // absent, values and the widget update are left alone.
            if (this.enteredValues != null) {
                // Convert the values to the right type
                for (int i = 0; i < this.enteredValues.length; i++) {
                    String param = this.enteredValues[i];
                    ConversionResult conversionResult = definition.getDatatype().convertFromString(param,
                            formContext.getLocale());

                    if (conversionResult.isSuccessful()) {
                        // ArrayList.remove(Object) drops the first element equal to the converted
                        // value; entries that fail conversion or are not selected are ignored, and
                        // no case-insensitive matching is done here.
                        newValues.remove(conversionResult.getResult());
                    }
                }

                this.values = newValues.toArray();
                getForm().addWidgetUpdate(this);
            }
        }

        // Runs for every action, even a failed add or an unknown action; the comparison inside
        // decides whether an event is actually raised.
        engenderChangeEvent(oldValues);
    }

    /**
     * Returns true for a zero-length array as well as for one whose entries are all null or empty.
     */
    private boolean isEmpty(String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (!StringUtility.isEmptyString(values[i])) {
                return false;
            }
        }
        return true;
    }

    private void engenderChangeEvent(Object[] oldValues) {

        // Comparing is skipped unless someone can receive the event: a listener on this widget or
        // a form handler.
        boolean hasListeners = hasValueChangedListeners() || getForm().hasFormHandler();

        // Was this.values changed?
        if (hasListeners && this.values != null) {
            // Compares position by position with equals, so order matters: [A, B] against [B, A]
            // counts as a change, as does any length difference or a first non-null assignment.
            boolean changed = false;
            if (oldValues == null) {
                changed = true;
            } else {
                if (oldValues.length == this.values.length) {
                    for (int i = 0; i < this.values.length; i++) {
                        if (!this.values[i].equals(oldValues[i])) {
                            changed = true;
                            break;
                        }
                    }
                } else {
                    changed = true;
                }
            }

            // The event is queued on the form and delivered later through broadcastEvent.
            if (changed) {
                // Engender a ValueChangedEvent
                getForm().addWidgetEvent(new ValueChangedEvent(this, oldValues, this.values));
            }
        }
    }

    @Override
    public boolean validate() {
        // With validation switched off the widget counts as valid and any existing validationError
        // is kept.
        if (!getCombinedState().isValidatingValues()) {
            this.wasValid = true;
        } else {
            // Store the datatype's validation message if necessary
            if (this.invalidEnteredValue != null) {
                // A single read sets at most one of the two markers, because the add loop stops at
                // the first failure; the invalid marker is checked first.
                this.validationError = new ValidationError(new I18nMessage("multivaluefield.conversionfailed",
                        new String[] { invalidEnteredValue }, "forms"));
                getForm().addWidgetUpdate(this);
            } else if (this.duplicateEnteredValue != null) {
                this.validationError = new ValidationError(new I18nMessage("doublelistfield.duplicatevalue",
                        new String[] { duplicateEnteredValue }, "forms"));
                getForm().addWidgetUpdate(this);
            } else if (this.values != null) {
                // The datatype validates the whole array at once; when values is null and no
                // marker is set, validationError keeps whatever it held before.
                this.validationError = definition.getDatatype().validate(this.values, new ExpressionContextImpl(this));
                getForm().addWidgetUpdate(this);
            }

            // The widget's own validators in super.validate() only run when no error was found
            // above.
            this.wasValid = this.validationError == null ? super.validate() : false;
        }

        return this.wasValid;
    }

    public String getXMLElementName() {
        return DOUBLELISTFIELD_EL;
    }

    /**
     * Return a DoubleListFieldXXX XML fragment. You can override both
     * {@link #getXMLElementName()} and
     * {@link #generateItemSaxFragment(ContentHandler, Locale)}to alter
     * this behaviour.
     * 
     */
    public void generateItemSaxFragment(ContentHandler contentHandler, Locale locale) throws SAXException {

        // Generate an xml representation of our {selected#.values}
        contentHandler.startElement(INSTANCE_NS, VALUES_EL, INSTANCE_PREFIX_COLON + VALUES_EL,
                XMLUtils.EMPTY_ATTRIBUTES);
        // Converts stored typed values back to their string form for the given locale.
        Convertor convertor = definition.getDatatype().getConvertor();
        if (this.values != null) {
            for (int i = 0; i < this.values.length; i++) {
                contentHandler.startElement(INSTANCE_NS, VALUE_EL, INSTANCE_PREFIX_COLON + VALUE_EL,
                        XMLUtils.EMPTY_ATTRIBUTES);
                String value = convertor.convertToString(this.values[i], locale, null);
                contentHandler.characters(value.toCharArray(), 0, value.length());
                contentHandler.endElement(INSTANCE_NS, VALUE_EL, INSTANCE_PREFIX_COLON + VALUE_EL);
            }
        } else if (this.enteredValues != null) {
            // Raw entered strings are echoed only when no converted values exist yet, i.e. while
            // values is still null.
            for (int i = 0; i < this.enteredValues.length; i++) {
                contentHandler.startElement(INSTANCE_NS, VALUE_EL, INSTANCE_PREFIX_COLON + VALUE_EL,
                        XMLUtils.EMPTY_ATTRIBUTES);
                String value = enteredValues[i];
                contentHandler.characters(value.toCharArray(), 0, value.length());
                contentHandler.endElement(INSTANCE_NS, VALUE_EL, INSTANCE_PREFIX_COLON + VALUE_EL);
            }
        }
        contentHandler.endElement(INSTANCE_NS, VALUES_EL, INSTANCE_PREFIX_COLON + VALUES_EL);

        // Embed our selection list
        if (this.selectionList != null) {
            // The selection list follows the closed values element inside the widget's fragment.
            this.selectionList.generateSaxFragment(contentHandler, locale);
        }

        // Embed the validation error message
        if (this.validationError != null) {
            // Error is rendered after the values and selection list, wrapped in its own element.
            contentHandler.startElement(INSTANCE_NS, VALIDATION_MSG_EL, INSTANCE_PREFIX_COLON
                    + VALIDATION_MSG_EL, XMLUtils.EMPTY_ATTRIBUTES);
            this.validationError.generateSaxFragment(contentHandler);
            contentHandler.endElement(INSTANCE_NS, VALIDATION_MSG_EL, INSTANCE_PREFIX_COLON
                    + VALIDATION_MSG_EL);
        }
    }

    @Override
    public Object getValue() {
        // Returns the field itself, so a caller changing the array changes this widget's selection
        // without any event.
        return this.values;
    }

    public void setValue(Object value) {
        // Null is stored as an empty array, so after setValue values is never null.
        if (value == null) {
            setValues(new Object[0]);
        } else {
            Class aClass = value.getClass();

            // Only object arrays are accepted; a primitive array passes isArray() but fails the
            // Object[] cast with a ClassCastException.
            if (aClass.isArray()) {
                setValues((Object[]) value);
            } else {
                throw new RuntimeException("Cannot set value of field \"" + getRequestParameterName()
                        + "\" with an object of type " + value.getClass().getName());
            }
        }

        getForm().addWidgetUpdate(this);
    }

    public void setValues(Object[] values) {
        // Each element must be an instance of the datatype's type class; a null element or a null
        // array throws a NullPointerException before anything is stored.
        for (int i = 0; i < values.length; i++) {
            if (!definition.getDatatype().getTypeClass().isAssignableFrom(values[i].getClass())) {
                throw new RuntimeException("Cannot set value of field \"" + getRequestParameterName()
                        + "\" with an object of type " + values[i].getClass().getName());
            }
        }

        Object[] oldValues = this.values;

        // The caller's array is kept by reference, and the change event compares it against the
        // previous array.
        this.values = values;

        engenderChangeEvent(oldValues);
        getForm().addWidgetUpdate(this);
    }

    /**
     * Set the selection list directly.
     */
    public void setSelectionList(SelectionList selectionList) {
        if (selectionList == null) {
            throw new IllegalArgumentException("An DoubleListField's selection list cannot be null.");
        }
        // A list without a datatype is accepted; otherwise its datatype must be the very same
        // object as the definition's, compared by identity.
        if (selectionList.getDatatype() != null && selectionList.getDatatype() != this.definition.getDatatype()) {
            throw new RuntimeException(
                    "Tried to assign a SelectionList that is not associated with this widget's " + "datatype.");
        }
        this.selectionList = selectionList;
        getForm().addWidgetUpdate(this);
    }

    /**
     * Set the selection list from an external source.
     */
    public void setSelectionList(String uri) {
        // Builds the list through the definition, then applies the same null and datatype checks.
        setSelectionList(definition.buildSelectionList(uri));
    }

    /**
     * Set the selection list from a model.
     */
    public void setSelectionList(Object model, String valuePath, String labelPath) {
        // Same checks as the other overloads, applied to a list built from the model's value and
        // label paths.
        setSelectionList(definition.buildSelectionListFromModel(model, valuePath, labelPath));
    }

    @Override
    public void broadcastEvent(WidgetEvent event) {
        // Value-changed events go only to this widget's listener and are dropped when there is
        // none; all other events go to the superclass.
        if (event instanceof ValueChangedEvent) {
            if (this.listener != null) {
                this.listener.valueChanged((ValueChangedEvent) event);
            }
        } else {
            super.broadcastEvent(event);
        }
    }

    public ValidationError getValidationError() {
        return this.validationError;
    }

    @Override
    public void setValidationError(ValidationError error) {
        this.validationError = error;
        getForm().addWidgetUpdate(this);
    }

    public Datatype getDatatype() {
        return definition.getDatatype();
    }

    public void addValueChangedListener(ValueChangedListener listener) {
        // The multicaster combines the existing listener with the new one, so several listeners
        // can be notified by one call.
        this.listener = WidgetEventMulticaster.add(this.listener, listener);
    }

    public void removeValueChangedListener(ValueChangedListener listener) {
        this.listener = WidgetEventMulticaster.remove(this.listener, listener);
    }

    public boolean hasValueChangedListeners() {
        if (this.listener != null) {
            return true;
        }
        return false;
    }

    private boolean containsValue(ArrayList<Object> values, Object value) {
        // In case-insensitive mode values match by their toString forms, e.g. "abc" and "ABC"
        // count as duplicates; otherwise ArrayList.contains uses equals.
        if (definition.isCaseInsenstive()) {
            for (Object val : values) {
                if (value.toString().equalsIgnoreCase(val.toString())) {
                    return true;
                }
            }
        } else {
            return values.contains(value);
        }
        return false;
    }

}
