/*
 * Turns one validation-rule element of a Cocoon form definition into a ValidationRule, choosing
 * the rule by the element's "validation-type" attribute. build first copies four shared attributes
 * (validation-type, field-type, label, widget-specific) into instance fields, then runs an if/else
 * chain that calls one private factory per type. Those factories read the fields as well as their
 * own attributes, so the fields must be filled before any factory runs. Factories that need form
 * values parse attribute strings into outerj Expressions with the inherited parseExpression and
 * reject an expression whose known result type is wrong. Each rule is built with the Avalon
 * context, only some factories attach the element's fail message, and configuration mistakes end
 * in an Exception that carries the element's location.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.foundation.utility.StringUtility;

import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.cocoon.forms.datatype.ValidationRule;
import org.apache.cocoon.forms.datatype.validationruleimpl.AbstractValidationRuleBuilder;
import org.apache.cocoon.forms.util.DomHelper;
import org.outerj.expression.Expression;
import org.outerj.expression.NotFunction;
import org.outerj.expression.TrueFunction;
import org.w3c.dom.Element;

/**
 * Builds validation rules for "Alarm Point" content validation, selected by the "validation-type" attribute.
 */
public class TelviRoValidationRuleBuilder extends AbstractValidationRuleBuilder implements Contextualizable
{

	/**
	 * Context stored by contextualize and passed to the constructor of every rule built here
	 * except ConstantValueValidationRule. It stays null until the container calls contextualize,
	 * so build must run after that call for the rules to receive a usable context.
	 */
	private Context avalonContext;
	/**
	 * Value of "validation-type" for the element currently being built. Each build call overwrites
	 * it before dispatching, so it only reflects the latest element.
	 */
	private String validationType ;
	/**
	 * Value of "field-type", copied by build. Depending on the factory it becomes a target id
	 * type, a widget type or a format type. Some factories only require it to be non-empty and
	 * never pass it on.
	 */
	private String fieldType;
	/**
	 * Value of "label", copied by build. Several factories throw when it is empty, while others
	 * pass it to the rule even when it is empty.
	 */
	private String label;
	/**
	 * Value of "widget-specific". Only the date and start/end-date factories read it, and they
	 * forward it only when it is non-empty.
	 */
	private String widgetSpecific;
	
	/**
	 * Avalon lifecycle callback; the context kept here is handed to each rule created by later
	 * build calls.
	 */
	public void contextualize(Context context) throws ContextException 
	{
		this.avalonContext = context;
	}
	
	/**
	 * Called once per rule element. It fills the shared fields, then dispatches on
	 * validation-type, so each factory sees this element's field-type, label and widget-specific.
	 * An empty type throws and an unrecognised type gives null. Any exception from a factory
	 * propagates unchanged.
	 */
	public ValidationRule build(Element validationRuleElement) throws Exception
	{
		
		ValidationRule validation = null;
		// DOM getAttribute returns an empty string, not null, for an attribute that is absent, so
		// each of these four fields is a non-null string once the element exists. A missing
		// attribute is then caught by the isEmptyString tests below.
		validationType = validationRuleElement.getAttribute("validation-type");
		fieldType = validationRuleElement.getAttribute("field-type");
		label = validationRuleElement.getAttribute("label");
		widgetSpecific = validationRuleElement.getAttribute("widget-specific");
				
		// A missing or empty validation-type is a configuration error. It is reported by the
		// exception in the final else branch rather than by a null return.
		if(!StringUtility.isEmptyString(validationType))
		{
			// Each test is an exact, case-sensitive equals, so "time" in lower case matches no
			// branch and ends in the unrecognised-type path.
			if (validationType.equals("TARGET_NAME"))
			{
				validation = createTargetNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("FUNCTION_NAME"))
			{
				validation = createFunctionNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("ROLE_NAME"))
			{
				validation = createRoleNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("DEVICE"))
			{
				validation = createDeviceValidationRule(validationRuleElement);
			}
			else if (validationType.equals("TIME"))
			{
				validation = createTimeValidationRule(validationRuleElement);
			}
			else if (validationType.equals("IMPORT_DATA"))
			{
				validation = createUploadContentValidationRule(validationRuleElement);
			}
			else if (validationType.equals("AUDIO_UPLOAD"))
			{
				validation = createAudioContentValidationRule(validationRuleElement);
			}
			else if (validationType.equals("PHONE_LOGIN"))
			{
				validation = createPhoneLoginValidationRule(validationRuleElement);
			}
			else if (validationType.equals("NODE"))
			{
				validation = createNodeValidationRule(validationRuleElement);
			}
			else if (validationType.equals("SCHEDULE"))
			{
				validation = createScheduleValidationRule(validationRuleElement);
			}
			else if (validationType.equals("DATE"))
			{
				validation = createDateValidationRule(validationRuleElement);
			}
			else if (validationType.equals("CUSTOM_HOLIDAY"))
			{
				validation = createCustomHolidayValidationRule(validationRuleElement);
			}
			else if (validationType.equals("COMPANY"))
			{
				validation = createCompanyValidationRule(validationRuleElement);
			}
			else if (validationType.equals("SITE"))
			{
				validation = createSiteValidationRule(validationRuleElement);
			}
			else if (validationType.equals("CUSTOM_FIELD"))
			{
				validation = createCustomFieldValidationRule(validationRuleElement);
			}
			else if (validationType.equals("CUSTOM_ATTRIBUTE"))
			{
				validation = createCustomAttributeValidationRule(validationRuleElement);
			}
			else if (validationType.equals("ORG_DEVICE_NAME"))
			{
				validation = createOrgDeviceNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("USER_LEVEL_PROVIDER"))
			{
				validation = createUserLevelProviderValidationRule(validationRuleElement);
			}
			else if (validationType.equals("PROTOCOL_PROVIDER"))
			{
				validation = createProtocolProviderValidationRule(validationRuleElement);
			}
			else if (validationType.equals("LDAP"))
			{
				validation = createLDAPValidationRule(validationRuleElement);
			}
			else if (validationType.equals("CLUSTER"))
			{
				validation = createClusterValidationRule(validationRuleElement);
			}
			else if (validationType.equals("WEB_LOGIN"))
			{
				validation = createWebLoginValidationRule(validationRuleElement);
			}
			else if (validationType.equals("INTEGER"))
			{
				validation = createIntegerValidationRule(validationRuleElement);
			}
			else if (validationType.equals("DEVICE_TIMEFRAME_DURATION"))
			{
				validation = createDeviceTimeframeDurationValidationRule(validationRuleElement);
			}
			else if (validationType.equals("SCENARIO"))
			{
				validation = createScenarioValidationRule(validationRuleElement);
			}
			else if (validationType.equals("URI"))
			{
				validation = createURIValidationRule(validationRuleElement);
			}
			else if (validationType.equals("SUBSCRIPTION_DOMAIN"))
			{
				validation = createSubscriptionDomainValidationRule(validationRuleElement);
			}
			else if (validationType.equals("SUBSCRIPTION_NAME"))
			{
				validation = createSubscriptionNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("SINGLE_SELECT_MULTIVALUE"))
			{
				validation = createSingleSelectMultivalueValidationRule(validationRuleElement);
			}
			else if (validationType.equals("MESSAGE_DOMAIN_NAME"))
			{
				validation = createMessageDomainNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("ACTIVE_COMPANY_ADMIN"))
			{
				validation = createActiveCompanyAdminValidationRule(validationRuleElement);
			}
			else if (validationType.equals("GROUP_SITE_HOLIDAY"))
			{
				validation = createGroupSiteHolidayValidationRule(validationRuleElement);
			}
			else if (validationType.equals("DATE_TIME"))
			{
				validation = createDateTimeValidationRule(validationRuleElement);
			}
			else if (validationType.equals("START_END_DATE"))
			{
				validation = createStartEndDateValidationRule(validationRuleElement);
			}
			else if (validationType.equals("INTEGRATION_SERVICE"))
			{
				validation = createIntegrationServiceValidationRule(validationRuleElement);
			}
			else if (validationType.equals("SCHEDULED_MESSAGE_NAME"))
			{
				validation = createScheduledMessageNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("MOBILE_GATEWAY_USER"))
			{
				validation = createMobileGatewayUserValidationRule(validationRuleElement);
			}
			else if (validationType.equals("CUSTOM_MESSAGING_PANEL"))
			{
				validation = createCustomMessagingPanelValidationRule(validationRuleElement);
			}
			else if (validationType.equals("DATE_RANGE_ONE_MONTH_SPAN"))
			{
				validation = createDateRangeOneMonthSpanValidationRule(validationRuleElement);
			}
			else if (validationType.equals("TEAM_TEMPLATE_NAME"))
			{
				validation = createTeamTemplateNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("SMPP_DEVICE_ENGINE"))
			{
				validation = createSmppDeviceEngineValidationRule(validationRuleElement);
			}
			else if (validationType.equals("EVENT_DOMAIN_NAME"))
			{
				validation = createEventDomainNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("RESOURCE_PHRASE"))
			{
				validation = createResourcePhraseValidationRule(validationRuleElement);
			}
			else if (validationType.equals("LICENSE_VALUE"))
			{
				validation = createLicenseValueValidationRule(validationRuleElement);
			}
			else if (validationType.equals("LICENSE_VALUE_UPLOAD"))
			{
				validation = createLicenseValueUploadValidationRule(validationRuleElement);
			}
			else if (validationType.equals("EMAIL_VALIDATION"))
			{
				validation = createEmailSenderValidationRule(validationRuleElement);
			}
			else if (validationType.equals("GLOB_CONST_NAME"))
			{
				validation = createGlobalConstantNameValidationRule(validationRuleElement);
			}
			else if (validationType.equals("CONSTANT_VALUE"))
			{
				validation = createConstantValueValidationRule(validationRuleElement);
			}
			else if (validationType.endsWith("COMP_CONST_NAME"))
			{
				validation = createCompConstNameValidationRule(validationRuleElement);
			}
			else if (validationType.endsWith("DOMAIN_CONST_NAME"))
			{
				validation = createDomainConstNameValidationRule(validationRuleElement);
			}

			else
			{	
				// For a non-empty type that matches no branch, build returns null instead of a
				// rule.
				TelviRoValidationRule rule = new TelviRoValidationRule();
				buildFailMessage(validationRuleElement, rule);
				return null;
			}
			// Reached only after a recognised branch. Every factory either returns a newly
			// constructed rule or throws, so the value here is not null.
			return validation;
		}
		else
		{
			// DomHelper.getLocation puts the element's source location into the message, so the
			// faulty definition can be found in the form file.
			throw new Exception("alarm point validation requires proper validation attribute at "+DomHelper.getLocation(validationRuleElement));
		}
	}

	
	/**
	 * Uses no attributes of the element; the rule is built from the context alone and gets no fail
	 * message from the element.
	 */
	private ValidationRule createEventDomainNameValidationRule(
			Element validationRuleElement) {

		return new EventDomainNameValidationRule(avalonContext);
	}
	/**
	 * Uses no attributes; the rule is built from the context alone, and no fail message is
	 * attached here.
	 */
	private ValidationRule createResourcePhraseValidationRule(
			Element validationRuleElement) {

		return new ResourcePhraseValidationRule(avalonContext);
	}
	/**
	 * Requires a "templateId" expression whose known result type is String. The rule receives the
	 * parsed expression and the element's fail message. The label and field-type fields are not
	 * used.
	 */
	private ValidationRule createTeamTemplateNameValidationRule(
			Element validationRuleElement) throws Exception{
		TeamTemplateNameValidationRule validation = null;
		
		String templateIdExprString = validationRuleElement.getAttribute("templateId");
		Expression templateIdExpression = parseExpression(templateIdExprString, validationRuleElement, "templateId");
		if(StringUtility.isEmptyString(templateIdExprString))
		{
			throw new Exception("TargetName validation rule requires a \"templateId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else if (templateIdExpression.getResultType() != null && !String.class.isAssignableFrom(templateIdExpression.getResultType()))
		{
			throw new Exception("Expression should evaluate to a string on TargetName validation rule at "+DomHelper.getLocation(validationRuleElement));
		}
		validation = new TeamTemplateNameValidationRule(avalonContext, templateIdExpression);
		buildFailMessage(validationRuleElement, validation);
		
		return validation;
	}
	/**
	 * Builds the target-name rule from three expressions and the shared field-type and label.
	 * recipientId is mandatory. companyId and groupTargetName are optional and stay null when
	 * their attributes are empty. Each expression present must not have a known non-String result
	 * type.
	 */
	private ValidationRule createTargetNameValidationRule(Element validationRuleElement) throws Exception{
				
		TargetNameValidationRule validation = null;
		
		String recipientIdExprString = validationRuleElement.getAttribute("recipientId");
		String companyIdExprString = validationRuleElement.getAttribute("companyId");
		String groupTargetNameExprString = validationRuleElement.getAttribute("groupTargetName");
		
		Expression recipientIdExpression = null;
		Expression companyIdExpression = null;
		Expression groupTargetNameExpression = null;
				
		// recipientId is the only mandatory expression here. Its emptiness is tested before
		// parsing, so an empty attribute gives this message rather than a parse error.
		if(StringUtility.isEmptyString(recipientIdExprString))
		{
			throw new Exception("TargetName validation rule requires a \"recipientId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			recipientIdExpression = parseExpression(recipientIdExprString, validationRuleElement, "recipientId");
			if (recipientIdExpression.getResultType() != null && !String.class.isAssignableFrom(recipientIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on TargetName validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		// Optional: when companyId is empty, companyIdExpression stays null and is passed to the
		// constructor as null.
		if(!StringUtility.isEmptyString(companyIdExprString))
		{
			companyIdExpression = parseExpression(companyIdExprString, validationRuleElement, "companyId");
			if (companyIdExpression.getResultType() != null && !String.class.isAssignableFrom(companyIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on TargetName validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		// Optional in the same way as companyId: an empty groupTargetName attribute leaves the
		// expression null for the rule.
		if(!StringUtility.isEmptyString(groupTargetNameExprString))
		{
			groupTargetNameExpression = parseExpression(groupTargetNameExprString, validationRuleElement, "groupTargetName");
			if (groupTargetNameExpression.getResultType() != null && !String.class.isAssignableFrom(groupTargetNameExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on TargetName validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		// The rule is constructed before field-type is checked. When field-type is missing, the
		// method throws below and the constructed rule is discarded.
		validation = new TargetNameValidationRule(avalonContext, recipientIdExpression, companyIdExpression, groupTargetNameExpression);
		
		// field-type is mandatory and becomes the target id type. The label is set even when
		// empty, and the fail message is attached only on this successful path.
		if(!StringUtility.isEmptyString(fieldType))
		{
			validation.setTargetIdType(fieldType);
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("target name validation rule requires proper field-type attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		return validation;
	}
	
	/**
	 * Ignores the element and builds the rule from the context alone. The role-name, phone-login,
	 * node and schedule factories below work the same way.
	 */
	private ValidationRule createFunctionNameValidationRule(Element validationRuleElement) {
		return new FunctionNameValidationRule(avalonContext);
	}
	private ValidationRule createRoleNameValidationRule(Element validationRuleElement) {
		return new RoleNameValidationRule(avalonContext);
	}
	private ValidationRule createPhoneLoginValidationRule(Element validationRuleElement) {
		return new PhoneLoginNameValidationRule(avalonContext);
	}
	private ValidationRule createNodeValidationRule(Element validationRuleElement) {
		return new NodeValidationRule(avalonContext);
	}
	private ValidationRule createScheduleValidationRule(Element validationRuleElement) {
		return new ScheduleValidationRule(avalonContext);
	}
	/**
	 * Requires a "customHolidayId" expression that has no known non-String result type.
	 * buildFailMessage is not called here, so no fail message from the element is applied to this
	 * rule.
	 */
	private ValidationRule createCustomHolidayValidationRule(Element validationRuleElement) throws Exception {
		ValidationRule validation = null;

		String customHolidayIdExprString = validationRuleElement.getAttribute("customHolidayId");
		Expression customHolidayIdExpression = null;
			
		if(StringUtility.isEmptyString(customHolidayIdExprString))
		{
			throw new Exception("CustomHoliday validation rule requires a \"customHolidayId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			customHolidayIdExpression = parseExpression(customHolidayIdExprString, validationRuleElement, "customHolidayId");
			if (customHolidayIdExpression.getResultType() != null && !String.class.isAssignableFrom(customHolidayIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on CustomHoliday validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		validation = new CustomHolidayValidationRule(avalonContext, customHolidayIdExpression);
		return validation;	
	}
	/**
	 * Requires a "companyId" expression whose known result type, if any, is String. As with the
	 * custom-holiday factory, no fail message from the element is attached.
	 */
	private ValidationRule createCompanyValidationRule(Element validationRuleElement) throws Exception {
		
		ValidationRule validation = null;
		
		String companyIdExprString = validationRuleElement.getAttribute("companyId");
		Expression companyIdExpression = null;
		
		if(StringUtility.isEmptyString(companyIdExprString))
		{
			throw new Exception("Company Name validation rule requires a \"companyId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			companyIdExpression = parseExpression(companyIdExprString, validationRuleElement, "recipientId");
			if (companyIdExpression.getResultType() != null && !String.class.isAssignableFrom(companyIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on Company Name validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}

		validation = new CompanyValidationRule(avalonContext, companyIdExpression);
		return validation;
	}		
	/**
	 * Site, user-level-provider and URI rules are built from the context only; the element is not
	 * read.
	 */
	private ValidationRule createSiteValidationRule(Element validationRuleElement) {
		return new SiteValidationRule(avalonContext);
	}	
	private ValidationRule createUserLevelProviderValidationRule(Element validationRuleElement) {
		return new UserLevelProviderValidationRule(avalonContext);
	}
	private ValidationRule createURIValidationRule(Element validationRuleElement){
		return new URIValidationRule(avalonContext);
	}

	/**
	 * field-type is mandatory and is passed to the rule as its widget type. The label is not used.
	 * The fail message is attached only when field-type is present, because the other branch
	 * throws.
	 */
	private ValidationRule createProtocolProviderValidationRule(Element validationRuleElement) throws Exception{
		ProtocolProviderValidationRule validation = null;
		
		validation = new ProtocolProviderValidationRule(avalonContext);
		if(!StringUtility.isEmptyString(fieldType))
		{
			validation.setWidgetType(fieldType);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("device validation rule requires proper field-type attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		return validation;
	}		
	/**
	 * Same pattern as the protocol-provider factory: an empty field-type throws, and otherwise
	 * field-type becomes the widget type and the fail message is attached.
	 */
	private ValidationRule createLDAPValidationRule(Element validationRuleElement) throws Exception{
		LDAPValidationRule validation = null;
		
		validation = new LDAPValidationRule(avalonContext);
		if(!StringUtility.isEmptyString(fieldType))
		{
			validation.setWidgetType(fieldType);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("device validation rule requires proper field-type attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		return validation;
	}		
	/**
	 * Cluster rule needs only the context; no attributes and no fail message.
	 */
	private ValidationRule createClusterValidationRule(Element validationRuleElement) {
		return new ClusterValidationRule(avalonContext);
	}
	
	/**
	 * Requires "companyId" and a non-empty label. Unlike most factories here, the parsed companyId
	 * expression is not checked for a String result type, so an expression of any type is
	 * accepted.
	 */
	private ValidationRule createWebLoginValidationRule(Element validationRuleElement) throws Exception
	{
		WebLoginValidationRule validation = null;
		
		String companyIdExprString = validationRuleElement.getAttribute("companyId");
		Expression companyIdExpression = null;
		
		if(StringUtility.isEmptyString(companyIdExprString))
		{
			throw new Exception("WebLogin validation rule requires a \"companyId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			companyIdExpression = parseExpression(companyIdExprString, validationRuleElement, "companyId");
		}
		
		validation = new WebLoginValidationRule(avalonContext, companyIdExpression);
		// The label check comes after construction. An empty label throws here, while a present
		// label is set on the rule before the fail message is attached.
		if(!StringUtility.isEmptyString(label))
		{
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("web login validation rule requires proper label attribute at "+DomHelper.getLocation(validationRuleElement));
		}

		return validation;
	}	
	
	/**
	 * The integer rule takes no expressions. A non-empty label is mandatory, and it is stored on
	 * the rule together with the element's fail message.
	 */
	private ValidationRule createIntegerValidationRule(Element validationRuleElement) throws Exception
	{
		IntegerValidationRule validation = null;

		validation = new IntegerValidationRule(avalonContext);
		if(!StringUtility.isEmptyString(label))
		{
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("integer validation rule requires proper label attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		
		return validation;
	}
	
	/**
	 * Both label and field-type must be non-empty, and the message below is used when either one
	 * is missing.
	 */
	private ValidationRule createDeviceTimeframeDurationValidationRule(Element validationRuleElement) throws Exception
	{
		DeviceTimeframeValidationRule validation = null;

		validation = new DeviceTimeframeValidationRule(avalonContext);
		if(!StringUtility.isEmptyString(label) && !StringUtility.isEmptyString(fieldType))
		{
			// Only field-type is handed to the rule, as its widget type; the label gates
			// construction but is not set on the rule.
			validation.setWidgetType(fieldType);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("device timeframe validation rule requires proper label attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		
		return validation;
	}
	
	/**
	 * Requires "customFieldId" and a non-empty label. The customFieldId expression is parsed
	 * without a result-type check, so any expression type is accepted.
	 */
	private ValidationRule createCustomFieldValidationRule(Element validationRuleElement) throws Exception{
		CustomFieldValidationRule validation = null;
		
		String customFieldIdExprString = validationRuleElement.getAttribute("customFieldId");
		Expression customFieldIdExpression = null;
			
		if(StringUtility.isEmptyString(customFieldIdExprString))
		{
			throw new Exception("custom field validation rule requires a \"customFieldId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			customFieldIdExpression = parseExpression(customFieldIdExprString, validationRuleElement, "customFieldId");
		}
		
		validation = new CustomFieldValidationRule(avalonContext, customFieldIdExpression);
		if(!StringUtility.isEmptyString(label))
		{
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("custom field validation rule requires proper label attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		return validation;
	}
	
	/**
	 * Builds from the context only. A non-empty label is mandatory and is set on the rule with the
	 * fail message.
	 */
	private ValidationRule createOrgDeviceNameValidationRule(Element validationRuleElement) throws Exception{
		OrgDeviceNameValidationRule validation = null;

		validation = new OrgDeviceNameValidationRule(avalonContext);
		if(!StringUtility.isEmptyString(label))
		{
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("OrgDeviceName validation rule requires proper label attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		return validation;
	}
	
	/**
	 * Same requirements as the org-device-name factory: context only, plus a mandatory label and
	 * the fail message.
	 */
	private ValidationRule createCustomAttributeValidationRule(Element validationRuleElement) throws Exception{
		CustomAttributeValidationRule validation = null;
		
		validation = new CustomAttributeValidationRule(avalonContext);
		if(!StringUtility.isEmptyString(label))
		{
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("custom attribute validation rule requires proper label attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		return validation;
	}
	
	/**
	 * field-type is mandatory and becomes the widget type. The label is passed along even when it
	 * is empty, because only field-type is tested.
	 */
	private ValidationRule createDeviceValidationRule(Element validationRuleElement) throws Exception{
		DeviceValidationRule validation = null;
		
		validation = new DeviceValidationRule(avalonContext);
		if(!StringUtility.isEmptyString(fieldType))
		{
			validation.setWidgetType(fieldType);
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("device validation rule requires proper field-type attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		
		return validation;
	}
	
	/**
	 * field-type must be non-empty, but it is not passed to the rule. It only decides whether the
	 * fail message is attached or an exception is thrown.
	 */
	private ValidationRule createScenarioValidationRule(Element validationRuleElement) throws Exception {
		ScenarioValidationRule validation = null;
		
		validation = new ScenarioValidationRule(avalonContext);
		if(!StringUtility.isEmptyString(fieldType))
		{
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("device validation rule requires proper field-type attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		
		return validation;
	}
	
	/**
	 * Builds a time rule with an optional condition. field-type is mandatory and sets the format
	 * type, and the label is passed as it stands.
	 */
	private ValidationRule createTimeValidationRule(Element validationRuleElement) throws Exception
	{
		TimeValidationRule validation = null;
		
		String ifExprString = validationRuleElement.getAttribute("if");
		Expression ifExpression = null;
		// Without an "if" attribute the condition is a TrueFunction, so the rule applies
		// unconditionally. With one, the parsed expression decides, and its result type is not
		// checked.
		if (StringUtility.isEmptyString(ifExprString))
		{
			ifExpression = new TrueFunction();
		}
		else
		{
			ifExpression = parseExpression(ifExprString, validationRuleElement, "if");
		}
		
		validation = new TimeValidationRule(avalonContext, ifExpression);
		
		if(!StringUtility.isEmptyString(fieldType))
		{
			validation.setFormatType(fieldType);
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("time validation rule requires proper field-type attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		return validation;
	}
	
	/**
	 * Builds the upload-content rule with a condition that says whether the upload is validated as
	 * XML. Neither label nor field-type is used, and no fail message is attached.
	 */
	private ValidationRule createUploadContentValidationRule(Element validationRuleElement) throws Exception
	{
		ValidationRule validation = null;
		String validateXMLExprString = validationRuleElement.getAttribute("validateXML");
		Expression validateXMLExpression = null;
		if (StringUtility.isEmptyString( validateXMLExprString ))
		{
			// Default for a missing validateXML: NOT(TRUE), an expression that always evaluates to
			// false, so XML validation is off unless the attribute asks for it.
			validateXMLExpression = new NotFunction();
			validateXMLExpression.addArgument(new TrueFunction());
		}
		else
		{
			validateXMLExpression = parseExpression( validateXMLExprString, validationRuleElement, "validateXML" );
			// An explicit validateXML expression must not have a known non-Boolean result type;
			// one whose type is unknown at parse time is accepted.
			if (validateXMLExpression.getResultType() != null && !Boolean.class.isAssignableFrom(validateXMLExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a boolean on upload content validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		validation = new UploadContentValidationRule(avalonContext, validateXMLExpression);
		
		return validation;
	}
	/**
	 * Audio upload rule built from the context alone; the element is not read and no fail message
	 * is attached.
	 */
	private ValidationRule createAudioContentValidationRule(Element validationRuleElement) throws Exception
	{
		ValidationRule validation = null;
		
		validation = new AudioContentValidationRule(avalonContext);
		
		return validation;
	}
	
	/**
	 * Builds a date rule in the same way as the time rule, with an optional "if" condition
	 * defaulting to TrueFunction and a mandatory field-type used as the format type.
	 */
	private ValidationRule createDateValidationRule(Element validationRuleElement) throws Exception
	{
		DateValidationRule validation = null;
								
		String ifExprString = validationRuleElement.getAttribute("if");
		Expression ifExpression = null;
		if (StringUtility.isEmptyString(ifExprString))
		{
			ifExpression = new TrueFunction();
		}
		else
		{
			ifExpression = parseExpression(ifExprString, validationRuleElement, "if");
		}
		
		validation =  new DateValidationRule(avalonContext, ifExpression);
		
		// widget-specific is optional; when it is empty the setter is skipped and the rule keeps
		// its own default.
		if(!StringUtility.isEmptyString(widgetSpecific))
		{
			validation.setWidgetSpecific(widgetSpecific);
		}
		
		// field-type is checked after construction and after widget-specific is applied, so a
		// missing field-type throws only at this point.
		if(!StringUtility.isEmptyString(fieldType))
		{
			validation.setFormatType(fieldType);
			validation.setLabel(label);
			buildFailMessage(validationRuleElement, validation);
		}
		else
		{
			throw new Exception("date validation rule requires proper field-type attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		return validation;
	}         
	
	/**
	 * Subscription-domain, subscription-name, single-select-multivalue, message-domain-name and
	 * active-company-admin rules are all built from the context alone.
	 */
	private ValidationRule createSubscriptionDomainValidationRule(Element validationRuleElement) {
		return new SubscriptionDomainValidationRule(avalonContext);
	}
	
	private ValidationRule createSubscriptionNameValidationRule(Element validationRuleElement) {
		return new SubscriptionNameValidationRule(avalonContext);
	}

	private ValidationRule createSingleSelectMultivalueValidationRule(
			Element validationRuleElement) {

		return new SingleSelectMultivalueValidationRule(avalonContext);
	}
	
	private ValidationRule createMessageDomainNameValidationRule(
			Element validationRuleElement) {
		return new MessageDomainNameValidationRule(avalonContext);
	}

	private ValidationRule createActiveCompanyAdminValidationRule(
			Element validationRuleElement) {

		return new ActiveCompanyAdminValidationRule(avalonContext);
	}
	
	/**
	 * Requires a "recipientId" expression with no known non-String result type. No fail message
	 * from the element is attached.
	 */
	private ValidationRule createGroupSiteHolidayValidationRule(
			Element validationRuleElement) throws Exception{

		ValidationRule validation = null;

		String recipientIdExprString = validationRuleElement.getAttribute("recipientId");
		Expression recipientIdExpression = null;
		
		if(StringUtility.isEmptyString(recipientIdExprString))
		{
			throw new Exception("GroupSiteHoliday validation rule requires a \"recipientId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			recipientIdExpression = parseExpression(recipientIdExprString, validationRuleElement, "recipientId");
			if (recipientIdExpression.getResultType() != null && !String.class.isAssignableFrom(recipientIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on GroupSiteHoliday validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		validation = new GroupSiteHolidayValidationRule(avalonContext, recipientIdExpression );
		
		return validation;
	}

	/**
	 * Builds a date-and-time range rule. The four ids are checked in the order startDateId,
	 * startTimeId, endDateId, endTimeId, and the first empty one throws. Each is parsed and
	 * rejected if its known result type is not String. A non-empty pattern is then required.
	 */
	private ValidationRule createDateTimeValidationRule(
			Element validationRuleElement) throws Exception{
		
		DateTimeValidationRule validation = null;
		String startDateIdExprString = validationRuleElement.getAttribute("startDateId");
		Expression startDateExpression = null;
			
		if(StringUtility.isEmptyString(startDateIdExprString))
		{
			throw new Exception("DateTime validation rule requires a \"startDateId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			startDateExpression = parseExpression(startDateIdExprString, validationRuleElement, "startDateId");
			if (startDateExpression.getResultType() != null && !String.class.isAssignableFrom(startDateExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateTime validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		String startTimeIdExprString = validationRuleElement.getAttribute("startTimeId");
		Expression startTimeExpression = null;
		
		if(StringUtility.isEmptyString(startTimeIdExprString))
		{
			throw new Exception("DateTime validation rule requires a \"startTimeId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			startTimeExpression = parseExpression(startTimeIdExprString, validationRuleElement, "startTimeId");
			if (startTimeExpression.getResultType() != null && !String.class.isAssignableFrom(startTimeExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateTime validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		String endDateIdExprString = validationRuleElement.getAttribute("endDateId");
		Expression endDateExpression = null;
			
		if(StringUtility.isEmptyString(endDateIdExprString))
		{
			throw new Exception("DateTime validation rule requires a \"endDateId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			endDateExpression = parseExpression(endDateIdExprString, validationRuleElement, "endDateId");
			if (endDateExpression.getResultType() != null && !String.class.isAssignableFrom(endDateExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateTime validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		String endTimeIdExprString = validationRuleElement.getAttribute("endTimeId");
		Expression endTimeExpression = null;
		
		if(StringUtility.isEmptyString(endTimeIdExprString))
		{
			throw new Exception("DateTime validation rule requires a \"endTimeId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			endTimeExpression = parseExpression(endTimeIdExprString, validationRuleElement, "endTimeId");
			if (endTimeExpression.getResultType() != null && !String.class.isAssignableFrom(endTimeExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateTime validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		// The pattern is not parsed as an expression; the raw attribute string goes to the rule
		// constructor.
		String patternString = validationRuleElement.getAttribute("pattern");
		
		if(StringUtility.isEmptyString(patternString))
		{
			throw new Exception("DateTime validation rule requires a \"pattern\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		
		// if the expression for the field id is of the form "{Widget Id}" then strip the {} characters
		String endDateWidgetId = endDateIdExprString;
		if (endDateIdExprString.startsWith("{") && endDateIdExprString.endsWith("}"))
		{
			// Example: "{endDate}" has 9 characters, so substring(1, 8) gives "endDate". "endDate"
			// without braces is kept as it is, and "{}" becomes an empty string. A single "{" does
			// not end with "}" and is left unchanged.
			endDateWidgetId = endDateIdExprString.substring(1, endDateIdExprString.length() - 1);
		}
		
		// if the expression for the field id is of the form "{Widget Id}" then strip the {} characters
		String endTimeWidgetId = endTimeIdExprString;
		if (endTimeIdExprString.startsWith("{") && endTimeIdExprString.endsWith("}"))
		{
			// Same stripping for the end time: "{endTime}" becomes "endTime", while any other form
			// is passed unchanged.
			endTimeWidgetId = endTimeIdExprString.substring(1, endTimeIdExprString.length() - 1);
		}
		
		// The rule receives both the parsed expressions and the bare end widget ids; the start ids
		// are passed only as expressions.
		validation = new DateTimeValidationRule(avalonContext, startDateExpression, startTimeExpression,
													endDateExpression, endTimeExpression, patternString, endDateWidgetId, endTimeWidgetId);
		buildFailMessage(validationRuleElement, validation);
		return validation;
	}
	
	/**
	 * Requires startDateId, endDateId and pattern. maxRangeId is optional and stays null when
	 * empty, and "if" defaults to TrueFunction. The raw endDateId attribute string is passed as
	 * well, without the brace stripping done by the date-time factory.
	 */
	private ValidationRule createStartEndDateValidationRule(
			Element validationRuleElement) throws Exception{
		
		StartEndDateValidationRule validation = null;
		String startDateIdExprString = validationRuleElement.getAttribute("startDateId");
		Expression startDateExpression = null;
			
		if(StringUtility.isEmptyString(startDateIdExprString))
		{
			throw new Exception("DateTime validation rule requires a \"startDateId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			startDateExpression = parseExpression(startDateIdExprString, validationRuleElement, "startDateId");
			if (startDateExpression.getResultType() != null && !String.class.isAssignableFrom(startDateExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateTime validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		String endDateIdExprString = validationRuleElement.getAttribute("endDateId");
		Expression endDateExpression = null;
			
		if(StringUtility.isEmptyString(endDateIdExprString))
		{
			throw new Exception("DateTime validation rule requires a \"endDateId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			endDateExpression = parseExpression(endDateIdExprString, validationRuleElement, "endDateId");
			if (endDateExpression.getResultType() != null && !String.class.isAssignableFrom(endDateExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateTime validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		String maxRangeIdExprString = validationRuleElement.getAttribute("maxRangeId");
		Expression maxRangeExpression = null;
		
		// When maxRangeId is empty, no expression is parsed and the rule is built with a null max
		// range.
		if(!StringUtility.isEmptyString(maxRangeIdExprString))
		{
			maxRangeExpression = parseExpression(maxRangeIdExprString, validationRuleElement, "maxRangeId");
			if (maxRangeExpression.getResultType() != null && !String.class.isAssignableFrom(maxRangeExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateTime validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		String patternString = validationRuleElement.getAttribute("pattern");
		
		if(StringUtility.isEmptyString(patternString))
		{
			throw new Exception("DateTime validation rule requires a \"pattern\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		
		
		// The condition is read after all mandatory checks, so a missing pattern or id is reported
		// before any "if" expression is parsed.
		String ifExprString = validationRuleElement.getAttribute("if");
		Expression ifExpression = null;
		if (StringUtility.isEmptyString(ifExprString))
		{
			ifExpression = new TrueFunction();
		}
		else
		{
			ifExpression = parseExpression(ifExprString, validationRuleElement, "if");
		}
		
		validation = new StartEndDateValidationRule(avalonContext, startDateExpression,
													endDateExpression, maxRangeExpression, patternString, endDateIdExprString, ifExpression);
		
		// widget-specific is applied only when non-empty. The fail message is attached after it,
		// on every successful path.
		if(!StringUtility.isEmptyString(widgetSpecific))
		{
			validation.setWidgetSpecific(widgetSpecific);
		}
		buildFailMessage(validationRuleElement, validation);
		return validation;
	}
	
	/**
	 * Requires both "integrationServiceId" and "eventDomainId", each a string-typed expression,
	 * checked in that order. No fail message is attached.
	 */
	private ValidationRule createIntegrationServiceValidationRule(
			Element validationRuleElement) throws Exception{

		ValidationRule validation = null;

		String integrationServiceIdExprString = validationRuleElement.getAttribute("integrationServiceId");
		Expression integrationServiceIdExpression = null;
		
		if(StringUtility.isEmptyString(integrationServiceIdExprString))
		{
			throw new Exception("Integration service validation rule requires a \"integrationServiceId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			integrationServiceIdExpression = parseExpression(integrationServiceIdExprString, validationRuleElement, "integrationServiceId");
			if (integrationServiceIdExpression.getResultType() != null && !String.class.isAssignableFrom(integrationServiceIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on IntegrationService validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		String eventDomainIdExprString = validationRuleElement.getAttribute("eventDomainId");
		Expression eventDomainIdExpression = null;
		
		if(StringUtility.isEmptyString(eventDomainIdExprString))
		{
			throw new Exception("Integration service validation rule requires a \"eventDomainId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			eventDomainIdExpression = parseExpression(eventDomainIdExprString, validationRuleElement, "eventDomainId");
			if (eventDomainIdExpression.getResultType() != null && !String.class.isAssignableFrom(eventDomainIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on IntegrationService validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		validation = new IntegrationServiceValidationRule(avalonContext, integrationServiceIdExpression,
														eventDomainIdExpression);
		
		return validation;
	}
	
	/**
	 * Requires "ownerId" and "scheduledMsgEventTemplateId", both parsed and rejected on a known
	 * non-String result type. The rule gets both expressions and no fail message.
	 */
	private ValidationRule createScheduledMessageNameValidationRule(
			Element validationRuleElement) throws Exception{

		ValidationRule validation = null;

		String ownerIdExprString = validationRuleElement.getAttribute("ownerId");
		Expression ownerIdExpression = null;
		
		if(StringUtility.isEmptyString(ownerIdExprString))
		{
			throw new Exception("ScheduledMessageName validation rule requires a \"ownerId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			ownerIdExpression = parseExpression(ownerIdExprString, validationRuleElement, "ownerId");
			if (ownerIdExpression.getResultType() != null && !String.class.isAssignableFrom(ownerIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on ScheduledMessageName validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		String scheduledMsgEventTemplateIdExprString = validationRuleElement.getAttribute("scheduledMsgEventTemplateId");
		Expression scheduledMsgEventTemplateIdExpression = null;
						
		if(StringUtility.isEmptyString(scheduledMsgEventTemplateIdExprString))
		{
			throw new Exception("ScheduledMessageName validation rule requires a \"scheduledMsgEventTemplateId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			scheduledMsgEventTemplateIdExpression = parseExpression(scheduledMsgEventTemplateIdExprString, validationRuleElement, "scheduledMsgEventTemplateId");
			if (scheduledMsgEventTemplateIdExpression.getResultType() != null && !String.class.isAssignableFrom(scheduledMsgEventTemplateIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on ScheduledMessageName validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		validation = new ScheduledMessageNameValidationRule(avalonContext, ownerIdExpression, scheduledMsgEventTemplateIdExpression);

		return validation;
	}
	
	/**
	 * Requires a "personId" expression with no known non-String result type; the rule receives it
	 * with the context.
	 */
	private ValidationRule createMobileGatewayUserValidationRule(
			Element validationRuleElement) throws Exception{

		ValidationRule validation = null;

		String personIdExprString = validationRuleElement.getAttribute("personId");
		Expression personIdExpression = null;
		
		if(StringUtility.isEmptyString(personIdExprString))
		{
			throw new Exception("Mobile gateway user validation rule requires a \"personId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			personIdExpression = parseExpression(personIdExprString, validationRuleElement, "personId");
			if (personIdExpression.getResultType() != null && !String.class.isAssignableFrom(personIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on mobile gateway user validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		validation = new MobileGatewayUserValidationRule(avalonContext, personIdExpression );
		
		return validation;
	}
	/**
	 * Requires a "customMessagingPanelId" expression whose known result type, if any, is String.
	 * No fail message from the element is attached.
	 */
	private ValidationRule createCustomMessagingPanelValidationRule(
			Element validationRuleElement) throws Exception{

		ValidationRule validation = null;

		String customMessagingPanelIdExprString = validationRuleElement.getAttribute("customMessagingPanelId");
		Expression customMessaginPanelIdExpression = null;
		
		if(StringUtility.isEmptyString(customMessagingPanelIdExprString))
		{
			throw new Exception("CustomMessagingPanel validation rule requires a \"customMessagingPanelId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			customMessaginPanelIdExpression = parseExpression(customMessagingPanelIdExprString, validationRuleElement, "customMessagingPanelId");
			if (customMessaginPanelIdExpression.getResultType() != null && !String.class.isAssignableFrom(customMessaginPanelIdExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on CustomMessagingPanel validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		validation = new CustomMessagingPanelValidationRule(avalonContext, customMessaginPanelIdExpression );
		
		return validation;
	}
	
	/**
	 * Builds a rule over a start date, an end date and a start-day expression, with a pattern and
	 * an optional "if" condition. Ids are read in the order startDateId, startDay, endDateId, then
	 * pattern.
	 */
	private ValidationRule createDateRangeOneMonthSpanValidationRule(
			Element validationRuleElement) throws Exception{
		
		DateRangeOneMonthSpanValidationRule validation = null;
		String startDateIdExprString = validationRuleElement.getAttribute("startDateId");
		Expression startDateExpression = null;
			
		if(StringUtility.isEmptyString(startDateIdExprString))
		{
			throw new Exception("DateRangeOneMonthSpan validation rule requires a \"startDateId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			startDateExpression = parseExpression(startDateIdExprString, validationRuleElement, "startDateId");
			if (startDateExpression.getResultType() != null && !String.class.isAssignableFrom(startDateExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateRangeOneMonthSpan validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		String startDayExprString = validationRuleElement.getAttribute("startDay");
		Expression startDayExpression = null;
		
		if(StringUtility.isEmptyString(startDateIdExprString))
		{
			throw new Exception("DateRangeOneMonthSpan validation rule requires a \"startDay\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			startDayExpression = parseExpression(startDayExprString, validationRuleElement, "startDay");
			if (startDayExpression.getResultType() != null && !String.class.isAssignableFrom(startDayExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateRangeOneMonthSpan validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		String endDateIdExprString = validationRuleElement.getAttribute("endDateId");
		Expression endDateExpression = null;
			
		if(StringUtility.isEmptyString(endDateIdExprString))
		{
			throw new Exception("DateRangeOneMonthSpan validation rule requires a \"endDateId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			endDateExpression = parseExpression(endDateIdExprString, validationRuleElement, "endDateId");
			if (endDateExpression.getResultType() != null && !String.class.isAssignableFrom(endDateExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on DateRangeOneMonthSpan validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
		
		// The pattern is passed to the rule as a raw string, not as an expression.
		String patternString = validationRuleElement.getAttribute("pattern");
		
		if(StringUtility.isEmptyString(patternString))
		{
			throw new Exception("DateRangeOneMonthSpan validation rule requires a \"pattern\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		
		// A missing "if" gives a TrueFunction, so the rule always applies. An explicit condition
		// is parsed without a result-type check.
		String ifExprString = validationRuleElement.getAttribute("if");
		Expression ifExpression = null;
		if (StringUtility.isEmptyString(ifExprString))
		{
			ifExpression = new TrueFunction();
		}
		else
		{
			ifExpression = parseExpression(ifExprString, validationRuleElement, "if");
		}
		
		// Constructor argument order is start date, end date, start day, which differs from the
		// order the attributes are read above.
		validation = new DateRangeOneMonthSpanValidationRule(avalonContext, startDateExpression, endDateExpression, startDayExpression,
													patternString, ifExpression);
		buildFailMessage(validationRuleElement, validation);
		return validation;
	}
	
	/**
	 * Requires a "statusLocation" expression with no known non-String result type. The rule
	 * receives it together with the element's fail message.
	 */
	private ValidationRule createSmppDeviceEngineValidationRule(Element validationRuleElement) throws Exception {
		
		SmppDeviceEngineValidationRule validation = null;
		String statusLocation = validationRuleElement.getAttribute("statusLocation");
		Expression statusLocationExpression = null;
			
		if(StringUtility.isEmptyString(statusLocation))
		{
			throw new Exception("SmppDeviceEngine validation rule requires a \"statusLocation\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			statusLocationExpression = parseExpression(statusLocation, validationRuleElement, "statusLocation");
			if (statusLocationExpression.getResultType() != null && !String.class.isAssignableFrom(statusLocationExpression.getResultType()))
			{
				throw new Exception("Expression should evaluate to a string on SmppDeviceEngine validation rule at "+DomHelper.getLocation(validationRuleElement));
			}
		}
				
		validation = new SmppDeviceEngineValidationRule(avalonContext, statusLocationExpression);
		buildFailMessage(validationRuleElement, validation);
		return validation;
	}
	
	/**
	 * The license-value rule uses only the context. Unlike most context-only rules, it also
	 * receives the element's fail message.
	 */
	private ValidationRule createLicenseValueValidationRule(Element validationRuleElement) {
		LicenseValueValidationRule validation = null;
		
		validation = new LicenseValueValidationRule(avalonContext);
		buildFailMessage(validationRuleElement, validation);
		
		return validation;
	}
	
	/**
	 * Same as the license-value factory: context only, plus the fail message from the element.
	 */
	private ValidationRule createLicenseValueUploadValidationRule(Element validationRuleElement) {
		LicenseValueUploadValidationRule validation = null;
		
		validation = new LicenseValueUploadValidationRule(avalonContext);
		buildFailMessage(validationRuleElement, validation);
		
		return validation;
	}
	
	/**
	 * The email rule takes only the context; no attributes are read and no fail message is
	 * attached.
	 */
	private ValidationRule createEmailSenderValidationRule(Element validationRuleElement) throws Exception
	{
		ValidationRule validation = null;
		
		validation = new EmailValidationRule(avalonContext);
		
		return validation;
	}
	
	/**
	 * Requires a "constantId" expression. Its result type is not checked, so any expression type
	 * is passed to the rule.
	 */
	private ValidationRule createGlobalConstantNameValidationRule(Element validationRuleElement) throws Exception
	{
		ValidationRule validation = null;
		
		String constantIdExprString = validationRuleElement.getAttribute("constantId");
		Expression constantIdExpression = null;
		
		if(StringUtility.isEmptyString(constantIdExprString))
		{
			throw new Exception("Global Constant Name validation rule requires a \"globalConstantId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			constantIdExpression = parseExpression(constantIdExprString, validationRuleElement, "constantId");
		}
		
		validation = new GlobalConstantNameValidationRule(avalonContext, constantIdExpression);
		
		return validation;
	}
	
	/**
	 * The only factory whose rule receives neither the context nor anything from the element.
	 */
	private ValidationRule createConstantValueValidationRule(Element validationRuleElement){
		ValidationRule validation = null;
		validation = new ConstantValueValidationRule();
		return  validation;
	}
	
	/**
	 * Both "constantId" and "companyId" are mandatory, and constantId is checked and parsed first.
	 * Neither expression's result type is checked before the rule is constructed with both.
	 */
	private  ValidationRule createCompConstNameValidationRule(Element validationRuleElement) throws Exception{
		
		ValidationRule validation = null;
		
		Expression constantIdExpression = null;
		Expression orgIdExpression = null;
		
		String constantIdExprString = validationRuleElement.getAttribute("constantId");
		
		String orgIdExprString = validationRuleElement.getAttribute("companyId");
		
		if(StringUtility.isEmptyString(constantIdExprString))
		{
			throw new Exception("Company Constant Name validation rule requires a \"CompanyConstantId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			constantIdExpression = parseExpression(constantIdExprString, validationRuleElement, "constantId");
		}
		if(StringUtility.isEmptyString(orgIdExprString))
		{
			throw new Exception("Company Constant Name validation rule requires a \"CompanyId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			orgIdExpression = parseExpression(orgIdExprString, validationRuleElement, "companyId");
		}
		
		validation = new CompanyConstantValidationRule(avalonContext, constantIdExpression, orgIdExpression);
		
		return validation;
	}
	
	/**
	 * Requires "constantId" and then "domainId". Both are parsed without result-type checks, and
	 * the rule receives both with the context.
	 */
	private  ValidationRule createDomainConstNameValidationRule(Element validationRuleElement) throws Exception{
		
		ValidationRule validation = null;
		
		Expression constantIdExpression = null;
		Expression domainIdExpression = null;
		
		String constantIdExprString = validationRuleElement.getAttribute("constantId");
		
		String domainIdExprString = validationRuleElement.getAttribute("domainId");
		
		if(StringUtility.isEmptyString(constantIdExprString))
		{
			throw new Exception("Event Domain Constant Name validation rule requires a \"constantId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			constantIdExpression = parseExpression(constantIdExprString, validationRuleElement, "constantId");
		}
		if(StringUtility.isEmptyString(domainIdExprString))
		{
			throw new Exception("Event Domain Constant Name validation rule requires a \"domainId\" attribute at "+DomHelper.getLocation(validationRuleElement));
		}
		else
		{
			domainIdExpression = parseExpression(domainIdExprString, validationRuleElement, "domainId");
		}
		
		validation = new EventDomainConstantValidationRule(avalonContext, constantIdExpression, domainIdExpression);
		
		return validation;
	}
	
}
