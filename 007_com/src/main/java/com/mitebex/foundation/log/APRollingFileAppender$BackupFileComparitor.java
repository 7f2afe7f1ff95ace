/*
 * Sorts files by name in reverse lexicographic order, so "app.log.2" precedes "app.log.1";
 * instances come from the package constructor taking the marker.
 */
package com.mitebex.foundation.log;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, descending.
 */
class APRollingFileAppender$BackupFileComparitor implements Comparator<File> {

	private APRollingFileAppender$BackupFileComparitor() {
	}

	@java.lang.Override
	public int compare(File o1, File o2) {
		// Negating flips the order: "b" against "a" gives a positive compareTo, negated to
		// negative, so "b" sorts first.
		return -o1.getName().compareTo(o2.getName());
	}

	APRollingFileAppender$BackupFileComparitor(APRollingFileAppender$1 marker) {
		this();
	}
}
