/*
 * Filters directory listings by name suffix, comparing each upper-cased name against the stored
 * suffix; a null suffix rejects every name.
 */
package com.mitebex.apex.component.broker.resource;

import java.io.File;
import java.io.FilenameFilter;

class FileSuffixLastUpdateFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {

		boolean wrk = false;
		if (suffix != null) {
			// Only the name is upper-cased, so a suffix such as ".xml" never matches while ".XML"
			// matches "a.xml".
			if (name.toUpperCase().endsWith(suffix)) {
				wrk = true;
			}
		}
		return wrk;
		
	}

	FileSuffixLastUpdateFilter(LocalDatastoreImpl datastore, String suffixString) {

		this.datastore = datastore;
		suffix = suffixString;
	}

	final LocalDatastoreImpl	datastore;
	private String				suffix	= null;
}
