/*
 * Builds a fixed-type ImportException that names the group a member row refers to but which was
 * not found.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_GROUP_NOT_FOUND when the group of a member row does not exist.
 */
public class GroupNotFoundException extends ImportException {
	private static final long serialVersionUID = 892723338049442008L;

	public GroupNotFoundException(ErrorMessageService service, String groupName) {
		super(service, ErrorMessageType.IMPORT_GROUP_NOT_FOUND, groupName);
	}

}
