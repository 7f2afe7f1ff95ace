/*
 * Validates the value of a single-select text list property. The shared client-side validator runs
 * first. Only when it succeeds and at least one item is selected does this class check that
 * exactly one item is chosen and that the item is among the property's possible values. Errors
 * from these checks are added as message keys to that same result, which is returned as the only
 * entry of a new ValidationResults.
 */
package com.quabelor.reb.services.properties;

import com.quabelor.reb.client.properties.ListPossibleValue;
import com.quabelor.reb.client.properties.validation.SingleSelectListTextPropertyValidator;
import com.quabelor.reb.client.properties.value.PropertyValue;
import com.quabelor.reb.client.properties.value.PropertyValueItem;
import com.quabelor.reb.client.properties.value.SingleSelectListTextPropertyValue;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.util.List;

/**
 * Determines whether a single select TextPropertyValue is valid.
 */
public class SingleSelectListTextPropertyServerSideValidator extends PropertyServerSideValidator {

    private SingleSelectListTextPropertyValidator validator = null;
    
    public SingleSelectListTextPropertyServerSideValidator(PropertyService service) {
        super(service, new SingleSelectListTextPropertyValidator());
        // Keeps a typed reference to the validator given to the superclass, so its value check can
        // be called without casting each time.
        validator = (SingleSelectListTextPropertyValidator)getValidator();
    }

    @Override
    public ValidationResults validateValue(PropertyValue propertyValue) {
        SingleSelectListTextPropertyValue singleListPropertyValue = (SingleSelectListTextPropertyValue)propertyValue;
        ValidationResult result = validator.validateValue(singleListPropertyValue);

        // A failed client check, or a null or empty selection, returns the client result
        // unchanged; an empty selection is not flagged here.
        if(!result.isSuccess() || singleListPropertyValue.getValue() == null || singleListPropertyValue.getValue().size() == 0 ) {
            return new ValidationResults().addResult(result);
        }

        // Two or more items give "moreThanSingleValueSelected", and the possible-value check is
        // skipped.
        if(singleListPropertyValue.getValue().size() > 1) {
            result.addErrorMessage("moreThanSingleValueSelected");
        }
        else {
             // make sure the value is in the approved values list
             boolean  valueInPossibleValues = false;
             List<ListPossibleValue> possibleValues = singleListPropertyValue.getProperty().getPossibleValues();
             // With no possible values the flag stays false, so the value is reported as not
             // found. Otherwise the single selected item's list value is compared with each
             // possible value until one matches; for example, "B" against possible values "A" and
             // "B" matches on the second pass.
             if(possibleValues != null  && singleListPropertyValue.getValue().isEmpty() == false) {
                 for(ListPossibleValue value : possibleValues) {
                     //take the selected value and check if it is on the list of possible values
                     PropertyValueItem valueItem = (PropertyValueItem)singleListPropertyValue.getValue().toArray()[0];
                     if(valueItem.getListValue().equals(value.getValue())) {
                         valueInPossibleValues = true;
                         break;
                     }
                 }
             }
            
             if(valueInPossibleValues == false) {
                 result.addErrorMessage("valueSelectedNotFound");
             }
        }
        
        return new ValidationResults().addResult(result);
    }
}
