package com.mitebex.apex.services;

import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.ResponseConfiguration;

import java.util.List;

/**
 * Defines the service layer API for working with ResponseConfiguration objects.
 *
 */
public interface ResponseConfigurationService {
   /**
    * Saves or updates the response configuration.
    */
   void save(ResponseConfiguration responseConfiguration) throws TelviRoNonUniqueException;

   /**
    * Retrieves a <tt>List</tt> of response configurations.
    * @param eventDomain the domain by which to filter the response configurations
    * @return the filtered response configuration list
    */
   List<ResponseConfiguration> retrieveByEventDomain(EventDomain eventDomain);

   /**
    * Maps the provided response string to its corresponding contribution value.
    * @param eventDomain the domain by which to scope the contribution values
    * @param response the response string to map
    * @return the contribution
    */
   Contribution getContribution(EventDomain eventDomain, String response);

   /**
    * Removes the response configuration with the given id. The implementation hands the id
    * straight to the DAO, so the DAO decides what happens with null or unknown ids.
    */
   void remove(Long responseId);
}
