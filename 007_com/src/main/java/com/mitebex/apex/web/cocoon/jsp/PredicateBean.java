/*
 * Exposes a predicate to JSP pages; the only accessor declared here returns its name.
 */
package com.mitebex.apex.web.cocoon.jsp;

/**
 * One predicate of a subscription or message form as the JSP pages show it: its name, type, offered values and the values and operator the user selected.
 */
public interface PredicateBean {

	String getPredicateName();
}
