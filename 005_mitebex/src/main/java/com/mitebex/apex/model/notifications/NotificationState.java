/*
 * Base for notification states that are identified by their class. A state's name is the part of
 * its class name after the last '$', and equality, hashing and toString all follow that name.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.lang.reflect.Field;

public abstract class NotificationState<T extends NotificationState<T>> extends FoundationObject implements Serializable {
	/**
	 * Transient, so it is null after deserialization until setAuditService is called again.
	 */
	private transient AuditService auditService;

	/**
	 * Reads the static field named value from the class. A missing, inaccessible, non-static or
	 * wrongly typed field is wrapped in TelviRoInvalidStateException.
	 */
	static public NotificationState valueOf(Class clazz, String value) {
		NotificationState retVal = null;
		try {
			// getDeclaredField sees only fields declared on clazz itself, and get(null) works only
			// for a static field.
			Field aValue = clazz.getDeclaredField(value);
			retVal = (NotificationState) aValue.get(null);
		} catch (Exception e) {
			// the exception is logged by the ExceptionLogging aspect
			throw new TelviRoInvalidStateException(e);
		}
		return retVal;
	}

	public final String getName() {
		// For a nested class Outer$Closed this yields Closed, while a top-level class keeps its
		// fully qualified name.
		String name = getClass().getName();
		if (name.lastIndexOf('$') > 0)
			name = name.substring(name.lastIndexOf('$') + 1);
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Requires the same runtime class before comparing names, so hashCode on the name stays
		// consistent with equals.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		NotificationState NotificationState = (NotificationState) obj;
		if (getName().equals(NotificationState.getName())) {
			return true;
		}
		return false;
	}
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	@Override
	public final String toString() {
		return getName();
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

}
