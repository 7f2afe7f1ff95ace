/*
 * Creates the long convertor for a form definition. When the configuration holds a failmessage
 * element in the forms definition namespace, its compiled content becomes the convertor's error
 * message.
 */
package com.mitebex.apex.web.cocoon.datatype.convertor;

import org.apache.cocoon.forms.FormsConstants;
import org.apache.cocoon.forms.datatype.convertor.Convertor;
import org.apache.cocoon.forms.datatype.convertor.ConvertorBuilder;
import org.apache.cocoon.forms.util.DomHelper;
import org.w3c.dom.Element;

/**
 * Builds a {@link PlainLongCustomConvertor}; an fd:failmessage child of the convertor element becomes
 * its error message.
 */
public class PlainLongCustomConvertorBuilder implements ConvertorBuilder {

	public Convertor build(Element configElement) throws Exception {
		PlainLongCustomConvertor convertor = new PlainLongCustomConvertor();
		// A null configuration is accepted and yields a convertor with no custom fail message.
		Element failMessage = configElement == null ? null
				: DomHelper.getChildElement(configElement, FormsConstants.DEFINITION_NS, "failmessage");
		// Without a failmessage child the convertor keeps its default message.
		if (failMessage != null) {
			convertor.setFailMessage(DomHelper.compileElementContent(failMessage));
		}
		return convertor;
	}
}
