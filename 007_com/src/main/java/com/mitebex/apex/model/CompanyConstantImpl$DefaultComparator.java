package com.mitebex.apex.model;

import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

	/**
	 * Orders company constants by name, ignoring case
	 */
	public class CompanyConstantImpl$DefaultComparator implements Comparator<CompanyConstant> {
		static LogProxy proxy = new LogProxy(GroupImpl.DefaultCoverageComparator.class);

		public int compare(CompanyConstant c1, CompanyConstant c2) {
			if(c1 != null && c2 != null) {
				return c1.getName().compareToIgnoreCase(c2.getName());
			} else {
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP, new Object[0]));
			}
		}
	}
