/*
 * Builds an ImportException of one fixed type that carries the name of the group already present.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_GROUP_ALREADY_EXISTS when a group to add already exists.
 */
public class GroupExistsException extends ImportException {
	private static final long serialVersionUID = 5475270654777870840L;

	public GroupExistsException(ErrorMessageService service, String groupName) {
		super(service, ErrorMessageType.IMPORT_GROUP_ALREADY_EXISTS, groupName);
	}

}
