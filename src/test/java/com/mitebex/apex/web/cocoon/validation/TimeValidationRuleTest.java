/*
 * Builds a TimeValidationRule with null arguments and a bare ErrorMessageServiceImpl, and checks
 * that a time without a colon gets a non-null error back while a time with one is expected to end
 * inside StringUtility.
 */
package com.mitebex.apex.web.cocoon.validation;

import static org.junit.Assert.assertNotNull;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.web.services.ErrorMessageServiceImpl;

import org.junit.Test;

/**
 * The forms' time fields (validation-type TIME with field-type HH:mm): a time without a colon is refused with
 * the web application's error text; a time with one goes on to StringUtility, whose class initialiser stops at its
 * hidden class name.
 */
public class TimeValidationRuleTest {

    @Test
    public void aTimeNeedsAColonAndThenStopsAtStringUtility() {
        TimeValidationRule rule = new TimeValidationRule(null, null);
        ErrorMessageServiceImpl errors = new ErrorMessageServiceImpl();
        assertNotNull(rule.validateTime("1230", errors));
        NodeWiring.assertStopsAt("StringUtility.java:72", () -> rule.validateTime("23:59", errors));
    }
}
