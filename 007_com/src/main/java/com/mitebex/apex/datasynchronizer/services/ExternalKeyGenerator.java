/*
 * Builds a person's external key from the target name, or from the numeric id when the target name
 * is empty.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.Person;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Generates external keys for model objects that are written to the staging area without one.
 */
public class ExternalKeyGenerator {

	/**
	 * A person's key is the target name, which is unique within the organization; a person without
	 * a target name gets its id. The person lookups of the synchronizer accept either form.
	 */
	public String generatePersonExternalKey(Person person) {
		String targetName = person.getTargetName();
		if (!StringUtility.isEmptyString(targetName)) {
			return targetName;
		}
		// Example: a person with no target name and id 42 gets the key "42".
		return Long.toString(person.getId());
	}
}
