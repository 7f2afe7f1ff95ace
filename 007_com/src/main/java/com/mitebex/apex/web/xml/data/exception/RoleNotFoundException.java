/*
 * Turns a failed role lookup into an import error; the role name is passed after the error type as
 * the single message argument.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_ROLE_NOT_FOUND when no role has the given name.
 */
public class RoleNotFoundException extends ImportException {
	private static final long serialVersionUID = 557380681191578132L;

	public RoleNotFoundException(ErrorMessageService service, String roleName) {
		super(service, ErrorMessageType.IMPORT_ROLE_NOT_FOUND, roleName);
	}

}
