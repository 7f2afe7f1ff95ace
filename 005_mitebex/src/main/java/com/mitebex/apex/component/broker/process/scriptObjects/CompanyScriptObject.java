/*
 * Declares the company-level lookups a script can call: people by category, attribute and lookup
 * value, categories, attributes, custom fields and named company constants.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public interface CompanyScriptObject extends TelviRoScriptObject{
    ScriptVariable findPeopleByField(String category, String attribute, String lookup);
    ScriptVariable getCategories();
    ScriptVariable getAttributes(String category);
    ScriptVariable getCustomFields();
    ScriptVariable getCustomFieldValue(String category);
    ScriptVariable getCompanyConstant(String definitionName);
}
