/*
 * Checked exception carrying the names of the forms that block a deletion; the names are copied at
 * construction and exposed read-only.
 */
package com.mitebex.apex.exceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when an external property set cannot be deleted because forms still use it. It carries
 * the names of those forms so that the caller can list them.
 */
public class ExternalPropertySetInUseException extends TelviRoException {

	private static final long serialVersionUID = -2767720178794397333L;

	private final List<String> associatedFormNames;

	public ExternalPropertySetInUseException(List<String> associatedFormNames) {
		// The message is built from the list as given, so a null list reads "in use by: null"
		// while the stored list is empty.
		super("External property set is in use by: " + associatedFormNames);
		this.associatedFormNames = associatedFormNames == null ? new ArrayList<String>()
				: new ArrayList<String>(associatedFormNames);
	}

	public List<String> getAssociatedFormNames() {
		return Collections.unmodifiableList(associatedFormNames);
	}
}
