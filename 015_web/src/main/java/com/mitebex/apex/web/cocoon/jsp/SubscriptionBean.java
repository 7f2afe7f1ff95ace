/*
 * Defines what JSP pages need from a subscription form: filling it from a request, clearing it,
 * and reading its recipients.
 */
package com.mitebex.apex.web.cocoon.jsp;

import com.mitebex.apex.model.Recipient;
import java.util.Collection;
import org.apache.cocoon.environment.Request;

/**
 * The subscription form as the JSP pages see it: the values read from the request, the predicates, overrides, device filters and recipients of one subscription.
 */
public interface SubscriptionBean {

	void readFromRequest(Request request);

	void resetAll();

	Collection<Recipient> getRecipientList();
}
