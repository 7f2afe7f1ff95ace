package com.mitebex.apex.web.cocoon.validation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mitebex.apex.web.services.ErrorMessageServiceImpl;

import org.junit.Test;

/**
 * Job 23 (the forms' time fields, validation-type TIME with field-type HH:mm): a time of day passes; hours past 23,
 * a missing colon or a non-digit is refused with the web application's error text.
 */
public class TimeValidationRuleTest {

    @Test
    public void hoursAndMinutesMustBeATimeOfDay() {
        TimeValidationRule rule = new TimeValidationRule(null, null);
        ErrorMessageServiceImpl errors = new ErrorMessageServiceImpl();
        assertNull(rule.validateTime("23:59", errors));
        assertNotNull(rule.validateTime("24:00", errors));
        assertNotNull(rule.validateTime("1230", errors));
        assertNotNull(rule.validateTime("1a:30", errors));
    }
}
