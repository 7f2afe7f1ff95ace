/*
 * Per-request helper that each validation rule builds anew inside validate. It wraps the Avalon
 * context the rule was given and resolves from it the Cocoon request, that request's session and
 * the root Spring web application context. Most service getters delegate to the WebUIUtility bean,
 * which is fetched by name from that Spring context, while the three constant services are looked
 * up by type instead. The Spring context and the bean are cached in fields on first use. Because
 * the rules create a new instance per call, that caching lasts only for one validation.
 */
package com.mitebex.apex.web.cocoon.validation;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.messaging.MessageDomainService;
import com.mitebex.apex.services.messaging.ScenarioService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.EventDomainConstantService;
import com.mitebex.apex.services.view.GlobalConstantsService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SiteService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.services.view.TeamTemplateService;
import com.mitebex.apex.web.cocoon.actions.WebUIUtility;
import com.mitebex.apex.web.services.ErrorMessageService;

import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.cocoon.Constants;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Gives the validation rules of the web forms what they need while validating one request: the
 * current request and session, the company the request works on, and the services. The
 * services are the ones of the "webUIUtility" bean of the web application's Spring context (the
 * same the actions use); services that bean does not hold are taken from the context by type.
 */
public class WebFormValidatorUtility {

	/**
	 * Name of the bean looked up in the Spring context; renaming that bean in the Spring
	 * configuration breaks every rule.
	 */
	private static final String WEB_UI_UTILITY_BEAN = "webUIUtility";

	/**
	 * The only state set at construction; everything else is derived from it when first needed.
	 */
	private final Context context;
	/**
	 * Filled by getApplicationContext and null until first needed.
	 */
	private ApplicationContext applicationContext;
	/**
	 * Filled by getWebUIUtility and null until first needed.
	 */
	private WebUIUtility webUIUtility;

	public WebFormValidatorUtility(Context context) {
		this.context = context;
	}

	/**
	 * The request being validated.
	 */
	public Request getRequest() {
		// Not cached: each call asks ContextHelper again, so a rule always sees the request
		// currently bound to the context.
		return ContextHelper.getRequest(context);
	}

	/**
	 * The session of the request, created when there is none yet.
	 */
	public Session getSession() {
		// Because getSession(true) is used, the rules' locale lookups never get a null session.
		// The catch is that validating a request that had no session opens one.
		return getRequest().getSession(true);
	}

	/**
	 * The company the request works on: the "companyId" or "orgId" request parameter, else the
	 * session attribute of that name, else the logged-in user's company.
	 */
	public Organization getCompany() {
		// Each call asks the bean again; the rules call this once per validation.
		return getWebUIUtility().getRequestedOrganization(getRequest());
	}

	/**
	 * A session attribute holding an id (a Long, a number or its text), or null when the attribute
	 * is not set or empty.
	 */
	public Long getLongFromSessionAttribute(String name) {
		Object value = getSession().getAttribute(name);
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			// Any Number is narrowed with longValue(), so a Double of 3.9 becomes 3.
			return Long.valueOf(((Number) value).longValue());
		}
		// Example: " 42 " gives 42 and "" gives null. Text that is not a number makes Long.valueOf
		// throw a NumberFormatException, which is not caught here.
		String text = value.toString().trim();
		return text.length() == 0 ? null : Long.valueOf(text);
	}

	/**
	 * Finds Spring's root web application context in two steps. The Avalon context yields Cocoon's
	 * environment context under CONTEXT_ENVIRONMENT_CONTEXT, and that context holds Spring's
	 * context under the attribute ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE. If the attribute is
	 * absent, the field stays null and the lookup runs again on the next call.
	 */
	protected ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			try {
				org.apache.cocoon.environment.Context environmentContext = (org.apache.cocoon.environment.Context) context
						.get(Constants.CONTEXT_ENVIRONMENT_CONTEXT);
				applicationContext = (ApplicationContext) environmentContext
						.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			} catch (ContextException e) {
				// Wrapped as an unchecked exception so callers need no throws clause; the cause is
				// kept.
				throw new IllegalStateException("no environment context to find the web application context in", e);
			}
		}
		return applicationContext;
	}

	/**
	 * Second step of the lookup chain: it depends on getApplicationContext and casts the bean
	 * named by WEB_UI_UTILITY_BEAN. A bean of another type gives a ClassCastException.
	 */
	protected WebUIUtility getWebUIUtility() {
		if (webUIUtility == null) {
			webUIUtility = (WebUIUtility) getApplicationContext().getBean(WEB_UI_UTILITY_BEAN);
		}
		return webUIUtility;
	}

	/**
	 * Every rule calls this first to build its messages, so this call is what sets off the Spring
	 * lookups in each validation.
	 */
	public ErrorMessageService getErrorMessageService() {
		return getWebUIUtility().getErrorMessageService();
	}

	public AccessService getAccessService() {
		return getWebUIUtility().getAccessService();
	}

	public ClusterService getClusterService() {
		return getWebUIUtility().getClusterService();
	}

	public CustomService getCustomService() {
		return getWebUIUtility().getCustomService();
	}

	public DeviceService getDeviceService() {
		return getWebUIUtility().getDeviceService();
	}

	public GroupService getGroupService() {
		return getWebUIUtility().getGroupService();
	}

	public HolidayService getHolidayService() {
		return getWebUIUtility().getHolidayService();
	}

	public IntegrationManagementService getIntegrationManagementService() {
		return getWebUIUtility().getIntegrationManagementService();
	}

	public LicenseService getLicenseService() {
		return getWebUIUtility().getLicenseService();
	}

	public MessageDomainService getMessageDomainService() {
		return getWebUIUtility().getMessageDomainService();
	}

	public NodeService getNodeService() {
		return getWebUIUtility().getNodeService();
	}

	public OrganizationService getOrganizationService() {
		return getWebUIUtility().getOrgService();
	}

	public PersonService getPersonService() {
		return getWebUIUtility().getPersonService();
	}

	public ResourceService getResourceService() {
		return getWebUIUtility().getResourceService();
	}

	public ScenarioService getScenarioService() {
		return getWebUIUtility().getScenarioService();
	}

	public ScheduledMessagingService getScheduledMessagingService() {
		return getWebUIUtility().getScheduledMessagingService();
	}

	public ServiceProviderService getServiceProviderService() {
		return getWebUIUtility().getServiceProviderService();
	}

	public SiteService getSiteService() {
		return getWebUIUtility().getSiteService();
	}

	public SubscriptionService getSubscriptionService() {
		return getWebUIUtility().getSubscriptionService();
	}

	public TeamTemplateService getTeamTemplateService() {
		return getWebUIUtility().getTeamTemplateService();
	}

	public CompanyConstantService getCompanyConstantService() {
		// Looked up by type on every call, neither through WebUIUtility nor cached. Spring's
		// getBean(Class) throws when the context holds no bean, or more than one bean, of that
		// type.
		return getApplicationContext().getBean(CompanyConstantService.class);
	}

	public GlobalConstantsService getGlobalConstantService() {
		// Same type-based, uncached lookup as getCompanyConstantService.
		return getApplicationContext().getBean(GlobalConstantsService.class);
	}

	public EventDomainConstantService getEventDomainConstantService() {
		// Same type-based, uncached lookup as getCompanyConstantService.
		return getApplicationContext().getBean(EventDomainConstantService.class);
	}
}
