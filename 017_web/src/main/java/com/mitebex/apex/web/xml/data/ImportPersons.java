/*
 * Imports people and their devices from spreadsheet rows into the importing user's organization.
 * For an add row, importData reads and trims the cells, checks them and fills in defaults for
 * login, password and phone password. It then builds a Person, resolves its site and role, and
 * builds one device per numbered device column group through importDevice. The person is saved,
 * then each device is attached and saved. removeData deletes the person whose UserID matches when
 * Operation contains "remove". Device type, device name and address handling all find the device
 * name by scanning the organization's names type by type in one fixed order.
 */
package com.mitebex.apex.web.xml.data;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VirtualType;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.OrgLDAPDomain;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.web.services.XMLDataServiceImpl;
import com.mitebex.apex.web.xml.data.exception.DeviceAddressNotApplicableException;
import com.mitebex.apex.web.xml.data.exception.DevicePhoneInvalidException;
import com.mitebex.apex.web.xml.data.exception.DevicePhoneNoCredentialProvided;
import com.mitebex.apex.web.xml.data.exception.DeviceTypeNotFoundException;
import com.mitebex.apex.web.xml.data.exception.ImportException;
import com.mitebex.apex.web.xml.data.exception.InvalidDeviceAddressException;
import com.mitebex.apex.web.xml.data.exception.InvalidDeviceNameException;
import com.mitebex.apex.web.xml.data.exception.InvalidEmailAddressException;
import com.mitebex.apex.web.xml.data.exception.InvalidServiceProviderException;
import com.mitebex.apex.web.xml.data.exception.InvalidUserIdException;
import com.mitebex.apex.web.xml.data.exception.LDAPDomainNotFoundException;
import com.mitebex.apex.web.xml.data.exception.RequiredUserNameException;
import com.mitebex.apex.web.xml.data.exception.RoleNotFoundException;
import com.mitebex.apex.web.xml.data.exception.ServiceProviderNotFoundException;
import com.mitebex.apex.web.xml.data.exception.SiteNotFoundException;
import com.mitebex.apex.web.xml.data.exception.TargetIDExistsException;
import com.mitebex.apex.web.xml.data.exception.TargetIDNotFoundException;
import com.mitebex.apex.web.xml.data.exception.UnknownDeviceException;
import com.mitebex.apex.web.xml.data.exception.UnknownImportException;
import com.mitebex.foundation.utility.StringUtility;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Supplies the per-row add and remove logic for the Persons sheet; importData returns false for
 * remove rows and removeData returns false for all other rows.
 */
public class ImportPersons extends ImportSpreadsheet {
	
	/**
	 * Matches optional spaces, digits in parentheses (group 1), one run of non-space characters
	 * (group 2), then optional spaces. For example, "(555) 123-4567" gives "555" and "123-4567",
	 * while "(555) 123 4567" fails because the number part may not contain a space.
	 */
	static final String STR_PARSE_PHONE_NUMBER = "^[\\s]*\\(([\\d]+)\\)[\\s]*([\\S]+)[\\s]*$";
	
	/**
	 * Upper bound on a device address, checked in importDevice for every device type; an address
	 * of 101 characters is rejected.
	 */
	static final int maxlength = 100;

	
	public ImportPersons(
			final XMLDataServiceImpl dataservice, 
			final Person user, 
			final Spreadsheet spreadsheet, 
			final Map<String,String> colmap) {
		// Passes the sheet name "Persons" and the person defaults to the shared spreadsheet import
		// base.
		super(dataservice, user, spreadsheet, colmap, "Persons", ImportSpreadsheet.PERSON_DEFAULTS);
	}

	
	/**
	 * Returns the first role viewable in the importer's organization whose name equals the given
	 * name ignoring case, and throws RoleNotFoundException when none matches.
	 */
	protected AdministrativeGroup lookupRole(final String name) throws Exception {
		
		// get organization that refers to person that performs import
		final Organization org = getCurrentUser().getOrganization();

		final Collection<AdministrativeGroup> roles = 
			getXMLDataService().getOrganizationService().getViewableAdministrativeGroupsInOrg(org);

		for (AdministrativeGroup item : roles) {
			if (item.getName().compareToIgnoreCase(name) == 0)
				return item;
		}

		throw new RoleNotFoundException(getXMLDataService().getErrorMessageService(), name);
	}

	
	/**
	 * Finds the importer's organization site whose name equals the given name ignoring case, and
	 * throws SiteNotFoundException when none matches.
	 */
	protected Site lookupSite(final String name) throws Exception {		
		
		// get organization that refers to person that performs import
		final Organization org = getCurrentUser().getOrganization();

		SortedSet<Site> sites = org.getSites();
		
		// The set is walked in its sorted order, so if two site names differ only in case, the one
		// that sorts first is returned.
		Iterator iter = sites.iterator();
		
		while (iter.hasNext()) {
			Site site = (Site) iter.next();
			if (site.getName().compareToIgnoreCase(name) == 0) {
				return site;
			}
		}
			
		throw new SiteNotFoundException(getXMLDataService().getErrorMessageService(), name);
	}

	
	/**
	 * Builds and saves one new person, with devices, from an add row; throws for any invalid field
	 * and returns false for a remove row.
	 */
	@Override
	protected boolean importData(Row row) throws Exception {

		final String _UserID = "UserID";
		final String _FirstName = "FirstName";
		final String _LastName = "LastName";
		final String _Operation = "Operation";
		final String _Authentication = "Authentication";
		final String _WebLoginID = "WebLoginID";
		final String _WebLoginPwd = "WebLoginPwd";
		final String _HasMobileAccess = "HasMobileAccess";
		final String _LDAPDomain = "LDAPDomain";
		final String _PhoneLoginID = "PhoneLoginID";
		final String _PhoneLoginPwd = "PhoneLoginPwd";
		final String _Site = "Site";
		final String _Role = "Role";
		
		final String _DeviceName = "DeviceName";
		final String _ServiceProvider = "ServiceProvider";
		final String _DeviceAddress = "DeviceAddress";
	
		// value from spreadsheet
		String targetID = row.get(_UserID);
		// Each cell is trimmed when present; a null cell stays null so the checks below can treat
		// it as missing.
		if (targetID != null) targetID = targetID.trim();
		
		String firstName = row.get(_FirstName);
		if (firstName != null) firstName = firstName.trim();
		
		String lastName = row.get(_LastName);
		if (lastName != null) lastName = lastName.trim();
		
		String operation = row.get(_Operation);
		if (operation != null) operation = operation.trim();

		String authentication = row.get(_Authentication);
		if (authentication != null) authentication = authentication.trim();
		
		// Stays NATIVE unless Authentication names LDAP or SSO ignoring case; any other text, such
		// as "Kerberos", also leaves it NATIVE.
		CredentialType authType = CredentialType.NATIVE;
		
		String login = row.get(_WebLoginID);
		if (login != null) login = login.trim();
		
		String password = row.get(_WebLoginPwd);
		if (password != null) password = password.trim();

		String domainName = row.get(_LDAPDomain);
		if (domainName != null) domainName = domainName.trim();

		String phoneLogin = row.get(_PhoneLoginID);
		if (phoneLogin != null) phoneLogin = phoneLogin.trim();

		String phonePass = row.get(_PhoneLoginPwd);
		if (phonePass != null) phonePass = phonePass.trim();

		String hasMobileAccess = row.get(_HasMobileAccess);
		if (hasMobileAccess != null) hasMobileAccess = hasMobileAccess.trim();
		
		// Any Operation containing "remove" in any case counts, for example "Remove User".
		final boolean remove = (operation == null) ? false : operation.toLowerCase().contains("remove");

		String siteName = row.get(_Site);
		if (siteName != null) siteName = siteName.trim();
		
		String roleName = row.get(_Role);
		if (roleName != null) roleName = roleName.trim();

		// throw exception if user ID is null or is an empty value
		if (targetID == null || targetID.trim().length() == 0)
			throw new InvalidUserIdException(getXMLDataService().getErrorMessageService());

		// Both names are required; they are already trimmed, so a cell of only spaces fails here
		// too.
		if ((firstName == null || firstName.trim().length() == 0) || 
			(lastName == null || lastName.trim().length() == 0))
			throw new RequiredUserNameException(getXMLDataService().getErrorMessageService());

		
		if (authentication != null) {
			if (authentication.equalsIgnoreCase(CredentialType.LDAP.toString()))
				authType = CredentialType.LDAP;
			else if (authentication.equalsIgnoreCase(CredentialType.SSO.toString()))
				authType = CredentialType.SSO;
		}

		// The else belongs to the inner if, so a login given in the sheet is never replaced. With
		// first name "Ann" and last name "Lee" the login becomes "ann.lee".
		if (StringUtility.isEmptyString(login))
			if (!StringUtility.isEmptyString(firstName) && 
				!StringUtility.isEmptyString(lastName)) {
				
				StringBuilder sb = new StringBuilder(firstName.length() + lastName.length() + 1);
				sb.append(firstName.toLowerCase());
				sb.append(".");
				sb.append(lastName.toLowerCase());
				
				login = sb.toString();
				
			} else
				login = targetID;

		// A missing password becomes eight random letters and digits drawn from SecureRandom. It
		// is applied only for NATIVE authentication below.
		if (password == null || password.length() == 0)
			password = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
		
		// A phone login without a phone password reuses the login as the password.
		if (phoneLogin != null && phoneLogin.length() > 0)
			if (phonePass == null || phonePass.length() == 0)
				phonePass = phoneLogin;

		// Process person first
		
		try {
			
			final Organization org = getCurrentUser().getOrganization();
			
			// The lookup runs before the remove check, so remove rows still query the person
			// service before this method hands them back with false.
			final String id = 
				getXMLDataService().getPersonService().getPersonIdByTargetName(org, targetID);
				
			if (remove) return false;
			
			// An existing UserID in the organization fails the row; this method only adds people
			// and never updates them.
			if (!StringUtility.isEmptyString(id))
				throw new TargetIDExistsException(getXMLDataService().getErrorMessageService(), targetID);
			
			// The web credential is initialized before its type, login and password are set on the
			// new person.
			final Person person = getXMLDataService().getPersonService().createPerson(getCurrentUser());
			
			person.initializeWebCredential();
			
			// required
			person.setTargetName(targetID);
			person.setWebCredentialType(authType);
			person.setWebLogin(login);

			// Only "Y" in either case grants mobile access; "Yes" or an empty cell leaves it off.
			if (hasMobileAccess != null && hasMobileAccess.equalsIgnoreCase("Y"))
				person.setHasMobileAccess(true);
			else
				person.setHasMobileAccess(false);
			
			// For LDAP the domain is optional, but a named domain must exist in the organization.
			// SSO users get neither a domain nor a password.
			if (authType == CredentialType.LDAP) {
				
				final long orgID = getCurrentUser().getOrganization().getId();
				
				if (!StringUtility.isEmptyString(domainName)) {
				
					final OrgLDAPDomain domain = 
						getXMLDataService().getOrganizationService().getOrgLDAPDomainByNameInOrg(orgID, domainName);
					
					if (domain == null)
						throw new LDAPDomainNotFoundException(getXMLDataService().getErrorMessageService(), domainName);
					
					// link domain back to person
					person.setLDAPDomain(domain);
				}
				
			} else if(authType == CredentialType.NATIVE)
				person.setWebPassword(password);

			// optional
			if (!StringUtility.isEmptyString(phoneLogin)) {
				person.setPhoneLogin(phoneLogin);
				person.setPhonePassword(phonePass);
			}
			
			person.setFirstName(firstName);
			person.setLastName(lastName);
			person.setStatus(Status.ACTIVE);
			
			// Site and role lookups throw when no name matches, so every add row must name an
			// existing site and a viewable role.
			person.setCurrentSite(lookupSite(siteName));
	
			person.addAdministrativeGroup(lookupRole(roleName));
			
			
			// make sure all credential fields are accurate
			person.ensureCredentials();

			
			// Device columns come in numbered groups: DeviceName1, ServiceProvider1,
			// DeviceAddress1, then DeviceName2 and so on. Every device is built before the person
			// is saved, so a bad device fails the row before anything is stored.
			List<Device> devices = new ArrayList<Device>();
			
			int index = 1;
			
			while (true) {
				
				String suffix = String.valueOf(index);
				
				String deviceName = row.get(_DeviceName + suffix);
				
				if (deviceName != null) deviceName = deviceName.trim();

				String provider = row.get(_ServiceProvider + suffix);
				
				if (provider != null) provider = provider.trim();
				
				String address = row.get(_DeviceAddress + suffix);
				
				if (address != null) address = address.trim();
				
				// The scan stops at the first empty DeviceName. If DeviceName2 is blank,
				// DeviceName3 and later groups are ignored.
				if (deviceName == null || deviceName.length() == 0) break;
						
				Device device = importDevice(person, deviceName, provider, address);
				
				devices.add(device);
				
				index++;
			}

			getXMLDataService().getPersonService().saveOrUpdatePerson(person);

			// devices are attached only after the person has been saved

			String deviceName = null;

			// Each device is attached and saved in turn after the person exists. Devices saved
			// before a failure stay saved.
			try {
				
				for (Device device : devices) {
					
					// give opportunity to identify device by name if error occurs
					deviceName = device.getName();
					person.addOwnedDevice(device);
					getXMLDataService().getDeviceService().saveOrUpdateDevice(device);
					
				}

			} catch (Exception err) {
				// Any failure here is reported with the name of the device being processed when it
				// occurred.
				throw new UnknownDeviceException(getXMLDataService().getErrorMessageService(), deviceName);
			}
			
			return true;

		} 
		catch (ImportException err1) { throw err1; }
		catch (TelviRoLicenseViolatedException err2) { throw err2; }
		catch (Exception err) {
			// Import and license errors propagate unchanged; any other exception becomes an
			// UnknownImportException carrying its localized message.
			throw new UnknownImportException(getXMLDataService().getErrorMessageService(), err.getLocalizedMessage());	
		}
	}

	/**
	 * Deletes the person matched by UserID for a remove row, returns false for any other row, and
	 * throws TargetIDNotFoundException when no person matches.
	 */
	@Override
	protected boolean removeData(Row row) throws Exception {

		final String _UserID = "UserID";
		final String _Operation = "Operation";
		
		// value from spreadsheet
		String targetID = row.get(_UserID);
		// Unlike importData, these cells are used without trimming, so the lookup uses the UserID
		// text exactly as read.
		String operation = row.get(_Operation);
		
		final boolean remove = (operation == null) ? false : operation.toLowerCase().contains("remove");
		
		try {
					
			final Organization org = getCurrentUser().getOrganization();
			
			final String id = 
				getXMLDataService().getPersonService().getPersonIdByTargetName(org, targetID);
			
			if (!remove) return false;
			
			// Only TargetIDNotFoundException escapes as itself; any other failure, including other
			// import errors, becomes an UnknownImportException.
			if (StringUtility.isEmptyString(id))
				throw new TargetIDNotFoundException(getXMLDataService().getErrorMessageService(), targetID);
	
			final Person person = getXMLDataService().getPersonService().getPerson(id);
	
			getXMLDataService().getPersonService().deletePerson(person);
			
			return true;
		}
		catch (TargetIDNotFoundException err1) { throw err1; }
		catch (Exception err) {
			throw new UnknownImportException(getXMLDataService().getErrorMessageService(), err.getLocalizedMessage());	
		}
	}
	
	/**
	 * Builds one unsaved device for the person from a device column group. It requires a provider,
	 * resolves the type and name, and requires an address except for virtual devices. Import
	 * errors pass through; others become UnknownDeviceException.
	 */
	protected Device importDevice(Person person, String deviceName, String provider, String address) throws Exception {
		
		if (provider == null || provider.length() == 0)
			throw new InvalidServiceProviderException(getXMLDataService().getErrorMessageService(), provider);
			
		
		// Throws DeviceTypeNotFoundException when the name is not one of the organization's device
		// names for any type.
		DeviceType dt = lookupDeviceType(person, deviceName);
		
		// virtual devices may be imported without an address
		if (StringUtility.isEmptyString(address) && !dt.equals(DeviceType.VIRTUAL)) {
			throw new InvalidDeviceAddressException(getXMLDataService().getErrorMessageService(), address);
		}
		
		try {
			
			Device device = 
				getXMLDataService().getDeviceService().createDevice(person, lookupDeviceType(person, deviceName));

			// A virtual device created here is always given the EMAIL virtual type.
			if (dt.equals(DeviceType.VIRTUAL)) {
				VirtualDevice vd = (VirtualDevice) device;
				vd.setVirtualType(VirtualType.EMAIL);
			}
			
			device.setDeviceName(lookupDeviceName(person, deviceName));
			// The provider must be one of the organization's user-level providers for this
			// device's type; matching ignores case.
			device.setProvider(this.lookupServiceProvider(getCurrentUser(), person, device, provider));

			// This length check runs after the provider lookup, so a row with a bad provider
			// reports the provider error first.
			if (address != null && address.length() > maxlength) {
				throw new InvalidEmailAddressException(getXMLDataService().getErrorMessageService(), address);
			}
			
			setAddress(person, device, address);
			
			return device;
		}
		catch (ImportException err1) { throw err1; }
		catch (Exception err) {
			throw new UnknownDeviceException(getXMLDataService().getErrorMessageService(), deviceName);
		}
	}	
	

	/**
	 * Returns the organization's device name for the given type that equals the given name
	 * ignoring case and is not already owned by the person, or null when none matches.
	 */
	protected OrgDeviceName isDeviceNameOfDeviceType(Person person, String name, DeviceType type) {
		
		final Collection<OrgDeviceName> names = 
			getXMLDataService().getOrganizationService().getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(person, type);
		
		for (OrgDeviceName odn : names) {
			if (odn.getName().equalsIgnoreCase(name))
				return odn;
		}
		return null;
	}
	
	
	/**
	 * Tries each type in a fixed order and returns the first one that has a matching name. A name
	 * listed under both EMAIL and VOICE resolves to EMAIL. A miss queries the service once per
	 * type, ten times in all.
	 */
	protected DeviceType lookupDeviceType(Person person, String deviceName) throws Exception {
		
		if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.EMAIL) != null) {
			return DeviceType.EMAIL;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.VOICE) != null) {
			return DeviceType.VOICE;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.TEXT_PHONE) != null) {
			return DeviceType.TEXT_PHONE;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.TEXT_PAGER) != null) {
			return DeviceType.TEXT_PAGER;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.NUMERIC_PAGER) != null) {
			return DeviceType.NUMERIC_PAGER;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.VIRTUAL) != null) {
			return DeviceType.VIRTUAL;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.IM) != null) {
			return DeviceType.IM;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.BROWSER) != null) {
			return DeviceType.BROWSER;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.GENERIC) != null) {
			return DeviceType.GENERIC;
		} else if (isDeviceNameOfDeviceType(person, deviceName, DeviceType.BES) != null) {
			return DeviceType.BES;
		}
		
		throw new DeviceTypeNotFoundException(getXMLDataService().getErrorMessageService(), deviceName);
	}
	

	/**
	 * Uses the same type order as lookupDeviceType, so the returned name belongs to the type
	 * chosen there for the same person and name.
	 */
	protected OrgDeviceName lookupDeviceName(Person person, String name) throws Exception {
		
		OrgDeviceName odn = isDeviceNameOfDeviceType(person, name, DeviceType.EMAIL);
		
		if (odn != null) {
			return odn;
		}

		odn = isDeviceNameOfDeviceType(person, name, DeviceType.VOICE);
		
		if (odn != null) {
			return odn;
		}
		
		odn = isDeviceNameOfDeviceType(person, name, DeviceType.TEXT_PHONE);
		
		if (odn != null) {
			return odn;
		}

		odn = isDeviceNameOfDeviceType(person, name, DeviceType.TEXT_PAGER);
		
		if (odn != null) {
			return odn;
		}

		odn = isDeviceNameOfDeviceType(person, name, DeviceType.NUMERIC_PAGER);
		
		if (odn != null) {
			return odn;
		}
		
		odn = isDeviceNameOfDeviceType(person, name, DeviceType.VIRTUAL);
		
		if (odn != null) {
			return odn;
		}
		
		odn = isDeviceNameOfDeviceType(person, name, DeviceType.IM);
		
		if (odn != null) {
			return odn;
		}
		
		odn = isDeviceNameOfDeviceType(person, name, DeviceType.BROWSER);
		
		if (odn != null) {
			return odn;
		}
		
		odn = isDeviceNameOfDeviceType(person, name, DeviceType.GENERIC);
		
		if (odn != null) {
			return odn;
		}
		
		odn = isDeviceNameOfDeviceType(person, name, DeviceType.BES);
		
		if (odn != null) {
			return odn;
		}
		
		throw new InvalidDeviceNameException(getXMLDataService().getErrorMessageService(), name);
	}
	

	/**
	 * Looks the provider up in the organization of currentPerson, the importer, restricted to the
	 * device's type.
	 */
	protected OrgUserServiceProvider lookupServiceProvider(Person currentPerson, Person person, Device device, String name) throws Exception {
		
		// get organization that refers to person that performs import
		final Organization org = currentPerson.getOrganization();
		
		List<OrgUserServiceProvider> providers =  getXMLDataService().getOrganizationService().getUserLevelProvidersInOrgForDeviceType(org, device.getType());

		for (OrgUserServiceProvider provider : providers) {
			if (provider.getName().equalsIgnoreCase(name))
				return provider;
		}
			
		throw new ServiceProviderNotFoundException(getXMLDataService().getErrorMessageService(), device.getName(), name);
	}			

	/**
	 * Stores the address in the field that fits the device's kind. The kind is found by matching
	 * the device name against the types in the same order as lookupDeviceType, and the device is
	 * then cast to that type's class.
	 */
	protected void setAddress(Person person, Device device, String address) throws Exception  {

		if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.EMAIL) != null) {
			
			EmailDevice ed = (EmailDevice) device;
			ed.setAddress(address);
			
			if (!ed.isValidAddress())
				throw new InvalidEmailAddressException(getXMLDataService().getErrorMessageService(), device.getDeviceName().getName(), address);
				
			
		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.VOICE) != null) {
			
			// A voice device needs a phone login on the person; set it through PhoneLoginID,
			// because setAddress runs before that check can pass otherwise.
			String phoneFlag = person.getPhoneLogin();
		
			if (phoneFlag == null || phoneFlag.length() == 0)
				throw new DevicePhoneNoCredentialProvided(getXMLDataService().getErrorMessageService(), device.getDeviceName().getName());
					
			// Element 0 is the whole match, 1 the area code, 2 the number. The address is
			// uppercased first, so "(800) abc" stores number "ABC".
			String[] output = findMatch(address, STR_PARSE_PHONE_NUMBER);
						
			if (output == null) {
				throw new DevicePhoneInvalidException(getXMLDataService().getErrorMessageService(), device.getDeviceName().getName(), address);
			}

			((VoiceDevice) device).setAreaCode(output[1]);
			((VoiceDevice) device).setNumber(output[2]);

		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.TEXT_PHONE) != null) {
			
			((TextPhoneDevice) device).setPhoneNumber(address);

		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.TEXT_PAGER) != null) {
			
			((TextPagerDevice) device).setPin(address);

		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.NUMERIC_PAGER) != null) {
			
			// Numeric pagers use the same "(area) number" format as voice devices but do not
			// require a phone login.
			String[] output = findMatch(address, STR_PARSE_PHONE_NUMBER);
			
			if (output == null) {
				throw new DevicePhoneInvalidException(getXMLDataService().getErrorMessageService(), device.getDeviceName().getName(), address);
			}

			((NumericPagerDevice) device).setAreaCode(output[1]);
			((NumericPagerDevice) device).setPagerNumber(output[2]);

		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.VIRTUAL) != null) {
			// nothing to do
		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.IM) != null) {
			((InstantMsgDevice) device).setAddress(address);
		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.BROWSER) != null) {
			// nothing to do
		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.GENERIC) != null) {
			((GenDevice) device).setPin(address);
		} else if (isDeviceNameOfDeviceType(person, device.getDeviceName().getName(), DeviceType.BES) != null) {
			((BESDevice) device).setAddress(address);
		} else {
			// Reached only when the device name matches none of the ten types at this point.
			throw new DeviceAddressNotApplicableException(getXMLDataService().getErrorMessageService(), device.getDeviceName().getName(), address);
		}
	}
	

	/**
	 * Returns every capture group of a whole-string match, including group 0, or null when the
	 * string does not match. The pattern is compiled again on every call.
	 */
	protected String[] findMatch(String item, String regex)  {
		
		List<String> matches = new ArrayList<String>();
		
		Pattern pattern = Pattern.compile(regex);
		// The input is uppercased and trimmed before matching, so the returned groups come back in
		// upper case.
		Matcher matcher = pattern.matcher(item.toUpperCase().trim());

		if (!matcher.matches()) return null;
		
		for (int i = 0; i <= matcher.groupCount(); i++) {
			matches.add(matcher.group(i));
		}
		return matches.toArray(new String[]{});
	}

}
