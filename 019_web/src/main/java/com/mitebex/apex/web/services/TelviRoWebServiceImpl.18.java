package com.mitebex.apex.web.services;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomFieldImpl;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.web.soap.AddCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.AddCompanyCustomFieldsReturn;
import com.mitebex.apex.web.soap.CustomFieldValue;
import com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.SoapAttributes;
import com.mitebex.apex.web.soap.SoapCategory;
import com.mitebex.apex.web.soap.SoapClusterList;
import com.mitebex.apex.web.soap.SoapCompanyCustomFieldParameter;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdateCompanyReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {
	
	protected WebServiceHelper webServiceHelper;
	
    @Override
    public DeleteCompanyCustomAttributesReturn DeleteCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String category) { 
        final String methodName = "DeleteCompanyCustomAttributes";
        
        SoapReturnStatus status = null;
        
        // validate company in the request
        status = webServiceHelper.validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Long orgId = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status =  SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (organization != null) {
        	orgId = organization.getId();
        }
        
        if (status == null) {
        	try {
        		CustomAttributeCategory cusAttrCategory = organization.findCategory(category);
        		if (cusAttrCategory == null) {
        			status = SoapReturnStatus.UNKNOWN_CATEGORY_NAME;
        		}
        		else {
        			Map<String, String> map = webServiceHelper.customService.removeCustomAttributes(cusAttrCategory.getId() + "");
        			if (!map.isEmpty()) {
        				status = SoapReturnStatus.ATTRIBUTE_IS_IN_USE;
                    }
        			else {
        				webServiceHelper.organizationService.removeCustomAttributeCategory(orgId.toString(), cusAttrCategory.getId() + "");
        				status = SoapReturnStatus.OK;
        			}                   	
        		}
        	}
        	catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "DeleteCompanyCustomAttributes", status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteCompanyCustomAttributesReturn(serverTimestamp, status);
    }
	
    @Override
    public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCategory category) { 
        final String methodName = "AddCompanyCustomAttributes";
        
        SoapReturnStatus status = null;
        Organization organization = null;
        
     // validate company in the request
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status =  SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        // Verify category name is present in the request
        if (status == null && StringUtility.isEmptyString(category.getCategoryName())) {
        	status = SoapReturnStatus.NO_CATEGORY_NAME_SPECIFIED;
        }
        
        SoapAttributes[] attributes = category.getAttributes();
        int length = attributes.length;
        
        // check if same attribute name is present multiple times in the request
        if (status == null && length > 1) {
        	for (int i = 0; i < length; i++) {
        		for (int j = i+1; j < length; j++) {
        			if (attributes[i].getAttribute().equals(attributes[j].getAttribute())) {
    					status = SoapReturnStatus.DUPLICATE_ATTRIBUTE;	
    					break;
        			}
        		}
        		if (status != null) {
        			break;
        		}
        	}
        }
        
        if (status == null) {
        	try {
        		CustomAttributeCategory cusAttrCategory = organization.findCategory(category.getCategoryName());
            	if (cusAttrCategory != null) {
            		status = SoapReturnStatus.DUPLICATE_CATEGORY;
            	}
            
            	if (status == null) {
            		CustomAttributeCategory newCusAttrCategory = new CustomAttributeCategoryImpl();
            		newCusAttrCategory.setName(category.getCategoryName());
            		webServiceHelper.organizationService.addCustomAttributeCategory(organization.getId() + "", newCusAttrCategory);
            		String categoryId = newCusAttrCategory.getId() + "";

            		for (int i = 0; i < length; i++) {
            			webServiceHelper.customService.addCustomAttribute(categoryId, attributes[i].getAttribute());
            		}
            	
            		status = SoapReturnStatus.OK;
            	}
            
        	}
        	catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Long orgId = null;
        if (organization != null) {
        	orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddCompanyCustomAttributes", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCompanyCustomAttributesReturn(serverTimestamp, status);
    }    

    @Override
    public UpdateCompanyReturn UpdateCompany(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String oldCompany, String newCompany, String description, String state, String callInNumber, SoapClusterList clusters) { 
        final String methodName = "UpdateCompany";
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

        status = webServiceHelper.validateCompany(company.trim());
        if (status != null && status.name().compareToIgnoreCase("COMPANY_ASSIGNED") == 0) {
        	status = null;
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null  && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_COMPANY.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status =  SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }  
        
        if (status == null && StringUtility.isEmptyString(oldCompany)) {
        	status = SoapReturnStatus.OLD_COMPANY_REQUIRED;
        }
        
        if (status == null && StringUtility.isEmptyString(state)) {
        	status = SoapReturnStatus.COMPANY_STATUS_REQUIRED;
        }
        
        if (status == null) {
        	try {
        		Organization oldOrganization = webServiceHelper.organizationService.getOrganizationByName(oldCompany);
        		try {
        			OrganizationStatus orgStatus = OrganizationStatus.valueOf(state.toUpperCase());
        			if (orgStatus != null) {
        				oldOrganization.setStatus(orgStatus);
        			}
        			else {
        				status = SoapReturnStatus.INVALID_COMPANY_STATUS;
        			}
        		}
        		catch (Exception ex) {
        			status = SoapReturnStatus.INVALID_COMPANY_STATUS;
        		}
        		
        		if (status == null && !StringUtility.isEmptyString(callInNumber)) {
        			final String regex = "[0-9\\(\\)., -]+";
        			if (!callInNumber.matches(regex)) {
        				status = SoapReturnStatus.INVALID_CALL_IN_NUMBER;
        			}
        			else {
        				oldOrganization.setCallInNumber(callInNumber);
        			}
        		}
        
        		if (status == null) {
        			Set<Cluster> newClusters = new HashSet<Cluster>();
        			if (clusters != null && clusters.getCluster() != null && clusters.getCluster().length > 0) {
        				Collection<String> clusterNames = new ArrayList<String>(); 
        				for (int i=0; i < clusters.getCluster().length; i++) {
        					String clusterName = clusters.getCluster()[i].getName();
        					if (!StringUtility.isEmptyString(clusterName) && !clusterNames.contains(clusterName.toUpperCase())) {
        						Cluster cluster = webServiceHelper.clusterService.getClusterByName(clusterName);
        						// Create cluster if it does not exist in the telviro system
        						if (cluster == null) {
        							cluster = webServiceHelper.clusterService.createCluster();
        							cluster.setName(clusterName);
        							webServiceHelper.clusterService.saveOrUpdate(cluster);
        						}
        						newClusters.add(cluster);
        						clusterNames.add(clusterName.toUpperCase());
        					}
        				}
        			}
        			if (!StringUtility.isEmptyString(newCompany)) {
        				oldOrganization.setName(newCompany);
        			}
        			if (!StringUtility.isEmptyString(description)) {
        				oldOrganization.setDescription(description);
        			}
        			webServiceHelper.organizationService.saveOrUpdateOrgClusters(oldOrganization, newClusters);
        			webServiceHelper.organizationService.saveOrUpdateOrganization(oldOrganization);
        			status = SoapReturnStatus.OK;
        		}   		
        	}
        	catch (TelviRoNotFoundException ex) {
        		status = SoapReturnStatus.OLD_COMPANY_DOES_NOT_EXIST;
        	}
        	catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Long orgId = null;
        if (organization != null) {
        	orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "UpdateCompany", status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateCompanyReturn(serverTimestamp, status);
    } 

    @Override
    public AddCompanyCustomFieldsReturn AddCompanyCustomFields(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCompanyCustomFieldParameter customField) { 
        final String methodName = "AddCompanyCustomFields";
        
        SoapReturnStatus status = null;
        
        // validate company in the request
        status = webServiceHelper.validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_FIELDS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if (status == null && customField.getCustomFieldCheckbox() == null && customField.getCustomFieldDecimal() == null && customField.getCustomFieldInteger() == null
        		&& customField.getCustomFieldList() == null && customField.getCustomFieldPassword() == null && customField.getCustomFieldText() == null) {
        	status = SoapReturnStatus.CUSTOM_FIELD_REQUIRED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status =  SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }  
        
        if (status == null) {
        	try {
        		List<CustomField> customFieldList = new ArrayList<CustomField>();
        		List<String> customFieldNameList = new ArrayList<String>();
        		
        		if (customField.getCustomFieldCheckbox() != null) {
        			status = customField.getCustomFieldCheckbox().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldCheckbox().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization)) {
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
        		
        		if (status == null && customField.getCustomFieldPassword() != null) {
        			status = customField.getCustomFieldPassword().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldPassword().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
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
        		
        		if (status == null && customField.getCustomFieldText() != null) {
        			status = customField.getCustomFieldText().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldText().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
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
        		if (status == null && customField.getCustomFieldInteger() != null) {
        			status = customField.getCustomFieldInteger().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldInteger().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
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
        		if (status == null && customField.getCustomFieldDecimal() != null) {
        			status = customField.getCustomFieldDecimal().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldDecimal().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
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
        		
        		if (status == null && customField.getCustomFieldList() != null) {
        			status = customField.getCustomFieldList().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldList().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
        					status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
        				}
        				else {
        					CustomField customFieldTypeList = new CustomFieldImpl();
        					customFieldTypeList.setName(name);
        					customFieldTypeList.setMandatory(customField.getCustomFieldList().isMandatory());
        					customFieldTypeList.setOrganization(organization);
        					customFieldTypeList.setExternallyOwned(false);
        					customFieldTypeList.setType(CustomType.LIST);
        					Collection<String> values = new HashSet<String>();
        					CustomFieldValue[] items = customField.getCustomFieldList().getLists().getItems();
        					for (int i = 0; i < items.length; i++) {
        						values.add(items[i].getValue());
        					}
        					customFieldTypeList.setValues(values);
        					customFieldList.add(customFieldTypeList);
        				}
        			}
        		}
        		
        		if (status == null) {
        			for (CustomField newCustomField: customFieldList) {
        				webServiceHelper.organizationService.addCustomField(Long.toString(organization.getId()), newCustomField);
        			}
        			status = SoapReturnStatus.OK;
        		}
        		
        	}
        	catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Long orgId = null;
        if (organization != null) {
        	orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddCompanyCustomFields", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCompanyCustomFieldsReturn(serverTimestamp, status);
    }     
}
