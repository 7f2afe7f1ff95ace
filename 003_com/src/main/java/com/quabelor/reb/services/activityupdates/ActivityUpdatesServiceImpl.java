/*
 * Manages the activity update settings of each panel and the recipients, roles and targets they
 * notify. Storage goes to an ActivityUpdatesDAO, and stored ids are turned into names through the
 * recipient, person, role and device DAOs. The five DAOs are injected through setters and must be
 * set before any method that uses them runs. Most read paths load the panel's
 * ActivityUpdatesRecipient entries, split their ids into two sets with setRecipientAndRoleIds, and
 * fetch each set in one batch call. They then either fill names into the entries or build display
 * strings. A static suffix, decoded when the class loads, is appended to role names.
 */
package com.quabelor.reb.services.activityupdates;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Organization;
import com.quabelor.reb.client.activityupdates.ActivityUpdates;
import com.quabelor.reb.client.activityupdates.ActivityUpdatesRecipient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the activity update service.
 */
public class ActivityUpdatesServiceImpl implements ActivityUpdatesService {

    private ActivityUpdatesDAO activityUpdatesDAO;

    /**
     * Assigned once by the static block at the end of the class, which runs during class
     * initialization before any instance method can read it.
     */
    private static final String suffix;

    private RecipientDAO recipientDAO;

    private PersonDAO personDAO;

    private AdministrativeGroupDAO administrativeGroupDAO;

    private DeviceDAO deviceDAO;

    /**
     * {@inheritDoc}
     */
    @Override
    public void createOrUpdateActivityUpdates(final ActivityUpdates activityUpdates) {
        activityUpdatesDAO.createOrUpdateActivityUpdates(activityUpdates);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActivityUpdates retrieveActivityUpdates(final long panelId) {
        // Can return null when the panel has no settings, which is why
        // retrieveActivityUpdatesWithRecipients checks for null before using the result.
        return activityUpdatesDAO.retrieveActivityUpdates(panelId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActivityUpdates retrieveActivityUpdatesWithRecipients(final long panelId) {
        ActivityUpdates activityUpdates = retrieveActivityUpdates(panelId);
        if (activityUpdates != null) {
            final Set<Long> roleIds = new HashSet<Long>();
            final Set<Long> recipientIds = new HashSet<Long>();
            // Passing false for both flags makes setRecipientAndRoleIds take every entry, whatever
            // its notification settings.
            setRecipientAndRoleIds(activityUpdates.getRecipients(), roleIds, recipientIds, false,
                    false);
            if (recipientIds.size() > 0) {
                // All distinct ids are fetched in one call, and the map lets each entry find its
                // Recipient by id.
                final List<Recipient> recipients = recipientDAO.getRecipientsByIds(recipientIds);
                final Map<Long, Recipient> recipientMap = new HashMap<Long, Recipient>();
                for (final Recipient recipient : recipients) {
                    recipientMap.put(recipient.getId(), recipient);
                }
                // Entries whose recipient id no longer resolves are collected here and removed
                // after the loop, because removing from the set while iterating over it would
                // throw ConcurrentModificationException. An entry that has both a role id and a
                // recipient id was put only into roleIds, so its recipient id is not fetched and
                // it lands in this set.
                final Set<ActivityUpdatesRecipient> brokenRecips = new HashSet<ActivityUpdatesRecipient>();
                for (final ActivityUpdatesRecipient recip : activityUpdates.getRecipients()) {
                    if (recip.getRecipientId() != null) {
                        final Recipient recipient = recipientMap.get(recip.getRecipientId());
                        if (recipient != null) {
                            copyRecipientNameAndDescription(recip, recipient);
                        } else {
                            brokenRecips.add(recip);
                        }
                    }
                }
                if (brokenRecips.size() > 0) {
                    activityUpdates.getRecipients().removeAll(brokenRecips);
                }
            }
            // Runs after the removal, so only the surviving entries get role names.
            if (roleIds.size() > 0) {
                final List<AdministrativeGroup> roles = administrativeGroupDAO
                        .getRolesByIds(roleIds);
                final Map<Long, AdministrativeGroup> roleMap = new HashMap<Long, AdministrativeGroup>();
                for (final AdministrativeGroup role : roles) {
                    roleMap.put(role.getId(), role);
                }
                copyRoleNamesAndDescriptions(activityUpdates.getRecipients(), roleMap);
            }
        }
        return activityUpdates;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeActivityUpdates(final long panelId) {
        // Looks up the settings by panel id but deletes them by their own entity id; nothing
        // happens when the panel has no settings.
        final ActivityUpdates activityUpdates = activityUpdatesDAO.retrieveActivityUpdates(panelId);
        if (activityUpdates != null) {
            activityUpdatesDAO.removeActivityUpdates(activityUpdates.getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> retrieveInitiationTargets(final long panelId) {
        return retrieveTargetNames(panelId, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> retrieveCompletionTargets(final long panelId) {
        return retrieveTargetNames(panelId, false);
    }

    @Override
    public List<String> retrieveInitiationRecipientNames(final long panelId) {
        return retrieveRecipientNames(panelId, true);
    }

    @Override
    public List<String> retrieveCompletionRecipientNames(final long panelId) {
        return retrieveRecipientNames(panelId, false);
    }

    /**
     * forInit true selects entries that notify on initiation, and false selects those that notify
     * on completion, because exactly one of the two filter flags passed on is true. Role-side ids
     * are resolved through personDAO and recipient ids through recipientDAO. The HashSet drops
     * identical names and keeps no order.
     */
    private Collection<String> retrieveTargetNames(final long panelId, final boolean forInit) {
        final List<ActivityUpdatesRecipient> recips = activityUpdatesDAO
                .retrieveActivityUpdatesRecipients(panelId);
        final Set<String> targetNames = new HashSet<String>();
        if (recips.size() > 0) {
            final Set<Long> personIds = new HashSet<Long>();
            final Set<Long> targetIds = new HashSet<Long>();
            setRecipientAndRoleIds(recips, personIds, targetIds, forInit, !forInit);
            if (targetIds.size() > 0) {
                final List<Recipient> targets = recipientDAO.getRecipientsByIds(targetIds);
                for (final Recipient target : targets) {
                    // When the target has a device, the device's name is appended to the target
                    // name; otherwise the target name is used alone.
                    String deviceName = target.getTargetName();
                    if (target.getDeviceName() != null) {
                        deviceName += "" + target.getDeviceName().getName();
                    }
                    targetNames.add(deviceName);
                }
            }
            if (personIds.size() > 0) {
                final List<Person> persons = personDAO.findPersonsInAdminGroupsByIds(personIds);
                for (final Person person : persons) {
                    targetNames.add(person.getTargetName());
                }
            }
        }
        return targetNames;
    }

    /**
     * Filters entries the same way as retrieveTargetNames but returns a List, so duplicate names
     * are kept and recipient names come before role names, each in the order its DAO returns them.
     */
    private List<String> retrieveRecipientNames(final long panelId, final boolean forInit) {
        final List<ActivityUpdatesRecipient> recips = activityUpdatesDAO
                .retrieveActivityUpdatesRecipients(panelId);
        final List<String> recipientNames = new ArrayList<String>();
        if (recips.size() > 0) {
            final Set<Long> roleIds = new HashSet<Long>();
            final Set<Long> targetIds = new HashSet<Long>();
            setRecipientAndRoleIds(recips, roleIds, targetIds, forInit, !forInit);
            if (targetIds.size() > 0) {
                final List<Recipient> targets = recipientDAO.getRecipientsByIds(targetIds);
                for (final Recipient target : targets) {
                    // Each recipient's display name (the full name for a Person) is followed by
                    // its category name.
                    recipientNames.add(getUsefulDisplayName(target)
                            + "" + target.getCategoryName());
                }
            }
            if (roleIds.size() > 0) {
                final List<AdministrativeGroup> roles = administrativeGroupDAO
                        .getRolesByIds(roleIds);
                for (final AdministrativeGroup role : roles) {
                    // Each role name is followed by the static suffix decoded at class load.
                    recipientNames.add(
                            role.getName() + "" + suffix);
                }
            }
        }
        return recipientNames;

    }

    @Override
    public List<String> retrieveDeviveFilterNames(final long presentationId) {
        final List<ActivityUpdates> results = activityUpdatesDAO
                .retrieveActivityUpdatesByPresentationId(presentationId);

        // Device names are returned only when the presentation has exactly one ActivityUpdates
        // with at least one device; zero matches or several matches give an empty list.
        if (results.size() == 1 && results.get(0).getDevices().size() > 0) {
            return deviceDAO.getDeviceNamesByIds(results.get(0).getDevices());
        }
        return new ArrayList<String>();
    }

    /**
     * Finds all of the name for the given organization and the recipient ids.
     *
     * @param organization the organization to filter by
     * @param recipientIds the ids of the recipients whose names need to be returned
     *
     * @return the list of recipient names
     */
    @Override
    public List<String> retrieveRecipientNames(final Organization organization,
            final Set<String> recipientIds) {
        return recipientDAO.findRecipientNames(organization, recipientIds);
    }

    /**
     * Sets the activityUpdatesDAO.
     *
     * @param activityUpdatesDAO the activityUpdatesDAO to set
     */
    public void setActivityUpdatesDAO(final ActivityUpdatesDAO activityUpdatesDAO) {
        this.activityUpdatesDAO = activityUpdatesDAO;
    }

    /**
     * Sets the recipientDAO.
     *
     * @param recipientDAO the recipientDAO to set
     */
    public void setRecipientDAO(final RecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }

    /**
     * Sets the personDAO.
     *
     * @param personDAO the personDAO to set
     */
    public void setPersonDAO(final PersonDAO personDAO) {
        this.personDAO = personDAO;
    }

    /**
     * Sets the administrativeGroupDAO.
     *
     * @param administrativeGroupDAO the administrativeGroupDAO to set
     */
    public void setAdministrativeGroupDAO(
            final AdministrativeGroupDAO administrativeGroupDAO) {
        this.administrativeGroupDAO = administrativeGroupDAO;
    }

    /**
     * Sets the deviceDAO.
     *
     * @param deviceDAO the deviceDAO to set
     */
    public void setDeviceDAO(final DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    /**
     * Skips entries by flag and puts each remaining entry's id into one set: its role id when that
     * is non-null, otherwise its recipient id. With forInit true, entries that don't notify on
     * initiation are skipped; with forCompletion true, those that don't notify on completion are
     * skipped; with both false, every entry is kept. Example: an entry with role id 7 that
     * notifies only on completion adds 7 to roleIds when forCompletion is true and is skipped when
     * forInit is true. Repeated ids collapse in the sets.
     */
    private static void setRecipientAndRoleIds(
            final Collection<ActivityUpdatesRecipient> recipients, final Set<Long> roleIds,
            final Set<Long> targetIds, final boolean forInit, final boolean forCompletion) {
        for (final ActivityUpdatesRecipient recipient : recipients) {
            if (forInit && !recipient.isNotifyOnInitiation()) {
                continue;
            }
            if (forCompletion && !recipient.isNotifyOnCompletion()) {
                continue;
            } else {
                if (recipient.getRoleId() != null) {
                    roleIds.add(recipient.getRoleId());
                } else {
                    targetIds.add(recipient.getRecipientId());
                }
            }
        }
    }

    /**
     * Copies the target name, type-ahead display name and category onto the entry; the device type
     * is copied only when the recipient has a device, otherwise the entry keeps its current device
     * type.
     */
    private static void copyRecipientNameAndDescription(final ActivityUpdatesRecipient activRecip,
            final Recipient recipient) {
        activRecip.setName(recipient.getTargetName());
        activRecip.setDescription(recipient.getTypeAheadDisplayName());
        activRecip.setRecipientCategory(recipient.getCategory());
        if (recipient.getDeviceName() != null) {
            activRecip.setDeviceType(recipient.getDeviceName().getType());
        }
    }

    /**
     * The role name fills both the name and the description; entries whose role id has no match in
     * the map are left unchanged.
     */
    private static void copyRoleNamesAndDescriptions(final Set<ActivityUpdatesRecipient> recips,
            final Map<Long, AdministrativeGroup> roleMap) {
        for (final ActivityUpdatesRecipient recip : recips) {
            final AdministrativeGroup role = roleMap.get(recip.getRoleId());
            if (role != null) {
                recip.setName(role.getName());
                recip.setDescription(role.getName());
            }
        }
    }

    /**
     * A Person gives its full name; any other Recipient gives its display name.
     */
    private static String getUsefulDisplayName(final Recipient recipient) {
        if (recipient instanceof Person) {
            return ((Person) recipient).getFullName();
        } else {
            return recipient.getDisplayName();
        }
    }

    // The suffix is stored XOR-encoded with a rotating five-character key.
    static {
        final char[] c = "".toCharArray();
        // Each char is XORed with the key chosen by its index modulo 5, so indexes 0, 5 and 10 use
        // the first key, and remainder 4 (indexes 4 and 9) falls to the default branch.
        for (int offset = 0; offset < c.length; offset++) {
            final int key;
            switch (offset % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 48;
                    break;
            }
            c[offset] = (char) (c[offset] ^ key);
        }
        // intern returns the pooled instance of the decoded string, so equal strings elsewhere
        // share it.
        suffix = new String(c).intern();
    }
}
