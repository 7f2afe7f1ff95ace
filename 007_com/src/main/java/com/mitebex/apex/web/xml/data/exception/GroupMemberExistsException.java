/*
 * Builds a fixed-type ImportException with two parameters: the group name comes first, then the
 * member name.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_GROUP_MEMBER_ALREADY_EXISTS when the member is already in the group.
 */
public class GroupMemberExistsException extends ImportException {
	private static final long serialVersionUID = 8490539026135319669L;

	public GroupMemberExistsException(ErrorMessageService service, String groupName, String memberName) {
		super(service, ErrorMessageType.IMPORT_GROUP_MEMBER_ALREADY_EXISTS, groupName, memberName);
	}

}
