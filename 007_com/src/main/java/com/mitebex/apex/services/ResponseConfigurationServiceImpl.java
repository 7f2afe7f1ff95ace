/*
 * Forwards the saving of response configurations, lookup by event domain, contribution lookup and
 * removal to a ResponseConfigurationDAO, which must be injected through setDao before use.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.ResponseConfigurationDAO;
import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.ResponseConfiguration;

import java.util.List;

public class ResponseConfigurationServiceImpl implements ResponseConfigurationService {

    private ResponseConfigurationDAO dao;
    
    public void setDao(ResponseConfigurationDAO dao) {
        this.dao = dao;
    }

    public void save(ResponseConfiguration o) throws TelviRoNonUniqueException {
        // TelviRoNonUniqueException raised by the DAO passes straight to the caller, since nothing
        // is caught here.
        dao.save(o);
    }
    public List<ResponseConfiguration> retrieveByEventDomain(EventDomain domain) {
        return dao.retrieveByEventDomain(domain);
    }

    public Contribution getContribution(EventDomain domain, String value) {
        return dao.getContribution(domain, value);
    }
    public void remove(Long id) {
        dao.remove(id);
    }
    
}
