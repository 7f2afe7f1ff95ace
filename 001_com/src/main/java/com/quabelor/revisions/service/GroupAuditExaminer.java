package com.quabelor.revisions.service;

import com.google.common.annotations.VisibleForTesting;
import com.mitebex.apex.model.SupervisableTeamImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;

import org.hibernate.collection.PersistentSet;

public class GroupAuditExaminer {
	// If 'supervisors' were renamed, we want this to fail at class load so we note the breakage and how to fix it.
	// The role is named after GroupImpl, while the field itself is declared on SupervisableTeamImpl.
	private static final String GROUP_SUPERVISORS_ROLE = GroupImpl.class.getCanonicalName() + "." + ensurePropertyExists(SupervisableTeamImpl.class, "supervisors");
	
	public boolean isGroupSupervisors(PersistentSet set) {
		// Matches either by Hibernate collection role (e.g.
		// com.mitebex.apex.model.time.GroupImpl.supervisors) or by identity with the owning
		// group's supervisors set. A null set or a non-Group owner gives false.
		return set != null && set.getOwner() instanceof Group 
				&& (GROUP_SUPERVISORS_ROLE.equals(set.getRole()) || set == ((Group)set.getOwner()).getSupervisors());
	}
	
	@VisibleForTesting
	static String ensurePropertyExists(Class<? super GroupImpl> newClazz, String newFieldName) throws IllegalStateException {
		try {
			// getDeclaredField only sees fields declared on that exact class, not inherited ones.
			newClazz.getDeclaredField(newFieldName);
			return newFieldName;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

}
