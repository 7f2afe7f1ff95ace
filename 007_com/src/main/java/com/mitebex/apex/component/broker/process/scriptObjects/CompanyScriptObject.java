/*
 * Declares company queries that scripts can call, each returning a ScriptVariable: people matched
 * by field, operator and value, categories and their attributes, and custom fields.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public interface CompanyScriptObject extends TelviRoScriptObject {
	ScriptVariable findPeopleByField(String field, String criteriaOperator, String value);
	
	ScriptVariable getCategories();
	
	ScriptVariable getAttributes(String category);
	
	ScriptVariable getCustomFields();
	
	ScriptVariable getCustomFieldValue(String customFieldKey);
}
