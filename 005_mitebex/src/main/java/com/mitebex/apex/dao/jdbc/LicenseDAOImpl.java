package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.LicenseDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseIdentificationChecksum;
import com.mitebex.apex.licensing.LicenseIdentificationChecksumImpl;
import com.mitebex.apex.licensing.LicenseStatus;
import com.mitebex.apex.licensing.encryption.LicenseComponentDecoder;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.foundation.licensing.MessageCipher;
import com.mitebex.foundation.licensing.encryption.LicenseSecurity;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

/**
 * @see com.mitebex.apex.dao.LicenseDAO
 */
public class LicenseDAOImpl extends SpringJDBCDAOImpl implements LicenseDAO {

    /**
     * Logging utility.
     */
    private static final LogProxy logProxy = new LogProxy(LicenseDAOImpl.class);

    // Message cipher to encrypt/decrypt strings.
    private MessageCipher messageCipher;
    // Identification string & checksum string.
    private String identificationString;
    /**
     * Filled lazily from the constants below on first use and never recomputed afterwards.
     */
    private String checksumString;

    /** Registry of the logged-in user. */
    private LoggedInUserRegistry loggedInUserRegistry;

    /**
     * Constants associated with checksum & identification queries.
     */
    private static final String STR_IDENTIFICATION = "WUJLeWt6clppdTIwYnh2aGhrMTd4Zz09";
    /**
     * The decoded forms of these constants are used as STATUS values that mark the identification
     * and checksum rows kept in the license table.
     */
    private static final String STR_CHECKSUM = "TGdnZnJSNVVQR2pDL2hSMnZFWVFPMEFzdVVmcHJ5RzJiUXFoNGJZcmpHcz0=";
    /**
     * Each of these two queries binds a single status, so it sees only one kind of marker row:
     * checksum rows for the count, identification rows for the select.
     */
    private static final String QUERY_LICENSE_CHECKSUM =
        "select COUNT(*) from ENCODED_LICENSES where STATUS = ?";
    private static final String QUERY_LICENSE_IDENTIFICATION =
        "select ENCODED_LICENSE_ID, ENCODED_LICENSE_CODE, INSTALL from ENCODED_LICENSES where STATUS = ?";

    /**
     * License SQLs.
     */
    private static final String COUNT_QUERY_ALL_LICENSES =
        "select COUNT(*) from ENCODED_LICENSES where STATUS <> ? AND       STATUS <> ? ";
    /**
     * The two placeholders take the identification and checksum status, in that order, so marker
     * rows never come back as licenses.
     */
    private static final String QUERY_ALL_LICENSES =
        "select ENCODED_LICENSE_ID, ENCODED_LICENSE_CODE, STATUS, INSTALL from ENCODED_LICENSES where STATUS <> ? AND       STATUS <> ? ORDER BY ENCODED_LICENSE_ID";
    private static final String QUERY_EXISTING_LICENSE_CODE =
        "select ENCODED_LICENSE_ID, ENCODED_LICENSE_CODE, STATUS, INSTALL from ENCODED_LICENSES where ENCODED_LICENSE_CODE = ? ORDER BY ENCODED_LICENSE_ID";
    /**
     * Insert a {@link License} into the database.
     * This will insert only the encoded {@link License} string. All decoding will be done upon returned value.
     */
    private static final String INSERT_LICENSE =
        "insert into ENCODED_LICENSES (ENCODED_LICENSE_ID, ENCODED_LICENSE_CODE, STATUS, INSTALL, WEB_UPDATED) VALUES (?, ?, ?, ?, ?)";
    /**
     * Soft delete: the row stays with status INACTIVE, and QUERY_EXISTING_LICENSE_CODE has no
     * status filter, so a deactivated code still counts as existing.
     */
    private static final String DELETE_LICENSE =
        "UPDATE ENCODED_LICENSES set STATUS = 'INACTIVE', WEB_UPDATED = ? where ENCODED_LICENSE_ID = ?";

    /**
     * {@link LicenseIdentificationChecksum} SQLs.
     */
    private static final String UPDATE_IDENTIFICATION =
        "UPDATE ENCODED_LICENSES set ENCODED_LICENSE_CODE = ?, INSTALL = ?, WEB_UPDATED = ? where ENCODED_LICENSE_ID = ?";
    /**
     * Removes both kinds of marker row; the binding supplies identification first, then checksum.
     */
    private static final String CLEAR_IDENTIFICATION_CHECKSUM =
        "DELETE FROM ENCODED_LICENSES where STATUS = ? OR STATUS = ?";

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#getAllLicensesCount()
     */
    public int getAllLicensesCount() {

        // Marker rows are excluded, so this counts license rows of any other status.
        return getJdbcTemplate().queryForInt(COUNT_QUERY_ALL_LICENSES, getIdentificationChecksumBinding(true, true));

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#getAllLicenses()
     */
    @SuppressWarnings( "unchecked" )
    public Collection<License> getAllLicenses() {

        // Ordered by ENCODED_LICENSE_ID, which newPrimaryKey takes from the clock, so older
        // inserts come first.
        return (Collection<License>) getJdbcTemplate().query(QUERY_ALL_LICENSES,
            getIdentificationChecksumBinding(true, true), new RowMapperResultSetExtractor(new LicenseRowMapper()));

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#getLicenseIdentificationChecksum()
     */
    @SuppressWarnings("unchecked")
    public Collection<LicenseIdentificationChecksum> getLicenseIdentificationChecksum() {

        return (Collection<LicenseIdentificationChecksum>) getJdbcTemplate().query(QUERY_LICENSE_IDENTIFICATION,
            getIdentificationChecksumBinding(true, false), new RowMapperResultSetExtractor(
                    new IdentificationChecksumRowMapper()));

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#getAllExpiredLicenses()
     */
    public Collection<License> getAllExpiredLicenses() {

        // A HashSet drops the ID order of getAllLicenses, and licenses equal under License.equals
        // are kept once.
        Collection<License> expiredLicenses = new HashSet<License>();

        for (License license : getAllLicenses()) {
            if (license.isExpired()) {
                expiredLicenses.add(license);
            }
        }

        return expiredLicenses;

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#getAllActiveLicenses()
     */
    public Collection<License> getAllActiveLicenses() {

        Collection<License> activeLicenses = new HashSet<License>();

        for (License license : getAllLicenses()) {
            // Both conditions are needed: an ACTIVE row can still be past its expiry.
            if (license.isActive() && license.isExpired() == false) {
                activeLicenses.add(license);
            }
        }

        return activeLicenses;

    }

    /**
     * Get all In active licenses.
     * @return all In active licenses
     */
    public Collection<License> getAllInActiveLicenses() {

        Collection<License> activeLicenses = new HashSet<License>();

        for (License license : getAllLicenses()) {
            // Every license whose status is not active, whether expired or not.
            if (license.isActive() == false) {
                activeLicenses.add(license);
            }
        }

        return activeLicenses;

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#updateLicense(com.mitebex.apex.licensing.License, java.lang.String, java.lang.String)
     */
    public void updateLicense(License license, String encodedLicense, String encodedInstallDate) {

        // The old row is deactivated before the new one is checked. If saveNewLicense throws or
        // skips the insert, the old license stays inactive unless an enclosing transaction rolls
        // back. Passing the old license's own code is always skipped, because the deactivated row
        // still matches.
        deleteLicense(license);

        saveNewLicense(encodedLicense, encodedInstallDate);

    }

    /**
     * {@link com.mitebex.apex.dao.LicenseDAO#updateIdentificationChecksum(LicenseIdentificationChecksum, String)}
     */
    public void updateIdentificationChecksum(LicenseIdentificationChecksum identChecksum, String encodedInstallDate) {

        if (StringUtility.isEmptyString(encodedInstallDate)) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(com.mitebex.apex.dao.LogMessages.INVALID_EMPTY_INSTALL_DATE));
        }

        // The decoded value is unused; the call only lets a value the decoder rejects stop before
        // anything is written.
        LicenseComponentDecoder decoder = new LicenseComponentDecoder();
        decoder.decodeInstallDate(encodedInstallDate);

        // Order matches UPDATE_IDENTIFICATION: code, install date, WEB_UPDATED (logged-in user
        // id), row id.
        Object[] bindValues = new Object[] { identChecksum.getEncodedMessage(), encodedInstallDate,
                getLoggedInUserRegistry().getLoggedInUserId(), identChecksum.getId() };
        int newLicenses = getJdbcTemplate().update(UPDATE_IDENTIFICATION, bindValues);

        // Zero means no row has this id.
        if (1 != newLicenses) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                com.mitebex.apex.dao.LogMessages.INVALID_LICEN_UPDATE));
        }

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#deleteLicense(com.mitebex.apex.licensing.License)
     */
    public void deleteLicense(License license) {

        // Only null is rejected; an id with no row updates nothing and raises no error.
        if (license == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(com.mitebex.apex.dao.LogMessages.INVALID_LICEN_DEL));
        }

        getJdbcTemplate().update(DELETE_LICENSE,
            new Object[] { getLoggedInUserRegistry().getLoggedInUserId(), Long.valueOf(license.getId()) });

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#saveNewLicense(java.lang.String, java.lang.String)
     */
    public void saveNewLicense(String encodedLicense, String encodedInstallDate) {

        if (StringUtility.isEmptyString(encodedLicense)) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(com.mitebex.apex.dao.LogMessages.INVALID_LICEN_EMPTY));
        } else if (StringUtility.isEmptyString(encodedInstallDate)) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(com.mitebex.apex.dao.LogMessages.INVALID_INSTALL_DATE));
        }

        // Check if the license or install date is valid.
        LicenseComponentDecoder decoder = new LicenseComponentDecoder();
        // Both values are decoded before any database access, so input the decoder rejects never
        // reaches the existence check or the insert.
        decoder.decode(encodedLicense);
        decoder.decodeInstallDate(encodedInstallDate);

        // If the license already exists in the database, log a warning and skip the insert.
        if (licenseExists(encodedLicense)) {
            getLogProxy().logWarn(com.mitebex.apex.dao.LogMessages.LICEN_EXIST_ALREADY);
            return;
        }

        // New rows are always ACTIVE; WEB_UPDATED receives the logged-in user id.
        Object[] bindValues = new Object[] { newPrimaryKey(), encodedLicense,
                LicenseStatus.ACTIVE.getName(), encodedInstallDate, getLoggedInUserRegistry().getLoggedInUserId() };
        int newLicenses = getJdbcTemplate().update(INSERT_LICENSE, bindValues);

        if (1 != newLicenses) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                com.mitebex.apex.dao.LogMessages.INVALID_INSTALL_UPDATE));
        }

    }

    /**
     * Overridden here to add a one millisecond buffer whenever this method is being called,
     * so that consecutive calls do not return the same time-based id.
     * 
     * @see com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl#newPrimaryKey()
     */
    public long newPrimaryKey() {
        try {
            // The sleep keeps calls made one after another from reading the same millisecond. If
            // interrupted, the warning is logged, the key is returned anyway, and the interrupt
            // flag is not restored.
            Thread.sleep(1);
        } catch (Exception t) {
            getLogProxy().logWarn(com.mitebex.apex.dao.LogMessages.SLEEP_INTERRUPTED);
        }

        return super.newPrimaryKey();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#licenseExists(java.lang.String)
     */
    public boolean licenseExists(String encodedLicense) {

        Collection<License> allLicenses =
            (Collection<License>) getJdbcTemplate().query(QUERY_EXISTING_LICENSE_CODE, new Object[] { encodedLicense },
                new RowMapperResultSetExtractor(new LicenseRowMapper()));

        return !allLicenses.isEmpty();

    }

    /**
     * Spring class to map a row to {@link License}.
     */
    class LicenseRowMapper implements RowMapper {
        /**
         * Columns follow QUERY_ALL_LICENSES and QUERY_EXISTING_LICENSE_CODE: 1 id, 2 code, 3
         * status, 4 install date.
         */
        public Object mapRow(ResultSet rs, int column) throws SQLException {
            LicenseComponentDecoder decoder = new LicenseComponentDecoder();
            License license = decoder.decode(rs.getString(2));
            license.setId(rs.getLong(1));
            license.setStatus(LicenseStatus.valueOf(rs.getString(3)));
            String encodedInstallDate = rs.getString(4);

            // A null or empty install date leaves the install date unset instead of failing.
            if (StringUtility.isEmptyString(encodedInstallDate) == false) {
                license.setInstallDate(new Date(decoder.decodeInstallDate(encodedInstallDate)));
            }

            return license;
        }
    }

    /**
     * Spring class to map a row to {@link LicenseIdentificationChecksum}.
     */
    class IdentificationChecksumRowMapper implements RowMapper {
        /**
         * Columns follow QUERY_LICENSE_IDENTIFICATION: 1 id, 2 code, 3 install date; it has no
         * status column.
         */
        public Object mapRow(ResultSet rs, int column) throws SQLException {
            LicenseComponentDecoder decoder = new LicenseComponentDecoder();
            LicenseIdentificationChecksumImpl licenseIdentChecksum = new LicenseIdentificationChecksumImpl();

            licenseIdentChecksum.setId(rs.getLong(1));
            licenseIdentChecksum.setEncodedMessage(rs.getString(2));

            String encodedInstallDate = rs.getString(3);

            if (StringUtility.isEmptyString(encodedInstallDate) == false) {
                licenseIdentChecksum.setInstallDate(new Date(decoder.decodeInstallDate(encodedInstallDate)));
            }

            return licenseIdentChecksum;
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.LicenseDAO#getIdentificationChecksumFlag()
     */
    public boolean getIdentificationChecksumFlag() {

        // Acts only when exactly one checksum row exists. Zero or several leave the table
        // unchanged and return false. With one, it and all identification rows are removed and a
        // single identification row is inserted; for example, 1 checksum plus 2 identification
        // rows become 1 identification row.
        int count = getJdbcTemplate().queryForInt(QUERY_LICENSE_CHECKSUM, getIdentificationChecksumBinding(false, true));

        if (1 != count) {
            return false;
        }

        // Remove all identification & checksum strings.
        getJdbcTemplate().update(CLEAR_IDENTIFICATION_CHECKSUM,
            getIdentificationChecksumBinding(true, true));

        // Insert identification string.
        Object[] bindValues = new Object[] { newPrimaryKey(), "========================================",
                getIdentificationString(), new LicenseSecurity().encodeInstall((new Date()).getTime()),
                getLoggedInUserRegistry().getLoggedInUserId() };
        // Positions follow INSERT_LICENSE, so the identification string goes into STATUS and the
        // encoded current time into INSTALL.
        getJdbcTemplate().update(INSERT_LICENSE, bindValues);

        return true;

    }

    /**
     * Builds the bind values for the identification and/or checksum status.
     * @param identification whether to include the identification string
     * @param checksum whether to include the checksum string
     * @return the selected bind values, identification first
     */
    private Object[] getIdentificationChecksumBinding(boolean identification, boolean checksum) {

        // The order is fixed, identification then checksum, to match the placeholders in the SQL;
        // with both flags false the array is empty.
        List<String> bindValues = new ArrayList<String>();

        if (identification) {
            bindValues.add(getIdentificationString());
        }

        if (checksum) {
            bindValues.add(getChecksumString());
        }

        return bindValues.toArray(new Object[0]);

    }

    /**
     * Get identification string.
     * @return the decoded identification string
     */
    private String getIdentificationString() {
        // The fallback value is cached too, so a cipher set after the first call is never
        // consulted.
        if (identificationString == null) {
            identificationString = decodeIdentificationString();
        }

        return identificationString;
    }

    /**
     * Decode identificaton string using message cipher.
     * @return the decoded string, or the encoded constant if decoding fails
     */
    private String decodeIdentificationString() {
        try {
            // Any exception, a null cipher included, makes the raw constant the status value.
            return getMessageCipher().decode(STR_IDENTIFICATION);
        } catch (Exception t) {
            // Fall back to the encoded constant.
        }

        return STR_IDENTIFICATION;
    }

    /**
     * Get checksum string.
     * @return the decoded checksum string
     */
    private String getChecksumString() {

        // Cached like the identification string, fallback included.
        if (checksumString == null) {
            checksumString = decodeChecksumString();
        }

        return checksumString;
    }

    /**
     * Decode checksum string using message cipher.
     * @return the decoded string, or the encoded constant if decoding fails
     */
    private String decodeChecksumString() {
        try {
            return getMessageCipher().decode(STR_CHECKSUM);
        } catch (Exception t) {
            // Fall back to the encoded constant.
        }

        return STR_CHECKSUM;
    }

    /**
     * Getter for log proxy.
     * @return log proxy.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Getter for message cipher.
     * @return messageCipher
     */
    public MessageCipher getMessageCipher() {
        return messageCipher;
    }

    /**
     * Setter for message cipher.
     * @param messageCipher the cipher used to decode the status strings
     */
    public void setMessageCipher(MessageCipher messageCipher) {
        this.messageCipher = messageCipher;
    }

    /**
     * Supplies the WEB_UPDATED value for every write, so it must be set before any write is made.
     */
    public LoggedInUserRegistry getLoggedInUserRegistry() {
        return loggedInUserRegistry;
    }

    public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry) {
        this.loggedInUserRegistry = loggedInUserRegistry;
    }

}
