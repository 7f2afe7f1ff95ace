/*
 * Serves recipient lookups straight from the injected RecipientDAO. Lookup by id and lookup by
 * target name within an organization each pass their arguments to the DAO unchanged, so their
 * results, including any null for a missing recipient, are whatever the DAO returns.
 */
package com.mitebex.apex.services.node;

import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Organization;

/**
 * Get the recipient based on the recipient id
 */
public class RecipientServiceDatabase implements RecipientService {

    /** DAO for accessing recipient objects */
    private RecipientDAO recipientDAO;

    public RecipientDAO getRecipientDAO() {
        return recipientDAO;
    }

    public void setRecipientDAO(RecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }

    /**
     * {@inheritDoc}
     */
    public Recipient getRecipientById(long recipientId) {
        return getRecipientDAO().getRecipient(recipientId);
    }

    /**
     * {@inheritDoc}
     */
    public Recipient getRecipientByTargetName(Organization org, String targetName) {
       return getRecipientDAO().findRecipientInOrg(org,targetName);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCacheService() {
        // Answers false because every lookup goes to the DAO and nothing is cached here.
        return false;
    }
}
