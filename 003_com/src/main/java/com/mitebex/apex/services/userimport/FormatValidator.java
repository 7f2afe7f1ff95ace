/*
 * Checks a user-import job's archive: it opens the file, checks its line count, format version and
 * headers, then reads data rows and validates them in batches of 100. For each batch, a fresh
 * ImportRowValidator is built with persons and web logins preloaded for that batch's user IDs. The
 * row validator fills three sets that span all batches: usernames seen, users defined, and
 * supervisor references. After the last row, each supervisor reference is checked against those
 * sets and one database lookup. Every error goes into the caller's list, and row checks stop once
 * 50 errors exist while the job is VALIDATING. Site, language and timezone sets and the lowercased
 * username set are filled on first use and then kept for the life of the instance.
 */
package com.mitebex.apex.services.userimport;

import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.ImportJobDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.model.dataimport.ImportError;
import com.mitebex.apex.model.dataimport.ImportJob;
import com.mitebex.apex.model.dataimport.JobState;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.services.ImportJobServiceImpl;
import com.mitebex.apex.services.LogMessages;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * FormatValidator is responsible to validate the format the import file (both the structure and
 * the row content).
 *
 */
public class FormatValidator {
    /**
     * Used here through logString to format the message text that becomes each ImportError's text.
     */
    private static final LogProxy LOGGER = new LogProxy(ImportJobServiceImpl.class);
    /**
     * Applies only while the job state is VALIDATING; getMaxErrorCount returns Integer.MAX_VALUE
     * for any other state.
     */
    private static final int MAX_ERROR_COUNT = 50;

    /**
     * Rows buffered before a batch is validated; it also bounds how many usernames go into one
     * preload query.
     */
    private static final int NUM_PERSONS_BATCH_LOAD = 100;

    /**
     * Keys for the three invalid-supervisor lists built in validateSupervisorRow and read by
     * buildMissingSupervisorError.
     */
    private static final String SUPERVISOR_MISSING = "MISSING";
    private static final String SUPERVISOR_DELETE = "DELETE";
    private static final String SUPERVISOR_SELF = "SELF";

    // splits list values on the pipe character
    public static final String LIST_DELIMITER = "[|]";

    /**
     * Lowercased copy of the usernames set, built on the first supervisor that is not in
     * definedUsers. It is never rebuilt, so later calls reuse the first contents.
     */
    private Set<String> usernamesLower = null;

    private final OrganizationService organizationService;
    private final OrganizationDAO organizationDAO;
    private final PersonDAO personDAO;
    private final CustomDAO customDAO;

    /**
     * Built once in the constructor for the given organization and shared by every row validator
     * this instance creates.
     */
    private final ImportRoleDAO impRoleDAO;
    private final Map<String, String> countryByPhoneCode;
    private final boolean phoneExtensionsEnabled;

    private final Set<DeviceType> supportedDeviceTypes;
    private final Set<String> supportedTextPagerProviders;

    /**
     * Filled from the organization passed on first use and returned unchanged afterwards, whatever
     * organization later calls pass.
     */
    private Set<String> sitesCache;
    private Set<String> languagesCache;
    private Set<String> timezonesCache;

    public FormatValidator(
            OrganizationService orgService,
            OrganizationDAO organizationDAO,
            PersonDAO personDAO,
            CustomDAO customDAO,
            RoleDAO roleDAO,
            AdministrativeGroupDAO administrativeGroupDAO,
            Organization organization,
            Map<String, String> countryByPhoneCode,
            boolean phoneExtensionsEnabled,
            Set<DeviceType> supportedDeviceTypes,
            Set<String> supportedTextPagerProviders) {
        this.organizationService = orgService;
        this.organizationDAO = organizationDAO;
        this.personDAO = personDAO;
        this.customDAO = customDAO;
        this.impRoleDAO = new ImportRoleDAOImpl(
                organization, this.organizationService, roleDAO, administrativeGroupDAO, personDAO);
        this.countryByPhoneCode = countryByPhoneCode;
        this.phoneExtensionsEnabled = phoneExtensionsEnabled;
        this.supportedDeviceTypes = supportedDeviceTypes;
        this.supportedTextPagerProviders = supportedTextPagerProviders;
    }

    /**
     * Opens the job's import archive, adding an error and returning null if it cannot be read.
     */
    public ImportFileReader openFile(ImportJob job, List<ImportError> errors) throws IOException {
        // The reader expects an entry named content.txt inside the archive. Each failure type gets
        // its own message, recorded at row -1 with no field name, and null tells the caller to
        // stop.
        try {
            return new ImportFileReader(job.getFilename(), "content.txt");
        } catch (ImportFileReader.ImportFileAccessException e) {
            String error = LOGGER.logString(LogMessages.JOB_FILE_NOT_ACCESSIBLE, new Object[]{job.getFilename()});
            errors.add(getError(job, -1, error, null, ErrorClassification.ERROR));
            return null;
        } catch (ImportFileReader.ImportFileInvalidArchiveException e) {
            String error = LOGGER.logString(LogMessages.JOB_FILE_NOT_ZIPPED, new Object[]{job.getFilename()});
            errors.add(getError(job, -1, error, null, ErrorClassification.ERROR));
            return null;
        } catch (ImportFileReader.ImportFileInvalidArchiveContentsException e) {
            String error = LOGGER.logString(LogMessages.JOB_FILE_INVALID_CONTENTS, new Object[]{job.getFilename(), "content.txt"});
            errors.add(getError(job, -1, error, null, ErrorClassification.ERROR));
            return null;
        }
    }

    /**
     * Validates line count, format version and headers; returns null if the structure is invalid.
     */
    public List<ImportHeader> validateFileStructure(ImportFileReader file, List<ImportError> errors, ImportJob job) {
        ImportErrorCollection errorCollection = new ImportErrorCollection(job, errors, LOGGER);
        ImportFileValidator validator = new ImportFileValidator(file, errorCollection);

        // Line count is checked first, then the version, because validateHeaders needs the version
        // number. Each check reports through the error collection, and null stops the caller.
        if (!validator.validateLineCount()) {
            return null;
        }
        
        if (!validator.validateFileFormatVersion()) {
        		return null;
        }

        return validateHeaders(file.getVersionNumber(), file.getHeaders(), file.getHeaderLineNumber(), job, errors);
    }

    /**
     * Returns the number of data rows read. It returns 0 when the file cannot be opened or its
     * structure is invalid, and -1 when any supervisor check fails. Row-level errors alone do not
     * change the count.
     */
    public int validateFormatForFile(ImportJobDAO dao, ImportJob job, List<ImportError> errors) throws IOException {
        boolean isValid = true;
        ImportFileReader file = openFile(job, errors);
        if (file == null) {
            return 0;
        }

        List<ImportHeader> headers = validateFileStructure(file, errors, job);
        if (headers == null) {
            return 0;
        }

        // usernames, definedUsers and supervisorsUsed are handed to every row validator and grow
        // across all batches. usernamesBatch holds only the current batch's lowercased user IDs
        // for preloading.
        Set<String> usernames = new TreeSet<>();
        Set<String> usernamesBatch = new TreeSet<>();
        Set<String> definedUsers = new LinkedHashSet<>();
        Set<RowUserSupervisor> supervisorsUsed = new LinkedHashSet<>();
        int userLines = 0;
        List<RowTokens> entryList = new ArrayList<>();
        boolean isEOF = false;

        // A null entry means end of file. A column-count failure records an error at the current
        // line and leaves entry null, so that line is neither counted nor buffered and reading
        // continues.
        do {
            ImportEntryMap entry = null;
            try {
                entry = file.readNextEntry();
                if (entry == null) {
                    isEOF = true;
                }
            } catch (ImportFileReader.InvalidColumnCountException e) {
                String error = LOGGER.logString(LogMessages.IMPORT_JOB_TOO_MANY_VALUES_IN_ROW, new Object[]{e.getColsInRow(), e.getExpectedCols()});
                errors.add(getError(job, file.getCurrentLineNumber(), error, null, ErrorClassification.ERROR));
            }

            if (entry != null) {
                userLines++;
                entryList.add(new RowTokens(file.getCurrentLineNumber(), entry));

                // Only entries with more than one value and a non-empty user ID are added to the
                // preload set.
                if (entry.size() > 1 && !StringUtility.isEmptyString(entry.get(ImportHeader.HeaderType.USER_ID))) {
                    usernamesBatch.add(entry.get(ImportHeader.HeaderType.USER_ID).toLowerCase());
                }
            }

            // Flushes at 100 buffered rows or at end of file, so the last partial batch is
            // validated too. For example, 250 rows are validated as 100, 100, then 50 at EOF. With
            // an empty buffer at EOF, the validator falls back to the DAO-backed person lookup.
            if (entryList.size() >= NUM_PERSONS_BATCH_LOAD || isEOF) {
                Organization organization = job.getCreator().getOrganization();
                // A new validator is built per batch so its person lookup holds only this batch's
                // preloaded persons.
                ImportRowValidator validator = initializeRowValidator(
                        file.getVersionNumber(), headers, usernamesBatch, organization, job, errors);

                for (RowTokens rowTokens : entryList) {
                    // Once the cap is reached, the remaining rows are not validated but have
                    // already been counted in userLines.
                    boolean exceededErrorCount = errors.size() >= MAX_ERROR_COUNT && job.getState() == JobState.VALIDATING;
                    if (!exceededErrorCount) {
                        validator.validateRow(rowTokens.getTokens(), rowTokens.getRowNumber(), usernames, definedUsers, supervisorsUsed);
                    }
                }

                entryList.clear();
                usernamesBatch.clear();

                // Called after every batch, once that batch's rows have been validated.
                dao.clearSession();
            }

        } while (!isEOF);

        // now determine a list of super visors who are not in the db.
        if (supervisorsUsed.size() > 0) {
            Organization organization = job.getCreator().getOrganization();
            // One query covers all distinct supervisor names. Each record is then checked against
            // this result instead of querying per row.
            Set<String> usedButNotFoundInDB = findSupervisorsNotInOrganization(organization, supervisorsUsed);

            for (RowUserSupervisor record : supervisorsUsed) {

                boolean exceededErrorCount = errors.size() >= MAX_ERROR_COUNT && job.getState() == JobState.VALIDATING;
                if (!exceededErrorCount) {
                    // The &= keeps isValid false after any failing record. Records skipped by the
                    // error cap cannot change it.
                    isValid &= validateSupervisorRow(job, record, errors, definedUsers, usernames, usedButNotFoundInDB).isValid();
                }

            }
        }

        if (!isValid) {
            userLines = -1; // an invalid supervisor reference fails the whole file
        }

        return userLines;
    }

    /**
     * Validates a single row, setting up a row validator for the job's organization.
     */
    public void validateRow(ImportFileReader.VersionNumber versionNumber, List<ImportHeader> headers,
                            ImportEntryMap entry, long rowNumber, Set<String> usernamesSeen,
                            Set<String> definedUsers, Set<RowUserSupervisor> supervisors,
                            ImportJob job, List<ImportError> errors) {

        // A null batch selects the person lookup that queries personDAO directly instead of a
        // preloaded map.
        ImportRowValidator validator = initializeRowValidator(versionNumber, headers, null, job.getCreator().getOrganization(), job, errors);
        validator.validateRow(entry, rowNumber, usernamesSeen, definedUsers, supervisors);
    }

    /**
     * Each listed supervisor is sorted into one bucket: it matches the row's own user (SELF), it
     * was seen as a username but not defined (DELETE), or it is neither and was not found in the
     * database (MISSING). Otherwise it is accepted. Example: user u1 with supervisors "U1|s9",
     * where s9 is unknown everywhere, gives SELF u1 and MISSING s9, so the row is invalid.
     */
    public SupValidationResult validateSupervisorRow(
            ImportJob job, RowUserSupervisor record,
            List<ImportError> errors, Set<String> definedUsers,
            Set<String> usernames, Set<String> usedButNotFoundInDB) {

        Map<String, List<String>> invalidSupervisors = new LinkedHashMap<>();
        invalidSupervisors.put(SUPERVISOR_MISSING, new ArrayList<String>());
        invalidSupervisors.put(SUPERVISOR_DELETE, new ArrayList<String>());
        invalidSupervisors.put(SUPERVISOR_SELF, new ArrayList<String>());

        boolean isNewUser = record.isNewUser();

        // When no non-empty supervisor entry remains, an error naming the job creator is recorded,
        // but the result still counts as valid.
        if (record.getSupervisorSet().size() == 0) {
            Person creator = job.getCreator();
            String error = LOGGER.logString(LogMessages.IMPORT_JOB_DEFAULTING_SUPERVISOR, new Object[]{creator.getFirstName(), creator.getLastName()});
            errors.add(getError(job, record.getRowNumber(), error,
                    ImportHeader.HeaderType.SUPERVISOR.getExternalForm(), ErrorClassification.ERROR));
            return new SupValidationResult(isNewUser, true);
        }

        // Entries are trimmed and lowercased with the English locale so every comparison ignores
        // case. The row's user is lowercased the same way.
        for (String rawSup : record.getSupervisors().split(LIST_DELIMITER)) {
            String sup = rawSup.trim().toLowerCase(Locale.ENGLISH);
            if (sup.equals(record.user.toLowerCase(Locale.ENGLISH))) {
                invalidSupervisors.get(SUPERVISOR_SELF).add(sup);
            } else if (! definedUsers.contains(sup)) {
                // Built only on first need, so rows whose supervisors are all defined users never
                // pay for the copy.
                if (usernamesLower == null) {
                    usernamesLower = new TreeSet<>();
                    for (String e : usernames) {
                        usernamesLower.add(e.toLowerCase(Locale.ENGLISH));
                    }
                }

                // The name appears as a username in the file but not among defined users, so it is
                // reported in the deleted bucket.
                if (usernamesLower.contains(sup)) {
                    invalidSupervisors.get(SUPERVISOR_DELETE).add(sup);
                } else {
                    // A name found nowhere in the file is flagged only if the database lookup also
                    // failed to find it.
                    if (usedButNotFoundInDB.contains(sup)) {
                        invalidSupervisors.get(SUPERVISOR_MISSING).add(sup);
                    }
                }
            }
        }

        // Any non-empty bucket produces one combined error for the row instead of one error per
        // supervisor.
        if (invalidSupervisors.get(SUPERVISOR_MISSING).size() > 0 ||
                invalidSupervisors.get(SUPERVISOR_DELETE).size() > 0 ||
                invalidSupervisors.get(SUPERVISOR_SELF).size() > 0) {
            String error = buildMissingSupervisorError(record.user, invalidSupervisors);
            errors.add(getError(job, record.row, error, ImportHeader.HeaderType.SUPERVISOR.getExternalForm(), ErrorClassification.ERROR));
            return new SupValidationResult(isNewUser, false);
        } else {
            return new SupValidationResult(isNewUser, true);
        }
    }

    /**
     * Sets up the row validator, preloading persons and web logins when a batch of usernames is given.
     *
     */
    private ImportRowValidator initializeRowValidator(ImportFileReader.VersionNumber versionNumber, List<ImportHeader> headers,
                                                     Set<String> usernamesBatch, Organization organization,
                                                     ImportJob job, List<ImportError> errors) {

        // With a batch, persons and existing web logins are fetched up front so per-row lookups
        // hit memory, not the database.
        ImportPersonDAO impPersonDAO;
        if (usernamesBatch != null && usernamesBatch.size() > 0) {
            Map<String, Person> personsMap = preloadPersons(usernamesBatch, organization);
            Set<String> existingWeblogins = preloadWebLogins(usernamesBatch, organization.getId());
            impPersonDAO = new ImportPersonDAOImpl(personsMap, existingWeblogins);
        } else {
            impPersonDAO = new ImportPersonDAOImpl(personDAO, organization);
        }

        // These sets come from the instance caches, so only the first validator built triggers
        // their queries.
        Set<String> existingSites = getSites(organization);
        Set<String> existingTimezones = getTimezones(organization);
        Set<String> existingLanguages = getLanguages(organization);
        ImportErrorCollection errorCollection = new ImportErrorCollection(job, errors, LOGGER);
        // Each validator gets its own error collection and device validator, but all of them write
        // into the same errors list.
        ImportRowValidator validator = new ImportRowValidator(versionNumber, headers, errorCollection, impPersonDAO, impRoleDAO,
                new ImportDeviceValidator(countryByPhoneCode, phoneExtensionsEnabled, errorCollection,
                        supportedDeviceTypes, supportedTextPagerProviders),
                existingSites, existingTimezones, existingLanguages, job.getCreator(), LIST_DELIMITER);

        return validator;
    }

    private Map<String, Person> preloadPersons(Set<String> usernamesBatch, Organization organization) {
        // Keys are lowercased target names so they match the lowercased user IDs collected in
        // usernamesBatch.
        Set<Person> persons = usernamesBatch.size() > 0 ? personDAO.getPersonsWithRolesAndDevicesInList(organization, usernamesBatch) : new HashSet<Person>();
        Map<String, Person> personsMap = new HashMap<>();
        for (Person person : persons) {
            personsMap.put(person.getTargetName().toLowerCase(), person);
        }
        return personsMap;
    }

    private Set<String> preloadWebLogins(Set<String> usernamesBatch, Long orgId) {
        // Returns the subset of batch names that personDAO reports as having a web login in the
        // organization.
        return personDAO.checkIfWebLoginsExistForOrg(usernamesBatch, orgId);
    }

    /**
     * The organization is consulted only on the first call, which fills the cache by language
     * name.
     */
    private Set<String> getLanguages(Organization org) {
        if (languagesCache == null) {
            languagesCache = new TreeSet<>();
            List<OrgLanguage> languages = organizationDAO.getLanguagesInOrg(org);
            for (OrgLanguage language : languages) {
                languagesCache.add(language.getName());
            }
        }
        return languagesCache;
    }

    private Set<String> getSites(Organization org) {
        if (sitesCache == null) {
            sitesCache = new TreeSet<>();
            List<Site> sites = organizationDAO.getSitesInOrg(org);
            for (Site site : sites) {
                sitesCache.add(site.getName());
            }
        }
        return sitesCache;
    }

    private Set<String> getTimezones(Organization org) {
        if (timezonesCache == null) {
            timezonesCache = new TreeSet<>();
            List<OrgTimeZone> timezones = organizationDAO.getTimeZonesInOrg(org);
            for (OrgTimeZone timezone : timezones) {
                timezonesCache.add(timezone.getName());
            }
        }
        return timezonesCache;
    }

    /**
     * Joins up to three sentences, separated by spaces, in the order missing, deleted, self. It
     * picks the singular or plural message by list size. Text longer than 200 characters is cut to
     * 196 plus "...": a 250-character message becomes 199 characters.
     */
    String buildMissingSupervisorError(String user, Map<String, List<String>> invalidSupervisors) {
        StringBuilder missingSups = new StringBuilder();
        StringBuilder deleteSups = new StringBuilder();
        StringBuilder selfSups = new StringBuilder();

        List<String> missing = invalidSupervisors.get(SUPERVISOR_MISSING);
        buildCommaDelimitedList(missing, missingSups);

        List<String> delete = invalidSupervisors.get(SUPERVISOR_DELETE);
        buildCommaDelimitedList(delete, deleteSups);

        List<String> self = invalidSupervisors.get(SUPERVISOR_SELF);
        buildCommaDelimitedList(self, selfSups);

        StringBuilder error = new StringBuilder();
        // Stays empty until the first sentence is appended, so the message never starts with a
        // space.
        String delimiter = "";

        if (missing.size() == 1) {
            error.append(LOGGER.logString(LogMessages.IMPORT_JOB_MISSING_SUPERVISOR, new Object[]{missingSups.toString()}));
            delimiter = " ";
        } else if (missing.size() > 1) {
            error.append(delimiter).append(LOGGER.logString(LogMessages.IMPORT_JOB_MISSING_SUPERVISORS, new Object[]{missingSups.toString()}));
            delimiter = " ";
        }

        if (delete.size() == 1) {
            error.append(delimiter).append(LOGGER.logString(LogMessages.IMPORT_JOB_DELETED_SUPERVISOR, new Object[]{deleteSups.toString()}));
            delimiter = " ";
        } else if (delete.size() > 1) {
            error.append(delimiter).append(LOGGER.logString(LogMessages.IMPORT_JOB_DELETED_SUPERVISORS, new Object[]{deleteSups.toString()}));
            delimiter = " ";
        }

        if (self.size() > 0) {
            error.append(delimiter).append(LOGGER.logString(LogMessages.IMPORT_JOB_SELF_SUPERVISE, new Object[]{selfSups.toString()}));
        }

        if (error.length() > 200) {
            return error.toString().substring(0, 196) + "...";
        }

        return error.toString();
    }

    /**
     * Appends non-blank names to sb separated by ", " and returns sb's full contents, including
     * anything it already held.
     */
    String buildCommaDelimitedList(Collection<String> values, StringBuilder sb) {
        int counter = 0;

        for (String name : values) {
            if (name.trim().length() > 0) {
                counter++;
                sb.append(name);
                if (counter < values.size()) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Distinct supervisor names are trimmed and lowercased, and every name the database finds is
     * removed, leaving the unknown ones. Example: {s1, s2} with S1 found returns {s2}. With no
     * names it returns an empty set without querying.
     */
    public Set<String> findSupervisorsNotInOrganization(Organization organization, Set<RowUserSupervisor> supervisorsUsed) {

        Set<String> uniqueTargetNames = RowUserSupervisor.getUniqueSupervisors(supervisorsUsed);

        if (uniqueTargetNames.size() < 1) {
            return new LinkedHashSet<>();
        }

        Collection<String> foundNames = personDAO.getPersonTargetNamesInList(organization, uniqueTargetNames);
         for (Iterator<String> it = foundNames.iterator(); it.hasNext(); ) {
            String aFound = it.next();
            uniqueTargetNames.remove(aFound.toLowerCase(Locale.ENGLISH));
        }

        return uniqueTargetNames;
    }

    /**
     * Device and custom-field lookups are scoped to the job creator's organization.
     */
    List<ImportHeader> validateHeaders(ImportFileReader.VersionNumber versionNumber, List<String> headers, long row, ImportJob job, List<ImportError> errors) {
        ImportHeaderValidator headerValidator = new ImportHeaderValidator(headers, row, versionNumber,
                new ImportErrorCollection(job, errors, LOGGER),
                new ImportDeviceDAOImpl(job.getCreator().getOrganization(), organizationDAO),
                new ImportCustomFieldDAOImpl(job.getCreator().getOrganization(), customDAO));
        return headerValidator.validate();
    }

    /**
     * The job's current state is copied into the error, recording the phase in which it arose.
     */
    private ImportError getError(ImportJob job, long row, String error, String field, ErrorClassification classification) {
        ImportError importError = new ImportError();
        importError.setRow(row);
        importError.setError(error);
        importError.setFieldName(field);
        importError.setParent(job);
        importError.setState(job.getState());
        importError.setClassification(classification);
        return importError;
    }

    public int getMaxErrorCount(ImportJob job) {
        if (job.getState().equals(JobState.VALIDATING)) {
            return MAX_ERROR_COUNT;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Records one row's user, its raw pipe-separated supervisor string, and whether the user is
     * new.
     */
    public static class RowUserSupervisor implements Comparable<RowUserSupervisor> {
        private long row = -1;
        private String user = "";
        private String supervisors = "";
        private boolean isNewUser = true;

        /**
         * Names come from the lowercased set and are trimmed here, which is the form
         * validateSupervisorRow compares against.
         */
        public static Set<String> getUniqueSupervisors(Set<RowUserSupervisor> supervisorsUsed) {
            Set<String> uniqueTargetNames = new HashSet<>();
            for (RowUserSupervisor record : supervisorsUsed) {
                for (String targetName : record.getSupervisorSet(true)) {
                    uniqueTargetNames.add(targetName.trim());
                }
            }
            return uniqueTargetNames;
        }

        public long getRowNumber() {
            return row;
        }

        public String getUser() {
            return user;
        }

        public String getSupervisors() {
            return supervisors;
        }

        public Set<String> getSupervisorSet() {
            return getSupervisorSet(false);
        }

        /**
         * Lowercasing happens before the split and entries are not trimmed. The LinkedHashSet
         * drops duplicates and keeps first-seen order, and empty entries are skipped.
         */
        public Set<String> getSupervisorSet(boolean isToLower) {
            Set<String> sups = new LinkedHashSet<>();
            String[] rawSupArray = null;
            if (isToLower) {
                rawSupArray = supervisors.toLowerCase(Locale.ENGLISH).split(LIST_DELIMITER);
            } else {
                rawSupArray = supervisors.split(LIST_DELIMITER);
            }

            for (String sup : rawSupArray) {
                if (! StringUtility.isEmptyString(sup)) {
                    sups.add(sup);
                }
            }
            return sups;
        }

        public RowUserSupervisor(boolean isNewUser, long row, String user, String supervisors) {
            this.isNewUser = isNewUser;
            this.row = row;
            this.user = user;
            // A null supervisor string is stored as "", so later splits and comparisons need no
            // null check.
            this.supervisors = supervisors == null ? "" : supervisors;
        }

        public boolean isNewUser() {
            return isNewUser;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (isNewUser()) {
                sb.append("(NEW)");
            }
            sb.append(row).append(", ").append(user).append(", ").append(getSupervisorSet());
            return sb.toString();
        }

        @Override
        public int compareTo(RowUserSupervisor other) {

            // compare row
            if (Long.compare(row, other.row) != 0) {
                return Long.compare(row, other.row);
            }

            // compare user
            if (user == null && other.user != null) {
                return -1;
            } else if (user != null && user.compareTo(other.user) != 0) {
                return user.compareTo(other.user);
            }

            // compare supervisors
            if (supervisors == null && other.supervisors != null) {
                return -1;
            } else if (supervisors != null && supervisors.compareTo(other.supervisors) != 0) {
                return supervisors.compareTo(other.supervisors);
            }

            // compare isNewUser
            return Boolean.compare(isNewUser, other.isNewUser);
        }
    }

    /**
     * isNew() returns a boxed Boolean, while isValid() returns a primitive.
     */
    public static class SupValidationResult {

        private boolean isNew = true;
        private boolean isValid = false;

        public SupValidationResult(boolean isNew, boolean isValid) {
            this.isNew = isNew;
            this.isValid = isValid;
        }

        public Boolean isNew() {
            return isNew;
        }

        public boolean isValid() {
            return isValid;
        }
    }

    /**
     * Keeps the line number captured at read time, because rows are validated later, when the
     * reader has moved on.
     */
    private static class RowTokens {
        private long rowNumber;
        private ImportEntryMap tokens;

        public RowTokens(long rowNumber, ImportEntryMap tokens) {
            this.rowNumber = rowNumber;
            this.tokens = tokens;
        }

        public long getRowNumber() {
            return rowNumber;
        }

        public ImportEntryMap getTokens() {
            return tokens;
        }
    }
}
