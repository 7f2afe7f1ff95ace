/*
 * One lookup: the custom field with the given name, used by user imports.
 */
package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.CustomField;

public interface ImportCustomFieldDAO {

    CustomField getCustomFieldByName(String fieldName);
}
