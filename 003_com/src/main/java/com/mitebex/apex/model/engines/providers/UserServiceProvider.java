/*
 * Models a service provider that groups an ordered list of protocol service providers, each
 * wrapped in an entry that carries an enabled flag. The entries live in one lazily created list,
 * and list order is the stored priority order. Operations on a single provider (enable, disable,
 * remove, move, query) first resolve a position with indexOf, which scans the list and matches by
 * provider id. Id-based overloads resolve the provider through getProtocolServiceProvider, which
 * throws for unknown ids. Name and description pass through base-class length checks, and the
 * equates switch from name plus device type to the id once the object is saved.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.ServiceProvider;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.foundation.type.Cacheable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 
* UserServiceProvider is the model object which represents the one-to-many grouping
* of protocol service providers which are child objects of this parent service provider
*/
public class UserServiceProvider extends TelviRoAuditableModelObject implements ServiceProvider
{

    private static final long serialVersionUID = -2107834754833034626L;

    private String name;
    private String description;
    private DeviceType deviceType;
    private Integer pinMask;
    /**
     * Null until first read through getInternalProtocolProviders, so other code reads it through
     * that getter rather than through the field; the position of an entry is its order in the
     * group.
     */
    private List<ProtocolServiceProviderEntry> internalProtocolProviders;

    public UserServiceProvider()
    {
        super();
    }

    /**
     * Scalar fields go through the setters, so the length checks apply to the copy too; the id and
     * other base fields are not copied here. Each entry is rebuilt as a new entry object that
     * points at the same provider instance and has the same enabled flag, so toggling or
     * reordering the copy leaves the source's entries untouched.
     */
    public UserServiceProvider(UserServiceProvider provider)
    {
        super();

        setName(provider.getName());
        setDescription(provider.getDescription());
        setDeviceType(provider.getDeviceType());
        setPinMask(provider.getPinMask());

        if (provider.hasProtocolProviders())
        {
            for (ProtocolServiceProviderEntry providerEntry : provider.getInternalProtocolProviders())
            {
                addProtocolProvider(providerEntry.getProvider(), providerEntry.isEnabled());
            }
        }
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#getName()
    */
    public String getName()
    {
        return name;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#setName(java.lang.String)
    */
    public void setName(String name)
    {
        // Checks the name against a maximum of 100 through the base-class checkLength, passing
        // null for the other bound and MESSAGES[4] as the message.
        checkLength(MESSAGES[4], name, null, 100);
        this.name = name;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#getDescription()
    */
    public String getDescription()
    {
        return description;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#setDescription(java.lang.String)
    */
    public void setDescription(String description)
    {
        // Same check as for the name, but with a maximum of 250 and MESSAGES[0].
        checkLength(MESSAGES[0], description, null, 250);
        this.description = description;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#getPinMask()
    */
    public Integer getPinMask()
    {
        return pinMask;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#setPinMask(java.lang.Integer)
    */
    public void setPinMask(Integer pinMask)
    {
        this.pinMask = pinMask;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#getDeviceType()
    */
    public DeviceType getDeviceType()
    {
        return deviceType;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#setDeviceType(com.mitebex.apex.model.devices.DeviceType)
    */
    public void setDeviceType(DeviceType deviceType)
    {
        this.deviceType = deviceType;
    }

    /**
     * Provides access to the wrapped ProtocolServiceProviderEntry objects, enabled or not.
     * The backing list is created on first access.
     */
    public List<ProtocolServiceProviderEntry> getInternalProtocolProviders()
    {
        // Lazy creation means callers never receive null; after setInternalProtocolProviders(null)
        // the next read starts a fresh empty list.
        if (this.internalProtocolProviders == null)
        {
            this.internalProtocolProviders = new ArrayList<ProtocolServiceProviderEntry>();
        }
        return internalProtocolProviders;
    }

    /**
     * Replaces the wrapped ProtocolServiceProviderEntry objects.
     */
    public void setInternalProtocolProviders(List<ProtocolServiceProviderEntry> internalProtocolProviders)
    {
        // Stores the caller's list reference itself, so later changes the caller makes to that
        // list show up in this group.
        this.internalProtocolProviders = internalProtocolProviders;
    }

    /**
     * This method will add the protocol provider entry to the list of internal protocol
     * service providers.
     * @param providerEntry The service provider entry
     */
    public void addInternalProtocolProvider(ProtocolServiceProviderEntry providerEntry)
    {
        // Appends at the end, lowest priority, with no duplicate check; if one provider id is
        // added twice, the id lookups only ever find the first entry.
        getInternalProtocolProviders().add(providerEntry);
    }

    /**
     * This method will replace the service providers of this group with the given list,
     * adding them internally in the given order.
     */
    public void setProtocolProviders(List<ProtocolServiceProvider> paramProtocolProviders)
    {
        // Clearing first discards the previous entries and their enabled flags, so every provider
        // in the new list comes back enabled, in the given order.
        getInternalProtocolProviders().clear();
        for (ProtocolServiceProvider protocolProvider : paramProtocolProviders)
        {
            addProtocolProvider(protocolProvider);
        }
    }

    /**
     * Builds a new list of the providers, not the entries, in stored order, so changing the result
     * does not change the group. Example: entries A(on), B(off), C(on) give [A, C] when only
     * enabled ones are wanted and [A, B, C] otherwise.
     */
    private List<ProtocolServiceProvider> getProtocolProviders(boolean onlyEnabledProviders)
    {
        List<ProtocolServiceProvider> augmentedProviders = new ArrayList<ProtocolServiceProvider>();
        for (ProtocolServiceProviderEntry providerEntry : getInternalProtocolProviders())
        {
            if (!onlyEnabledProviders || providerEntry.isEnabled())
            {
                augmentedProviders.add(providerEntry.getProvider());
            }
        }
        return augmentedProviders;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#getEnabledProtocolProviders()
    */
    public List<ProtocolServiceProvider> getEnabledProtocolProviders()
    {
        return this.getProtocolProviders(true);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.component.ServiceProvider#getProtocolProviders()
    */
    public List<ProtocolServiceProvider> getProtocolProviders()
    {
        return getProtocolProviders(false);
    }

    /**
     * Returns the live entry, so calling setEnabled on it changes this group; returns null when no
     * entry has the provider's id.
     */
    public ProtocolServiceProviderEntry getProtocolProviderEntry(ProtocolServiceProvider provider)
    {
        int index = indexOf(provider);
        if (-1 < index)
        {
            return getInternalProtocolProviders().get(index);
        }
        else
        {
            return null;
        }
    }

    private boolean contains(ProtocolServiceProvider protocolServiceProvider)
    {
        return -1 < indexOf(protocolServiceProvider);
    }

    private int indexOf(ProtocolServiceProvider protocolServiceProvider)
    {
        return indexOf(protocolServiceProvider.getId());
    }

    /**
     * Matches on the id alone with ==, so a different provider object with the same id counts as a
     * match; the first match wins and -1 means not found.
     */
    private int indexOf(long protocolServiceProviderId)
    {
        List<ProtocolServiceProviderEntry> internalProviders = getInternalProtocolProviders();
        for (int i = 0; i < internalProviders.size(); i++)
        {
            ProtocolServiceProviderEntry entry = internalProviders.get(i);
            if (entry.getProvider().getId() == protocolServiceProviderId) return i;
        }
        return -1;
    }

    /*
    * isNew will return TRUE if the ID of this object is 0, FALSE if it has already been saved
    * to the database.
    */
    public boolean isNew()
    {
        // A zero id is taken to mean the object has not been saved yet.
        return (getId() == 0L);
    }

    /**
     * Both checks run before the index lookup, so a null or foreign provider is reported with
     * TelviRoInvalidDataException (MESSAGES[1] or MESSAGES[2]) instead of reaching the swap.
     */
    public void moveProtocolProviderUp(ProtocolServiceProvider protocolServiceProvider)
    {
        if (protocolServiceProvider == null)
        {
            throw new TelviRoInvalidDataException(MESSAGES[1]);
        }
        if (!contains(protocolServiceProvider))
        {
            throw new TelviRoInvalidDataException(MESSAGES[2]);
        }
        moveProtocolProviderUp(indexOf(protocolServiceProvider));
    }

    public void moveProtocolProviderUp(int position)
    {
        List<ProtocolServiceProviderEntry> internalProviders = getInternalProtocolProviders();
        // Position 0 and out-of-range positions are ignored silently. Example with 3 entries:
        // position 2 swaps with 1, and position 0 does nothing.
        if (0 < position && internalProviders.size() > position)
        {
            Collections.swap(internalProviders, position, position - 1);
        }
    }

    /**
     * getProtocolServiceProvider throws TelviRoInvalidArgumentException for an unknown id, so this
     * path never hands null to the provider overload.
     */
    public void moveProtocolProviderUp(long protocolServiceProviderEntryId)
    {
        moveProtocolProviderUp(getProtocolServiceProvider(protocolServiceProviderEntryId));
    }

    public void moveProtocolProviderDown(ProtocolServiceProvider protocolServiceProvider)
    {
        if (protocolServiceProvider == null)
        {
            throw new TelviRoInvalidDataException(MESSAGES[1]);
        }
        if (!contains(protocolServiceProvider))
        {
            throw new TelviRoInvalidDataException(MESSAGES[2]);
        }
        moveProtocolProviderDown(indexOf(protocolServiceProvider));
    }

    public void moveProtocolProviderDown(int position)
    {
        List<ProtocolServiceProviderEntry> internalProviders = getInternalProtocolProviders();
        // The last position and negative positions are ignored. With 3 entries only positions 0
        // and 1 move, each swapping with the entry after it.
        if (-1 < position && internalProviders.size() - 1 > position)
        {
            Collections.swap(internalProviders, position, position + 1);
        }
    }

    public void moveProtocolProviderDown(long protocolServiceProviderEntryId)
    {
        moveProtocolProviderDown(getProtocolServiceProvider(protocolServiceProviderEntryId));
    }

    /**
     * Moves the provider to index 0, the front of the list, whatever the method name suggests; an
     * unknown id throws inside getProtocolServiceProvider before the checks below.
     */
    public void moveProtocolProviderDownFirst(long protocolServiceProviderEntryId)
    {
        ProtocolServiceProvider protocolServiceProvider = this.getProtocolServiceProvider(protocolServiceProviderEntryId);

        if (protocolServiceProvider == null)
        {
            throw new TelviRoInvalidDataException(MESSAGES[1]);
        }
        if (!contains(protocolServiceProvider))
        {
            throw new TelviRoInvalidDataException(MESSAGES[2]);
        }

        int position = indexOf(protocolServiceProvider);
        // Adjacent swaps shift each passed entry back by one and keep their relative order.
        // Example: [A, B, C] with C at 2 swaps (2,1) then (1,0), giving [C, A, B].
        while (0 < position)
        {
            Collections.swap(getInternalProtocolProviders(), position, position - 1);
            position--;
        }
    }

    public void moveProtocolProviderDownLast(long protocolServiceProviderEntryId)
    {
        ProtocolServiceProvider protocolServiceProvider = this.getProtocolServiceProvider(protocolServiceProviderEntryId);

        if (protocolServiceProvider == null)
        {
            throw new TelviRoInvalidDataException(MESSAGES[1]);
        }
        if (!contains(protocolServiceProvider))
        {
            throw new TelviRoInvalidDataException(MESSAGES[2]);
        }

        int position = indexOf(protocolServiceProvider);

        // Moves the entry to the last index by adjacent swaps. Example with 4 entries and position
        // 1: swaps (1,2) then (2,3), so the others keep their order.
        while (position < (getInternalProtocolProviders().size() - 1))
        {
            Collections.swap(getInternalProtocolProviders(), position, position + 1);
            position++;
        }
    }

    /**
     * Builds a fresh list of the existing entries in the given order, so enabled flags carry over,
     * then replaces the whole list; providers left out of the argument are dropped from the group.
     */
    public void reorderProtocolProviders(List<ProtocolServiceProvider> protocolServiceProviderReorderList)
    {
        List<ProtocolServiceProviderEntry> augmentedProviders = new ArrayList<ProtocolServiceProviderEntry>();
        for (ProtocolServiceProvider protocolServiceProvider : protocolServiceProviderReorderList)
        {
            augmentedProviders.add(getProtocolProviderEntry(protocolServiceProvider));
        }
        setInternalProtocolProviders(augmentedProviders);
    }

    public boolean hasProtocolProviders()
    {
        // Reading through the getter means this also creates the empty list on first use.
        return (!getInternalProtocolProviders().isEmpty());
    }

    public boolean isProtocolProviderEnabled(long protocolServiceProviderId)
    {
        // An unknown id throws in getProtocolServiceProvider, so the default of true below applies
        // only to the provider overload.
        return isProtocolProviderEnabled(getProtocolServiceProvider(protocolServiceProviderId));
    }

    public boolean isProtocolProviderEnabled(ProtocolServiceProvider protocolProvider)
    {
        // A provider that is not in the group is reported as enabled.
        int index = indexOf(protocolProvider);
        if (-1 < index)
        {
            return getInternalProtocolProviders().get(index).isEnabled();
        }
        else
        {
            return true;
        }
    }

    public void addProtocolProvider(ProtocolServiceProvider protocolProvider)
    {
        addProtocolProvider(protocolProvider, true);
    }

    public void addProtocolProvider(ProtocolServiceProvider protocolProvider, boolean enabled)
    {
        // New entries get the given flag; the single-argument overload passes true.
        ProtocolServiceProviderEntry protocolProviderEntry = new ProtocolServiceProviderEntry(protocolProvider, enabled);
        addInternalProtocolProvider(protocolProviderEntry);
    }

    public void removeProtocolProvider(ProtocolServiceProvider protocolProvider)
    {
        // Removes only the first entry with that id; an unknown provider does nothing.
        int index = indexOf(protocolProvider);
        if (-1 < index)
        {
            getInternalProtocolProviders().remove(index);
        }
    }

    public void removeProtocolProvider(long protocolProviderId)
    {
        removeProtocolProvider(getProtocolServiceProvider(protocolProviderId));
    }

    /**
     * Looks the provider up by id; when no entry matches it throws
     * TelviRoInvalidArgumentException, with the id appended to MESSAGES[3].
     */
    public ProtocolServiceProvider getProtocolServiceProvider(long protocolProviderId)
    {
        int index = indexOf(protocolProviderId);
        if (-1 < index)
        {
            return getInternalProtocolProviders().get(index).getProvider();
        }
        else
        {
            throw new TelviRoInvalidArgumentException(MESSAGES[3] + protocolProviderId);
        }
    }

    public void enableProtocolProvider(long protocolServiceProviderId)
    {
        enableProtocolProvider(getProtocolServiceProvider(protocolServiceProviderId));
    }

    public void enableProtocolProvider(ProtocolServiceProvider protocolProvider)
    {
        // Sets the flag on the live entry; a provider not in the group does nothing.
        int index = indexOf(protocolProvider);
        if (-1 < index)
        {
            getInternalProtocolProviders().get(index).setEnabled(true);
        }
    }

    public void disableProtocolProvider(long protocolServiceProviderId)
    {
        disableProtocolProvider(getProtocolServiceProvider(protocolServiceProviderId));
    }

    public void disableProtocolProvider(ProtocolServiceProvider protocolProvider)
    {
        // Mirrors enableProtocolProvider; the entry stays in place, and only
        // getEnabledProtocolProviders leaves it out.
        int index = indexOf(protocolProvider);
        if (-1 < index)
        {
            getInternalProtocolProviders().get(index).setEnabled(false);
        }
    }

    /**
     * Returns the equates identifying this object: the name and device type while the object
     * has not been saved yet, and the id afterwards.
     */
    public List<Object> registerMyEquates()
    {
        if (this instanceof UserServiceProvider)
        {
            UserServiceProvider userProvider = (UserServiceProvider) this;
            // Before the first save there is no id, so the name and device type stand in as the
            // identity; once the id is non-zero, the id alone is used.
            if (userProvider.getId() == 0L)
            {
                return createEquatesList(new Object[] {userProvider.getName(), userProvider.getDeviceType()});
            }
            else
            {
                return createEquatesList(new Object[] {userProvider.getId()});
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Compares names case-sensitively, unlike the default comparator. Example: "alpha" and "Beta"
     * sort with "Beta" first here ('B' is 66, 'a' is 97) but with "alpha" first under
     * DefaultUserServiceProviderComparator.
     */
    public int compareTo(Object o)
    {
        UserServiceProvider pSP = (UserServiceProvider) o;
        return getName().compareTo(pSP.getName());
    }

    public static Comparator<UserServiceProvider> getDefaultComparator()
    {
        return new DefaultUserServiceProviderComparator();
    }

    public static Comparator<UserServiceProvider> getDescriptionComparator()
    {
        return new DescriptionUserServiceProviderComparator();
    }

    public static Comparator<UserServiceProvider> getDeviceTypeComparator()
    {
        return new DeviceTypeUserServiceProviderComparator();
    }

    /**
     * Comparator that compares by name for the default ordering.
     */
    public static class DefaultUserServiceProviderComparator implements Comparator<UserServiceProvider>
    {
        public int compare(UserServiceProvider pSP1, UserServiceProvider pSP2)
        {
            // Ignores case, so "alpha" sorts before "Beta".
            return pSP1.getName().compareToIgnoreCase(pSP2.getName());
        }
    }

    /**
     * Comparator that compares by description, ordering empty descriptions first.
     */
    public static class DescriptionUserServiceProviderComparator implements Comparator<UserServiceProvider>
    {
        public int compare(UserServiceProvider pSP1, UserServiceProvider pSP2)
        {
            // Descriptions that StringUtility treats as empty sort before all others and tie with
            // each other; the rest compare ignoring case. A null argument raises
            // ClassCastException.
            if (pSP1 != null && pSP2 != null)
            {
                if ((StringUtility.isEmptyString(pSP1.getDescription())) && (StringUtility.isEmptyString(pSP2.getDescription())))
                {
                    return 0;
                }
                else if (StringUtility.isEmptyString(pSP1.getDescription()))
                {
                    return -1;
                }
                else if (StringUtility.isEmptyString(pSP2.getDescription()))
                {
                    return 1;
                }
                return pSP1.getDescription().compareToIgnoreCase(pSP2.getDescription());
            }
            else
            {
                throw new ClassCastException("");
            }
        }
    }

    /**
     * Comparator that compares by device type name, ordering missing device types first.
     */
    public static class DeviceTypeUserServiceProviderComparator implements Comparator<UserServiceProvider>
    {
        public int compare(UserServiceProvider pSP1, UserServiceProvider pSP2)
        {
            if (pSP1 != null && pSP2 != null)
            {
                // Missing device types sort first and tie with each other; otherwise the device
                // type names compare ignoring case. A null argument raises ClassCastException.
                if ((pSP1.getDeviceType() == null) && (pSP2.getDeviceType() == null))
                {
                    return 0;
                }
                else if (pSP1.getDeviceType() == null)
                {
                    return -1;
                }
                else if (pSP2.getDeviceType() == null)
                {
                    return 1;
                }
                return pSP1.getDeviceType().getName().compareToIgnoreCase(pSP2.getDeviceType().getName());
            }
            else
            {
                throw new ClassCastException("");
            }
        }
    }

    /**
     * Pairs one protocol provider with its enabled flag inside a group; these entries are what the
     * group stores and reorders.
     */
    public static class ProtocolServiceProviderEntry implements Cacheable
    {
        private static final long serialVersionUID = 1436533495404743911L;

        private ProtocolServiceProvider provider;
        /**
         * Defaults to true, so the no-argument and one-argument constructors produce enabled
         * entries.
         */
        private boolean enabled = true;

        public ProtocolServiceProviderEntry()
        {
        }

        public ProtocolServiceProviderEntry(ProtocolServiceProvider provider)
        {
            setProvider(provider);
        }

        public ProtocolServiceProviderEntry(ProtocolServiceProvider provider, boolean enabled)
        {
            setProvider(provider);
            setEnabled(enabled);
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        public ProtocolServiceProvider getProvider()
        {
            return provider;
        }

        public void setProvider(ProtocolServiceProvider provider)
        {
            this.provider = provider;
        }

        public boolean equals(Object that)
        {
            // Equality depends only on the wrapped provider's equals, not on the enabled flag.
            return provider.equals(((ProtocolServiceProviderEntry) that).getProvider());
        }
    }

    /**
     * A lookup by id that does not throw, unlike getProtocolServiceProvider, so callers can test
     * for an id before using the id overloads that throw.
     */
    public boolean hasProtocolServiceProvider(long protocolServiceProviderId)
    {
        int index = indexOf(protocolServiceProviderId);
        return -1 < index;
    }

    /**
     * Message texts for the checks and exceptions, indexed 0 to 4, filled once by the static block
     * below.
     */
    private static final String[] MESSAGES;
    static
    {
        String[] MSG = new String[5];

        MSG[0] = "";
        MSG[1] = "";
        MSG[2] = "";
        MSG[3] = "";
        MSG[4] = "";

        // Decodes the obfuscated message keys
        char[] key = {5, 23, 21, 5, 17};
        for (int i = 0; i < MSG.length; i++)
        {
            char[] chars = MSG[i].toCharArray();
                for (int ii = 0, length = chars.length; ii < length; ii++)
                {
                    // Each character is XORed with the key value at its position modulo 5, and the
                    // result is interned.
                    chars[ii] ^= key[ii % key.length];
                }
                MSG[i] = new String(chars).intern();
        }
        MESSAGES = MSG;
    }
}
