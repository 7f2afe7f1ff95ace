/*
 * Application service that delegates persistence to ApplicationDAO and uses MessagePanelDAO for
 * panel-related work. Saves first run server-side validation and throw ValidationException when it
 * fails. Deleting an application cascades manually to its panels. It also builds the public REST
 * URLs for deployed engines and forms from the application name the DAO returns. Dependencies
 * arrive through setters, so they must be set before any call.
 */
package com.quabelor.reb.services.application;

import com.mitebex.apex.dao.hibernate.messaging.FormPermissionDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.application.Application;
import com.quabelor.reb.client.panel.MessagePanel;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;
import com.quabelor.reb.services.panel.MessagePanelDAO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class ApplicationServiceImpl implements ApplicationService
{
	private ApplicationDAO applicationDao;
	private com.quabelor.reb.services.panel.MessagePanelDAO messagePanelDAO;
	private FormPermissionDAO formPermissionDAO;

	/**
	 * The validator keeps a reference to this service while it is still being constructed.
	 * Uniqueness checks therefore only work once the application DAO setter has run.
	 */
	private final ApplicationServerSideValidator validator = new ApplicationServerSideValidator(this);

	public List<Application> retrieveApplications(Long orgId)
	{
		return applicationDao.retrieveApplications(orgId); 
	}

	/**
	 * Keeps only applications that have at least one panel the person may access, issuing one
	 * panel query per application.
	 */
	public List<Application> retrieveApplications(Long orgId, Person person)
	{
		List<Application> results = new ArrayList<Application>();

		List<Application> applications = applicationDao.retrieveApplications(orgId);  

		for( Application app : applications ) 
		{
			List<MessagePanel> forms =  messagePanelDAO.getPermittedPanelsByApplication(person, app.getId()); 
			if( forms.size() > 0 ) 
			{
				results.add(app) ;
			}
		}

		return results;
	}
	
	public List<Application> retrieveForMessagePanelList(long companyId)
     {
          return applicationDao.retrieveForMessagePanelList(companyId); 
     }

	public Application retrieveApplicationById(long id) 
	{
		return applicationDao.getById(id);
	}

	public void deleteApplicationById(long id) 
	{
		// First, we must delete all panels associated with this app. 
		List<MessagePanel> panels = messagePanelDAO.getAllPanelsByApplication(id);

		for (MessagePanel panel : panels) 
		{
			// Each panel goes through the panel DAO's own delete by id instead of a bulk delete.
			messagePanelDAO.deletePanelById(panel.getId());
		}

		applicationDao.deleteById(id);
	}

	/**
	 * Nothing is stored unless validation finds no errors. The thrown exception carries the full
	 * results, so callers can show every message.
	 */
	public void createOrUpdateApplication(Application app) throws ValidationException 
	{
		ValidationResults results = validator.validateApplication(app);
		if (!results.hasErrors()) 
		{
			applicationDao.saveOrUpdate(app);
		} 
		else 
		{
			ValidationException ex = new ValidationException();
			ex.setValidationResults(results);
			throw ex;
		}
	}

	public void setApplicationDAO(ApplicationDAO applicationDao) 
	{
		this.applicationDao = applicationDao;
	}

	public void setMessagePanelDAO(MessagePanelDAO messagePanelDAO) 
	{
		this.messagePanelDAO = messagePanelDAO;
	}
	
	public boolean isApplicationNameUnique(Application app) 
	{
		return applicationDao.isApplicationNameUnique(app);
	}	
	
	public void updateApplicationOrder(List<Long> applicationIds, long companyId)
     {
	     applicationDao.updateApplicationOrder(applicationIds, companyId);
     }
	
	/**
	 * The result is the engine URL, a slash, the form name encoded as a path, then
	 * "/notifications" for send URLs or "/events" otherwise. For example, a form named "Order
	 * Form" is appended as "Order%20Form". An empty urlBase gives an empty engine URL, so the
	 * result then begins with the slash.
	 */
	public String getDeployedFormUrl(String urlBase,long applicationId,String formName, boolean asSendUrl) throws URIException
     {
          StringBuilder deployedFormUrl = new StringBuilder(getDeployedEngineUrl(urlBase, applicationId));
          deployedFormUrl.append("/");
          deployedFormUrl.append(URIUtil.encodePath(formName, "UTF-8"));
          
          if(asSendUrl) 
          {
               deployedFormUrl.append("/notifications");  
          }
          else
          {
               deployedFormUrl.append("/events"); 
          }  
          return deployedFormUrl.toString();
     }
	
	public String getDeployedEngineUrl(String requestUrl, long applicationId) throws URIException
     {    
          // Only the second element, the application name, is used as the engine name.
          String[] params=applicationDao.getDeployedUrlParams(applicationId);
          String engineName=params[1];
          String deployedEngineUrl="";
          
          // An empty request host leaves the engine URL empty instead of building a URL with no
          // host.
          if (!StringUtility.isEmptyString(requestUrl))
          {
               // The whole formatted URL is path-encoded, so spaces in the engine name become %20.
               deployedEngineUrl=URIUtil.encodePath(String.format("https://%s/reapi/2012-03-01/engines/%s",  requestUrl, engineName), "UTF-8");
          }
          
          return deployedEngineUrl; 
     }
	
          public Application retrieveApplicationByName(String name, Long orgId) 
     {
          return applicationDao.retrieveApplicationByName( name, orgId);
     }

          public String getHostnamePrefix(long applicationId)
          {
               return applicationDao.getHostnamePrefix(applicationId);
          }

          public boolean checkDeployedFormsWithEmptyHostnamePrefix(long applicationId) {
	       return applicationDao.checkDeployedFormsWithEmptyHostnamePrefix(applicationId);
          }

}
