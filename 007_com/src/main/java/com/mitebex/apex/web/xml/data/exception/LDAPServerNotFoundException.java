package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_LDAP_DOMAIN_NOT_FOUND when no LDAP server (domain) of the company has the given name.
 */
public class LDAPServerNotFoundException extends ImportException {
	private static final long serialVersionUID = 670576685538020777L;

	public LDAPServerNotFoundException(ErrorMessageService service, String domainName) {
		super(service, ErrorMessageType.IMPORT_LDAP_DOMAIN_NOT_FOUND, domainName);
	}

}
