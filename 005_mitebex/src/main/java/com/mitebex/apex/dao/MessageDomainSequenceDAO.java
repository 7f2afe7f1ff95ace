/*
 * Declares issuing the next message number for a message domain.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.messaging.MessageDomain;

public interface MessageDomainSequenceDAO {

    long nextMessageNumber(MessageDomain domain);
}
