/*
 * Data access for Application records over Spring's HibernateTemplate and, for bulk updates, the
 * raw session. It covers CRUD, per-organization listings sorted by a stored order and then by
 * name, and case-insensitive name lookups, including a uniqueness check. It also joins
 * applications to their organization to read the hostname prefix. Queries bind their values either
 * by position or by name.
 */
package com.quabelor.reb.services.application;

import com.quabelor.reb.client.application.Application;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ApplicationDAO extends HibernateDaoSupport
{
     /**
      * Sorts by the order_num column first, then by name ignoring case, so applications with equal
      * order values come out alphabetically.
      */
     private static final String HSQL_GET_APPLICATIONS_BY_ORGID = "FROM " + Application.class.getName() + " application" + " WHERE application.orgId = ? ORDER BY order_num ASC, UPPER(application.name) ASC";
     private static final String HSQL_GET_APPLICATION_BY_NAME_AND_ORGID = "FROM  Application application WHERE lower(application.name) = lower(?) AND application.orgId = ?";
     /**
      * Excluding the application's own id lets an existing application keep its name on save
      * without matching itself.
      */
     private static final String HSQL_GET_APPLICATION_BY_NAME_AND_ORGID_EXCLUDING_CURRENT = "FROM  Application application WHERE lower(application.name) = lower(?) AND application.orgId = ? AND application.id <>?";
     /**
      * Only applications flagged active with 'Y' are listed, in the same order as the full
      * listing.
      */
     private static final String HSQL_GET_ACTIVE_APPLICATION_BY_ORG_ID = "FROM  Application application WHERE is_active='Y' and org_id=? ORDER BY order_num ASC, UPPER(application.name) ASC"; 
     /**
      * Each result row is a two-element array: the organization's hostname prefix, then the
      * application name.
      */
     private static final String HQL_GET_DEPLOYED_URL_PARAMS = " select org.hostnamePrefix, app.name from com.mitebex.apex.model.location.Organization org, Application app where app.orgId = org.id and app.id = :appId";
     private static final String HQL_GET_HOSTNAME_PREFIX = " select org.hostnamePrefix from com.mitebex.apex.model.location.Organization org, Application app where app.orgId = org.id and app.id = :appId";
     /**
      * Finds REST panels of the application whose organization has no hostname prefix set.
      */
     private static final String HQL_CHECK_DEPLOYED_FORMS_WITH_EMPTY_HOSTNAMEPREFIX = "select panel.id from MessagePanel panel, Application app, Organization org where panel.applicationId = app.id and app.orgId = org.id and org.hostnamePrefix is null" +
																							" and panel.isREST = 'Y' and app.id = :appId";
     /**
      * The orgId condition limits the bulk update to one company, so an id that belongs to another
      * organization updates no row.
      */
     private static final String HQL_UPDATE_APPLICATION_ORDER = " update Application application set application.order = :order where application.id = :appId and application.orgId = :orgId";
     
     public Application getById(long applicationId)
     {
          return this.getHibernateTemplate().get(Application.class, applicationId);
     }

     public void delete(Application application)
     {
          getHibernateTemplate().delete(application);
     }

     /**
      * Looks the application up first, so a missing id is a silent no-op.
      */
     public void deleteById(long applicationId)
     {
          Application application = getById(applicationId);

          if(application != null) 
          {
               getHibernateTemplate().delete(application);
          }
     }
     
     public void saveOrUpdate(Application application)
     {
          getHibernateTemplate().saveOrUpdate(application);
     }	
     
     @SuppressWarnings("unchecked")
     public List<Application> retrieveApplications(Long orgId)
     {
          return (ArrayList<Application>)getHibernateTemplate().find(HSQL_GET_APPLICATIONS_BY_ORGID, orgId); 
     }
     
     @SuppressWarnings("unchecked")
     public List<Application> retrieveForMessagePanelList(long companyId)
     {
          return (ArrayList<Application>)getHibernateTemplate().find(HSQL_GET_ACTIVE_APPLICATION_BY_ORG_ID, companyId); 
     }

     /**
      * Name matching ignores case; when several rows match, the first one returned by the query
      * wins, and null means none matched.
      */
     @SuppressWarnings("unchecked")
     public Application retrieveApplicationByName(String name, Long orgId)
     {
          Application app = null;
          Object[] queryParams = { name, orgId };
          List<Application> applications = (List<Application>)getHibernateTemplate().find(HSQL_GET_APPLICATION_BY_NAME_AND_ORGID, queryParams);  
          if (applications != null && !applications.isEmpty())
          {
               app = applications.get(0);
          }
          return app; 
     }
	
     @SuppressWarnings("unchecked")
     public boolean isApplicationNameUnique(Application app) 
     {
          // The parameter order must follow the placeholders: name, then organization, then the id
          // to exclude.
          Object[] queryParams = { app.getName(), app.getOrgId(), app.getId() }; 
          List<Application> applications = (List<Application>) getHibernateTemplate().find(HSQL_GET_APPLICATION_BY_NAME_AND_ORGID_EXCLUDING_CURRENT, queryParams);
          // True when no other application in the organization has the same name, ignoring case.
          return (applications == null || applications.size() <= 0);
     }	
     
     /**
      * Assigns each application its position in the list as its order value, starting at zero. For
      * ids [42, 7, 19] it sets 42 to 0, 7 to 1 and 19 to 2. Each update runs as its own bulk HQL
      * statement.
      */
     public void updateApplicationOrder(List<Long> applicationIds, long companyId)
     {
          Session session =(Session) getSession();
          // A short counter wraps to negative after 32767, so lists longer than that get negative
          // order values.
          short order=0;
          
          for (Long appId : applicationIds)
          {
               Query query = session.createQuery(HQL_UPDATE_APPLICATION_ORDER);          
          
               query.setParameter("appId", appId);
               query.setParameter("orgId", companyId);
               query.setParameter("order", order);     
               query.executeUpdate();
               order++;
          }
     }
     
     @SuppressWarnings("unchecked")
     public String[] getDeployedUrlParams(long applicationId)
     {
          // Both slots stay null when no row matches the application.
          String[] deployedUrlparams=new String[2];
          List<Object[]> list=(List) getHibernateTemplate().findByNamedParam(HQL_GET_DEPLOYED_URL_PARAMS, "appId", applicationId);
          
          if (list != null && !list.isEmpty())
          {
               // String.valueOf turns a null hostname prefix into the text "null" rather than
               // leaving the slot null.
               deployedUrlparams[0]=String.valueOf(list.get(0)[0]);
               deployedUrlparams[1]=String.valueOf(list.get(0)[1]);
          }
          
          return deployedUrlparams;
     }
     
     @SuppressWarnings("unchecked")
     public String getHostnamePrefix(long applicationId)
     {
          // The empty string is returned only when no row matches; a matching row with a null
          // prefix returns null.
          String hostnamePrefix="";
          List<String> list=(List) getHibernateTemplate().findByNamedParam(HQL_GET_HOSTNAME_PREFIX, "appId", applicationId);
          
          if (list != null && !list.isEmpty())
          {
               hostnamePrefix=list.get(0);
          }
          
          return hostnamePrefix;
     }
     
     @SuppressWarnings("unchecked")
     public boolean checkDeployedFormsWithEmptyHostnamePrefix (long applicationId)
     {
          List<String> list=(List) getHibernateTemplate().findByNamedParam(HQL_CHECK_DEPLOYED_FORMS_WITH_EMPTY_HOSTNAMEPREFIX, "appId", applicationId);
          
          return (list != null) && (list.size()>0);
     }
}
