package com.mitebex.apex.web.services;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.CustomFieldImpl;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.apex.web.soap.AddCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.AddCompanyCustomFieldsReturn;
import com.mitebex.apex.web.soap.CustomFieldValue;
import com.mitebex.apex.web.soap.ImportScriptPackagesReturn;
import com.mitebex.apex.web.soap.SoapAttributes;
import com.mitebex.apex.web.soap.SoapCategory;
import com.mitebex.apex.web.soap.SoapClusterList;
import com.mitebex.apex.web.soap.SoapCompanyCustomFieldParameter;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdateCompanyReturn;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService{
	
    protected CustomService customService;
    protected OrganizationService organizationService;
    protected ClusterService clusterService;
	private LicenseComponentRegistry licenseComponentRegistry;
	
	private ScriptPackageService scriptPackageService;
	
	
	@Override
	public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes( String user, String password, String clientTimestamp,
			                                                            String clientIP, String clientOSUser, String company, SoapCategory category )
	{
		SoapReturnStatus status = null;
	    Organization organization = null;

		status = validateCompany(company.trim());
	    // Get authenticated user
		WebServiceUser webServiceUser = null;
	    if ( status == null )
	    {
	    	if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
    		{
    			company = organizationService.getDefaultOrganization().getName();
    		}
    		webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
    		organization = organizationService.getOrganizationByName(company); 	
    	}		
		
		// must be valid user and not have permission denied
		if(status == null && webServiceUser == null)
		    status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		// check CLIENT timestamp (if supplied) and server timestamp
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null)
			if(!(StringUtility.isEmptyString(clientTimestamp)) && clientTime == null )
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		if(StringUtility.isEmptyString(category.getCategoryName()))
			status = SoapReturnStatus.NO_CATEGORY_NAME_SPECIFIED;
			
		// no duplicate attributes in the submitted list
		SoapAttributes[] attributes = category.getAttributes();
		int length = attributes.length;
		if(status == null && length > 1)
		{
			for (int i = 0; i < length; i++) {
				for (int j = i + 1; j < length; j++) {
					if (attributes[i].getAttribute().equals(attributes[j].getAttribute())) {
						status = SoapReturnStatus.DUPLICATE_ATTRIBUTE;
						break;
					}
				}
				if(status != null)
					break;
			}
		}	
		if (status == null) {
			try
			{	
				CustomAttributeCategory cusAttrCategory = organization.findCategory(category.getCategoryName());
				if(cusAttrCategory != null)
					status = SoapReturnStatus.DUPLICATE_CATEGORY;

				if(status == null)
				{
					// Does not exist: Create category
					CustomAttributeCategory customAttributeCategory = new CustomAttributeCategoryImpl();
					customAttributeCategory.setName(category.getCategoryName());
					organizationService.addCustomAttributeCategory(organization.getId() + "", customAttributeCategory);
					
					// add all attributes under the new category
					String categoryId = customAttributeCategory.getId() + "";
					for (int i = 0; i < length; i++) {
						customService.addCustomAttribute(categoryId, attributes[i].getAttribute());
					}
					status = SoapReturnStatus.OK;
				}
			} catch (Exception ex) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId(); 
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddCompanyCustomAttributes", status, clientTime, clientIP, clientOSUser, orgId);

		return new AddCompanyCustomAttributesReturn(serverTimestamp, status);
	}
	
	/*
	 * This method will update an existing company with new information.
	 */	
	@Override
	public UpdateCompanyReturn UpdateCompany( String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser,
			String company, String oldCompany, String newCompany, String description, 
			String state, String callInNumber, SoapClusterList clusters )
	{
		SoapReturnStatus status = hasExtendedLicensing();
		status = validateCompany(company.trim());
		if ( status != null && status.name().compareToIgnoreCase("COMPANY_ASSIGNED") == 0)
			status = null;
		Organization organization = null;
		
		// Get authenticated user
		WebServiceUser webServiceUser = null;
	    if (status == null)
	    {
	    	if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) 
    		{
    			company = organizationService.getDefaultOrganization().getName();
    		}
    		webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
    		organization = organizationService.getOrganizationByName(company); 	
    	}
		
		// must be valid user and not have permission denied
		if (status == null && webServiceUser == null )
		    status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_COMPANY.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		// check CLIENT timestamp (if supplied) and server timestamp
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null)
			if (!StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		// Must have the old company name
		if (status == null && StringUtility.isEmptyString(oldCompany))
			status = SoapReturnStatus.OLD_COMPANY_REQUIRED;
		
		// Must have the company status
		if (status == null && StringUtility.isEmptyString(state))
			status = SoapReturnStatus.COMPANY_STATUS_REQUIRED;
		
		if (status == null) {
			Organization oldOrganization = null;
			try
			{	
				oldOrganization = organizationService.getOrganizationByName(oldCompany);
				
				// update company status
				try
				{
					OrganizationStatus orgStatus = OrganizationStatus.valueOf(state.toUpperCase());
					if (orgStatus != null) {
						oldOrganization.setStatus(orgStatus);
					} else {
						status = SoapReturnStatus.INVALID_COMPANY_STATUS;
					}
				} catch (Exception e) {
					status = SoapReturnStatus.INVALID_COMPANY_STATUS;
				}
				
				// update company call in number
				if (status == null && !StringUtility.isEmptyString(callInNumber)) {
					String regex = "[0-9\\(\\)., -]+";
					if (!callInNumber.matches(regex)) {
						status = SoapReturnStatus.INVALID_CALL_IN_NUMBER;
					} else {
						oldOrganization.setCallInNumber(callInNumber);
					}
				}
				
				if (status == null) {
					// Create a collection of clusters.
					Set<Cluster> newClusters = new HashSet<Cluster>();
					
					// make sure the list is not empty
					if ( clusters != null && clusters.getCluster() != null && (clusters.getCluster().length > 0) ) {
						String clusterName;
						Cluster cluster;
						
						Collection<String> clusterNames = new ArrayList<String>();
						
						//Go through the list of clusters, and make sure there are no duplicates
						for (int i = 0; i < clusters.getCluster().length; i++) {
							clusterName = clusters.getCluster()[i].getName();
							if (!StringUtility.isEmptyString(clusterName) && !clusterNames.contains(clusterName.toUpperCase())) {
								cluster = clusterService.getClusterByName(clusterName);
								if (cluster == null) {
									cluster = clusterService.createCluster();
									cluster.setName(clusterName);
									clusterService.saveOrUpdate(cluster);
								}
								newClusters.add(cluster);
								clusterNames.add(clusterName.toUpperCase());
							}
						}		
					}
					
					// update company new name
					if (!StringUtility.isEmptyString(newCompany)) {
						oldOrganization.setName(newCompany);
					}
					
					// update company description
					if (!StringUtility.isEmptyString(description)) {
						oldOrganization.setDescription(description);
					}
					
					// update company cluster
					organizationService.saveOrUpdateOrgClusters(oldOrganization, newClusters);
					organizationService.saveOrUpdateOrganization(oldOrganization);
					status = SoapReturnStatus.OK;
				}	
			} catch (TelviRoNotFoundException e) {
				status = SoapReturnStatus.OLD_COMPANY_DOES_NOT_EXIST;
			} catch (Exception ex) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId(); 
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateCompany", status, clientTime, clientIP, clientOSUser, orgId);

		return new UpdateCompanyReturn(serverTimestamp, status);
	} 

	/*
	 This method will add custom fields to an existing company.
	 */	
	public AddCompanyCustomFieldsReturn AddCompanyCustomFields( String user, String password, String clientTimestamp,
	        String clientIP, String clientOSUser,
	        String company, SoapCompanyCustomFieldParameter customField )
	{
		SoapReturnStatus status = null;
		status = validateCompany(company.trim());
		// Get authenticated user
		WebServiceUser webServiceUser = null;
		Organization organization = null;
	    if (status == null)
	    {
	    	if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) 
    		{
    			company = organizationService.getDefaultOrganization().getName();
    		}
    		webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
    		organization = organizationService.getOrganizationByName(company); 	
    	}	
		
		// must be valid user and not have permission denied
		if (status == null && webServiceUser == null )
		    status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_FIELDS.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		if (status == null && (customField.getCustomFieldCheckbox() == null) && (customField.getCustomFieldDecimal() == null) &&
			(customField.getCustomFieldInteger() == null) && (customField.getCustomFieldList() == null) &&
			(customField.getCustomFieldPassword() == null)  &&  (customField.getCustomFieldText() == null))
			status = SoapReturnStatus.CUSTOM_FIELD_REQUIRED; 
		
		// check CLIENT timestamp (if supplied) and server timestamp
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null)
			if(!(StringUtility.isEmptyString(clientTimestamp)) && clientTime == null )
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		if (status == null) {
			try
			{	
				List customFieldList = new ArrayList();
				List customFieldNameList = new ArrayList();
				CustomFieldImpl newCustomField = null;
				String name = "";
				
				//Check and add each different custom field type
				if (customField.getCustomFieldCheckbox() != null) {
					status = customField.getCustomFieldCheckbox().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldCheckbox().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization)) { //exists
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else if (customFieldNameList.contains(name.toUpperCase())) { //in list
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldCheckbox().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.BOOLEAN);
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldPassword() != null) {
					status = customField.getCustomFieldPassword().validate();  //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldPassword().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
						
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldPassword().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.PASSWORD);
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldText() != null) {
					status = customField.getCustomFieldText().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldText().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
							
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldText().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.STRING);
							newCustomField.setMin(customField.getCustomFieldText().getMin());
							newCustomField.setMax(customField.getCustomFieldText().getMax());
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldInteger() != null) { 
					status = customField.getCustomFieldInteger().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldInteger().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
							
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldInteger().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.INTEGER);
							newCustomField.setMin(customField.getCustomFieldInteger().getMin());
							newCustomField.setMax(customField.getCustomFieldInteger().getMax());
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldDecimal() != null) {	
					status = customField.getCustomFieldDecimal().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldDecimal().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
							
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldDecimal().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.FLOAT);
							newCustomField.setMin(customField.getCustomFieldDecimal().getMin());
							newCustomField.setMax(customField.getCustomFieldDecimal().getMax());
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldList() != null) {	
					status = customField.getCustomFieldList().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldList().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
							
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldList().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.LIST);
							
							Collection values = new HashSet();
							CustomFieldValue[] items = customField.getCustomFieldList().getLists().getItems();
							for (int i=0; i<items.length; i++) {
								values.add(items[i].getValue());
							}
							
							newCustomField.setValues(values);
							customFieldList.add(newCustomField);
						}
					}
				}
				if (status == null) {
					for (Iterator iter = customFieldList.iterator(); iter.hasNext();) {
						newCustomField = (CustomFieldImpl)iter.next();
						
						//Organization ID is passed as a string
						organizationService.addCustomField(Long.toString(organization.getId()), newCustomField);
					}
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId(); 
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddCompanyCustomFields", status, clientTime, clientIP, clientOSUser, orgId);

		return new AddCompanyCustomFieldsReturn(serverTimestamp, status);
	}

	//import existing script packages
	@Override
	public ImportScriptPackagesReturn ImportScriptPackages( String user, String password, String companyName, 
			String clientTimestamp, String clientIP, String clientOSUser, String scriptPackageExport)
	{
		SoapReturnStatus status = null;
		
		// Get authenticated user
		WebServiceUser webServiceUser = getAuthenticatedWebServiceUser(user, password, companyName);
		// must be valid user
		if(webServiceUser == null)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		// check CLIENT timestamp (if supplied) and server timestamp
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null)
			if(!(StringUtility.isEmptyString(clientTimestamp)) && clientTime == null )
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		// Expect that the script exportData exists
		if(status == null && scriptPackageExport == null)
		{
			status = SoapReturnStatus.MISSING_SCRIPT_EXPORT;
		}
		
		Organization organization = organizationService.getOrganizationByName(companyName);

		if (status == null) 
		{
			try 
			{
				File exportFile = File.createTempFile("WS_","ImportScriptPackages");
				FileOutputStream exportStream = new FileOutputStream(exportFile);
				OutputStreamWriter exportWriter = new OutputStreamWriter(exportStream, "UTF-16");

				try 
				{
					exportWriter.write(scriptPackageExport);
					exportWriter.flush();
					boolean success = scriptPackageService.importScriptPackages(organization, new FileInputStream(exportFile));
					if (status == null && !success)
					{
						status = SoapReturnStatus.SCRIPT_EXPORT_FAILED;
					}
				} finally 
				{ 
					exportStream.close(); 
					exportWriter.close();
					exportFile.delete();
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		// no error means success
		if(status == null)
		{
			status = SoapReturnStatus.OK;
		}

		Date serverTimestamp = addNewWebServiceAuditEvent(user, "ImportScriptPackages", status, clientTime, clientIP, clientOSUser, organization.getId());
		
		return new ImportScriptPackagesReturn(serverTimestamp, status);
	}
}
