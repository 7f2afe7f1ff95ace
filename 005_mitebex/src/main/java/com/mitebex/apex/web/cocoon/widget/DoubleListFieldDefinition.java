/*
 * Holds the settings a DoubleListField reads and creates that widget from them. The builder fills
 * the definition through the setters and then freezes it with makeImmutable. After that, each
 * setter's checkMutable call rejects further changes. initializeFrom copies the settings of
 * another definition of the same class.
 */
package com.mitebex.apex.web.cocoon.widget;

import org.apache.cocoon.forms.formmodel.AbstractDatatypeWidgetDefinition;
import org.apache.cocoon.forms.formmodel.Widget;
import org.apache.cocoon.forms.formmodel.WidgetDefinition;

/**
 * Definition of a {@link DoubleListField}: the datatype and selection list of its values, the
 * ids of the request parameters of its add and remove buttons, whether a value may be chosen
 * more than once, and whether values compare without regard to case.
 */
public class DoubleListFieldDefinition extends AbstractDatatypeWidgetDefinition {

	private String addWidgetId;
	private String removeWidgetId;
	private boolean allowsDuplicates;
	private boolean caseInsensitive;

	public Widget createInstance() {
		// Each call builds a new widget that shares this one definition, which is why the
		// definition must not change after it is frozen.
		return new DoubleListField(this);
	}

	public void initializeFrom(WidgetDefinition definition) throws Exception {
		super.initializeFrom(definition);
		// The four settings are copied only from another DoubleListFieldDefinition; for any other
		// definition only what the base class copies is taken over.
		if (definition instanceof DoubleListFieldDefinition) {
			DoubleListFieldDefinition other = (DoubleListFieldDefinition) definition;
			this.addWidgetId = other.addWidgetId;
			this.removeWidgetId = other.removeWidgetId;
			this.allowsDuplicates = other.allowsDuplicates;
			this.caseInsensitive = other.caseInsensitive;
		}
	}

	public String getAddWidgetId() {
		return addWidgetId;
	}

	public void setAddWidgetId(String addWidgetId) {
		// Rejects the change once makeImmutable has run; the same guard is in every setter of this
		// class.
		checkMutable();
		this.addWidgetId = addWidgetId;
	}

	public String getRemoveWidgetId() {
		return removeWidgetId;
	}

	public void setRemoveWidgetId(String removeWidgetId) {
		checkMutable();
		this.removeWidgetId = removeWidgetId;
	}

	public boolean isAllowsDuplicates() {
		return allowsDuplicates;
	}

	public void setAllowsDuplicates(boolean allowsDuplicates) {
		checkMutable();
		this.allowsDuplicates = allowsDuplicates;
	}

	/**
	 * Whether values compare without regard to case (the widget reads it under this name).
	 */
	public boolean isCaseInsenstive() {
		// The getter's name differs from the setter's; the widget calls it under this exact name,
		// so renaming it breaks that call.
		return caseInsensitive;
	}

	public void setCaseInsensitive(boolean caseInsensitive) {
		checkMutable();
		this.caseInsensitive = caseInsensitive;
	}
}
