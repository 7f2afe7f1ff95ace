/*
 * Turns a doublelistfield element of a form definition into a frozen DoubleListFieldDefinition.
 * The base class's setupDefinition reads the datatype and selection list first. The four
 * attributes are read next, and makeImmutable closes the definition last.
 */
package com.mitebex.apex.web.cocoon.widget;

import org.apache.cocoon.forms.formmodel.AbstractDatatypeWidgetDefinitionBuilder;
import org.apache.cocoon.forms.formmodel.WidgetDefinition;
import org.apache.cocoon.forms.formmodel.WidgetDefinitionBuilderContext;
import org.apache.cocoon.forms.util.DomHelper;
import org.w3c.dom.Element;

/**
 * Builds a {@link DoubleListFieldDefinition} from an fd:doublelistfield element: the datatype and
 * selection list as for a field, plus the attributes add-id and remove-id (the request parameters of
 * its add and remove buttons), allow-duplicates and case-insensitive.
 */
public class DoubleListFieldDefinitionBuilder extends AbstractDatatypeWidgetDefinitionBuilder {

	public WidgetDefinition buildWidgetDefinition(Element widgetElement, WidgetDefinitionBuilderContext context)
			throws Exception {
		DoubleListFieldDefinition definition = new DoubleListFieldDefinition();
		setupDefinition(widgetElement, definition, context);
		// A missing add-id or remove-id leaves that id null; a missing allow-duplicates or
		// case-insensitive attribute defaults to false.
		definition.setAddWidgetId(DomHelper.getAttribute(widgetElement, "add-id", null));
		definition.setRemoveWidgetId(DomHelper.getAttribute(widgetElement, "remove-id", null));
		definition.setAllowsDuplicates(DomHelper.getAttributeAsBoolean(widgetElement, "allow-duplicates", false));
		definition.setCaseInsensitive(DomHelper.getAttributeAsBoolean(widgetElement, "case-insensitive", false));
		// Must stay after every setter, because each setter calls checkMutable and would fail on
		// an immutable definition.
		definition.makeImmutable();
		return definition;
	}
}
