package com.mitebex.apex.web.services;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.apia.InboundAPXMLService;
import com.mitebex.apex.services.apia.MessageService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.services.view.WebServiceAuditService;
import com.mitebex.apex.web.dao.SoapEventDAO;
import com.mitebex.apex.web.dao.SoapSubscriptionDAO;

/**
 * Collaborators are mostly protected so subclasses can use them. licenseComponentRegistry and
 * scriptPackageService are private and are not visible to subclasses.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    private final int maxRetry = 10;
    protected final String INCIDENT_ID_PREFIX = "INCIDENT_ID-";
    /**
     * Matches times such as "3/7/2024 9:05:00 pm". Month, day and hour take one or two digits,
     * minutes and seconds exactly two, and the year two to four. The am/pm marker is accepted in
     * any case. The pattern has no anchors, so matches() checks the whole string while find() also
     * accepts it inside longer text.
     */
    protected final String DATE_REGEX = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4} [0-9]{1,2}:[0-9]{2}:[0-9]{2} (a|p|A|P)(m|M)";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is a fixed day length in milliseconds, not a
     * calendar day.
     */
    private static final long ONE_DAY_IN_MILLISECOND = 86400000;

    protected PersonService personService;
    protected EventService eventService;
    protected NotificationService notificationService;
    protected AuthenticationService authenticationService;
    protected CustomService customService;
    protected GroupService groupService;
    protected WebServiceAuditService webServiceAuditService;
    protected WebServiceUserService webServiceUserService;
    protected AuditDAO auditDAO;
    protected TelviRoWebServiceUtility serviceUtility;
    protected DynamicTeamService dynamicTeamService;
    protected ReplacementService replacementService;
    protected UserMessageService userMessageService;
    protected SubscriptionService subscriptionService;
    protected OrganizationService organizationService;
    protected ClusterService clusterService;
    protected DeviceService deviceService;
    protected MessageService apiaMessageService;
    protected ServiceProviderService serviceProviderService;
    protected IntegrationManagementService integrationManagementService;
    protected AccessService accessService;
    private LicenseComponentRegistry licenseComponentRegistry;
    protected ArchiveService archiveService;
    protected TeamService teamService;
    protected InboundAPXMLService inboundAPXMLService;
    protected HolidayService holidayService;
    private ScriptPackageService scriptPackageService;
    protected SoapSubscriptionDAO soapSubscriptionDAO;
    protected SoapEventDAO soapEventDAO;

}
