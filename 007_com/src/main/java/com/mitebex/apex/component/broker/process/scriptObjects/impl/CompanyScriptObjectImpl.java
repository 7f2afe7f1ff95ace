package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.CompanyScriptObject;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonFieldType;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;

@Configurable("companyScriptObject")
public class CompanyScriptObjectImpl extends TelviRoScriptObjectImpl implements CompanyScriptObject {

	public static final String RESERVED_VARIABLE_ID = "";
	public static final String RESERVED_VARIABLE_NAME = "name";
	public static final String RESERVED_VARIABLE_DESCRIPTION = "description";
	public static final String RESERVED_VARIABLE_CALLIN_NUMBER = "callinNumber";

	private static final long NO_ORG_ID = 0;

	private long organizationId = NO_ORG_ID;

	private transient PersonService personService;
	private transient OrganizationService organizationService;
	private transient Organization organization;

	private static final String DEFAULT_OBJECT_NAME;

	private static final String[] MESSAGES;

	static {
		DEFAULT_OBJECT_NAME = decode("");
		MESSAGES = new String[] { decode(""), decode("") };
	}

	/**
	 * XORs each character with a repeating five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? '\u0002' : '\u0019') : 'T') : '*') : 'M'));
		}
		return new String(chars).intern();
	}

	public CompanyScriptObjectImpl() {
		setName(DEFAULT_OBJECT_NAME);
		setObjectKey(UUID.randomUUID().toString());
		AnnotationBeanConfigurerAspect.aspectOf()
		.configureBean(this);
	}

	@InterpreterAccessable
	public ScriptVariable findPeopleByCustomField(String customFieldName, String value, String operator) {
		Collection<Person> matchingPeople = getPersonService()
				.findPersonWithMatchingCustomField(customFieldName, getOrganization(), value,
						PredicateOperatorType.convertToEnumType(operator));
		ScriptVariable results = new ScriptVariable();
		for (Person matchingPerson : matchingPeople) {
			results.addValue(matchingPerson.getNotificationTargetName(), true);
		}
		return results;
	}

	@InterpreterAccessable
	public ScriptVariable findPeopleByField(String fieldType, String value, String operator) {
		Collection<Person> matchingPeople = getPersonService()
				.findPersonWithMatchingField(PersonFieldType.convertToEnumType(fieldType), getOrganization(), value,
						PredicateOperatorType.convertToEnumType(operator));
		ScriptVariable results = new ScriptVariable();
		for (Person matchingPerson : matchingPeople) {
			results.addValue(matchingPerson.getNotificationTargetName(), true);
		}
		return results;
	}

	@InterpreterAccessable
	public ScriptVariable getCategories() {
		ScriptVariable categories = new ScriptVariable();
		for (CustomAttributeCategory category : getOrganization().getCustomAttributeCategories()) {
			categories.addValue(category.getName(), true);
		}
		return categories;
	}

	@InterpreterAccessable
	public ScriptVariable getCustomFields() {
		ScriptVariable categories = new ScriptVariable();
		for (CustomField field : getOrganization().getCustomFields()) {
			categories.addValue(field.getName(), true);
		}
		return categories;
	}

	@InterpreterAccessable
	public ScriptVariable getAttributes(String categoryName) {
		ScriptVariable attributes = new ScriptVariable();
		CustomAttributeCategory category = getOrganization().findCategory(categoryName);
		if (category == null) {
			return attributes;
		}

		for (Attribute attribute : category.getAttributes()) {
			attributes.addValue(attribute.getName(), true);
		}

		return attributes;
	}

	@InterpreterAccessable
	public ScriptVariable getCustomFieldValue(String fieldName) {
		ScriptVariable fieldValue = new ScriptVariable();
		CustomField field = getOrganization().getCustomField(fieldName);
		if (field == null) {
			return fieldValue;
		}
		for (String value : field.getValues()) {
			fieldValue.addValue(value);
		}
		return fieldValue;
	}

	/**
	 * Populates the Variables.
	 */
	public void populateVariables(Organization organization) {
		ensureValid();
		if (getVariableContainer().size() > 0) {
			throw new TelviRoInvalidStateException(MESSAGES[1]);
		}

		addScriptVariable(CompanyScriptObjectImpl.RESERVED_VARIABLE_ID, Long.toString(organization.getId()), false);
		addScriptVariable(CompanyScriptObjectImpl.RESERVED_VARIABLE_NAME, organization.getName(), false);
		addScriptVariable(CompanyScriptObjectImpl.RESERVED_VARIABLE_DESCRIPTION, organization.getDescription(), false);
		addScriptVariable(CompanyScriptObjectImpl.RESERVED_VARIABLE_CALLIN_NUMBER, organization.getCallInNumber(),
				false);
	}

	/**
	 * @return the xml
	 */
	@Override
	public synchronized String save() {
		return getXStream().toXML(this);
	}

	public synchronized void load(String xmlString) {
		CompanyScriptObjectImpl companyScriptObject = (CompanyScriptObjectImpl) getXStream().fromXML(xmlString);
		this.setOrganizationId(companyScriptObject.getOrganizationId());
	}

	@Override
	public void hydrate(List<Object> parameters) {
		if (parameters.size() <= 0) {
			throw new TelviRoInvalidStateException(MESSAGES[0]);
		}

		TelviRoHydrationController hydrationController = (TelviRoHydrationController) parameters.get(0);
		ensureValidParameter(hydrationController);
		super.hydrate(parameters);
		setOrganizationService(hydrationController.getOrganizationService());
		setOrganization(getOrganizationService().getOrganization(getOrganizationId()));
		setPersonService(hydrationController.getPersonService());
	}

	/**
	 * @return the organizationId
	 */
	public long getOrganizationId() {
		return organizationId;
	}

	/**
	 * @param organizationId
	 *            the organizationId to set
	 */
	public void setOrganizationId(long organizationId) {
		this.organizationId = organizationId;
	}

	/**
	 * @return the organization
	 */
	public Organization getOrganization() {
		if (organization == null) {
			setOrganization(getOrganizationService().getOrganization(getOrganizationId()));
		}
		return organization;
	}

	/**
	 * @param organization
	 *            the organization to set
	 */
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * @return the organizationService
	 */
	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	/**
	 * @param organizationService
	 *            the organizationService to set
	 */
	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	/**
	 * @return the personService
	 */
	public PersonService getPersonService() {
		return personService;
	}

	/**
	 * @param personService
	 *            the personService to set
	 */
	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}
}
