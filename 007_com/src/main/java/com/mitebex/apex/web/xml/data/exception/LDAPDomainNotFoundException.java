/*
 * Reports during import that an LDAP domain was not found, passing the service,
 * IMPORT_LDAP_DOMAIN_NOT_FOUND and errorParam to ImportException.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

public class LDAPDomainNotFoundException extends ImportException {
	private static final long serialVersionUID = -759960005211244890L;

	public LDAPDomainNotFoundException(ErrorMessageService service, String errorParam) {
		super(service, ErrorMessageType.IMPORT_LDAP_DOMAIN_NOT_FOUND, errorParam);
	}

}
