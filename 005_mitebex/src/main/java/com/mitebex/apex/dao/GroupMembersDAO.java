/*
 * Declares a group recipient query that takes a UUID string, and a cancel call keyed by a command
 * UUID that returns a Boolean.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.dao.hibernate.GroupMembersDAOImpl.RetrievedGroupMember;
import java.util.List;

public interface GroupMembersDAO {

    List<RetrievedGroupMember> findRecipientsFromGroupId(long groupId, String UUID);

    Boolean cancelGroupRecipientQuery(String cmdUUID);
}
