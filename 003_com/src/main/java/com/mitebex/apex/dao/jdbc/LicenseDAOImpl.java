package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.LicenseDAO;
import com.mitebex.apex.dao.LogMessages;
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

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

/**
 * DAO implementation for license management.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class LicenseDAOImpl extends SpringJDBCDAOImpl implements LicenseDAO {

    private static final LogProxy logProxy = new LogProxy(LicenseDAOImpl.class);

    private MessageCipher messageCipher;
    private String identificationString;
    private String checksumString;
    private LoggedInUserRegistry loggedInUserRegistry;

    // these are the encoded values of the special, known entities used to store (encoded) checksum and
    // identification string values.
    private static final String STR_IDENTIFICATION = "WUJLeWt6clppdTIwYnh2aGhrMTd4Zz09";
    private static final String STR_CHECKSUM =
            "TGdnZnJSNVVQR2pDL2hSMnZFWVFPMEFzdVVmcHJ5RzJiUXFoNGJZcmpHcz0=";

    /**
     * Counts rows whose STATUS equals the one bound value. getIdentificationChecksumFlag binds the
     * checksum string here.
     */
    private static final String QUERY_LICENSE_CHECKSUM = "select COUNT(*)"
            + " from ENCODED_LICENSES where STATUS = ?";

    /**
     * IdentificationChecksumRowMapper reads these columns by position: id, code, install.
     */
    private static final String QUERY_LICENSE_IDENTIFICATION = "select ENCODED_LICENSE_ID, "
            + "ENCODED_LICENSE_CODE, INSTALL from ENCODED_LICENSES where STATUS = ?";

    /**
     * The two placeholders take the identification and checksum strings, in that order, so the
     * special entries are left out of license counts.
     */
    private static final String COUNT_QUERY_ALL_LICENSES = "select COUNT(*)"
        + " from ENCODED_LICENSES where STATUS <> ? AND "
        + "      STATUS <> ? ";

    /**
     * LicenseRowMapper reads the column order id, code, status, install by position. Excluding the
     * special entries keeps their STATUS values away from LicenseStatus.valueOf.
     */
    private static final String QUERY_ALL_LICENSES = "select ENCODED_LICENSE_ID, "
            + "ENCODED_LICENSE_CODE, STATUS, INSTALL from ENCODED_LICENSES where STATUS <> ? AND "
            + "      STATUS <> ? ORDER BY STATUS, ENCODED_LICENSE_ID";

    private static final String QUERY_EXISTING_LICENSE_CODE = "select ENCODED_LICENSE_ID, "
        + "ENCODED_LICENSE_CODE, STATUS, INSTALL from ENCODED_LICENSES where ENCODED_LICENSE_CODE = ?"
        + " ORDER BY ENCODED_LICENSE_ID";

    /**
     * Five bind values in column order. WEB_UPDATED receives the logged-in user id.
     */
    private static final String INSERT_LICENSE = "insert into ENCODED_LICENSES "
            + "(ENCODED_LICENSE_ID, ENCODED_LICENSE_CODE, STATUS, INSTALL, WEB_UPDATED) "
            + "VALUES (?, ?, ?, ?, ?)";

    private static final String UPDATE_IDENTIFICATION = "UPDATE ENCODED_LICENSES set "
            + "ENCODED_LICENSE_CODE = ?, INSTALL = ?, WEB_UPDATED = ? where ENCODED_LICENSE_ID = ?";

    /**
     * Bound with the identification string and then the checksum string, so it removes both kinds
     * of special entry.
     */
    private static final String CLEAR_IDENTIFICATION_CHECKSUM =
            "DELETE FROM ENCODED_LICENSES where STATUS = ? OR STATUS = ?";

    private static final String UPDATE_LICENSE_STATUS = "UPDATE ENCODED_LICENSES set STATUS = ?, "
            + "WEB_UPDATED = ? where ENCODED_LICENSE_ID = ?";

    private static final String QUERY_INSTALL_DATE_BY_LICENSE = "SELECT INSTALL FROM ENCODED_LICENSES"
            + " WHERE ENCODED_LICENSE_CODE = ?";

    private static final String UPDATE_LICENSE_TO_ACTIVE = "UPDATE ENCODED_LICENSES SET STATUS=?, WEB_UPDATED=?"
            + " WHERE ENCODED_LICENSE_CODE = ?";


    public LicenseDAOImpl() {
        super();
    }

    @Override
    public int getAllLicensesCount() {

        // The binding order matches the two STATUS placeholders: identification first, checksum
        // second.
        return getJdbcTemplate()
            .queryForInt(
                COUNT_QUERY_ALL_LICENSES,
                getIdentificationChecksumBinding(true, true)
            );
    }

    /**
     * Returns every row except the identification and checksum entries, ordered by status and then
     * id.
     */
    public Collection<License> getAllLicenses() {
        return (Collection) getJdbcTemplate().query(QUERY_ALL_LICENSES,
                                       getIdentificationChecksumBinding(true, true),
                                       (ResultSetExtractor) new RowMapperResultSetExtractor(new LicenseRowMapper()));
    }

    /**
     * Gets the entries holding the encoded strings used for the checksum and
     * license identification.
     *
     * @return the collection of entries - empty if not present
     */
    public Collection<LicenseIdentificationChecksum> getLicenseIdentificationChecksum() {

        // Only the identification string is bound, matching the single STATUS placeholder.
        return (Collection)
                getJdbcTemplate().query(
                        QUERY_LICENSE_IDENTIFICATION,
                        getIdentificationChecksumBinding(true, false),
                        (ResultSetExtractor) new RowMapperResultSetExtractor(
                                new IdentificationChecksumRowMapper()
                        )
                );
    }


    /**
     * @return the Collection of all expired licenses - none if no licenses are expired
     */
    public Collection<License> getAllExpiredLicenses() {
        // A HashSet is used, so row order is not kept and licenses equal under License.equals
        // collapse to one.
        Collection<License> expiredLicenses = new HashSet<License>();
        for (License license : getAllLicenses()) {
            if (license.isExpired()) {
                expiredLicenses.add(license);
            }
        }
        return expiredLicenses;
    }

    /**
     * @return the Collection of all active, unexpired and enabled licenses - none if there are no such licenses
     */
    public Collection<License> getAllActiveLicenses() {
        Collection<License> activeLicenses = new HashSet<License>();
        for (License license : getAllLicenses()) {
            // A license counts only if all three checks pass. An active license that is expired or
            // disabled is excluded.
            if (license.isActive() && !license.isExpired() && !license.isDisabled()) {
                activeLicenses.add(license);
            }
        }
        return activeLicenses;
    }

    /**
     * Gets the InActive Licenses
     *
     * @return the Collection of all inactive licenses - none if there are no inactive licenses
     */
    public Collection<License> getAllInActiveLicenses() {
        Collection<License> activeLicenses = new HashSet<License>();
        for (License license : getAllLicenses()) {
            // Every license whose isActive is false is included, whatever isExpired returns.
            if (!license.isActive()) {
                activeLicenses.add(license);
            }
        }
        return activeLicenses;
    }


    /**
     * Update the given identification checksum
     *
     * @param identChecksum the given identification checksum - not null, must be the existing identification checksum object
     *                      already read from the database
     * @see LicenseIdentificationChecksum
     * @param encodedInstallDate the encoded value of the install date - never empty
     * @throws TelviRoCouldNotSaveOrUpdateException if the install date is empty or the entry could not be updated
     */
    public void updateIdentificationChecksum(LicenseIdentificationChecksum identChecksum, String encodedInstallDate) {

        if (StringUtility.isEmptyString(encodedInstallDate))
            throw new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_EMPTY_INSTALL_DATE));

        // let this create an exception if invalid - is not decoded
        new LicenseComponentDecoder().decodeInstallDate(encodedInstallDate);

        // The bind order follows UPDATE_IDENTIFICATION: code, install date, WEB_UPDATED (the
        // logged-in user id), then the row id from identChecksum.
        Object[] bindValues = new Object[]{
                identChecksum.getEncodedMessage(),
                encodedInstallDate,
                getLoggedInUserRegistry().getLoggedInUserId(),
                identChecksum.getId()};

        int newLicenses = getJdbcTemplate().update(UPDATE_IDENTIFICATION, bindValues);
        // Exactly one row must change. Zero rows (an id no longer stored) or several rows raise
        // the exception.
        if (newLicenses != 1) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_LICEN_UPDATE));
        }
    }


    /**
     * Will delete the given license by updating the status to inactive.
     *
     * @param license the non null license to delete.
     * @throws TelviRoCouldNotSaveOrUpdateException if the license is null.
     */
    public void deleteLicense(License license) {
        if (null == license) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_LICEN_DEL));
        }

        // The status is written as the literal INACTIVE. An unknown id updates no row and the
        // method returns normally.
        getJdbcTemplate().update(UPDATE_LICENSE_STATUS,
                                 new Object[]{"INACTIVE",
                                              getLoggedInUserRegistry().getLoggedInUserId(),
                                              license.getId()});
    }

    /**
     * Will save the given license to the database.
     *
     * @param encodedLicense the encoded license to persist. Not null nor empty.
     * @param encodedInstallDate the encoded install date. Not null, nor empty
     * @throws TelviRoCouldNotSaveOrUpdateException if the given license is null or empty or if the license could
     *                                                 not be saved.
     */
    public void saveNewLicense(String encodedLicense, String encodedInstallDate) {

        if (StringUtility.isEmptyString(encodedLicense))
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_LICEN_EMPTY));

        if (StringUtility.isEmptyString(encodedInstallDate))
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_INSTALL_DATE));

        // parse for validity
        new LicenseComponentDecoder().decode(encodedLicense);
        // Both decodes run before the insert, so an undecodable value throws and nothing is
        // written.
        new LicenseComponentDecoder().decodeInstallDate(encodedInstallDate);

        // The key comes from newPrimaryKey, which first pauses for 1 ms.
        Object[] bindValues = new Object[]{
                newPrimaryKey(),
                encodedLicense,
                LicenseStatus.ACTIVE.getName(),
                encodedInstallDate,
                getLoggedInUserRegistry().getLoggedInUserId()};

        int newLicenses = getJdbcTemplate().update(INSERT_LICENSE, bindValues);
        // Anything other than exactly one inserted row is reported as a failure.
        if (newLicenses != 1) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_INSTALL_UPDATE));
        }
    }

    /**
     * Generates a new primary key after a short sleep, so that keys requested in quick
     * succession do not collide.
     */
    public long newPrimaryKey() {
        // The 1 ms pause is the only difference from the inherited key generation.
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {
            // An interruption is only logged. A key is still generated and returned.
            getLogProxy().logWarn(LogMessages.SLEEP_INTERRUPTED);
        }
        long id = super.newPrimaryKey();
        return id;
    }

    /**
     * Look up the license by its encoded value
     *
     * @param encodedLicense the non-null encoded value of the license
     * @return true if an encoded license matches, false otherwise
     */
    public boolean licenseExists(String encodedLicense) {
        // Matches on the exact encoded text. Each matching row is decoded by LicenseRowMapper
        // before the emptiness check.
        List<License> encodedLicenses = (List<License>) getJdbcTemplate().query(
                QUERY_EXISTING_LICENSE_CODE,
                new Object[]{encodedLicense},
                (ResultSetExtractor) new RowMapperResultSetExtractor(new LicenseRowMapper())
        );
        return !encodedLicenses.isEmpty();
    }

    /**
     * Maps columns by position: 1 id, 2 encoded code, 3 status, 4 encoded install date. Queries
     * feeding it must select in that order.
     */
    class LicenseRowMapper implements RowMapper {
        /**
         * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
         */
        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            LicenseComponentDecoder decoder = new LicenseComponentDecoder();
            License license = decoder.decode(rs.getString(2));
            license.setId(rs.getLong(1));
            // valueOf throws IllegalArgumentException for STATUS text that names no LicenseStatus
            // constant.
            license.setStatus(LicenseStatus.valueOf(rs.getString(3)));

            String encodedInstallDate = rs.getString(4);
            // An empty install date leaves the license's install date unset.
            if (!StringUtility.isEmptyString(encodedInstallDate))
                license.setInstallDate(new Date(decoder.decodeInstallDate(encodedInstallDate)));

            return license;
        }

    }

    /**
     * Maps id, encoded message and install date by position, as selected by
     * QUERY_LICENSE_IDENTIFICATION.
     */
    class IdentificationChecksumRowMapper implements RowMapper {
        /**
         * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
         */
        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

            LicenseComponentDecoder decoder = new LicenseComponentDecoder();
            LicenseIdentificationChecksumImpl checksum = new LicenseIdentificationChecksumImpl();
            checksum.setId(rs.getLong(1));
            checksum.setEncodedMessage(rs.getString(2));

            String encodedInstallDate = rs.getString(3);
            if (!StringUtility.isEmptyString(encodedInstallDate))
                checksum.setInstallDate(new Date(decoder.decodeInstallDate(encodedInstallDate)));

            return checksum;
        }
    }

    /**
     * If exactly one checksum entry exists, replaces the identification and checksum entries
     * with a new identification entry.
     *
     * @return true if the entries were replaced, false otherwise
     */
    public boolean getIdentificationChecksumFlag() {

        // Zero or several checksum entries leave the table untouched.
        if (getJdbcTemplate().queryForInt(
                QUERY_LICENSE_CHECKSUM,
                getIdentificationChecksumBinding(false, true)) != 1) {
            return false;
        }

        // Removes every identification and checksum entry before the replacement is inserted.
        // These run as two separate statements.
        getJdbcTemplate().update(CLEAR_IDENTIFICATION_CHECKSUM,
                getIdentificationChecksumBinding(true, true));

        // STATUS is set to the identification string, which marks the new row as the
        // identification entry. The install date is the current time, encoded.
        Object[] bindValues = new Object[]{
                newPrimaryKey(),
                "========================================",
                getIdentificationString(),
                new LicenseSecurity().encodeInstall(new Date().getTime()),
                getLoggedInUserRegistry().getLoggedInUserId()};

        // The inserted row count is not checked. True is returned once the statements complete.
        getJdbcTemplate().update(INSERT_LICENSE, bindValues);

        return true;
    }

    /**
     * Updates the status of a given license. The given license give, will have the status property already
     * set.
     *
     * @param license the given license - must not be null.
     */
    public void updateLicenseStatus(License license) {
        if (null == license) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_LICEN_DEL));
        }
        // Stores getStatus().toString(), whereas deleteLicense writes the literal INACTIVE.
        getJdbcTemplate().update(
            UPDATE_LICENSE_STATUS,
            new Object[]{license.getStatus().toString(),getLoggedInUserRegistry().getLoggedInUserId(), license.getId()}
        );
    }


    /**
     * Gets the values to bind for queries.  Gets the checksum and identification string - decoded, if necessary
     *
     * @param identification set false if you don't need the identification string
     * @param checksum       set false if you don't need the checksum string
     * @return the array of values to bind into prepared statements
     */
    private Object[] getIdentificationChecksumBinding(boolean identification, boolean checksum) {
        // When both values are requested, identification always comes before checksum. The queries
        // rely on that order for their STATUS placeholders.
        List<Object> bindings = new ArrayList<Object>();

        if (identification) {
            bindings.add(getIdentificationString());
        }
        if (checksum) {
            bindings.add(getChecksumString());
        }

        return bindings.toArray(new Object[0]);
    }

    /**
     * Get the identification string, decoded, if necessary
     *
     * @return the decoded identification string
     */
    private String getIdentificationString() {
        // Decoded once and cached in the field, so later calls reuse it.
        if (null == identificationString) {
            identificationString = decodeIdentificationString();
        }
        return identificationString;
    }

    /**
     * Decodes the identification string using the MessageCipher
     *
     * @return the decoded identification string
     */
    private String decodeIdentificationString() {
        // On any exception, including an unset cipher, the encoded constant itself is returned.
        // The caller then caches it, so queries bind the encoded text for the life of this
        // instance.
        try {
            return getMessageCipher().decode(STR_IDENTIFICATION);
        }
        catch (Exception e) {
            logger.error(e.toString(), e);
            return STR_IDENTIFICATION;
        }
    }

    /**
     * {{@inheritDoc}}.
     */
    public String getEncodedInstallDate(String encodedLicense) {
        // queryForObject needs exactly one matching row. Spring throws when there are none or
        // several.
        return (String) getJdbcTemplate().queryForObject(QUERY_INSTALL_DATE_BY_LICENSE,
                new Object[]{encodedLicense},
                String.class);
    }

    /**
     * {{@inheritDoc}}.
     */
    @Override
    public int setLicenseToActive(String encodedLicense) {
        // Returns the number of rows changed, which is 0 when no stored code matches.
        return getJdbcTemplate().update(UPDATE_LICENSE_TO_ACTIVE,
        new Object[] {
                "ACTIVE",
                getLoggedInUserRegistry().getLoggedInUserId(),
                encodedLicense});
    }

    /**
     * Get the checksum string, decoded, if necessary
     *
     * @return the decoded checksum string
     */
    private String getChecksumString() {
        if (null == checksumString) {
            checksumString = decodeChecksumString();
        }
        return checksumString;
    }


    /**
     * Decodes the checksum string using the MessageCipher
     *
     * @return the decoded checksum string
     */
    private String decodeChecksumString() {
        // Same fallback as the identification string: on failure the encoded constant is returned
        // and then cached.
        try {
            return getMessageCipher().decode(STR_CHECKSUM);
        }
        catch (Exception e) {
            logger.error(e.toString(), e);
            return STR_CHECKSUM;
        }
    }

    /**
     * Get the static log property
     *
     * @return the log property
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Gets messageCipher.
     *
     * @return Value of messageCipher.
     */
    public MessageCipher getMessageCipher() {
        return messageCipher;
    }


    /**
     * Sets messageCipher.
     *
     * @param messageCipher messageCipher.
     */
    public void setMessageCipher(MessageCipher messageCipher) {
        this.messageCipher = messageCipher;
    }


    /**
     * Gets loggedInUserRegistry.
     *
     * @return Value of loggedInUserRegistry.
     */
    public LoggedInUserRegistry getLoggedInUserRegistry() {
        return loggedInUserRegistry;
    }


    /**
     * Sets loggedInUserRegistry.
     *
     * @param loggedInUserRegistry loggedInUserRegistry.
     */
    public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry) {
        this.loggedInUserRegistry = loggedInUserRegistry;
    }
}
