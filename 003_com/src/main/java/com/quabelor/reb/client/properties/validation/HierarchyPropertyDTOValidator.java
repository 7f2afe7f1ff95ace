/*
 * Checks the two parts of a hierarchy property: its list of category labels and its hierarchy tree
 * text. Each method returns a fresh ValidationResult tied to a form field id. The category check
 * rejects an empty list and blank labels. The tree check needs non-empty text and at least one
 * category label, and it rejects any line that is only an asterisk.
 */
package com.quabelor.reb.client.properties.validation;

import com.quabelor.reb.client.properties.HierarchyPropertyDTO;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;

import java.util.List;

public class HierarchyPropertyDTOValidator extends PropertyValidator
{
    public ValidationResult validateCategories(HierarchyPropertyDTO hierarchyProperty)
    {
        ValidationResult result = new ValidationResult("categoryLabelId");

        List<String> categoryList = hierarchyProperty.getCategory();

        // An empty list is flagged as required, but the loop below still runs and simply finds
        // nothing to check.
        if (categoryList.isEmpty())
        {
            result.addErrorMessage("isRequiredField");
        }

        for (String category : categoryList)
        {
            // The message is added once for each blank entry, so two blank labels call
            // addErrorMessage twice.
            if (category.isEmpty())
            {
                result.addErrorMessage("cannotHaveEmptyLines");
            }
        }

        return result;
    }

    public ValidationResult validateHierarchyValues(HierarchyPropertyDTO hierarchyDTO)
    {
        ValidationResult result = new ValidationResult("hierarchyValuesId");
        String values = hierarchyDTO.getHierarchyTreeString();

        // Text that the helper counts as empty means no hierarchy values at all, so the field is
        // flagged as required.
        if (!ValidationHelper.isEmpty(values))
        {
            List<String> categoryList = hierarchyDTO.getCategory();
            // Values without category labels are flagged, but the line check below still runs, so
            // both messages can appear.
            if (categoryList.isEmpty())
            {
                result.addErrorMessage("hierarchyValuesRequireCorrespondingCategoryLabels");
            }
            String[] valueList = values.split("\n");
            for (String v : valueList)
            {
                // A line is compared after trimming. For "A\n  *\nB", the second line becomes "*",
                // so the method stops at the first bad line with a single invalidFormat.
                if (v.trim().equals("*"))
                {
                    result.addErrorMessage("invalidFormat");
                    return result;
                }
            }
        }
        else
        {
            result.addErrorMessage("isRequiredField");
        }

        return result;
    }
}
