package com.mitebex.apex.model.resource;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * <p>
 * A <code>Comparator</code> that compares two
 * <code>ResourceItemDetailImpl</code>s based on their File Name.
 * </p>
 */
public class ResourceItemDetailImpl$FileNameComparator implements
		Comparator<ResourceItemDetailImpl> {

	/**
	 * Compares the two {@link ResourceItemDetail} elements by their resource
	 * identifiers, ignoring case.
	 * 
	 * @param o1
	 *            The first of the {@link ResourceItemDetail}s.
	 * @param o2
	 *            The second of the {@link ResourceItemDetail}s.
	 * @return the case-insensitive comparison of the resource identifiers.
	 * @throws ClassCastException
	 *             If either of the objects is null.
	 */
	public int compare(ResourceItemDetailImpl o1,
			ResourceItemDetailImpl o2) {
		if (o1 == null || o2 == null) {
			throw new ClassCastException(proxy.logString(
					LogMessages.INVALID_RESD_COMPARE, new Object[] {}));
		}
		return o1.getResourceIdentifier().compareToIgnoreCase(
				o2.getResourceIdentifier());
	}

	// =====================================================================
	// Static Members
	// =====================================================================

	/**
	 * The log proxy for this class.
	 */
	static LogProxy proxy = new LogProxy(ResourceItemDetailImpl$FileNameComparator.class);
}
