/*
 * Builds an ImportException of one fixed type that names the group whose removal found nothing.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_GROUP_NOT_EXISTS when a group to remove does not exist.
 */
public class GroupNotExistsException extends ImportException {
	private static final long serialVersionUID = 2080241222855773941L;

	public GroupNotExistsException(ErrorMessageService service, String groupName) {
		super(service, ErrorMessageType.IMPORT_GROUP_NOT_EXISTS, groupName);
	}

}
