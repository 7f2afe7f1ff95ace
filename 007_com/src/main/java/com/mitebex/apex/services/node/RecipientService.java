/*
 * Declares recipient lookup by id or by target name within an organization, and reports whether
 * the implementation is the cache service.
 */
package com.mitebex.apex.services.node;

import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Organization;

public interface RecipientService {

    Recipient getRecipientById(long recipientId);

    Recipient getRecipientByTargetName(Organization org, String targetName);

    boolean isCacheService();
}
