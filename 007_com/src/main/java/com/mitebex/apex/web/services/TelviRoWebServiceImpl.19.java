package com.mitebex.apex.web.services;

import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.CustomField;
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
import java.util.List;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {

    
    
    protected CustomService customService;
    
    protected OrganizationService organizationService;
    
    protected ClusterService clusterService;
    
    private LicenseComponentRegistry licenseComponentRegistry;
    
    private ScriptPackageService scriptPackageService;
    
    
    
   
    @Override
    public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCategory category)
    {
        String methodName = "AddCompanyCustomAttributes";
        SoapReturnStatus status = null;
        Organization organization = null;
        
        status = validateCompany(company.trim());
                        
        WebServiceUser webServiceUser = null;
        if ( status == null )
        {
            // If we are being used with a private install, and a company is not specified, use the default company.
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
    
        if ( status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName()) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if ( status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // The category name is required.
        if (status == null && StringUtility.isEmptyString(category.getCategoryName()))
        {
            status = SoapReturnStatus.NO_CATEGORY_NAME_SPECIFIED;
        }
        
        SoapAttributes[] attributes = category.getAttributes();
        int length = attributes.length;
        if (status == null && length > 1)
        {
            for(int i = 0; i<length; i++)
            {
                for(int j = i+1; j<length; j++)
                {
                    if(attributes[i].getAttribute().equals(attributes[j].getAttribute()))
                    {
                        status = SoapReturnStatus.DUPLICATE_ATTRIBUTE;
                        break;
                    }
                }
                if (status != null){
                    break;
                }
            }
        }
        
        if ( status == null )
        {
            try
            {
                // Make sure there is not a duplicate category name
                CustomAttributeCategory cusAttrCategory = organization.findCategory(category.getCategoryName());
                if ( cusAttrCategory != null )
                {
                    status = SoapReturnStatus.DUPLICATE_CATEGORY;
                }
            
                if ( status == null )
                {
                    CustomAttributeCategory customAttributeCategory = new CustomAttributeCategoryImpl();
                    customAttributeCategory.setName(category.getCategoryName());
                    organizationService.addCustomAttributeCategory( organization.getId() + "", customAttributeCategory );
                    String categoryId = customAttributeCategory.getId() + "";
                    for(int i = 0; i<length;i++)
                    {
                        customService.addCustomAttribute(categoryId, attributes[i].getAttribute());
                    }
                    status = SoapReturnStatus.OK;
                }
                
            }
            catch( Exception e )
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
       

        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        
        return new AddCompanyCustomAttributesReturn(serverTimestamp, status);
    }
    
    
    
    
    @Override
    public UpdateCompanyReturn UpdateCompany(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, 
                                             String company, String oldCompany, String newCompany, String description, String state, 
                                             String callInNumber, SoapClusterList clusters)
    {
        String methodName = "UpdateCompany";       
        
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany(company.trim());     
        if (status!= null && status.name().compareToIgnoreCase("COMPANY_ASSIGNED")==0)
        {
            status = null;
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if ( status == null )
        {
            // If we are being used with a private install, and a company is not specified, use the default company.
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
    
        if ( status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_COMPANY.getFormattedName()) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if ( status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && StringUtility.isEmptyString(oldCompany))
        {
            status = SoapReturnStatus.OLD_COMPANY_REQUIRED;
        }
        
        if (status == null && StringUtility.isEmptyString(state))
        {
            status = SoapReturnStatus.COMPANY_STATUS_REQUIRED;
        }

        if ( status == null )
        { 
            try
            {
                // Look up the old company; a missing one ends in OLD_COMPANY_DOES_NOT_EXIST.
                Organization oldOrganization = organizationService.getOrganizationByName(oldCompany);
                
                try
                {
                    //A validation of the OrganizationStatus value.
                    OrganizationStatus orgStatus = OrganizationStatus.valueOf(state.toUpperCase());;
                    if (orgStatus != null)
                    {
                        oldOrganization.setStatus(orgStatus);
                    }
                    else
                    {
                        status = SoapReturnStatus.INVALID_COMPANY_STATUS;
                    }
                }
                catch(Exception ex)
                {
                    status = SoapReturnStatus.INVALID_COMPANY_STATUS;
                }
                   
                               
                if (status == null && !StringUtility.isEmptyString(callInNumber))
                {
                    // Allow 0-9, (), '.', ',', '-' and spaces in the call in number
                    String regex = "[0-9\\(\\)., -]+";
                    if (!callInNumber.matches(regex))
                    {
                        status = SoapReturnStatus.INVALID_CALL_IN_NUMBER;
                    }
                    else
                    {
                        oldOrganization.setCallInNumber(callInNumber);
                    }
                }           
                
                if (status == null)
                {
                    // create new collection to hold new clusters
                    Set<Cluster> newClusters = new HashSet<Cluster>();

                        if ((clusters != null 
                                && clusters.getCluster() != null 
                                && clusters.getCluster().length > 0))
                    {
                            // check duplicate clusters
                            Collection<String> clusterNames = new ArrayList<String>();
                            for (int i=0;i<clusters.getCluster().length;i++)
                        {
                                String clusterName = clusters.getCluster()[i].getName();
                            if (!StringUtility.isEmptyString(clusterName) 
                                    && !clusterNames.contains(clusterName.toUpperCase()))
                            {
                                Cluster cluster = clusterService.getClusterByName(clusterName);
                                // create new cluster if it doesn't exist
                                if(cluster == null)
                                {
                                    cluster = clusterService.createCluster();
                                    cluster.setName(clusterName);
                                    clusterService.saveOrUpdate(cluster);
                                }
                                newClusters.add(cluster);
                                clusterNames.add(clusterName.toUpperCase());
                            }
                        }
                    }

                    if (!StringUtility.isEmptyString(newCompany))
                    {
                        oldOrganization.setName(newCompany);
                    }

                    if (!StringUtility.isEmptyString(description))
                    {
                        oldOrganization.setDescription(description);
                    }
                    
                    // saved the new clusters to the organization
                    organizationService.saveOrUpdateOrgClusters(oldOrganization, newClusters);
                    organizationService.saveOrUpdateOrganization(oldOrganization);
                    status = SoapReturnStatus.OK;
                }
            }
            catch(TelviRoNotFoundException ex)
            {
                status = SoapReturnStatus.OLD_COMPANY_DOES_NOT_EXIST;
            }
            catch(Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateCompanyReturn(serverTimestamp, status);
    }
    
    
    public AddCompanyCustomFieldsReturn AddCompanyCustomFields(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCompanyCustomFieldParameter customField)
    {
        String methodName = "AddCompanyCustomFields";
        SoapReturnStatus status = null;
        
        status = validateCompany(company.trim());     
                       
        WebServiceUser webServiceUser = null;
        Organization organization = null;
    
        if ( status == null )
        {
            // If we are being used with a private install, and a company is not specified, use the default company.
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if ( status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_FIELDS.getFormattedName()) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if ((status == null) && ((customField.getCustomFieldCheckbox() == null) 
                && (customField.getCustomFieldDecimal() == null)
                && (customField.getCustomFieldInteger() == null)
                && (customField.getCustomFieldList() == null)
                && (customField.getCustomFieldPassword() == null)
                && (customField.getCustomFieldText() == null)))
        {
            status = SoapReturnStatus.CUSTOM_FIELD_REQUIRED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if ( status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if ( status == null )
        {                                
                try
                {                     
                    List<CustomField> customFieldList = new ArrayList<CustomField>();
                    List<String> customFieldNameList = new ArrayList<String>();
                    
                    if (customField.getCustomFieldCheckbox() != null)
                    {
                        status = customField.getCustomFieldCheckbox().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldCheckbox().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization)) {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else {
                                customFieldNameList.add(name.toUpperCase());
                                CustomField customFieldCheckbox = new CustomFieldImpl();
                                customFieldCheckbox.setName(name);
                                customFieldCheckbox.setMandatory(customField.getCustomFieldCheckbox().isMandatory());
                                customFieldCheckbox.setOrganization(organization);
                                customFieldCheckbox.setExternallyOwned(false);
                                customFieldCheckbox.setType(CustomType.BOOLEAN);
                                customFieldList.add(customFieldCheckbox);
                            }
                        }
                    }
                                      
                    if (status == null && customField.getCustomFieldPassword() != null)
                    {
                        status = customField.getCustomFieldPassword().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldPassword().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else {
                                customFieldNameList.add(name.toUpperCase());
                                CustomField customFieldPassword = new CustomFieldImpl();
                                customFieldPassword.setName(name);
                                customFieldPassword.setMandatory(customField.getCustomFieldPassword().isMandatory());
                                customFieldPassword.setOrganization(organization);
                                customFieldPassword.setExternallyOwned(false);
                                customFieldPassword.setType(CustomType.PASSWORD);
                                customFieldList.add(customFieldPassword);
                            }
                        }
                    }
                    
                    if (status == null && customField.getCustomFieldText() != null)
                    {
                        status = customField.getCustomFieldText().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldText().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else {
                                customFieldNameList.add(name.toUpperCase());
                                CustomField customFieldText = new CustomFieldImpl();
                                customFieldText.setName(name);
                                customFieldText.setMandatory(customField.getCustomFieldText().isMandatory());
                                customFieldText.setOrganization(organization);
                                customFieldText.setExternallyOwned(false);
                                customFieldText.setType(CustomType.STRING);
                                customFieldText.setMin(customField.getCustomFieldText().getMin());
                                customFieldText.setMax(customField.getCustomFieldText().getMax());
                                customFieldList.add(customFieldText);
                            }
                        }
                    }
                    
                    if (status == null && customField.getCustomFieldInteger() != null)
                    {
                        status = customField.getCustomFieldInteger().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldInteger().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else {
                                customFieldNameList.add(name.toUpperCase());
                                CustomField customFieldInteger = new CustomFieldImpl();
                                customFieldInteger.setName(name);
                                customFieldInteger.setMandatory(customField.getCustomFieldInteger().isMandatory());
                                customFieldInteger.setOrganization(organization);
                                customFieldInteger.setExternallyOwned(false);
                                customFieldInteger.setType(CustomType.INTEGER);
                                customFieldInteger.setMin(customField.getCustomFieldInteger().getMin());
                                customFieldInteger.setMax(customField.getCustomFieldInteger().getMax());
                                customFieldList.add(customFieldInteger);
                            }                        
                        }
                    }
                    
                    if (status == null && customField.getCustomFieldDecimal() != null)
                    {
                        status = customField.getCustomFieldDecimal().validate();
                        
                        if (status == null)
                        {
                            String name = customField.getCustomFieldDecimal().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else {
                                customFieldNameList.add(name.toUpperCase());
                                CustomField customFieldDecimal = new CustomFieldImpl();
                                customFieldDecimal.setName(name);
                                customFieldDecimal.setMandatory(customField.getCustomFieldDecimal().isMandatory());
                                customFieldDecimal.setOrganization(organization);
                                customFieldDecimal.setExternallyOwned(false);
                                customFieldDecimal.setType(CustomType.FLOAT);
                                customFieldDecimal.setMin(customField.getCustomFieldDecimal().getMin());
                                customFieldDecimal.setMax(customField.getCustomFieldDecimal().getMax());
                                customFieldList.add(customFieldDecimal);
                            }
                        }
                    }
                    
                    if (status == null && customField.getCustomFieldList() != null)
                    {                       
                        status = customField.getCustomFieldList().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldList().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else {
                                CustomField customFieldTypeList = new CustomFieldImpl();
                                customFieldTypeList.setName(name);
                                customFieldTypeList.setMandatory(customField.getCustomFieldList().isMandatory());
                                customFieldTypeList.setOrganization(organization);
                                customFieldTypeList.setExternallyOwned(false);
                                customFieldTypeList.setType(CustomType.LIST);
                                
                                Collection<String> values  = new HashSet<String>();                              
                                CustomFieldValue[] items = customField.getCustomFieldList().getLists().getItems();
                                for(int i=0;i< items.length;i++ )
                                {
                                    values.add(items[i].getValue());
                                }
                                
                                customFieldTypeList.setValues(values);
                                customFieldList.add(customFieldTypeList);
                            }
                        }
                    }
                  
                    if (status == null)
                    {
                        for ( CustomField newCustomField : customFieldList )
                        {
                            organizationService.addCustomField(Long.toString(organization.getId()), newCustomField);
                        }
                        status = SoapReturnStatus.OK;                        
                    }
                }
                catch(Exception e)
                {
                    status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                }
            
        }
       
        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCompanyCustomFieldsReturn(serverTimestamp, status);
    }
    
    
    @Override
    public ImportScriptPackagesReturn ImportScriptPackages(String user, String password, String companyName, String clientTimestamp, String clientIP, String clientOSUser, String scriptPackageExport)
    {
        String methodName = "ImportScriptPackages";
        SoapReturnStatus status = null;
        
        WebServiceUser webServiceUser = getAuthenticatedWebServiceUser(user, password, companyName);
        if ( webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if ( status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if ((status == null) && scriptPackageExport == null) 
        {
            status = SoapReturnStatus.MISSING_SCRIPT_EXPORT;
        }

        Organization organization = organizationService.getOrganizationByName(companyName);
        
        if (status == null)
        {
            try
            {
                // Write the String returned from the client out to a temporary file from which a FileInputStream will be created
                // and then use that FileInputStream to import the scripts into the organization

                File exportFile = File.createTempFile("WS_", "ImportScriptPackages");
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
                }
                finally
                {
                    exportStream.close();
                    exportWriter.close();
                    exportFile.delete(); //scripts have been imported so we don't need the file anymore
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
            
        }
        if (status == null)
        {
            status = SoapReturnStatus.OK;
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, organization.getId());
        return new ImportScriptPackagesReturn(serverTimestamp, status);
    }
    
    
    
    
}
