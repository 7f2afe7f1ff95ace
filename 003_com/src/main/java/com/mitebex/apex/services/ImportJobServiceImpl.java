/*
 * Runs data-import jobs that create, update and delete users and their devices from an uploaded
 * file. The stream from saveContent is written as a zip under the configured storage directory,
 * and validateFormat checks that file with a FormatValidator, saves a capped error list and marks
 * the job VALIDATED. retrieveNextJobProcessor picks the oldest scheduled job, or failing that the
 * oldest one still processing, and wraps it in an ImportJobProcessor; startProcessing marks it
 * PROCESSING and starts it. The processor then calls back into addUser, updateUser, deleteUser and
 * processUserSupervisors for each row. Those calls write persons, devices, import records and row
 * errors through the DAOs, and they share the job's currentUser counter and the per-organization
 * group cache.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.ImportJobDAO;
import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.dao.hibernate.ImportErrorPage;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.NativeCredentialImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.model.dataimport.ImportError;
import com.mitebex.apex.model.dataimport.ImportJob;
import com.mitebex.apex.model.dataimport.JobState;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.FaxDevice;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.DeviceTimeframeImpl;
import com.mitebex.apex.services.messaging.ImportDataErrorMessage;
import com.mitebex.apex.services.userimport.FormatValidator;
import com.mitebex.apex.services.userimport.ImportEntryMap;
import com.mitebex.apex.services.userimport.ImportFileWriter;
import com.mitebex.apex.services.userimport.ImportHeader;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.log.LogProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Service implementation for import jobs.
 */
public class ImportJobServiceImpl extends TelviRoObject implements ImportJobService {

    /**
     * After a row is saved, the session is cleared whenever the job's currentUser counter is a
     * multiple of this value. For example, it is cleared after the 1000th and the 2000th processed
     * user, and never on a job with fewer rows.
     */
    private static final int MAX_UPDATE_BEFORE_CLEAR = 1000;
    private final static LogProxy LOGGER = new LogProxy(
            ImportJobServiceImpl.class);
    private static final String ZIP_EXTENSION = ".zip";
    /**
     * Passed to ImportFileWriter as its second argument, together with the generated output path,
     * when uploaded content is saved.
     */
    public static final String ZIPPED_CONTENT_FILENAME = "content.txt";
    /**
     * Name of the administrative group that processUserSupervisors looks up in the job's
     * organization and gives to any supervisor who lacks it.
     */
    private static final String PERSON_SUPERVISOR_ROLE = "Person Supervisor";

    private ImportJobDAO dao;
    private ConfigurationDAO configurationDAO;
    private OrganizationDAO organizationDAO;
    private PersonDAO personDAO;
    private CustomDAO customDAO;
    private DeviceService deviceService;
    private PersonService personService;
    private OrganizationService organizationService;
    private LicenseComponentRegistry licenseRegistry;
    private RoleDAO roleDAO;
    private AdministrativeGroupDAO administrativeGroupDAO;
    private LocaleDAO localeDAO;
    /**
     * Cache of the viewable administrative groups per organization, filled by getAllGroupsInOrg on
     * first use. Nothing in this class removes entries, so addUser keeps seeing the groups that
     * existed at the first lookup for as long as this instance lives. updateUserRoles does not use
     * this cache and queries the service on every call.
     */
    private Map<Organization,Collection<AdministrativeGroup>> allGroupsInOrg = new HashMap<Organization, Collection<AdministrativeGroup>>();

    /**
     * Set the DAO.
     *
     * @param dao the DAO.
     */
    public void setDao(final ImportJobDAO dao) {
        this.dao = dao;
    }

    /**
     * Set the ConfigurationDAO.
     *
     * @param configurationDAO the DAO.
     */
    public void setConfigurationDAO(final ConfigurationDAO configurationDAO) {
        this.configurationDAO = configurationDAO;
    }

    /**
     * Set the OrganizationDAO.
     *
     * @param organizationDAO the DAO.
     */
    public void setOrganizationDAO(final OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    /**
     * Set the PersonDAO.
     *
     * @param personDAO the DAO.
     */
    public void setPersonDAO(final PersonDAO personDAO) {
        this.personDAO = personDAO;
    }

    /**
     * Set the CustomDAO.
     *
     * @param customDAO the DAO.
     */
    public void setCustomDAO(final CustomDAO customDAO) {
        this.customDAO = customDAO;
    }

    /**
     * Set the PersonService.
     *
     * @param personService the PersonService.
     */
    public void setPersonService(final PersonService personService) {
        this.personService = personService;
    }

    /**
     * Set the OrganizationService.
     *
     * @param organizationService the OrganizationService.
     */
    public void setOrganizationService(final OrganizationService organizationService) {
        this.organizationService = organizationService;
    }

    public void setRoleDAO(final RoleDAO roleDAO) {
        this.roleDAO = roleDAO;
    }

    public void setAdministrativeGroupDAO(final AdministrativeGroupDAO administrativeGroupDAO) {
        this.administrativeGroupDAO = administrativeGroupDAO;
    }

    public void setLicenseRegistry(final LicenseComponentRegistry licenseRegistry) {
        this.licenseRegistry = licenseRegistry;
    }

    @Override
    public ImportJob add(final Person creator, final String name) {
        // Creation is delegated entirely to the DAO, which receives the creator and the job name
        // unchanged.
        return dao.add(creator, name);
    }

    @Override
    public void deleteContent(final Long importJobId) {
        // The assertions only run when Java assertions are enabled. Without them, an unknown id
        // fails at getFilename.
        ImportJob job = this.dao.load(importJobId);
        assert job != null;
        String filename = job.getFilename();
        assert filename != null;

        // The job is reset to NEW and its stored errors are removed before the file is touched. A
        // file that cannot be removed therefore only produces a warning, and the job is still
        // reset.
        job.setFilename(null);
        job.setFileSize(null);
        job.setCurrentUser(null);
        job.setUserCount(null);
        job.setState(JobState.NEW);
        this.dao.update(job);
        this.dao.deleteErrors(job);
        File file = new File(filename);
        // Because of the short-circuit, a missing file is logged without any delete attempt, and a
        // file that exists but cannot be deleted is logged the same way.
        if(!file.exists() || !file.delete()){
           LOGGER.logWarn(LogMessages.JOB_FILE_NOT_ACCESSIBLE,filename);
        }

    }

    @Override
    public ImportJob load(final Long id) {
        return dao.load(id);
    }

    @Override
    public void saveContent(final Long importJobId, final InputStream content) throws IOException {
        // Null content is rejected before the job is loaded or any path is built.
        if (content == null) {
            throw new TelviRoInvalidArgumentException(LOGGER.logString(LogMessages.INVALID_ARGUMENTS, "content"));
        }
        ImportJob job = dao.load(importJobId);
        assert job != null;
        QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(ConfigurationParameterKey.SAN_LOCATION);
        assert configurationDAO != null;
        // If the global configuration has no SAN_LOCATION entry, an empty parameter is used
        // instead. getUniqueFilename then throws unless its value names a writable directory.
        QualifiedConfigurationParameter configurationParameter = configurationDAO.getGlobalConfiguration().containsKey(key)
                ? configurationDAO.getGlobalConfiguration().get(key) : new QualifiedConfigurationParameter();
        final String sanLocation = configurationParameter.getValue();

        // The target path is fixed before any bytes are written, so an unusable storage location
        // fails without consuming the stream.
        final String outputFilename = getUniqueFilename(job, sanLocation);

        ImportFileWriter writer = new ImportFileWriter(outputFilename, ZIPPED_CONTENT_FILENAME);
        // The value -1 never reaches the job. A folder-creation failure is rethrown below, and any
        // other IOException from write leaves the method before the job fields are set.
        long fileSize = -1;
        try {
            fileSize = writer.write(content);
        } catch (ImportFileWriter.FailedToCreateFolderException e) {
            // The writer's folder failure is turned into an IOException that carries the folder
            // path, which keeps the declared exception type of this method.
            throw new IOException(logString(LogMessages.FAILED_TO_CREATE_UPLOAD_FOLDER, e.getFolderPath()));
        }

        // These fields are set on the loaded job object only, and no dao.update call follows here.
        job.setState(JobState.VALIDATING);
        job.setFilename(outputFilename);
        job.setFileSize(fileSize);
    }

    @Override
    public void transitionState(final Long importJobId, final JobState newState) {
        dao.transitionState(importJobId, newState);
    }

    @Override
    public void validateFormat(final Long importJobId) throws IOException {
        ImportJob job = dao.load(importJobId);
        long start = System.currentTimeMillis();
        logInfo(LogMessages.VALIDATE_IMPORT_DATA_JOB_BEGIN, job.getName(), job.getId(), new Date());
        // The validator receives the creator's organization, the dial-code map, the extension
        // setting, the six supported device types and the names of the organization's text-pager
        // providers. retrieveNextJobProcessor builds it with the same arguments.
        FormatValidator validator = new FormatValidator(organizationService, organizationDAO, personDAO, customDAO,
                roleDAO, administrativeGroupDAO, job.getCreator().getOrganization(),
                getCountryMap(job), isPhoneExtensionsEnabled(), getSupportedDeviceTypes(),
                getSupportedTextProvidersByType(job.getCreator().getOrganization(), DeviceType.TEXT_PAGER));
        List<ImportError> errors = new ArrayList<ImportError>();
        // The validator appends every problem it finds to errors and returns the number of user
        // lines, which becomes the job's user count.
        int userLines = validator.validateFormatForFile(dao, job, errors);
        // Only the first getMaxErrorCount(job) errors are stored. For example, 250 errors with a
        // limit of 100 store entries 0 to 99, while 40 errors with the same limit store all 40.
        dao.saveErrors(errors.subList(0, Math.min(validator.getMaxErrorCount(job), errors.size())));
        job.setUserCount((long) userLines);
        job.setState(JobState.VALIDATED);
        long end = System.currentTimeMillis();
        // The elapsed milliseconds are shown as seconds with five decimals, so 1234 ms is logged
        // as "1.23400".
        logInfo(LogMessages.VALIDATE_IMPORT_DATA_JOB_END, job.getName(), job.getId(), new Date(), String.format("%.5f", ((float) ( end - start ) / 1000.0f)));
        // The update comes last, so the user count and the VALIDATED state are persisted together
        // after the errors are saved.
        dao.update(job);
    }

    /**
     * Maps the dial codes of the organization's countries to their country codes.
     * Used to identify the country of imported phone numbers.
     * @return the dial codes with their country code
     */
    private Map<String, String> getCountryMap(final ImportJob job) {
        // The map is keyed by dial code. If two countries of the organization share a dial code,
        // the one iterated last wins.
        Map<String, String> countriesByPhonePrefix = new HashMap<String, String>();
        for (Country country : job.getCreator().getOrganization().getCountries()) {
            countriesByPhonePrefix.put(country.getDialCode(), country.getCountryCode());
        }
        return countriesByPhonePrefix;
    }

    private String getUniqueFilename(final ImportJob job, final String sanLocation)
            throws TelviRoRuntimeException {
        final Person user = job.getCreator();
        // The job name is reduced to letters, digits and underscores before it becomes part of a
        // path.
        final String jobName = cleanup(job.getName());

        // The storage location must be an existing, writable directory; otherwise the upload is
        // refused with a runtime exception.
        if (sanLocation != null && new File(sanLocation).isDirectory() && new File(sanLocation).canWrite()) {
            // The path has the form location/organizationId/jobName.zip, which gives each
            // organization its own folder.
            String filenameRoot = sanLocation
                    + "/" + user.getOrganization().getId() + "/"
                    + jobName;
            String outputFilename = filenameRoot + ZIP_EXTENSION;
            // A free name is searched for only when the job has no stored file yet. For example, a
            // job named "Q3 users" gets "Q3_users.zip", then "Q3_users_1.zip" if that exists, then
            // "Q3_users_2.zip". A job that already has a file reuses the base name even when a
            // file exists there.
            if (job.getFilename() == null) {
                int counter = 0;
                while (new File(outputFilename).exists()) {
                    counter++;
                    outputFilename = filenameRoot + "_" + counter + ZIP_EXTENSION;
                }
            }
            return outputFilename;
        }

        throw new TelviRoRuntimeException("DATA_IMPORT_FILEUPLOAD_SAN_NOACCESS");
    }

    @Override
    public java.util.List<ImportError> retrieveErrors(final Long lastImportJobID, final JobState state) {
        return dao.retrieveErrors(lastImportJobID, state);
    }

    @Override
    public ImportErrorPage retrievePageOfErrors(final Long lastImportJobID, final JobState state, int pageNumber, int numberRecordsToRetrieve) {
        return dao.retrievePageOfErrors(lastImportJobID, state, pageNumber, numberRecordsToRetrieve);
    }

    @Override
    public long getErrorCount(final Long importJobId, JobState state) {
        // Only entries classified as ERROR are counted for the given job and state.
        return dao.getErrorCount(importJobId, state, ErrorClassification.ERROR);
    }

    @Override
    public ImportJobProcessor retrieveNextJobProcessor() {
        // Scheduled jobs take priority. The oldest job already in PROCESSING is resumed only when
        // no job is waiting to be scheduled.
        ImportJob job = dao.retrieveOldest(JobState.SCHEDULED_FOR_PROCESSING);
        if (job == null) {
            job = dao.retrieveOldest(JobState.PROCESSING);
        }

        if (job != null) {
            // Reads the country id of every site in the creator's organization before the
            // validator and processor are built. The values themselves are not kept.
            for (Site site : job.getCreator().getOrganization().getSites()) {
                site.getCountryId();
            }
            // The same dial-code map goes to the validator and the processor, so both resolve
            // phone prefixes identically.
            Map<String, String> countryMap = getCountryMap(job);
            FormatValidator validator = new FormatValidator(organizationService, organizationDAO, personDAO, customDAO,
                    roleDAO, administrativeGroupDAO, job.getCreator().getOrganization(), countryMap,
                    isPhoneExtensionsEnabled(), getSupportedDeviceTypes(),
                    getSupportedTextProvidersByType(job.getCreator().getOrganization(), DeviceType.TEXT_PAGER));
            return new ImportJobProcessor(job, validator, this, personService, licenseRegistry, countryMap);
        }

        // When no job is in either state, the caller receives null and there is nothing to
        // process.
        return null;
    }

    @Override
    public void addError(final ImportJob job, final long row, final String error, final String value) {
        dao.addError(job, row, error, value);

    }

    @Override
    public void addUser(final List<ImportHeader> headers, final ImportEntryMap tokens, final ImportJob job, final long row,
                        final Map<String, String> countryByPhoneCode) {
        // The new person is constructed from the job's creator and is only saved once every column
        // of the row has been applied.
        Person newUser = new PersonImpl(job.getCreator());

        // Assign administrative groups
        newUser.setAdministrativeGroups(new HashSet<AdministrativeGroup>(getNewUserRoles(tokens, job)));

        // Import users and devices
        Map<DeviceType, Boolean> deviceTypes = new HashMap<DeviceType, Boolean>();
        Map<Long, String> customFieldMap = new HashMap<Long, String>();
        final Organization org = job.getCreator().getOrganization();
        final SortedSet<Site> sites = org.getSites();
        List<Device> updatedDevices = new ArrayList<Device>();
        // Column 0 is not processed here, whereas updateUser starts at column 0.
        for (int i = 1; i < headers.size(); i++) {
            final ImportHeader header = headers.get(i);
            final ImportHeader.HeaderType type = header.getType();
            String value = tokens.get(header);
            // Blank cells are treated exactly like missing ones, so whitespace-only values never
            // reach the setters.
            if (StringUtils.isBlank(value)) {
                value = null;
            }
            switch (type) {
                case ROLE:
                    break; // already handled up above

                case SUPERVISOR:
                    break; // handled in second round of processing

                case USER_ID:
                    newUser.setWebCredential(new NativeCredentialImpl(newUser));
                    newUser.setWebLogin(value);
                    // The generated web password has 8 characters drawn from letters and digits
                    // using a SecureRandom, and the password-change marker is cleared.
                    newUser.setWebPassword(RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom()));
                    newUser.setWebPasswordChange(null);
                    newUser.setTargetName(value);
                    break;

                case FIRST_NAME:
                    newUser.setFirstName(value);
                    break;

                case LAST_NAME:
                    newUser.setLastName(value);
                    break;

                case SITE:
                    // The site is matched by name, ignoring case, and provides the default
                    // language and time zone. A LANGUAGE or TIMEZONE column placed after SITE
                    // overrides these defaults, while one placed before SITE is overwritten by
                    // them.
                    Site site = findSite(sites, value);
                    assert site != null && site.getAddress() != null && site.getAddress().getCountry() != null;
                    newUser.setCurrentSite(site);
                    newUser.setPreferredLanguage(site.getLanguage());
                    newUser.setPreferredTimezone(site.getTimezone());
                    break;

                case LANGUAGE:
                    OrgLanguage language = organizationService.getOrgLanguageByOrgIdName(org.getId(), value);
                    assert language != null;
                    newUser.setPreferredLanguage(language);
                    break;

                case TIMEZONE:
                    OrgTimeZone tz = organizationService.getOrgTimeZoneByOrgIdNameIgnoreCase(org.getId(), value);
                    assert tz != null;
                    newUser.setPreferredTimezone(tz);
                    break;

                // A device is only built for non-blank cells. importDevice returns null after
                // recording a row error, and such a device is left out of the import records.
                case DEVICE:
                    if (value != null) {
                        Device device = importDevice(job, row, newUser, header.getDeviceName(), type.name(), value, deviceTypes, countryByPhoneCode);
                        if (device != null) {
                            updatedDevices.add(device);
                        }
                    }
                    break;

                case CUSTOM_FIELD:
                    if (value != null) {
                        CustomField field = header.getCustomField();
                        // The custom field value is normalized for its type first, so for example
                        // "Yes" in a boolean field is stored as "true".
                        customFieldMap.put(field.getId(), cleanupValue(value, field.getEnumType()));
                    }
                    break;

                // An unknown column type is logged and skipped, and the rest of the row is still
                // imported.
                default:
                    logError(LogMessages.UNKNOWN_HEADER_TYPE, type.name(), job.getName());
                    break;
            }
        }

        newUser.setStatus(Status.ACTIVE);
        // The counter is advanced once for each user row, and its value decides when the session
        // is cleared at the end.
        job.setCurrentUser(inc(job.getCurrentUser()));
        // Each device type mapped to false gets a missing-device warning on this row.
        for (DeviceType deviceType : deviceTypes.keySet()) {
            if (!deviceTypes.get(deviceType)) {
                this.dao.addMissingWarning(job, row, deviceType.getDescription());
            }
        }
        // The job is saved before the person, and the person before its import records and custom
        // fields.
        this.dao.update(job);

        // The new devices are attached to the person's owned devices in importDevice and are
        // stored along with the person here.
        personDAO.saveOrUpdatePerson(newUser);
        addImportRecord(job, newUser, "added");
        for (Device device : updatedDevices) {
            addImportRecord(job, device, "added");
        }

        // Custom fields are written after the person has been saved.
        if (!customFieldMap.isEmpty()) {
            personService.addCustomFieldValues(newUser, customFieldMap);
        }

        // Clearing on every 1000th user stops the session from growing without bound on large
        // files.
        if (job.getCurrentUser() % MAX_UPDATE_BEFORE_CLEAR == 0) {
            dao.clearSession();
        }
    }

    /**
     * The ROLE column holds '|'-separated group names; the regex "[|]" matches a literal pipe.
     * Names are matched to the organization's viewable groups ignoring case, and names that match
     * no group are dropped. For example, "Admin|Operators|Bogus" yields two groups if only the
     * first two exist. An exception is thrown only when no name matches. Without a ROLE column,
     * the job's default roles are used, and an empty default set is also an error.
     */
    private Collection<AdministrativeGroup> getNewUserRoles(final ImportEntryMap tokens, final ImportJob job) {
        if (tokens.containsKey(ImportHeader.HeaderType.ROLE)) {
            List<String> roles = tokens.getList(ImportHeader.HeaderType.ROLE, "[|]");
            if (roles.isEmpty()) {
                throw new TelviRoRuntimeException("User has no roles associated!");
            }
            Collection<AdministrativeGroup> allGroups = getAllGroupsInOrg(job.getCreator().getOrganization());
            Collection<AdministrativeGroup> userGroups = new ArrayList<AdministrativeGroup>();

            for (String role : roles) {
                for (AdministrativeGroup group : allGroups) {
                    if (role.toLowerCase().equals(group.getName().toLowerCase())) {
                        userGroups.add(group);
                        break;
                    }
                }
            }
            if (userGroups.isEmpty()) {
                throw new TelviRoRuntimeException("User has no valid roles associated!");
            }
            return userGroups;
        } else {
            if ((job.getNewUserRoles() == null || job.getNewUserRoles().isEmpty())) {
                throw new TelviRoRuntimeException("Job has no user roles associated!");
            }
            return job.getNewUserRoles();
        }
    }

    private Collection<AdministrativeGroup> getAllGroupsInOrg(final Organization org) {
        // The first lookup for an organization is cached and every later lookup is served from the
        // map.
        if (!allGroupsInOrg.containsKey(org)) {
            allGroupsInOrg.put(org, organizationService.getViewableAdministrativeGroupsInOrg(org));
        }
        return allGroupsInOrg.get(org);
    }

    /**
     * Updates the user roles as necessary.
     */
    private boolean updateUserRoles(final Person person, final List<String> roles,
                                    final Organization org) {
        // Company and super administrators are returned unchanged, even when the row lists roles
        // or lists none.
        if (person.isCompanyAdmin() || person.isSuperAdmin()) {
            // don't mess with the groups for super and comp admins
            return false;
        }

        // An empty list fails before any lookup is made.
        if (roles.isEmpty()) {
            throw new TelviRoRuntimeException("User has no roles associated!");
        }

        Collection<AdministrativeGroup> allGroups = organizationService.getViewableAdministrativeGroupsInOrg(org);
        Set<AdministrativeGroup> usersNewGroups = new HashSet<AdministrativeGroup>();
        Set<AdministrativeGroup> usersCurrentGroups = person.getAdministrativeGroups();

        // Names are matched ignoring case, and unknown names are skipped. Only a list in which no
        // name matches raises the exception below.
        for (String role : roles) {
            for (AdministrativeGroup group : allGroups) {
                if (role.toLowerCase().equals(group.getName().toLowerCase())) {
                    usersNewGroups.add(group);
                    break;
                }
            }
        }
        if (usersNewGroups.isEmpty()) {
            throw new TelviRoRuntimeException("User has no valid roles associated!");
        }
        // The comparison is between sets, so order and repetition in the row do not matter. For
        // example, current groups {A, B} and the row "b|a|A" count as unchanged and return false.
        if (!usersNewGroups.equals(usersCurrentGroups)) {
            person.setAdministrativeGroups(usersNewGroups);
            return true;
        }
        return false;
    }

    /**
     * Takes supervisors specified in the import record, deletes any supervisors from the user
     * That are not specified in the import record. Then it adds any missing supervisors to the
     * user, ensuring that the supervisors have the correct group/roles assigned for being
     * a supervisor.
     */
    public void processUserSupervisors(final ImportJob job, final FormatValidator.RowUserSupervisor record,
            final FormatValidator.SupValidationResult validation, final Set<Long> updatedUsers) {

        // The supervisor names are read from the row record, and the validation result tells
        // whether the user was newly created.
        Set<String> supNameSet = record.getSupervisorSet(true);

        boolean isUpdate = !validation.isNew();
        // A new user with no supervisors is skipped. An existing user is always processed, so an
        // empty list can remove all of that user's supervisors.
        if (supNameSet.size() > 0 || isUpdate) {

            boolean hasChanged = false;
            Organization org = job.getCreator().getOrganization();
            Person targetUser = personDAO.getPersonByTargetName(org, record.getUser());
            // If no person with the row's user name exists in the organization, the method returns
            // without any change.
            if (targetUser == null) {
                return;
            }

            Set<String> oldSupervisorNames = new HashSet<String>();
            for (Person p : targetUser.getSupervisors()) {
                // The current supervisor names are lower-cased with a fixed English locale, so the
                // comparison does not depend on the default locale.
                oldSupervisorNames.add(p.getTargetName().toLowerCase(Locale.ENGLISH));
            }

            // Nothing is written unless the sets of names differ.
            if (hasSupervisorsChanged(oldSupervisorNames, supNameSet)) {

                hasChanged = true;

                Collection<Person> supervisors = new HashSet<Person>();
                Set<Person> supervisorSet = new LinkedHashSet<Person>();
                if (supNameSet.size() > 0) {

                    // Names that match no person are simply absent from the result.
                    supervisors = personDAO.getPersonsInList(org, supNameSet);
                    supervisorSet.addAll(supervisors);

                    for (Person p : supervisorSet) {
                        AdministrativeGroup adminGroup = administrativeGroupDAO.getAdminGroupByNameAndOrg(
                                PERSON_SUPERVISOR_ROLE,
                                org);

                        // Each supervisor who lacks the supervisor group gets it and is saved on
                        // the spot, before the target user is saved.
                        if (!p.getAdministrativeGroups().contains(adminGroup)) {
                            LOGGER.logDebug(LogMessages.IMPORT_JOB_ADD_ROLE_SUP, adminGroup.getId(), p.getTargetName());
                            p.addAdministrativeGroup(adminGroup);
                            personDAO.saveOrUpdatePerson(p);
                        }
                    }
                }
                // With an empty name set, supervisorSet is empty and all of the user's supervisors
                // are removed.
                targetUser.setSupervisors(supervisorSet);
                personDAO.saveOrUpdatePerson(targetUser);
            }

            // An "updated" record is written only for existing users whose supervisors changed and
            // whose id is not already in updatedUsers, which avoids a second record for the same
            // user.
            if (isUpdate && hasChanged && !updatedUsers.contains(targetUser.getId())) {
                addImportRecord(job, targetUser, "updated");
            }
        }
    }

    boolean hasSupervisorsChanged(Set<String> before, Set<String> after) {
        // Set equality through mutual containment: {a, b} against {b, a} is unchanged, while {a}
        // against {a, b} is a change. The strings are compared exactly as given.
        return !(before.containsAll(after) && after.containsAll(before));
    }

    @Override
    public boolean updateUser(Person person, final List<ImportHeader> headers, final ImportEntryMap tokens, final ImportJob job,
                              final long row, final Map<String, String> countryByPhoneCode) {
        boolean userChanged = false;
        // Import users and devices
        Map<DeviceType, Boolean> deviceTypes = new HashMap<DeviceType, Boolean>();
        Map<Long, String> customFieldMap = new HashMap<Long, String>();
        final Person creator = job.getCreator();
        final Organization org = creator.getOrganization();
        final Collection<Country> countries = org.getCountries();
        final SortedSet<Site> sites = org.getSites();
        // The attached instance returned by the DAO replaces the argument, and every change below
        // is made on it.
        person = personDAO.attachPerson(person);
        // The site starts as the person's current site and is replaced by a SITE column. Device
        // columns that come before SITE are therefore updated against the old site.
        Site site = person.getCurrentSite();
        for (int i = 0; i < headers.size(); i++) {

            final ImportHeader header = headers.get(i);
            final ImportHeader.HeaderType type = header.getType();
            String value = tokens.get(header);
            if (StringUtils.isBlank(value)) {
                value = null;
            }
            switch (type) {
                case ROLE:
                    if (value != null) {
                        List<String> roles = tokens.getList(ImportHeader.HeaderType.ROLE, "[|]");
                        // updateUserRoles sits left of the || so that it runs even when
                        // userChanged is already true.
                        userChanged = updateUserRoles(person, roles, org) || userChanged;
                    }
                    break;

                case FIRST_NAME:
                    // A blank cell leaves the stored name as it is; it never clears the name.
                    if (value != null) {
                        if (!person.getFirstName().equals(value)) {
                            userChanged = true;
                        }
                        person.setFirstName(value);
                    }
                    break;

                case LAST_NAME:
                    if (value != null) {
                        if (!person.getLastName().equals(value)) {
                            userChanged = true;
                        }
                        person.setLastName(value);
                    }
                    break;

                case SITE:
                    if (value != null) {
                        boolean siteChanged = false;
                        site = findSite(sites, value);
                        assert site != null && site.getAddress() != null && site.getAddress().getCountry() != null;
                        if (person.getCurrentSiteId() != site.getId()) {
                            userChanged = true;
                            siteChanged = true;
                        }
                        person.setCurrentSite(site);
                        // When the site changes, language and time zone follow the new site, but
                        // only if the row has no column of its own for them.
                        if (siteChanged && !tokens.containsKey(ImportHeader.HeaderType.LANGUAGE)) {
                            person.setPreferredLanguage(site.getLanguage());
                        }
                        if (siteChanged && !tokens.containsKey(ImportHeader.HeaderType.TIMEZONE)) {
                            person.setPreferredTimezone(site.getTimezone());
                        }
                    }
                    break;

                case LANGUAGE:
                    if (value != null) {
                        OrgLanguage language = organizationService.getOrgLanguageByOrgIdName(org.getId(), value);
                        assert language != null;
                        if (person.getPreferredLanguageId() != language.getId()) {
                            userChanged = true;
                        }
                        person.setPreferredLanguage(language);
                    }
                    break;

                case TIMEZONE:
                    if (value != null) {
                        OrgTimeZone tz = organizationService.getOrgTimeZoneByOrgIdNameIgnoreCase(org.getId(), value);
                        assert tz != null;
                        if (person.getPreferredTimezoneId() != tz.getId()) {
                            userChanged = true;
                        }
                        person.setPreferredTimezone(tz);
                    }
                    break;

                case DEVICE:
                    // overwrite the existing device if it exists
                    Device matched = null;
                    // The first non-deleted owned device whose device-name id matches the column's
                    // device name is taken as the existing device.
                    for (Device device : person.getOwnedDevices()) {
                        if (!device.getIsDeleted() && device.getDeviceName() != null
                                && header.getDeviceName().getId() == device.getDeviceName().getId()) {
                            matched = device;
                            break;
                        }
                    }

                    // if there is no device, but addresses are present, we add a new device
                    if (matched == null) {
                        if (value != null) {
                            Device device = importDevice(job, row, person, header.getDeviceName(), type.name(), value, deviceTypes, countryByPhoneCode);
                            if (device != null) {
                                addImportRecord(job, device, "added");
                            }
                        }
                    } else if (value == null) { // If device exists, but no addresses are present, we delete the device
                        // Only devices of the six importable types are deleted by a blank cell;
                        // any other device is kept.
                        if (isSupportedDeviceTypeForImport(matched.getType())) {
                            deviceService.deleteDevice(matched);
                            person.getOwnedDevices().remove(matched);
                            addImportRecord(job, matched, "deleted");
                        }
                    } else { // For existing devices with addresses present, we update their information
                        // update an existing device - don't delete the existing device, and create a new one
                        boolean updated = updateDevice(job, row, site, countries, matched, type.name(), value, countryByPhoneCode);
                        // Only a change to the address data produces an "updated" record for the
                        // device.
                        if (updated) {
                            addImportRecord(job, matched, "updated");
                        }
                    }
                    break;

                case CUSTOM_FIELD:
                    CustomField field = header.getCustomField();
                    String previousValue = customFieldMap.get(field.getId());
                    // A blank cell stores a null value for the field, and that null entry is
                    // passed to addCustomFieldValues below.
                    if (value == null) {
                        if (previousValue != null) {
                            userChanged = true;
                        }
                        customFieldMap.put(field.getId(), null);
                    } else {
                        String cleanedValue = cleanupValue(value, field.getEnumType());
                        if (previousValue == null || !previousValue.equals(cleanedValue)) {
                            userChanged = true;
                        }
                        customFieldMap.put(field.getId(), cleanedValue);
                    }
                    break;

                default:
                    // nothing
                    break;
            }
        }

        // The counter, warnings, save order and session clearing follow the same sequence as in
        // addUser.
        job.setCurrentUser(inc(job.getCurrentUser()));
        for (DeviceType deviceType : deviceTypes.keySet()) {
            if (!deviceTypes.get(deviceType)) {
                this.dao.addMissingWarning(job, row, deviceType.getDescription());
            }
        }
        this.dao.update(job);
        personDAO.saveOrUpdatePerson(person);
        // The map holds an entry for every custom field column that was read, whether blank or
        // not.
        if (!customFieldMap.isEmpty()) {
            personService.addCustomFieldValues(person, customFieldMap);
        }
        // The person gets an "updated" record only for person-level changes. Device changes were
        // recorded separately above.
        if (userChanged) {
            addImportRecord(job, person, "updated");
        }
        if (job.getCurrentUser() % MAX_UPDATE_BEFORE_CLEAR == 0) {
            dao.clearSession();
        }
        return userChanged;
    }

    private Site findSite(final Collection<Site> sites, final String value) {
        // Returns the first site whose name equals the value ignoring case, or null. Callers
        // assert that a site was found.
        for (Site site : sites) {
            if (site.getName().equalsIgnoreCase(value)) {
                return site;
            }
        }
        return null;
    }

    // Updates an existing device from the imported value and returns
    // whether its address information changed.
    private boolean updateDevice(final ImportJob job, final long row, final Site site, final Collection<Country> countries,
                                 final Device device, final String fieldName, final String value, final Map<String, String> countryByPhoneCode) {
        // Each case captures the old values, applies the row through the matching setter, and
        // compares the old values with the new ones. The setter's boolean result is not checked
        // here; an invalid value has already been recorded as a row error by the setter.
        boolean updated = false;
        DeviceType deviceType = device.getType();
        // Devices of types that cannot be imported are left unchanged and reported as not updated.
        if (!isSupportedDeviceTypeForImport(deviceType)) {
            return false;
        }
        switch (deviceType) {
            case EMAIL:
                EmailDevice email = (EmailDevice) device;
                if (!email.getAddress().equals(value)) {
                    updated = true;
                }
                // update
                email.setAddress(value);
                break;

            case VOICE:
                VoiceDevice voiceDevice = (VoiceDevice) device;
                final String countryCode = voiceDevice.getCountry();
                final String areaCode = voiceDevice.getAreaCode();
                final String number = voiceDevice.getNumber();
                final String extension = voiceDevice.getExtension();
                setVoiceNumber(job, row, fieldName, value, site, countries, (VoiceDevice) device, countryByPhoneCode);
                // The extension counts as unchanged when extensions are disabled or the new
                // extension is blank. For example, an old extension "12" and a row without one
                // leaves the extension null and reports no change.
                boolean sameNumber = voiceDevice.getCountry().equals(countryCode)
                        && voiceDevice.getAreaCode().equals(areaCode)
                        && voiceDevice.getNumber().equals(number)
                        && (!isPhoneExtensionsEnabled()
                        || voiceDevice.getExtension() == null
                        || voiceDevice.getExtension().isEmpty()
                        || voiceDevice.getExtension().equals(extension));
                updated = !sameNumber;
                break;

            case TEXT_PHONE:
                TextPhoneDevice textPhoneDevice = (TextPhoneDevice) device;
                final String txtCountryCode = textPhoneDevice.getCountry();
                final String txtNumber = textPhoneDevice.getPhoneNumber();
                setTextNumber(job, row, fieldName, value, (TextPhoneDevice) device, countryByPhoneCode);
                boolean sameTxtNumber = textPhoneDevice.getCountry().equals(txtCountryCode)
                        && textPhoneDevice.getPhoneNumber().equals(txtNumber);
                updated = !sameTxtNumber;
                break;

            case FAX:
                FaxDevice faxDevice = (FaxDevice) device;
                final String faxCountryCode = faxDevice.getCountry();
                // A device without a stored fax number captures null here, so any number the
                // setter then writes counts as a change.
                final String faxNumber = faxDevice.getFaxNumber() == null ? null : faxDevice.getFaxNumber().getNumber();
                setFaxNumber(job, row, fieldName, value, (FaxDevice) device, countryByPhoneCode);
                boolean sameFaxNumber = faxDevice.getCountry().equals(faxCountryCode)
                        && faxDevice.getFaxNumber().getNumber().equals(faxNumber);
                updated = !sameFaxNumber;
                break;

            case NUMERIC_PAGER:
                NumericPagerDevice numPagerDevice = (NumericPagerDevice) device;
                boolean hadPin = !StringUtils.isBlank(numPagerDevice.getPin());
                final String pagerCountryCode = numPagerDevice.getCountry();
                final String pagerAreaCode = numPagerDevice.getAreaCode();
                final String pagerNumber = numPagerDevice.getPagerNumber();
                final String pin = numPagerDevice.getPin();
                setNumericPagerNumber(job, row, fieldName, value, (NumericPagerDevice) device, countryByPhoneCode);
                boolean samePagerNumber;
                boolean hasPin = !StringUtils.isBlank(numPagerDevice.getPin());
                // Old and new pagers are compared in three ways. When both have a PIN, only the
                // PIN is compared. When a PIN is replaced by a number, or a number by a PIN, it is
                // always a change. When neither has a PIN, the number parts are compared.
                if (hadPin && hasPin) {
                    samePagerNumber = numPagerDevice.getPin().equals(pin);
                } else if (hadPin || hasPin) {
                    samePagerNumber = false;
                } else {
                    samePagerNumber = numPagerDevice.getCountry().equals(pagerCountryCode)
                            && numPagerDevice.getAreaCode().equals(pagerAreaCode)
                            && numPagerDevice.getPagerNumber().equals(pagerNumber);
                }
                updated = !samePagerNumber;
                break;

            case TEXT_PAGER:
                TextPagerDevice txtPagerDevice = (TextPagerDevice) device;
                final String txtPin = txtPagerDevice.getPin();
                // If the row names no provider, the provider stays as it is and only the PIN can
                // differ.
                final String providerName = txtPagerDevice.getProvider().getName();
                setTextPagerNumber(job, row, fieldName, value, (TextPagerDevice) device);
                boolean sameTxtPagerNumber = txtPagerDevice.getPin().equals(txtPin)
                        && txtPagerDevice.getProvider().getName().equals(providerName);
                updated = !sameTxtPagerNumber;
                break;

            default:
                break;
        }

        // A changed address resets the device to untested and rebuilds its description from the
        // new details.
        if (updated) {
            device.setTestStatus(DeviceTestStatus.UNTESTED);
            device.setDescription(device.getDetails());
        }
        return updated;
    }

    /**
     * BOOLEAN accepts "yes" or "true" in any case as true and anything else as false. FLOAT turns
     * "3" into "3.0" and INTEGER turns "007" into "7"; a non-numeric value throws
     * NumberFormatException. All other types are returned unchanged.
     */
    private String cleanupValue(final String value, final CustomType enumType) {
        switch (enumType) {
            case BOOLEAN:
                return Boolean.toString(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
            case FLOAT:
                return new Float(value).toString();
            case INTEGER:
                return new Integer(value).toString();
            default:
                break;
        }
        return value;
    }

    /**
     * The provider list from the DAO is sorted in place by the default comparator, and the first
     * provider not marked deleted is returned. The method returns null when there are none.
     */
    private OrgUserServiceProvider getUserServiceProviderByType(final Organization org, final DeviceType type) {
        List<OrgUserServiceProvider> providers = this.organizationDAO.getUserLevelProvidersInOrgForDeviceType(org, type);
        if (providers != null && !providers.isEmpty()) {
            Collections.sort(providers, UserServiceProvider.getDefaultComparator());
            for (OrgUserServiceProvider provider : providers) {
                if (!provider.getIsDeleted()) {
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the method above, the list is not sorted. The first non-deleted provider whose name
     * matches ignoring case is returned, or null.
     */
    private OrgUserServiceProvider getUserServiceProviderByTypeAndName(final Organization org, final DeviceType type, final String provName) {
        List<OrgUserServiceProvider> providers = this.organizationDAO.getUserLevelProvidersInOrgForDeviceType(org, type);
        if (providers != null && !providers.isEmpty()) {
            for (OrgUserServiceProvider provider : providers) {
                if (!provider.getIsDeleted() && provider.getName().equalsIgnoreCase(provName)) {
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * Collects the names of every provider of the type, including those marked deleted, for the
     * validator's checks.
     */
    private Set<String> getSupportedTextProvidersByType(final Organization org, final DeviceType type) {
        Set<String> supportedProviders = new HashSet<String>();
        List<OrgUserServiceProvider> providers = this.organizationDAO.getUserLevelProvidersInOrgForDeviceType(org, type);
        for (OrgUserServiceProvider provider : providers) {
            supportedProviders.add(provider.getName());
        }
        return supportedProviders;
    }

    /**
     * Builds a device for the given user from one import cell and returns it, or returns null. A
     * null result follows a missing device name, a missing provider or a value the setter rejects,
     * each of which records a row error. An unsupported type also returns null, but without an
     * error.
     */
    private Device importDevice(final ImportJob job, final long row, final Person newUser, final OrgDeviceName deviceName, final String fieldName, final String address, final Map<DeviceType, Boolean> devices,
                               final Map<String, String> countryByPhoneCode) {
        // A missing or empty device name is both logged and recorded as a row error against the
        // column.
        if (deviceName == null || deviceName.getName().length() == 0) {
            LOGGER.logError(LogMessages.IMPORT_JOB_PROCESSING_MISSING_DEVICE_NAME, fieldName, row, job.getName(), job.getId());
            final String error = LOGGER.logString(LogMessages.IMPORT_JOB_PROCESSING_MISSING_DEVICE_NAME,
                    fieldName, row, deviceName != null ? deviceName.getName() : null, job.getId());
            this.dao.addError(job, row, error, fieldName);
            return null;
        }
        final DeviceType deviceType = deviceName.getType();
        if (!isSupportedDeviceTypeForImport(deviceType)) {
            return null;
        }
        // The device is created for the user before the provider check, so a missing provider
        // still returns null after creation.
        final Device device = deviceService.createDevice(newUser, deviceType);

        final Organization org = job.getCreator().getOrganization();
        final Site site = newUser.getCurrentSite();
        final Collection<Country> countries = org.getCountries();

        // The provider is chosen by default sort order, and a text-pager row that names a provider
        // replaces it later in setTextPagerNumber.
        final OrgUserServiceProvider provider = getUserServiceProviderByType(org, deviceType);
        if (provider != null) {
            device.setProvider(provider);
        } else {
            // device type is enabled, but no provider is setup
            LOGGER.logDebug(LogMessages.IMPORT_JOB_PROCESSING_MISSING_USER_SERVICE_PROVIDER, deviceName.getName(), row, job.getName(), job.getId());
            final String error = LOGGER.logString(LogMessages.IMPORT_JOB_PROCESSING_ERROR_MISSING_USER_SERVICE_PROVIDER,
                    deviceName.getName());
            this.dao.addError(job, row, error, fieldName);
            return null;
        }

        // Callers only pass non-blank cells; an empty address here is treated as a programming
        // error.
        if (address == null || address.length() <= 0) {
            throw new IllegalArgumentException("Should be deleting the device instead of setting the address to null");
        }

        // The type is marked as present before the address is checked, so a rejected address still
        // counts as present.
        devices.put(deviceType, true);
        switch (deviceType) {
            case EMAIL:
                EmailDevice email = (EmailDevice) device;
                email.setAddress(address);
                email.setEmergencyDevice(true);
                break;

            case VOICE:
                if (setVoiceNumber(job, row, fieldName, address, site, countries, (VoiceDevice) device, countryByPhoneCode)) {
                    return null;
                }
                break;

            case TEXT_PHONE:
                if (setTextNumber(job, row, fieldName, address, (TextPhoneDevice) device, countryByPhoneCode)) {
                    return null;
                }
                break;

            case FAX:
                if (setFaxNumber(job, row, fieldName, address, (FaxDevice) device, countryByPhoneCode)) {
                    return null;
                }
                break;

            case NUMERIC_PAGER:
                if (setNumericPagerNumber(job, row, fieldName, address, (NumericPagerDevice) device, countryByPhoneCode)) {
                    return null;
                }
                break;

            case TEXT_PAGER:
                if (setTextPagerNumber(job, row, fieldName, address, (TextPagerDevice) device)) {
                    return null;
                }
                break;

            default:
                this.dao.addMissingWarning(job, row, deviceType.getDescription());
                break;
        }

        device.setDeviceName(deviceName);
        // The sequence number comes from the owner, which places the device after the owner's
        // existing devices.
        device.setSequence(newUser.getNextDeviceSequenceNumber());
        // Every imported device gets a round-the-clock timeframe in the owner's organization time
        // zone, linked to the device in both directions.
        final DeviceTimeframe defaultTimeframe = DeviceTimeframeImpl.getDefaultTwentyFourSevenTimeframe(
                device.getOwnerOrgTimeZone(),  device);
        defaultTimeframe.setDevice(device);
        device.setDeviceTimeframe(defaultTimeframe);
        device.setOwner(newUser);
        // The device is added to the owner's collection, which is how it is stored when the caller
        // saves the person.
        newUser.addOwnedDevice(device);
        device.setDescription(device.getDetails());
        device.setEmergencyDevice(true);
        return device;
    }

    /**
     * Returns true after recording a row error and false on success. Group 1 is an optional
     * country prefix, groups 2 and 3 are the area code and number, and with extensions enabled
     * group 4 is the extension; hence the expected group count of 4 or 3.
     */
    private boolean setVoiceNumber(final ImportJob job, final long row, final String fieldName, final String address, final Site site, final Collection<Country> countries, final VoiceDevice device, final Map<String, String> countryByPhoneCode) {
        // Phone Number
        final boolean phoneExtensionsEnabled = isPhoneExtensionsEnabled();
        final Matcher numberMatcher =
        				(phoneExtensionsEnabled ? 
                		 PHONE_PATTERN_EXPLICIT_EXT : 
                		 PHONE_PATTERN_W_AREA_PARENS)
                .matcher(address);
        if (numberMatcher.matches() && numberMatcher.groupCount() == (phoneExtensionsEnabled ? 4 : 3)) {
            // Without a prefix, the country is taken from the site's country among the
            // organization's countries. If none matches, the country is left as it was.
            if (numberMatcher.group(1) == null) {
                // No country code provided, assume the site's country
                final long countryId = site.getCountryId();
                for (final Country c : countries) {
                    if (c.getId() == countryId) {
                        device.setCountry(c.getCountryCode());
                        break;
                    }
                }
            } else {
                // The prefix is trimmed and its first character dropped before the dial-code
                // lookup. For example, a group 1 of " +12" becomes "12".
                final String country = countryByPhoneCode.get(numberMatcher.group(1).trim().substring(1));
                if (country == null) {
                    LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_COUNTRY);
                    this.dao.addError(job, row,
                            LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_COUNTRY), fieldName);
                    // An unknown dial code stops the method before the area code and number are
                    // written.
                    return true;
                }
                device.setCountry(country);
            }
            device.setAreaCode(numberMatcher.group(2).trim());
            device.setNumber(numberMatcher.group(3).trim());
            if (phoneExtensionsEnabled) {
                final String ext = numberMatcher.group(4);
                // A blank extension is stored as null, never as an empty string.
                if (StringUtils.isBlank(ext)) {
                    device.setExtension(null);
                } else {
                    device.setExtension(ext);
                }
            }
        } else {
            // The error message depends on whether the extension pattern or the plain pattern was
            // used.
            if (phoneExtensionsEnabled) {
                LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_PHONE_EXT);
                this.dao.addError(job, row,
                        LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_PHONE_EXT), fieldName);
            } else {
                LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_PHONE);
                this.dao.addError(job, row,
                        LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_PHONE), fieldName);
            }
            return true;
        }
        return false;
    }

    /**
     * Same return rule as setVoiceNumber. The PIN pattern is tried first: a PIN clears the
     * country, area code and number, and a number clears the PIN, so a pager holds only one form
     * at a time.
     */
    private boolean setNumericPagerNumber(final ImportJob job, final long row, final String fieldName, final String address, final NumericPagerDevice device, final Map<String, String> countryByPhoneCode) {
        // Phone Number
        final Matcher numberMatcher = PHONE_PATTERN_W_AREA_PARENS.matcher(address);
        final Matcher pinMatcher = NUMPAGER_PIN_PATTERN.matcher(address);
        if (pinMatcher.matches()) {
            final String pin = pinMatcher.group(1);
            device.setPin(pin);
            device.setAreaCode(null);
            device.setPagerNumber(null);
            device.setCountry(null);
        } else if (numberMatcher.matches()) {
            if (numberMatcher.group(1) == null) {
                // No country code provided, assume the site's country
                final long countryId = device.getOwner().getCurrentSite().getCountryId();
                for (final Country c : device.getOwner().getOrganization().getCountries()) {
                    if (c.getId() == countryId) {
                        device.setCountry(c.getCountryCode());
                        break;
                    }
                }
            } else {
                final String country = countryByPhoneCode.get(numberMatcher.group(1).trim().substring(1));
                if (country == null) {
                    LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_COUNTRY);
                    this.dao.addError(job, row,
                            LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_COUNTRY), fieldName);
                    return true;
                }
                device.setCountry(country);
            }
            device.setAreaCode(numberMatcher.group(2).trim());
            device.setPagerNumber(numberMatcher.group(3).trim());
            device.setPin(null);
        } else {
            LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_NUMERIC_PAGER);
            this.dao.addError(job, row,
                    LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_NUMERIC_PAGER), fieldName);
            return true;
        }
        return false;
    }

    /**
     * The text number must match SMS_PATTERN with an optional country prefix in group 1 and the
     * number in group 2. Returns true after recording a row error.
     */
    private boolean setTextNumber(final ImportJob job, final long row, final String fieldName, final String address, final TextPhoneDevice device, final Map<String, String> countryByPhoneCode) {
        // Phone Number
        final Matcher numberMatcher = SMS_PATTERN.matcher(address);
        if (numberMatcher.matches() && numberMatcher.groupCount() == 2) {
            if (numberMatcher.group(1) == null) {
                // No country code provided, assume the site's country
                final long countryId = device.getOwner().getCurrentSite().getCountryId();
                for (final Country c : device.getOwner().getOrganization().getCountries()) {
                    if (c.getId() == countryId) {
                        device.setCountry(c.getCountryCode());
                    }
                }
            } else {
                // An explicit prefix is rejected when the device service reports that text phones
                // do not use country codes.
                if (!this.deviceService.isTextPhoneUsingCountryCode()) {
                    LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_SMS_LEGACY_MODE);
                    this.dao.addError(job, row,
                            LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_SMS_LEGACY_MODE), fieldName);
                    return true;
                }
                final String country = countryByPhoneCode.get(numberMatcher.group(1).trim().substring(1));
                if (country == null) {
                    LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_COUNTRY);
                    this.dao.addError(job, row,
                            LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_COUNTRY), fieldName);
                    return true;
                }
                device.setCountry(country);
            }
            device.setPhoneNumber(numberMatcher.group(2).trim());
        } else {
            System.out.println("address not matched = " + address);
            LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_SMS);
            this.dao.addError(job, row,
                    LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_SMS), fieldName);
            return true;
        }
        return false;
    }

    /**
     * Fax numbers are parsed with the same pattern as text numbers, but without the country-code
     * mode check.
     */
    private boolean setFaxNumber(final ImportJob job, final long row, final String fieldName, final String address, final FaxDevice device, final Map<String, String> countryByPhoneCode) {
        // Phone Number
        final Matcher numberMatcher = SMS_PATTERN.matcher(address);
        if (numberMatcher.matches() && numberMatcher.groupCount() == 2) {
            if (numberMatcher.group(1) == null) {
                // No country code provided, assume the site's country
                final long countryId = device.getOwner().getCurrentSite().getCountryId();
                for (final Country c : device.getOwner().getOrganization().getCountries()) {
                    if (c.getId() == countryId) {
                        device.setCountry(c.getCountryCode());
                        break;
                    }
                }
            } else {
                final String country = countryByPhoneCode.get(numberMatcher.group(1).trim().substring(1));
                if (country == null) {
                    LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_COUNTRY);
                    this.dao.addError(job, row,
                            LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_COUNTRY), fieldName);
                    return true;
                }
                device.setCountry(country);
            }
            // the fax number is kept as a PhoneNumber that also holds the country code
            if (device.getFaxNumber() == null) {
                device.setFaxNumber(new PhoneNumber());
            }
            device.getFaxNumber().setNumber(numberMatcher.group(2).trim());
        } else {
            System.out.println("address not matched = " + address);
            LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_FAX);
            this.dao.addError(job, row,
                    LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_FAX), fieldName);
            return true;
        }
        return false;
    }

    /**
     * Group 1 is an optional provider name and group 2 the PIN. A name that matches no active
     * provider of the type sets the provider to null.
     */
    private boolean setTextPagerNumber(final ImportJob job, final long row, final String fieldName, final String address, final TextPagerDevice device) {
        // Phone Number
        final Matcher numberMatcher = TEXTPAGER_PATTERN.matcher(address);
        if (numberMatcher.matches() && numberMatcher.groupCount() == 2) {
            if (!StringUtils.isBlank(numberMatcher.group(1))) {
                OrgUserServiceProvider provider = getUserServiceProviderByTypeAndName(job.getCreator().getOrganization(), device.getType(), numberMatcher.group(1).trim());
                device.setProvider(provider);
            }
            device.setPin(numberMatcher.group(2).trim());
        } else {
            System.out.println("address not matched = " + address);
            LOGGER.logDebug(LogMessages.IMPORT_JOB_INVALID_TEXT_PAGER);
            this.dao.addError(job, row,
                    LOGGER.logString(LogMessages.IMPORT_JOB_INVALID_TEXT_PAGER), fieldName);
            return true;
        }
        return false;
    }

    private long inc(final Long count) {
        // Treats a missing count as zero: null gives 1, and 5 gives 6.
        return count != null ? count + 1L : 1L;
    }

    @Override
    public void update(final ImportJob job) {
        dao.update(job);
    }

    @Override
    public void saveErrors(final List<ImportError> errors) {
        dao.saveErrors(errors);
    }

    @Override
    public List<ImportResult> getStatistics(final Long importJobId) {
        return dao.getStatistics(importJobId);
    }

    @Override
    public LinkedHashMap<String, Long> getBlankItems(final Long importJobId) {
        return dao.getBlankItems(importJobId);
    }

    private String cleanup(final String name) {
        // Keeps letters and digits, including non-ASCII letters, and replaces every other
        // character with an underscore, so the length never changes. For example, "Q3 users.csv"
        // becomes "Q3_users_csv".
        final int nameLength = name.length();
        StringBuilder builder = new StringBuilder(nameLength);
        for (int i = 0; i < nameLength; i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }
        return builder.toString();
    }

    public void setDeviceService(final DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    int getActivePersonCount(final Organization org) {
        // Delegates the count of active persons in the organization to the person DAO.
        return personDAO.getActivePersonCountByOrg(org);
    }

    @Override
    public Set<String> getImportedUserIds(final long importJobId) {
        return dao.getImportedUserIds(importJobId);
    }

    @Override
    public void processRow(final ImportJobProcessor processor, final MessageBus messageBus) {
        // Any exception from the row is posted on the message bus with the current job, and the
        // processor is failed. Nothing is rethrown to the caller.
        try {
            processor.processRow();
        } catch (Exception e) {
            messageBus.post(new ImportDataErrorMessage(e, processor.getCurrentJob()));
            processor.fail();
        }
    }

    @Override
    public void processSupervisorRow(final ImportJobProcessor processor, final MessageBus messageBus) {
        // Supervisor rows use the same error path as ordinary rows.
        try {
            processor.processSupervisorRow();
        } catch (Exception e) {
            messageBus.post(new ImportDataErrorMessage(e, processor.getCurrentJob()));
            processor.fail();
        }
    }

    @Override
    public void startProcessing(final ImportJobProcessor processor)
            throws IOException {
        ImportJob currentJob = processor.getCurrentJob();

        // The state is set both on the in-memory job and through the DAO, so the object held by
        // the processor and the stored record agree.
        currentJob.setState(JobState.PROCESSING);
        transitionState(currentJob.getId(), JobState.PROCESSING);

        // The start time is set only once, so a resumed job keeps its first start time.
        if (currentJob.getStartTime() == null) {
            currentJob.setStartTime(new Date());
            update(currentJob);
        }

        logInfo(com.mitebex.apex.component.scheduling.LogMessages.PROCESS_IMPORT_DATA_JOB,
                currentJob.getName(), currentJob.getId(), new Date());

        // The processor is started only after the job is marked PROCESSING and the start has been
        // logged.
        processor.start();
    }

    @Override
    public List<ImportJob> getJobsByOrgId(final long orgId) {
        return dao.getJobsByOrgId(orgId);
    }

    @Override
    public List<ImportJob> getJobsByUserId(final long userId) {
        return dao.getJobsByUserId(userId);
    }

    @Override
    public void deleteJobs(final List<Long> jobIds, final long loggedInUseOrgId) {
        ImportJob job;
        long jobOrgId;
        for (final Long jobId : jobIds) {
            job = dao.load(jobId);
            jobOrgId = job.getCreator().getOrganization().getId();
            // Jobs that belong to another organization are skipped without a message.
            if (jobOrgId == loggedInUseOrgId) {
                // A job that cannot be deleted is logged, and the method returns at once without
                // visiting any later id.
                if (!job.isDeletable()) {
                    LOGGER.logDebug(
                            LogMessages.IMPORT_JOB_NOT_DELETABLE,
                            job.getName(), jobId, job.getState());
                    return;
                }

                // Stored content is removed first. A failure there is only logged, and the job
                // record is deleted anyway.
                if (job.getFilename() != null) {
                    try {
                        deleteContent(jobId);
                    } catch (Exception ex) {
                        LOGGER.logDebug(
                                LogMessages.IMPORT_JOB_CONTENT_DELETE_ERROR,
                                ex.getLocalizedMessage(), job.getName(), jobId);
                    }
                }
                dao.deleteJob(jobId);
            }
        }
    }

    private void addImportRecord(final ImportJob job, final Recipient recipient, final String operation) {
        dao.addImportRecord(job, recipient, operation);
    }

    public void deleteUser(final ImportJob job, final Organization org, final String username) {
        // The person is found by target name within the organization, deleted, and then recorded
        // as "deleted" on the job.
        Person person = personService.getPersonByTargetName(org, username);
        personService.deletePerson(person);
        addImportRecord(job, person, "deleted");
    }

    public LocaleDAO getLocaleDAO() {
        return localeDAO;
    }

    public void setLocaleDAO(final LocaleDAO localeDAO) {
        this.localeDAO = localeDAO;
    }

    private boolean isPhoneExtensionsEnabled() {
        // Reads the global setting on every call. Boolean.valueOf yields true only for "true" in
        // any case, and false for anything else, including null.
        final QualifiedConfigurationParameterKey param = new QualifiedConfigurationParameterKey();
        final ConfigurationParameterKey key = ConfigurationParameterKey.ENABLE_PHONE_EXTENSIONS;
        param.setParameterKey(key);

        final String value = configurationDAO.getGlobalConfiguration().get(param).getValue();

        return Boolean.valueOf(value);
    }

    private Set<DeviceType> getSupportedDeviceTypes() {
        // A new set of the six importable device types is built on each call. Both the validator
        // and isSupportedDeviceTypeForImport use this set.
        Set<DeviceType> types = new HashSet<DeviceType>();
        types.add(DeviceType.EMAIL);
        types.add(DeviceType.VOICE);
        types.add(DeviceType.TEXT_PHONE);
        types.add(DeviceType.FAX);
        types.add(DeviceType.NUMERIC_PAGER);
        types.add(DeviceType.TEXT_PAGER);
        return types;
    }

    private boolean isSupportedDeviceTypeForImport(final DeviceType type) {
        // Decides which device types importDevice, updateDevice and the delete branch of
        // updateUser will handle.
        return getSupportedDeviceTypes().contains(type);
    }

}
