/*
 * Resolves team members (groups, teams, persons and devices) by external key or name within one
 * organization and persists teams and members through four injected view services, behind the
 * generic synchronization contract. Member lookups and the reference-key lookup read the orgId
 * field, which stays zero until setOrgId is called. Each interface operation that the
 * team-membership flow does not support writes a row-level failure audit event and then throws
 * UnsupportedOperationException. Dynamic teams and unrecognized object types are audited as
 * failures and raise TelviRoInvalidDataException. An unrecognized member type or device sub-type
 * is audited as a warning and returns null, so that member is skipped.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Timestamp;
import java.util.Collection;


public class DataSyncTeamMembershipServiceImpl extends
        AbstractDataSynchronizationService implements DataSynchronizationService,
        DataSyncTeamMembershipService
{
    private GroupService groupService;

    private TeamService teamService;

    private PersonService personService;

    private DeviceService deviceService;

    /**
     * Organization scope for getGroupableRecipient and getModelObjectByReferenceKey;
     * getAllModelObjectIDsInOrg ignores it and uses its own argument.
     */
    private long orgId;

    @Override
    public void saveOrUpdate(Object modelObject)
    {
        /*
         * NOTE: No TelviRoIllegalAccessException checks here.
         */
        Team team = (Team)modelObject;
        // Whatever escalation type the incoming team carries is replaced with
        // TeamEscalation.DEFAULT_TYPE on every sync save.
        team.resetEscalationType(TeamEscalation.DEFAULT_TYPE);
        getTeamService().saveOrUpdateTeam(team);
    }

    @Override
    public Class getModelObjectClass()
    {
        // Reports the common supertype returned by member lookups, not Team, although saveOrUpdate
        // and the ID and key lookups work on teams.
        return GroupableRecipient.class;
    }

    @Override
    @SuppressExceptionLogging
    public GroupableRecipient getGroupableRecipient(String externalKey,
            String recipientType, String recipientSubType)
    {
        // Categories are tried in the order group, team, person, device, and matched
        // case-insensitively, so "team" and "TEAM" both select the team branch; a null
        // recipientType throws NullPointerException here.
        if (recipientType.equalsIgnoreCase(RecipientCategory.GROUP.getName()))
        {
            // The external key is used as the group's name within the org.
            return getGroupService().getCoverageByOrgName(getOrgId(),
                    externalKey);
        }
        else if (recipientType.equalsIgnoreCase(RecipientCategory.TEAM.getName()))
        {
            return getTeamService().getTeamByOrgName(getOrgId(), externalKey);
        }
        else if (recipientType.equalsIgnoreCase(RecipientCategory.PERSON.getName()))
        {
            // Persons, unlike groups and teams, are matched on their stored external key rather
            // than a name.
            return getPersonService().getPersonByExternalKey(getOrgId(),
                    externalKey);
        }
        else if (recipientType.equalsIgnoreCase(RecipientCategory.DEVICE.getName()))
        {
            try 
            {
                // Enum valueOf needs the exact constant name: "TEXT_PHONE" resolves, but
                // "text_phone" throws IllegalArgumentException and a null sub-type throws
                // NullPointerException, and both end in the catch below.
                DeviceType dt = DeviceType.valueOf(recipientSubType);
                return getDeviceService().getDeviceByOrgExternalKey(getOrgId(),
                        dt, externalKey);
            }
            catch(Exception dex)
            {
                // Unknown device sub-type; log a warning and skip the member
                final StringBuilder sb = new StringBuilder();
                sb.append("Could not find group member sub-type: ");
                sb.append(recipientSubType);
                sb.append(" when attempting to map a Device as team member.");
                
                SynchronizerAuditEventFactory.setFieldValue(recipientSubType);
                final SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(
                        TelviRoSyncLevelType.FIELD,
                        TelviRoSyncAuditEventType.INVALID_VALUE,
                        TelviRoSyncStatusType.WARNING);
                sae.setAuditMessage(sb.toString());
                getAuditSyncService().logWarnAuditEvent(sae);
                // Returns null instead of throwing, so one bad member does not abort the sync;
                // callers must expect null.
                return null;
            }
        }
        else
        {
            // Unknown member type; log a warning and skip the member
            final StringBuilder sb = new StringBuilder();
            sb.append("Could not find group member type: ");
            sb.append(recipientType);
            sb.append(" when attempting to map a team member.");
            
            SynchronizerAuditEventFactory.setFieldValue(recipientType);
            final SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(
                    TelviRoSyncLevelType.FIELD,
                    TelviRoSyncAuditEventType.INVALID_VALUE,
                    TelviRoSyncStatusType.WARNING);
            sae.setAuditMessage(sb.toString());
            getAuditSyncService().logWarnAuditEvent(sae);
            return null;
        }
    }

    @Override
    public Object getModelObjectByReferenceKey(String referenceKey)
    {
        // A reference key is treated as a team name in the current org, the same lookup the TEAM
        // branch of getGroupableRecipient uses.
        return getTeamService().getTeamByOrgName(getOrgId(), referenceKey);
    }

    @Override
    public Collection<Long> getAllModelObjectIDsInOrg(long orgId)
    {
        return getTeamService().getAllTeamIDsInOrg(orgId);
    }

    @Override
    public Object getModelObjectByID(long id)
    {
        return getTeamService().getTeamById(id);
    }

    /**
     * Saves the object through the service matching its runtime type; a DynamicTeam reaches its
     * branch only if it is none of Group, Team, Person or Device, and any other type is audited
     * and rejected.
     */
    @Override
    public void attachObject(Object modelObject)
    {
        /*
         * NOTE: NO TelviRoIllegalAccessException checks here!
         */
        if (modelObject instanceof Group)
            getGroupService().saveOrUpdateGroup((Group) modelObject);
        else if (modelObject instanceof Team)
            getTeamService().saveOrUpdateTeam((Team) modelObject);
        else if (modelObject instanceof Person)
            getPersonService().saveOrUpdatePerson((Person) modelObject);
        else if (modelObject instanceof Device)
            getDeviceService().saveOrUpdateDevice((Device) modelObject);
        else if (modelObject instanceof DynamicTeam)
            throw logDynamicTeamFailure();            
        else
            throw logAndCreateBadObject();
    }

    @Override
    public void setOrgId(long orgId)
    {
        // Must be set before member or reference-key lookups, otherwise they search org zero.
        this.orgId = orgId;
    }

    @Override
    public long getOrgId()
    {
        return orgId;
    }

    public void setTeamService(TeamService teamService)
    {
        this.teamService = teamService;
    }

    public void setDeviceService(DeviceService deviceService)
    {
        this.deviceService = deviceService;
    }

    public void setGroupService(GroupService groupService)
    {
        this.groupService = groupService;
    }

    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }

    protected DeviceService getDeviceService()
    {
        return deviceService;
    }

    protected GroupService getGroupService()
    {
        return groupService;
    }

    protected PersonService getPersonService()
    {
        return personService;
    }

    protected TeamService getTeamService()
    {
        return teamService;
    }

    /**
     * Objects cannot be created through this service; the call is audited as a row-level
     * bad-object failure and always throws.
     */
    @Override
    public Object getNewModelObject()
    {
        // Illegal access of interface; log it
        getAuditSyncService().logErrorAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(
                        TelviRoSyncLevelType.ROW,
                        TelviRoSyncAuditEventType.BAD_OBJECT_TYPE,
                        TelviRoSyncStatusType.FAILURE));

        throw new UnsupportedOperationException();
    }

    /**
     * Removal is not supported here; it is audited and always throws.
     */
    @Override
    public void removeModelObject(Object modelObject)
    {
        // Illegal access of interface; log it
        getAuditSyncService().logErrorAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(
                        TelviRoSyncLevelType.ROW,
                        TelviRoSyncAuditEventType.BAD_OBJECT_TYPE,
                        TelviRoSyncStatusType.FAILURE));

        throw new UnsupportedOperationException();
    }

    /**
     * Sync dates are not tracked through this service; the call is audited and always throws.
     */
    @Override
    public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate)
    {
        // Illegal access of interface; log it
        getAuditSyncService().logErrorAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(
                        TelviRoSyncLevelType.ROW,
                        TelviRoSyncAuditEventType.BAD_OBJECT_TYPE,
                        TelviRoSyncStatusType.FAILURE));

        throw new UnsupportedOperationException();
    }

    /**
     * Audited and always throws, like the other unsupported operations.
     */
    @Override
    public void setExternallyOwned(Object modelObject, boolean externallyOwned)
    {
        // Illegal access of interface; log it
        getAuditSyncService().logErrorAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(
                        TelviRoSyncLevelType.ROW,
                        TelviRoSyncAuditEventType.BAD_OBJECT_TYPE,
                        TelviRoSyncStatusType.FAILURE));

        throw new UnsupportedOperationException();
    }

    /**
     * Never returns a value; the call is audited and throws.
     */
    @Override
    public Boolean getExternallyOwned(Object modelObject)
    {
        // Illegal access of interface; log it
        getAuditSyncService().logErrorAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(
                        TelviRoSyncLevelType.ROW,
                        TelviRoSyncAuditEventType.BAD_OBJECT_TYPE,
                        TelviRoSyncStatusType.FAILURE));

        throw new UnsupportedOperationException();
    }

    @Override
    public String generateExternalKey(Object modelObject)
    {
        // Groups, teams and persons get their display name as key, while devices use their
        // notification target name; a person displayed as "Support Lead" would get the key
        // "Support Lead".
        if (modelObject instanceof Group)
            return ((Group) modelObject).getDisplayName();
        else if (modelObject instanceof Team)
            return ((Team) modelObject).getDisplayName();
        else if (modelObject instanceof Person)
            return ((Person) modelObject).getDisplayName();
        else if (modelObject instanceof Device)
        {
            return ((Device) modelObject).getNotificationTargetName();
        }
        else if (modelObject instanceof DynamicTeam)
            throw logDynamicTeamFailure();            
        else
            throw logAndCreateBadObject();
    }

    @Override
    public void setExternalKey(Object modelObject, String externalKey)
    {
        // Writes the key onto the matching member type, with the same dispatch order and rejection
        // rules as attachObject and generateExternalKey.
        if (modelObject instanceof Group)
            ((Group) modelObject).setExternalKey(externalKey);
        else if (modelObject instanceof Team)
            ((Team) modelObject).setExternalKey(externalKey);
        else if (modelObject instanceof Person)
            ((Person) modelObject).setExternalKey(externalKey);
        else if (modelObject instanceof Device)
            ((Device) modelObject).setExternalKey(externalKey);
        else if (modelObject instanceof DynamicTeam)
            throw logDynamicTeamFailure();            
        else
            throw logAndCreateBadObject();
    }

    /**
     * Reading keys back is not supported here, even though setExternalKey writes them; the call is
     * audited and throws.
     */
    @Override
    public String getExternalKey(Object modelObject)
    {
        // Illegal access of interface; log it
        getAuditSyncService().logErrorAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(
                        TelviRoSyncLevelType.ROW,
                        TelviRoSyncAuditEventType.BAD_OBJECT_TYPE,
                        TelviRoSyncStatusType.FAILURE));

        throw new UnsupportedOperationException();
    }
    
    /**
     * Audits and then returns, rather than throws, the exception, so call sites write throw
     * logAndCreateBadObject() and the compiler sees that branch end.
     */
    protected TelviRoInvalidDataException logAndCreateBadObject()
    {
        final SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(
                TelviRoSyncLevelType.ROW,
                TelviRoSyncAuditEventType.BAD_OBJECT_TYPE,
                TelviRoSyncStatusType.FAILURE);
        
        sae.setAuditMessage("Expected Group, Team, Person or Device");
        getAuditSyncService().logErrorAuditEvent(sae);            
        
        return new TelviRoInvalidDataException("Expected Group, Team, Person or Device");
    }

    /**
     * Same return-to-throw pattern, but recorded as an invalid value instead of a bad object type,
     * with its own message.
     */
    protected TelviRoInvalidDataException logDynamicTeamFailure()
    {
        final SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(
                TelviRoSyncLevelType.ROW,
                TelviRoSyncAuditEventType.INVALID_VALUE,
                TelviRoSyncStatusType.FAILURE);
                
        sae.setAuditMessage("Dynamic Teams cannot be exported in the Data Synchronization tool.");
        getAuditSyncService().logErrorAuditEvent(sae);
                
        return new TelviRoInvalidDataException("Dynamic Teams cannot be exported in the Data Synchronization tool.");
    }
}
