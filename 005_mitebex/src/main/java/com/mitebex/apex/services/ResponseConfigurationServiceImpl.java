/*
 * Implements ResponseConfigurationService by passing each call unchanged to one DAO. Saving may
 * throw TelviRoNonUniqueException from that DAO.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.ResponseConfigurationDAO;
import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.ResponseConfiguration;

import java.util.List;

public class ResponseConfigurationServiceImpl implements ResponseConfigurationService {
   /**
    * Set only through setDao and never checked. Any call made before injection throws
    * NullPointerException.
    */
   private ResponseConfigurationDAO dao;

   public void setDao(ResponseConfigurationDAO dao) {
      this.dao = dao;
   }

   public void save(ResponseConfiguration responseConfiguration) throws TelviRoNonUniqueException {
      dao.save(responseConfiguration);
   }

   public List<ResponseConfiguration> retrieveByEventDomain(EventDomain eventDomain) {
      return dao.retrieveByEventDomain(eventDomain);
   }

   public Contribution getContribution(EventDomain eventDomain, String response) {
      return dao.getContribution(eventDomain, response);
   }

   public void remove(Long id) {
      dao.remove(id);
   }
}
