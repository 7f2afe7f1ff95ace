/*
 * Declares the storage operations for response configurations tied to an event domain: saving one,
 * listing those of a domain, looking up the Contribution for a domain and an affected item, and
 * removing one by its boxed Long id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.ResponseConfiguration;

import java.util.List;

public interface ResponseConfigurationDAO {
    /**
     * Declares the checked TelviRoNonUniqueException, so every caller must catch or rethrow it.
     */
    public void save(ResponseConfiguration responseConfiguration) throws TelviRoNonUniqueException;
    public List<ResponseConfiguration> retrieveByEventDomain(EventDomain evendDomain);
    public Contribution getContribution(EventDomain evendDomain, String affectedItem);
    public void remove(Long id);
}
