package com.mitebex.apex.web.cocoon.validation;

import org.apache.cocoon.forms.datatype.ValidationRule;
import org.apache.cocoon.forms.formmodel.ExpressionContextImpl;
import org.apache.cocoon.forms.formmodel.Form;
import org.apache.cocoon.forms.formmodel.Upload;
import org.apache.cocoon.forms.formmodel.Widget;
import org.apache.cocoon.forms.validation.ValidationError;
import org.apache.cocoon.forms.validation.ValidationErrorAware;
import org.apache.cocoon.forms.validation.WidgetValidator;

/**
 * Runs one ValidationRule against a widget and stores any error on the widget for display.
 */
public class TelviRoValidationRuleValidator implements WidgetValidator {

    private ValidationRule rule;

    public TelviRoValidationRuleValidator(ValidationRule rule) {
        this.rule = rule;
    }

    public boolean validate(Widget widget) {
        // An error can only be shown on a widget that can hold one, so other widgets are rejected
        // before the rule runs.
        if (!(widget instanceof ValidationErrorAware)) {
            throw new IllegalArgumentException("Widget '" + widget.getRequestParameterName() + "' is not ValidationErrorAware");
        }

        Object value = null;

        // Rules used with Form and Upload widgets receive the widget itself and must cast it
        // accordingly.
        if (widget instanceof Form || widget instanceof Upload) {

            // Form and Upload has no value, the widget itself is validated
            value = widget;

        } else {

            value = widget.getValue();

            // A widget with no value passes without the rule being called.
            if (value == null && value == null) {
                // nothing to validate
                return true;
            }
        }

        // validate the value against the rule
        ValidationError error = rule.validate(value, new ExpressionContextImpl(widget, widget instanceof Form));

        // if there was no error, the validation was ok
        if (error == null) return true;

        // else set the validationerror to shown the error to the end user
        ((ValidationErrorAware) widget).setValidationError(error);
        // The error has already been stored on the widget, so the caller only needs the false
        // result.
        return false;

    }

}
