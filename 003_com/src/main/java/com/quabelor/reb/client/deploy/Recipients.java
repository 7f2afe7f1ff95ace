package com.quabelor.reb.client.deploy;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to hold the recipients as a set of target names
 */
public class Recipients implements Serializable {

	private static final long serialVersionUID = -6701052450675677878L;

	/**
	 * Null until setTargetNames is called.
	 */
	private Set<String> targetNames;

	public void setTargetNames(List<String> targetNames) {
		// Copied into a HashSet, which drops duplicates and any order. A null list throws
		// NullPointerException.
		this.targetNames = new HashSet<String>(targetNames);
	}

	/**
	 * Returns target names.
	 * @return
	 */
	public Set<String> getTargetNames() {
		return targetNames;
	}

	/**
	 * Builds comma separated string of target names.
	 * 
	 * @return
	 */
	public String getTargetNamesAsString() {
		return getTargetNamesAsString(targetNames);
	}

	/**
	 * Build string, skipping null and empty names.
	 * 
	 * @param targetNames
	 * @return
	 */
	private String getTargetNamesAsString(Set<String> targetNames) {
		final StringBuilder targetNameStrBuf = new StringBuilder();
		if (targetNames != null && !targetNames.isEmpty()) {
			boolean isFirst = true;
			// Names come out in HashSet order, which is not fixed.
			for (String name : targetNames) {
				if (name != null && !name.isEmpty()) {
					// isFirst changes only on a kept name, so skipped null or empty names leave no
					// stray commas.
					if (isFirst) {
						isFirst = false;
					} else {
						targetNameStrBuf.append(",");
					}
					targetNameStrBuf.append(name);
				}
			}
		}
		return targetNameStrBuf.toString();
	}
}
