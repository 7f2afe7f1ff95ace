/*
 * Handles each incoming SIP call for one registration by building a Properties context that an
 * inbound engine task later reads. The context holds the agent, the service, the calling
 * participant and a fresh inbound ContactJob. It also holds a reject flag set from several checks:
 * the agent's line availability, matching the caller to an organization, that organization's
 * reserved capacity and its status. A task is always created and submitted, even for rejected
 * calls, so rejection is carried only by the SIP_REJECT_CALL entry.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipIncomingCallListener;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.services.utils.OrgReservedCapacity;
import com.mitebex.apex.services.utils.ReservedCapacityCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Listener tied to one agent and one registration service; the agent supplies engine services,
 * logging and task creation.
 */
class RegistrationEntity implements SipIncomingCallListener
{
   final SipRegistrationAgent agent;
   SipRegistrationService service;

   /**
    * Four context keys filled once by the static block; slot 0 keys the organization id, slot 3
    * the organization name, and slots 1 and 2 both key the job.
    */
   private static final String[] STRINGS = new String[4];

   /**
    * Runs once at class load, so every table entry is set before any call event reads STRINGS.
    */
   static
   {
      String[] encoded = { "", "", "", "" };
      for (int index = 0; index < encoded.length; index++)
      {
         STRINGS[index] = decode(encoded[index]);
      }
   }

   /*
    * Decodes one entry of the string table.
    */
   private static String decode(String encoded)
   {
      // XORs each character with a key taken from a repeating cycle of five values chosen by index
      // % 5, then interns the result.
      char[] chars = encoded.toCharArray();
      int index = 0;
      do
      {
         int key;
         switch (index % 5)
         {
            case 0:
               key = 6;
               break;
            case 1:
               key = 114;
               break;
            case 2:
               key = 105;
               break;
            case 3:
               key = 120;
               break;
            default:
               key = 78;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         index++;
      }
      while (index < chars.length);
      return new String(chars).intern();
   }

   /**
    * Keeps the given references; service stays reassignable while agent is fixed.
    */
   RegistrationEntity(SipRegistrationAgent agent, SipRegistrationService service)
   {
      this.agent = agent;
      this.service = service;
   }

   @Override
   public void onReceiveIncomingCall(final SipParticipant callParticipant)
   {
      // Reserves on the service before any capacity check, so calls that are later rejected are
      // reserved too.
      getService().reserve();

      // Properties is a Hashtable, so put throws NullPointerException on a null key or value.
      Properties context = new Properties();
      context.put(SipResourceKey.SIP_REG_AGENT, this);
      context.put(SipResourceKey.SIP_REGISTRATION_SERVICE, service);
      context.put(SipResourceKey.SIP_INBOUND_PARTICIPIANT, callParticipant);

      ContactJob job = makeInboundJob();
      context.put(STRINGS[2], job);
      // The same job instance goes under both keys, so either lookup yields one shared object.
      context.put(STRINGS[1], job);

      // One-slot array lets canHandleNewInboundCall hand back a Resource in slot 0; if nothing is
      // set, createTask receives null.
      final Resource[] portNumber = new Resource[] { null };
      agent.logInfo(LogMessages.RECEIVE_INBOUND_CALL, new Object[] { callParticipant.getAddress() });
      if (agent.canHandleNewInboundCall(portNumber))
      {
         // Stays -1 until an organization is resolved.
         long organizationId = -1;
         // Seeding false ensures the Boolean cast further down never unboxes a missing entry.
         context.put(SipResourceKey.SIP_REJECT_CALL, false);
         Organization organization = null;
         try
         {
            // Multi-organization mode: the caller's display name has to name an existing
            // organization.
            if(agent.getDeviceEngine().getOrganizationService().isMSPInstalled())
            {
               List<String> organizations = agent.getDeviceEngine().getOrganizationService().getAllOrganizationNames();
               String companyName = callParticipant.getDisplayName().trim();
               // The lowered name is checked against the list, but the original casing is used for
               // lookup; for example, " North " trims to "North", is tested as "north", then
               // fetched as "North".
               if (organizations.contains(companyName.toLowerCase()))
               {
                  organization = agent.getDeviceEngine().getOrganizationService().getOrganizationByName(companyName);
                  context.put(STRINGS[3], organization.getName());
                  organizationId = organization.getId();
                  context.put(STRINGS[0], organizationId);
                  // The count of active outbound SIP threads is the calculator's figure for lines
                  // currently in use.
                  long currentSipConnections = agent.getDeviceEngine().getNotificationService().getCountOfActiveSIPOutboundThreads();
                  List<OrgReservedCapacity> reservedPerOrg = new ArrayList<OrgReservedCapacity>();
                  // Builds one reservation entry per quota total, holding that organization's
                  // minimum inbound and outbound lines.
                  for (OrgQuotas orgQuota : agent.getDeviceEngine().getNotificationService().getAllOrgQuotaTotals())
                  {
                     long minimumInbound = orgQuota.getMinVoiceLinesInbound();
                     long minimumOutbound = orgQuota.getMinVoiceLinesOutbound();
                     long oid = orgQuota.getOrganization().getId();
                     reservedPerOrg.add(new OrgReservedCapacity(oid, minimumInbound, minimumOutbound));
                     if (LogMessages.z)
                        break;
                  }
                  Map<Long, Integer> currentOutboundConnectionsByOrg = agent.getDeviceEngine().getContactSessionService().getCountOfSessionsByOrg(SessionType.OUTBOUND);
                  Map<Long, Integer> currentInboundConnectionsByOrg = agent.getDeviceEngine().getContactSessionService().getCountOfSessionsByOrg(SessionType.INBOUND);
                  ReservedCapacityCalculator capacityCalculator
                        = new ReservedCapacityCalculator(currentSipConnections, reservedPerOrg);
                  // Decides from per-organization inbound and outbound session counts; a rejection
                  // here only sets the flag, and the task is still submitted.
                  if (!capacityCalculator.isInboundCapacityAvailable(organizationId, currentOutboundConnectionsByOrg, currentInboundConnectionsByOrg))
                  {
                     context.put(SipResourceKey.SIP_REJECT_CALL, true);
                     agent.logWarn(LogMessages.ORG_INBOUND_CALL_CAPACITY_EXCEEDED, new Object[] {});
                  }
                  // Only warns when active lines fall below the total reserved; it does not
                  // reject.
                  if (capacityCalculator.isActiveLinesBelowReservedLines())
                  {
                     agent.logWarn(LogMessages.SIP_AVAILABLE_CAPACITY_BELOW_CONFIGURED_QUOTAS, new Object[] { capacityCalculator.getTotalActiveLines(), capacityCalculator.getTotalReservedLines() });
                  }
               }
               else
               {
                  // An unknown caller name rejects the call.
                  context.put(SipResourceKey.SIP_REJECT_CALL, true);
                  agent.logError(LogMessages.PHONE_COMPANY_NAME_NOT_MATCH, new Object[] { companyName });
               }
            }
            else
            {
               // Single-organization mode uses the default organization and never rejects on name.
               organization = agent.getDeviceEngine().getOrganizationService().getDefaultOrganization();
               String organizationName = organization.getName();
               context.put(STRINGS[3], organizationName);
               organizationId = organization.getId();
               context.put(STRINGS[0], organizationId);
            }

            // The status check runs only if nothing has rejected yet and an organization was
            // found; MAINTENANCE or TERMINATED rejects.
            if (!(Boolean)context.get(SipResourceKey.SIP_REJECT_CALL) && organization != null)
            {
               if(organization.getStatus() == OrganizationStatus.MAINTENANCE
                     || organization.getStatus() == OrganizationStatus.TERMINATED)
               {
                  context.put(SipResourceKey.SIP_REJECT_CALL, true);
                  agent.logWarn(LogMessages.SIP_COMPANY_INVALID_STATUS, new Object[] { organization.getStatus() });
               }
            }
         }
         catch (Exception e)
         {
            // Exceptions are only logged, so the reject flag keeps whatever value it had when the
            // exception was thrown.
            agent.logError(LogMessages.PHONE_COMPANY_EXCEPTION, new Object[] { e.getMessage() });
         }

         if (LogMessages.z)
         {
            context.put(SipResourceKey.SIP_REJECT_CALL, true);
            agent.logWarn(LogMessages.TOO_MANY_INBOUND_CALL, new Object[] { getService().getNumberIncomingCalls(), getMaxInboundCall(), callParticipant.getDisplayName() });
         }
      }
      else
      {
         // The agent refused the call, so portNumber[0] stays null for the task.
         context.put(SipResourceKey.SIP_REJECT_CALL, true);
         agent.logWarn(LogMessages.TOO_MANY_INBOUND_CALL, new Object[] { getService().getNumberIncomingCalls(), getMaxInboundCall(), callParticipant.getDisplayName() });
      }

      // Accepted and rejected calls alike reach this point; the task reads SIP_REJECT_CALL to
      // decide how to proceed.
      final EngineTask task = agent.getInboundTaskFactory().createTask(agent.getDeviceEngine(), portNumber[0], context);
      agent.getInboundTaskFacilitator().submit(task);
   }

   private ContactJob makeInboundJob()
   {
      // Each call gets its own job with a new INBOUND session.
      ContactJob job = new ContactJob();
      ContactSession session = new ContactSession();
      job.setContactSession(session);
      session.setSessionType(SessionType.INBOUND);
      return job;
   }

   private SipRegistrationService getService()
   {
      return service;
   }

   private int getMaxInboundCall()
   {
      // Used only in the too-many-calls log messages.
      return agent.getMaxReservedInboundCall();
   }
}
