/*
 * Models a user-level service provider that holds a name, a description, a device type, a pin mask
 * and an ordered list of protocol provider entries, each carrying an enabled flag. Every list
 * operation goes through getInternalProtocolProviders, which creates the list on first use. The
 * move and reorder methods change the entry order, and the getters report providers in that order.
 * Entries are found by matching provider ids with indexOf, and the id-based overloads first
 * resolve the provider through getProtocolServiceProvider, which throws when the id is absent. The
 * nested comparators order providers by name, by description or by device type name, placing empty
 * or null values first.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.ServiceProvider;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserServiceProvider extends TelviRoAuditableModelObject
		implements ServiceProvider {

	/**
	 * Indexed by position: 0 is the text for a null provider, 1 for a provider not in the list, 2
	 * and 3 label the name and description length checks, and 4 is the prefix joined with an
	 * unknown provider id.
	 */
	private static final String[] MESSAGES = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};

	private long id;
	private String name;
	private String description;
	private DeviceType deviceType;
	private Integer pinMask;
	/**
	 * Stays null until first accessed. The list's order is what getProtocolProviders returns and
	 * what the move methods rearrange. setInternalProtocolProviders stores the caller's list
	 * itself, so later changes made through this object act on that list.
	 */
	private List<ProtocolServiceProviderEntry> internalProtocolProviders;

	// Decodes an XOR-obfuscated message literal
	private static String decode(String text) {
		// Each character is combined with a key chosen by its position modulo 5, and the result is
		// interned so equal texts share one instance.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 40;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 123;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public UserServiceProvider() {
		super();
	}

	/**
	 * Copies every field and entry with its enabled flag, but not the id, so the copy has id 0 and
	 * isNew() is true. The new entries are fresh objects that refer to the same provider
	 * instances.
	 */
	public UserServiceProvider(UserServiceProvider serviceProvider) {
		super();
		setName(serviceProvider.getName());
		setDescription(serviceProvider.getDescription());
		setDeviceType(serviceProvider.getDeviceType());
		setPinMask(serviceProvider.getPinMask());
		if (serviceProvider.hasProtocolProviders()) {
			for (ProtocolServiceProviderEntry providerEntry: serviceProvider.getInternalProtocolProviders()) {
				addProtocolProvider(providerEntry.getProvider(), providerEntry.isEnabled());
			}
		}
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long userServiceProviderId) {
		this.id = userServiceProviderId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		// The length check runs before the field is assigned, with 100 passed as the bound.
		checkLength(MESSAGES[2], name, null, 100); //$NON-NLS-1$
		this.name = name;
	}
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		// Same check as for the name, with 250 as the bound.
		checkLength(MESSAGES[3], description,  //$NON-NLS-1$
				null, 250);
		this.description = description;
	}

	@Override
	public Integer getPinMask() {
		return pinMask;
	}

	@Override
	public void setPinMask(Integer pinMask) {
		this.pinMask = pinMask;
	}

	@Override
	public DeviceType getDeviceType() {
		return deviceType;
	}

	@Override
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Never returns null. It returns the live list, so any change a caller makes to it alters this
	 * provider.
	 */
	public List<ProtocolServiceProviderEntry> getInternalProtocolProviders() {
		if (internalProtocolProviders == null) {
			internalProtocolProviders = new ArrayList<ProtocolServiceProviderEntry>();
		}
		return internalProtocolProviders;
	}

	public void setInternalProtocolProviders(List<ProtocolServiceProviderEntry> internalProtocolProviders) {
		this.internalProtocolProviders = internalProtocolProviders;
	}

	public void addInternalProtocolProvider(ProtocolServiceProviderEntry protocolServiceProviderEntry) {
		getInternalProtocolProviders().add(protocolServiceProviderEntry);
	}

	/**
	 * Replaces all entries, and every provider is added as enabled, so earlier enabled flags are
	 * lost. Duplicates in the argument are kept.
	 */
	public void setProtocolProviders(List<ProtocolServiceProvider> protocolServiceProviders) {
		getInternalProtocolProviders().clear();
		for (ProtocolServiceProvider protocolProvider: protocolServiceProviders) {
			addProtocolProvider(protocolProvider);
		}
	}
	
	/**
	 * Builds a new list on each call, in entry order. Changing the result does not affect the
	 * entries.
	 */
	private List<ProtocolServiceProvider> getProtocolProviders(boolean enabledOnly) {
		List<ProtocolServiceProvider> providers = new ArrayList<ProtocolServiceProvider>();
		for (ProtocolServiceProviderEntry pspe : getInternalProtocolProviders()) {
			if (!enabledOnly || pspe.isEnabled()) {
				providers.add(pspe.getProvider());
			}
		}
		return providers;
	}

	@Override
	public List<ProtocolServiceProvider> getEnabledProtocolProviders() {
		return getProtocolProviders(true);
	}

	@Override
	public List<ProtocolServiceProvider> getProtocolProviders() {
		return getProtocolProviders(false);
	}
	
	/**
	 * Returns the stored entry itself, so calling setEnabled on it changes this provider.
	 */
	public ProtocolServiceProviderEntry getProtocolProviderEntry(ProtocolServiceProvider psu) {
		int idx = indexOf(psu);
		if (idx > -1) {
			return getInternalProtocolProviders().get(idx);
		}
		return null;
	}

	private boolean contains(ProtocolServiceProvider psu) {
		return (-1<indexOf(psu));
	}

	private int indexOf(ProtocolServiceProvider psu) {
		return indexOf(psu.getId());
	}
	
	/**
	 * Linear scan by provider id. The first match wins, so when an id was added twice only its
	 * first entry is ever found, moved or removed.
	 */
	private int indexOf(long psuId) {
		List<ProtocolServiceProviderEntry> entries = getInternalProtocolProviders();
		for (int i = 0; i<entries.size(); i++) {
			if (entries.get(i).getProvider().getId()==psuId) {
				return i;
			}
		}
		return -1;
	}

	public boolean isNew() {
		return (getId()==0);
	}

	@Override
	public void moveProtocolProviderUp(ProtocolServiceProvider psu) {
		if (null==psu) {
			throw new TelviRoInvalidDataException(MESSAGES[0]);
		}
		if (!contains(psu)) {
			throw new TelviRoInvalidDataException(MESSAGES[1]);
		}
		moveProtocolProviderUp(indexOf(psu));
	}

	@Override
	public void moveProtocolProviderUp(int idx) {
		List<ProtocolServiceProviderEntry> entries = getInternalProtocolProviders();
		if (idx > 0 && idx < entries.size()) {
			Collections.swap(entries, idx, (idx-1));
		}
	}

	@Override
	public void moveProtocolProviderUp(long protocolServiceProviderId) {
		ProtocolServiceProvider psu = getProtocolServiceProvider(protocolServiceProviderId);
		moveProtocolProviderUp(psu);
	}

	@Override
	public void moveProtocolProviderDown(ProtocolServiceProvider psu) {
		if (null==psu) {
			throw new TelviRoInvalidDataException(MESSAGES[0]);
		}
		if (!contains(psu)) {
			throw new TelviRoInvalidDataException(MESSAGES[1]);
		}
		moveProtocolProviderDown(indexOf(psu));
	}

	@Override
	public void moveProtocolProviderDown(int idx) {
		List<ProtocolServiceProviderEntry> entries = getInternalProtocolProviders();
		if (idx >-1 && idx<(entries.size()-1)) {
			Collections.swap(entries, idx, (idx+1));
		}
	}

	@Override
	public void moveProtocolProviderDown(long protocolServiceProviderId) {
		ProtocolServiceProvider psu = getProtocolServiceProvider(protocolServiceProviderId);
		moveProtocolProviderDown(psu);
	}

	@Override
	public void moveProtocolProviderDownFirst(long protocolServiceProviderId) {
		ProtocolServiceProvider psu = getProtocolServiceProvider(protocolServiceProviderId);
		if (null==psu) {
			throw new TelviRoInvalidDataException(MESSAGES[0]);
		}
		if (!contains(psu)) {
			throw new TelviRoInvalidDataException(MESSAGES[1]);
		}
		int idx = indexOf(psu);
		while (idx>0) {
			Collections.swap(getInternalProtocolProviders(), idx, (idx-1));
			idx -= 1;
		}
	}

	@Override
	public void moveProtocolProviderDownLast(long protocolServiceProviderId) {
		ProtocolServiceProvider psu = getProtocolServiceProvider(protocolServiceProviderId);
		if (null==psu) {
			throw new TelviRoInvalidDataException(MESSAGES[0]);
		}
		if (!contains(psu)) {
			throw new TelviRoInvalidDataException(MESSAGES[1]);
		}
		int idx = indexOf(psu);
		while (idx<(getInternalProtocolProviders().size()-1)) {
			Collections.swap(getInternalProtocolProviders(), idx, (idx+1));
			idx += 1;
		}
	}
	
	@Override
	public void reorderProtocolProviders(List<ProtocolServiceProvider> psus) {
		List<ProtocolServiceProviderEntry> iPres = new ArrayList<ProtocolServiceProviderEntry>();
		for (ProtocolServiceProvider psu : psus) {
			ProtocolServiceProviderEntry entry = getProtocolProviderEntry(psu);
			if (entry != null) {
				iPres.add(entry);
			}
		}
		setInternalProtocolProviders(iPres);
	}
	
	@Override
	public boolean hasProtocolProviders() {
		return !getInternalProtocolProviders().isEmpty();
	}

	@Override
	public boolean isProtocolProviderEnabled(long protocolProviderId) {
		ProtocolServiceProvider psu = getProtocolServiceProvider(protocolProviderId);
		return isProtocolProviderEnabled(psu);
	}

	@Override
	public boolean isProtocolProviderEnabled(ProtocolServiceProvider psu) {
		int idx = indexOf(psu);
		if (idx > -1) {
			return getInternalProtocolProviders().get(idx).isEnabled();
		}
		return true;
	}

	@Override
	public void addProtocolProvider(ProtocolServiceProvider psu) {
		addProtocolProvider(psu, true);
	}

	@Override
	public void addProtocolProvider(ProtocolServiceProvider psu, boolean enabled) {
		addInternalProtocolProvider(new ProtocolServiceProviderEntry(psu, enabled));
	}

	public void removeProtocolProvider(ProtocolServiceProvider psu) {
		// Removes only the first entry with a matching id. An unknown provider is ignored.
		int idx = indexOf(psu);
		if (idx > -1) {
			getInternalProtocolProviders().remove(idx);
		}
	}

	public void removeProtocolProvider(long protocolServiceProviderId) {
		ProtocolServiceProvider psu = getProtocolServiceProvider(protocolServiceProviderId);
		removeProtocolProvider(psu);
	}

	/**
	 * Unlike hasProtocolServiceProvider, this throws for an unknown id, with MESSAGES[4] followed
	 * by the id.
	 */
	public ProtocolServiceProvider getProtocolServiceProvider(long protocolProviderId) {
		int idx = indexOf(protocolProviderId);
		if (idx > -1) {
			return getInternalProtocolProviders().get(idx).getProvider();
		}
		throw new TelviRoInvalidArgumentException(MESSAGES[4]+protocolProviderId);
	}

	@Override
	public void enableProtocolProvider(long protocolServiceProviderId) {
		ProtocolServiceProvider psu = getProtocolServiceProvider(protocolServiceProviderId);
		enableProtocolProvider(psu);
	}

	@Override
	public void enableProtocolProvider(ProtocolServiceProvider psu) {
		int idx = indexOf(psu);
		if (idx>-1) {
			getInternalProtocolProviders().get(idx).setEnabled(true);
		}
	}

	@Override
	public void disableProtocolProvider(long protocolServiceProviderId) {
		ProtocolServiceProvider psu = getProtocolServiceProvider(protocolServiceProviderId);
		disableProtocolProvider(psu);
	}

	@Override
	public void disableProtocolProvider(ProtocolServiceProvider psu) {
		int idx = indexOf(psu);
		if (idx>-1) {
			getInternalProtocolProviders().get(idx).setEnabled(false);
		}
	}

	@Override
	public List<Object> registerMyEquates() {
		// Supplies name and device type to the inherited createEquatesList.
		return createEquatesList(new Object[]{getName(), getDeviceType()});
	}

	@Override
	public int compareTo(Object object) {
		// Casts the argument to UserServiceProvider and compares names case-sensitively, unlike
		// DefaultUserServiceProviderComparator, which ignores case.
		return getName().compareTo(((UserServiceProvider)object).getName());
	}
	
	public static Comparator<UserServiceProvider> getDefaultComparator() {
		return new DefaultUserServiceProviderComparator();
	}
	
	public static Comparator<UserServiceProvider> getDescriptionComparator() {
		return new DescriptionUserServiceProviderComparator();
	}
	
	public boolean hasProtocolServiceProvider(long protocolServiceProviderId) {
		// Reports presence without throwing, so it can guard the id-based methods that throw for
		// unknown ids.
		return (indexOf(protocolServiceProviderId)>-1 ? true: false);
	}

	/**
	 * Orders by name ignoring case, so "alpha" and "Alpha" compare as 0.
	 */
	public static class DefaultUserServiceProviderComparator implements Comparator<UserServiceProvider> {

		private static final String message = decode("");

		public DefaultUserServiceProviderComparator() {	}

		// Decodes an XOR-obfuscated message literal
		private static String decode(String text) {
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 53;
						break;
					case 1:
						key = 96;
						break;
					case 2:
						key = 106;
						break;
					case 3:
						key = 14;
						break;
					default:
						key = 119;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		@Override
		public int compare(UserServiceProvider serviceProvider1, UserServiceProvider serviceProvider2) {
			// A null argument is rejected with ClassCastException rather than being ordered.
			if (serviceProvider1 == null || serviceProvider2 == null) {
				throw new ClassCastException(message);
			}

			return serviceProvider1.getName().compareToIgnoreCase(serviceProvider2.getName());
		}
	}

	/**
	 * Orders by description ignoring case. Descriptions that StringUtility.isEmptyString reports
	 * as empty come first.
	 */
	public static class DescriptionUserServiceProviderComparator implements Comparator<UserServiceProvider> {
		
		private static final String message = decode("");
	
		public DescriptionUserServiceProviderComparator() {
		}

		// Decodes an XOR-obfuscated message literal
		private static String decode(String text) {
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 7;
						break;
					case 1:
						key = 96;
						break;
					case 2:
						key = 6;
						break;
					case 3:
						key = 26;
						break;
					default:
						key = 80;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	
		@Override
		public int compare(UserServiceProvider serviceProvider1, UserServiceProvider serviceProvider2) {

			if (serviceProvider1 == null || serviceProvider2 == null) {
				throw new ClassCastException(message);
			}
		
			// Both empty gives 0. An empty first description against "abc" returns -1, and the
			// reverse returns 1.
			if (StringUtility.isEmptyString(serviceProvider1.getDescription()) &&
				StringUtility.isEmptyString(serviceProvider2.getDescription())) {
				return 0;
			}
		
			if (StringUtility.isEmptyString(serviceProvider1.getDescription())) {
				return -1;
			}
		
			if (StringUtility.isEmptyString(serviceProvider2.getDescription())) {
				return 1;
			}
		
			return serviceProvider1.getDescription().compareToIgnoreCase(serviceProvider2.getDescription());
		}
	}

	/**
	 * Pairs a provider with its enabled flag. The flag defaults to true, so the no-argument and
	 * one-argument constructors give enabled entries.
	 */
	public static class ProtocolServiceProviderEntry {

		private boolean enabled = true;
		private ProtocolServiceProvider provider;
	
		public ProtocolServiceProviderEntry () {
		}
	
		public ProtocolServiceProviderEntry (ProtocolServiceProvider psp) {
			setProvider(psp);
		}
	
		public ProtocolServiceProviderEntry (ProtocolServiceProvider psp, 
				boolean enabled) {
			setProvider(psp);
			setEnabled(enabled);
		}
	
	
		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	
		public ProtocolServiceProvider getProvider() {
			return provider;
		}
	
		public void setProvider(ProtocolServiceProvider provider) {
			this.provider = provider;
		}

		@Override
		public boolean equals(Object object) {
			// Compares only the providers, so entries that differ only in their enabled flag are
			// equal. The argument is cast to ProtocolServiceProviderEntry.
			return (provider.equals(((ProtocolServiceProviderEntry)object).getProvider()));
		}

	}

/**
 * Orders by device type name ignoring case. A provider with a null device type sorts first, and
 * two nulls compare as 0.
 */
public static class DeviceTypeUserServiceProviderComparator implements Comparator<UserServiceProvider>
{
   private static final String message = "";

   @Override
   public int compare( UserServiceProvider obj1, UserServiceProvider obj2 )
   {
      // Null providers are rejected with ClassCastException, as in the other comparators.
      if( obj1 != null && obj2 != null )
      {
         if( obj1.getDeviceType() == null && obj2.getDeviceType() == null )
         {
            return 0;
         }
         else if( obj1.getDeviceType() == null )
         {
            return -1;
         }
         else if( obj2.getDeviceType() == null )
         {
            return 1;
         }
         else
         {
            return obj1.getDeviceType().getName().compareToIgnoreCase( obj2.getDeviceType().getName() );
         }
      }
      else
      {
         throw new ClassCastException( message );
      }
   }
} // end class DeviceTypeUserServiceProviderComparator
}
