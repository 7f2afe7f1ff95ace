/*
 * Reads and writes license rows through Spring's JdbcTemplate, and writes each change under the
 * logged-in user's id. Every SQL string and marker constant is built once at class initialization
 * by unscramble. The identification and checksum strings are decoded lazily through messageCipher,
 * cached, and bound as query parameters by getIdentificationChecksumBinding. The expired, active
 * and inactive views each re-run getAllLicenses and filter its rows in memory. Both messageCipher
 * and loggedInUserRegistry must be injected through their setters before the data methods are
 * called.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.LicenseDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseIdentificationChecksum;
import com.mitebex.apex.licensing.LicenseStatus;
import com.mitebex.apex.licensing.encryption.LicenseComponentDecoder;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.foundation.licensing.MessageCipher;
import com.mitebex.foundation.licensing.encryption.LicenseSecurity;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.springframework.jdbc.core.RowMapperResultSetExtractor;

/**
 * Implementation of LicenseDAO
 * 
 * @see LicenseDAO
 */
public class LicenseDAOImpl extends SpringJDBCDAOImpl implements LicenseDAO
{

    private final static LogProxy logProxy = new LogProxy(LicenseDAOImpl.class);

    /**
     * Each constant below is the result of unscramble applied to its literal, so a new or changed
     * constant must be supplied in scrambled form.
     */
    private static final String STR_IDENTIFICATION = unscramble("");

    private static final String STR_CHECKSUM = unscramble("");

    private static final String QUERY_LICENSE_CHECKSUM = unscramble("");

    private static final String QUERY_LICENSE_IDENTIFICATION = unscramble("");

    private static final String COUNT_QUERY_ALL_LICENSES = unscramble("");

    private static final String QUERY_ALL_LICENSES = unscramble("");
    
    private static final String QUERY_EXISTING_LICENSE_CODE = unscramble("");

    private static final String INSERT_LICENSE = unscramble("");

    private static final String DELETE_LICENSE = unscramble("");

    private static final String UPDATE_IDENTIFICATION = unscramble("");

    private static final String CLEAR_IDENTIFICATION_CHECKSUM = unscramble("");

    // value written to the code column of the install row
    private static final String STR_INSTALL_CODE = unscramble("");

    /**
     * Used only to decode STR_IDENTIFICATION and STR_CHECKSUM the first time each is needed.
     */
    private MessageCipher messageCipher;

    /**
     * Cache filled by getIdentificationString; null means the value has not been decoded yet.
     */
    private String identificationString;

    /**
     * Cache filled by getChecksumString; null means the value has not been decoded yet.
     */
    private String checksumString;

    /**
     * Supplies the user id bound into the insert, update and delete statements, except
     * CLEAR_IDENTIFICATION_CHECKSUM.
     */
    private LoggedInUserRegistry loggedInUserRegistry;

    public int getAllLicensesCount()
    {
        // Binds the identification string and then the checksum string as the count query's
        // parameters.
        return getJdbcTemplate().queryForObject(COUNT_QUERY_ALL_LICENSES, getIdentificationChecksumBinding(true, true), Integer.class);
    }

    public Collection<License> getAllLicenses()
    {
        // Uses the same two bind values as the count query; LicenseRowMapper decodes each row's
        // license code into a License.
        return (Collection<License>) getJdbcTemplate().query(QUERY_ALL_LICENSES, getIdentificationChecksumBinding(true, true),
            new RowMapperResultSetExtractor(new LicenseRowMapper(this)));
    }

    public Collection<LicenseIdentificationChecksum> getLicenseIdentificationChecksum()
    {
        // Only the identification string is bound here; IdentificationChecksumRowMapper maps each
        // row.
        return (Collection<LicenseIdentificationChecksum>) getJdbcTemplate().query(QUERY_LICENSE_IDENTIFICATION, getIdentificationChecksumBinding(true, false),
            new RowMapperResultSetExtractor(new IdentificationChecksumRowMapper(this)));
    }

    public Collection<License> getAllExpiredLicenses()
    {
        // Collecting into a HashSet merges licenses that are equal under License equality and
        // drops the query order.
        Collection<License> expiredLicenses = new HashSet<License>();
        for (License license : getAllLicenses())
        {
            if (license.isExpired())
            {
                expiredLicenses.add(license);
            }
        }
        return expiredLicenses;
    }

    public Collection<License> getAllActiveLicenses()
    {
        Collection<License> activeLicenses = new HashSet<License>();
        for (License license : getAllLicenses())
        {
            // A license counts here only if it is both active and unexpired. An active but expired
            // license therefore appears only in getAllExpiredLicenses.
            if (license.isActive() && !license.isExpired())
            {
                activeLicenses.add(license);
            }
        }
        return activeLicenses;
    }

    public Collection<License> getAllInActiveLicenses()
    {
        Collection<License> inActiveLicenses = new HashSet<License>();
        for (License license : getAllLicenses())
        {
            if (!license.isActive())
            {
                inActiveLicenses.add(license);
            }
        }
        return inActiveLicenses;
    }

    public void updateLicense(License license, final String licenseCode, final String installDate)
    {
        // delete the existing license install code and re-insert it
        deleteLicense(license);
        // The delete runs first. If saveNewLicense then rejects its input or finds the code
        // already present, the old row is gone and no new row replaces it.
        saveNewLicense(licenseCode, installDate);
    }

    public void updateIdentificationChecksum(LicenseIdentificationChecksum checksum, String installDate)
    {
        // An empty install date is rejected before any decoding or database work.
        if (StringUtility.isEmptyString(installDate))
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_EMPTY_INSTALL_DATE));
        }
        // validate the input before saving
        LicenseComponentDecoder decoder = new LicenseComponentDecoder();
        decoder.decodeInstallDate(installDate);

        // update the identification row in the database
        Object[] bindingValues = new Object[] { checksum.getEncodedMessage(), installDate,
            getLoggedInUserRegistry().getLoggedInUserId(), checksum.getId() };
        // Exactly one row must change: zero rows (an unknown id) or several rows both raise the
        // exception.
        if (getJdbcTemplate().update(UPDATE_IDENTIFICATION, bindingValues) != 1)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_LICEN_UPDATE));
        }
    }

    public void deleteLicense(final License license)
    {
        if (license == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_LICEN_DEL));
        }
        // The user id is bound before the license id. The row count is not checked, so deleting an
        // id that has no row fails silently.
        Object[] bindingValues = new Object[] { getLoggedInUserRegistry().getLoggedInUserId(), license.getId() };

        getJdbcTemplate().update(DELETE_LICENSE, bindingValues);
    }

    public void saveNewLicense(final String licenseCode, final String installDate)
    {
        if (StringUtility.isEmptyString(licenseCode))
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_LICEN_EMPTY));
        }
        if (StringUtility.isEmptyString(installDate))
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(LogMessages.INVALID_INSTALL_DATE));
        }

        // validate the input before saving
        LicenseComponentDecoder decoder = new LicenseComponentDecoder();
        // The License returned by decode is discarded; both decodes serve only to validate the
        // input.
        decoder.decode(licenseCode);
        new LicenseComponentDecoder().decodeInstallDate(installDate);

        // Do not reinsert an existing license
        if (licenseExists(licenseCode))
        {
            getLogProxy().logWarn(LogMessages.LICEN_EXIST_ALREADY);
            return;
        }
        // Every new row gets ACTIVE status. Bind order is new key, code, status name, install
        // date, user id.
        Object[] bindingValues = new Object[] {
            newPrimaryKey(),
            licenseCode,
            LicenseStatus.ACTIVE.getName(),
            installDate,
            getLoggedInUserRegistry().getLoggedInUserId() };
        if (getJdbcTemplate().update(INSERT_LICENSE, bindingValues) != 1)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_INSTALL_UPDATE));
        }
    }

    @Override
    public long newPrimaryKey()
    {
        try
        {
            // The one-millisecond pause spaces back-to-back key requests at least a millisecond
            // apart. If the sleep is interrupted, the interruption is only logged and key
            // generation still goes ahead.
            Thread.sleep(1);
        }
        catch (Exception e)
        {
            getLogProxy().logWarn(LogMessages.SLEEP_INTERRUPTED);
        }

        return super.newPrimaryKey();
    }   
    
    @Override
    public boolean licenseExists(String licenseCode)
    {
        // Each matching row is fully decoded by LicenseRowMapper, only so the list can be tested
        // for emptiness.
        List licenses = (List) getJdbcTemplate().query(QUERY_EXISTING_LICENSE_CODE, new Object[] { licenseCode }, new RowMapperResultSetExtractor(new LicenseRowMapper(this)));
        return !licenses.isEmpty();
    }

    public boolean getIdentificationChecksumFlag()
    {
        // Only the checksum string is bound. Any count other than exactly 1 returns false without
        // writing anything.
        if (getJdbcTemplate().queryForObject(QUERY_LICENSE_CHECKSUM, getIdentificationChecksumBinding(false, true), Integer.class) != 1)
        {
            return false;
        }
        // delete the current identification/checksum rows
        getJdbcTemplate().update(CLEAR_IDENTIFICATION_CHECKSUM, getIdentificationChecksumBinding(true, true));

        // write a new install row for the identification
        Object[] bindingValues = new Object[] { this.newPrimaryKey(),
            STR_INSTALL_CODE, this.getIdentificationString(),
            new LicenseSecurity().encodeInstall((new Date().getTime())), this.getLoggedInUserRegistry().getLoggedInUserId() };
        getJdbcTemplate().update(INSERT_LICENSE, bindingValues);
        return true;
    }

    /**
     * Builds the bind array in a fixed order: identification first if requested, then checksum.
     * For example, (true, true) gives [identification, checksum], (false, true) gives [checksum],
     * and (true, false) gives [identification].
     */
    private Object[] getIdentificationChecksumBinding(boolean isIdentification, boolean isNotRevoked)
    {
        List<String> bindingValues = new ArrayList<String>();

        if (isIdentification)
        {
            bindingValues.add(getIdentificationString());
        }
        if (isNotRevoked)
        {
            bindingValues.add(getChecksumString());
        }
        return bindingValues.toArray(new Object[0]);
    }

    private String getIdentificationString()
    {
        if (identificationString == null)
        {
            // The value is decoded at most once while the cached result stays non-null.
            identificationString = decodeIdentificationString();
        }
        return identificationString;
    }

    private String decodeIdentificationString()
    {
        String decodedIdentificationString;
        try
        {
            // Any failure falls back to the raw constant, including the NullPointerException
            // thrown when messageCipher was never set.
            decodedIdentificationString = getMessageCipher().decode(STR_IDENTIFICATION);
        }
        catch (Exception e)
        {
            decodedIdentificationString = STR_IDENTIFICATION;
        }
        return decodedIdentificationString;
    }

    private String getChecksumString()
    {
        if (checksumString == null)
        {
            checksumString = decodeChecksumString();
        }
        return checksumString;
    }

    private String decodeChecksumString()
    {
        String decodedChecksumString;
        try
        {
            // Same fallback as the identification string: on any exception the raw constant is
            // used unchanged.
            decodedChecksumString = getMessageCipher().decode(STR_CHECKSUM);
        }
        catch (Exception e)
        {
            decodedChecksumString = STR_CHECKSUM;
        }
        return decodedChecksumString;
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }

    public MessageCipher getMessageCipher()
    {
        return messageCipher;
    }

    public void setMessageCipher(MessageCipher messageCipher)
    {
        this.messageCipher = messageCipher;
    }

    public LoggedInUserRegistry getLoggedInUserRegistry()
    {
        return loggedInUserRegistry;
    }

    public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry)
    {
        this.loggedInUserRegistry = loggedInUserRegistry;
    }

    // reverses the XOR scrambling of the string constants
    private static String unscramble(String scrambled)
    {
        // Each character is XORed with a mask picked by its position modulo 5, cycling 53, 44, 93,
        // 57, 34. For example, position 7 gives 7 % 5 = 2 and so mask 93. A one-character input is
        // first XORed with 0x22, so it ends as c ^ 0x22 ^ 53. The result is interned.
        char[] chars = scrambled.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x22;
        }
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 93;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
