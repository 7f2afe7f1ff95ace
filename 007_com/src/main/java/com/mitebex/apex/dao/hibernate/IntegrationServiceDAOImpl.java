/*
 * Hibernate-backed lookup, listing, bulk deletion, name-uniqueness checks and counting for
 * integration services. Each lookup and listing query returns rows as two-element arrays of the
 * entity and a Timestamp. The timestamp is pushed into the entity with setCurrentTimestamp(...,
 * true) before the entity is returned. All query texts and bound names live in static fields that
 * the static initializer fills once through decode, so every method depends on that initializer
 * having run. The count temporarily enables a session filter and restores the previous filter
 * state afterwards.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IntegrationServiceDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.location.Organization;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.classic.Session;

public class IntegrationServiceDAOImpl extends GenericDAOImpl<IntegrationService, Long> implements IntegrationServiceDAO {
   private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN;
   private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_NAME;
   private static final String QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_EXCLUDING_ID;
   private static final String QUERY_INTEGRATION_SERVICE_BY_DOMAIN;
   private static final String QUERY_INTEGRATION_SERVICES_BY_ORGANIZATION;
   private static final String QUERY_INTEGRATION_SERVICES;
   private static final String QUERY_INTEGRATION_SERVICE_BY_ID;
   private static final String QUERY_DELETE_ALL_BY_ID;
   private static final String QUERY_COUNT_INTEGRATION_SERVICES;
   /**
    * Names bound by index in the methods below: the name at an index must match a named parameter
    * in the query being run, because the same index binds different values in different queries.
    * Index 7 names a session filter rather than a query parameter.
    */
   private static final String[] paramNames;

   @Override
   public IntegrationService get(String servicename, EventDomain eventdomain) {
      // Only the first row is read, so the result is null when nothing matches and the first row
      // wins when several do.
      Query query = this.getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN);
      query.setString(paramNames[2], servicename);
      query.setParameter(paramNames[1], eventdomain);
      List resultList = query.list();
      IntegrationService service = null;
      if(resultList != null && !resultList.isEmpty()) {
         // Each row holds the service and its current timestamp.
         Object[] resultRow = (Object[]) resultList.get(0);
         service = (IntegrationService) resultRow[0];
         service.setCurrentTimestamp((Timestamp) resultRow[1], true);
      }

      return service;
   }

   @Override
   public IntegrationService get(String servicename, String eventdomain, String organizationName) {
      // Same row handling as the lookup above, but the domain and organization are bound as plain
      // strings instead of entities.
      Session session = (Session) this.getSession();
      Query query = session.createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_NAME);
      query.setString(paramNames[2], eventdomain);
      query.setString(paramNames[1], organizationName);
      query.setString(paramNames[0], servicename);
      List resultList = query.list();
      IntegrationService service = null;
      if(resultList != null && !resultList.isEmpty()) {
         Object[] resultRow = (Object[]) resultList.get(0);
         service = (IntegrationService) resultRow[0];
         service.setCurrentTimestamp((Timestamp) resultRow[1], true);
      }

      return service;
   }

   @Override
   public List<IntegrationService> getIntegrationServices(Organization organization) {
      Query query;
      // A null organization selects the unscoped query, which is how getIntegrationServices() with
      // no argument lists every service.
      if(organization == null) {
         query = this.getSession().createQuery(QUERY_INTEGRATION_SERVICES);
      } else {
         query = this.getSession().createQuery(QUERY_INTEGRATION_SERVICES_BY_ORGANIZATION);
         query.setParameter(paramNames[5], organization);
      }

      List integrationServices = query.list();
      // Builds a new list in query order, stamping each entity with its row's timestamp before
      // adding it.
      ArrayList services = new ArrayList();
      Iterator iterator = integrationServices.iterator();

      while(iterator.hasNext()) {
         Object[] resultRow = (Object[]) iterator.next();
         IntegrationService service = (IntegrationService) resultRow[0];
         service.setCurrentTimestamp((Timestamp) resultRow[1], true);
         services.add(service);
      }

      return services;
   }

   @Override
   public List<IntegrationService> getIntegrationServices() {
      // Passes null so the unscoped query is used.
      return this.getIntegrationServices(null);
   }

   @Override
   public List<IntegrationService> getIntegrationServicesForDomain(EventDomain domain) {
      Query query = this.getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_DOMAIN);
      query.setParameter(paramNames[1], domain);
      List integrationServices = query.list();
      ArrayList services = new ArrayList();
      Iterator iterator = integrationServices.iterator();

      while(iterator.hasNext()) {
         Object[] resultRow = (Object[]) iterator.next();
         IntegrationService service = (IntegrationService) resultRow[0];
         service.setCurrentTimestamp((Timestamp) resultRow[1], true);
         services.add(service);
      }

      return services;
   }

   @Override
   public IntegrationService get(Long integrationserviceid) {
      Query query = this.getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_ID);
      // Unboxing here means a null id raises a NullPointerException before any query runs.
      query.setLong(paramNames[3], integrationserviceid.longValue());
      IntegrationService service = null;
      List resultSet = query.list();
      if(resultSet != null && !resultSet.isEmpty()) {
         Object[] resultRow = (Object[]) resultSet.get(0);
         service = (IntegrationService) resultRow[0];
         service.setCurrentTimestamp((Timestamp) resultRow[1], true);
      }

      return service;
   }

   @Override
   public void deleteAll(Collection<Long> integrationserviceids) {
      // A null or empty collection skips the statement entirely, so no empty list is ever bound.
      if(integrationserviceids != null && integrationserviceids.size() > 0) {
         Query query = this.getSession().createQuery(QUERY_DELETE_ALL_BY_ID);
         // The whole id collection is bound as one list parameter, so a single executeUpdate
         // removes every listed row.
         query.setParameterList(paramNames[6], integrationserviceids);
         query.executeUpdate();
      }

   }

   @Override
   public boolean isIntegrationServiceNameUnique(String name, Long id, Long organizationid) {
      Query query = this.getSession().createQuery(QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_EXCLUDING_ID);
      query.setString(paramNames[2], name);
      query.setParameter(paramNames[4], organizationid);
      query.setParameter(paramNames[3], id);
      // Hibernate's uniqueResult returns null when no row matches, which is the only case reported
      // as unique, and it throws if more than one row matches.
      IntegrationService service = (IntegrationService) query.uniqueResult();
      return service == null;
   }

   @Override
   public int getNumberOfIntegrationServices() {
      Session session = (Session) this.getSession();
      // Only enable the filter (and disable it afterwards) if it was not already active.
      boolean enabledFilter = session.getEnabledFilter(paramNames[7]) == null;
      if(enabledFilter) {
         session.enableFilter(paramNames[7]);
      }

      try {
         Query query = session.createQuery(QUERY_COUNT_INTEGRATION_SERVICES);
         // Narrowing to int wraps once the count exceeds Integer.MAX_VALUE.
         Long count = (Long) query.uniqueResult();
         return count.intValue();
      } finally {
         if(enabledFilter) {
            session.disableFilter(paramNames[7]);
         }
      }
   }

   static {
      // Runs once at class load, before any method can use these fields.
      QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_EXCLUDING_ID = decode("");
      QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN = decode("");
      QUERY_INTEGRATION_SERVICE_BY_DOMAIN = decode("");
      QUERY_INTEGRATION_SERVICES_BY_ORGANIZATION = decode("");
      QUERY_INTEGRATION_SERVICE_BY_ID = decode("");
      QUERY_COUNT_INTEGRATION_SERVICES = decode("");
      QUERY_INTEGRATION_SERVICE_BY_NAME_AND_DOMAIN_NAME = decode("");
      QUERY_DELETE_ALL_BY_ID = decode("");
      QUERY_INTEGRATION_SERVICES = decode("");

      // Eight slots, matching the indexes 0 to 7 used by the methods above.
      String[] paramMap = new String[8];
      paramMap[0] = decode("");
      paramMap[1] = decode("");
      paramMap[2] = decode("");
      paramMap[3] = decode("");
      paramMap[4] = decode("");
      paramMap[5] = decode("");
      paramMap[6] = decode("");
      paramMap[7] = decode("");
      paramNames = paramMap;
   }

   // Strings are stored XOR-masked with a repeating five-value key.
   private static String decode(String encoded) {
      char[] data = encoded.toCharArray();
      int index = 0;
      do {
         int key;
         // The key cycles with the character position. For example, index 6 gives 6 % 5 = 1 and
         // therefore key 67, and index 9 falls to the default key 4.
         switch(index % 5) {
         case 0:
            key = 16;
            break;
         case 1:
            key = 67;
            break;
         case 2:
            key = 77;
            break;
         case 3:
            key = 102;
            break;
         default:
            key = 4;
         }

         // XOR with the same key is its own inverse, so applying the same key sequence again
         // restores the input.
         data[index] = (char) (data[index] ^ key);
         ++index;
      } while(index < data.length);

      // Interning returns the canonical String instance for this content.
      return new String(data).intern();
   }
}
