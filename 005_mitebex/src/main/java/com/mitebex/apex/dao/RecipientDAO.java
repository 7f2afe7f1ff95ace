package com.mitebex.apex.dao;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface RecipientDAO {

    Recipient findRecipient(String target);

    Recipient findRecipientInOrg(Organization org, String target);

    void saveOrUpdateRecipient(Recipient recipient);

    RecipientCategory findRecipientType(String type);

    Recipient getRecipient(long id);

    Recipient mergeRecipient(Recipient recipient);

    GroupableRecipient getGroupableRecipient(long id);

    /**
     * The id is taken as a long or a String, and the bulk lookup below takes String ids.
     */
    GroupableRecipient getGroupableRecipient(String id);

    /**
     * Accepts any Recipient but returns a GroupableRecipient.
     */
    GroupableRecipient mergeGroupableRecipient(Recipient groupMember);

    Collection<GroupableRecipient> getGroupableRecipients(Collection<String> id);

    /**
     * Same name as findRecipient(String), but here the String is an external key, not a target.
     */
    Recipient findRecipient(Organization org, String externalKey);

    Recipient findRecipientDevice(Organization organization, String targetName);

    /**
     * Labels for the given target names ("name|device" allowed): the display name of each plain
     * recipient of the organization found, with its category or device; an unknown name is kept as
     * it is. Null when none of them is found.
     */
    List<String> findRecipientNames(Organization organization, Set<String> targetNames);

    /**
     * @return the recipients with the given ids
     */
    List<Recipient> getRecipientsByIds(Collection<Long> recipientIds);

    Recipient findGroupRecipient(Organization organization, String targetName);

    Recipient findGroupTeamRecipient(Organization organization, String targetName);

    boolean isGroupTargetNameInUse(Organization org, String groupTargetName, String groupId);

    Person castToPerson(Recipient recipient);

    Device castToDevice(Recipient recipient);

    Group castToGroup(Recipient recipient);

    DynamicTeam castToDynamicTeam(Recipient recipient);
}
