/*
 * Declares how licenses are added, decoded, uploaded and listed, and how licensing limits are
 * queried for components, device engine categories and nodes. decodeLicense reads a license stream
 * into a map of License keyed by string. That map can then be passed to requiresMultiCompanyCheck,
 * getValueOfNumberOfOrgsLicense and uploadLicense. Both addLicense and uploadLicense return a List
 * of strings. The limit getters return boxed Integer rather than int, so their results can be null
 * by type.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidLicenseException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.NodeType;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface LicenseService {

    /**
     * The only method here that declares the checked TelviRoInvalidLicenseException.
     * uploadLicense does not declare it.
     */
    public List<String> addLicense(String license, Person loggedPerson) throws TelviRoInvalidLicenseException;

    public Collection<License> getAllLicenses();

    public Collection<Integer> getAllLicenseIds();

    public Collection<LicensedComponent> getAllLicensedComponents();

    public LicensedComponent getLicensedVersionComponent();

    /**
     * isDELicensingExceeded has three overloads, taking a MessageProtocol, a
     * DeviceEngineCategoryType or a ComponentType.
     */
    public boolean isDELicensingExceeded(MessageProtocol messageProtocol);

    public void notifyLicenseRegistry();

    public LicenseComponentRegistry getLicenseComponentRegistry();

    public Integer getNumberOfSecondsPerEvent();

    public Integer getMaxNumberOfJavaClients();

    public Integer getMaxDeviceEngineOfType(DeviceEngineCategoryType type);
    
    public boolean isActiveNodeLicensingExceeded(NodeType type, long id);

    public boolean isDELicensingExceeded(DeviceEngineCategoryType category);

    public boolean isDELicensingExceeded(ComponentType componentType);

    /**
     * Has the same parameter and return types as getMaxDeviceEngineOfType, so the signatures alone
     * do not tell the two apart.
     */
    public Integer getValidMaxDeviceEngineOfType(DeviceEngineCategoryType type);

    public Map<String, License> decodeLicense(InputStream licenseFileStream);

    public boolean requiresMultiCompanyCheck(Map<String, License> decodedLicenses);

    public boolean isMultiCompany(String companyText);

    public List<String> uploadLicense(Map<String, License> decodedLicenses, Person loggedPerson);

    /**
     * Comes in two forms: one takes a string parameter, the other takes an already decoded license
     * map.
     */
    public Integer getValueOfNumberOfOrgsLicense(String parameter);

    public Integer getValueOfNumberOfOrgsLicense(Map<String, License> licenses);
}
