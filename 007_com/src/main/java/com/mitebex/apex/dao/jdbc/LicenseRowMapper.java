/*
 * Turns one license row into a License for LicenseDAOImpl's listing and existence queries. The
 * License object is produced by decoding column 2; column 1 then supplies the id, column 3 the
 * status name, and column 4 an encoded install date that is applied only when non-empty.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseStatus;
import com.mitebex.apex.licensing.encryption.LicenseComponentDecoder;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.springframework.jdbc.core.RowMapper;

class LicenseRowMapper implements RowMapper
{
    private final LicenseDAOImpl dao;

    LicenseRowMapper(LicenseDAOImpl dao)
    {
        this.dao = dao;
    }

    /**
     *
     * @param rs
     * @param rowNum
     * @return a License object
     * @throws java.sql.SQLException
     */
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException
    {
        LicenseComponentDecoder decoder = new LicenseComponentDecoder();
        // The License instance comes from decoding the license code, so the decoder decides every
        // field this mapper does not set.
        License license = decoder.decode(rs.getString(2));
        license.setId(rs.getLong(1));
        license.setStatus(LicenseStatus.valueOf(rs.getString(3)));

        String installDate = rs.getString(4);
        // An empty install-date column leaves the install date unset; a decoded value is read as
        // milliseconds since the epoch.
        if (!StringUtility.isEmptyString(installDate))
            license.setInstallDate(new Date(decoder.decodeInstallDate(installDate)));
        return license;
    }
}
