/*
 * Turns one row from LicenseDAOImpl.getLicenseIdentificationChecksum into a
 * LicenseIdentificationChecksumImpl. Column 1 becomes the id, column 2 the encoded message, and
 * column 3 an encoded install date that is decoded only when it is non-empty.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.licensing.LicenseIdentificationChecksumImpl;
import com.mitebex.apex.licensing.encryption.LicenseComponentDecoder;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.springframework.jdbc.core.RowMapper;

class IdentificationChecksumRowMapper implements RowMapper
{

    private final LicenseDAOImpl dao;

    IdentificationChecksumRowMapper(LicenseDAOImpl dao)
    {
        this.dao = dao;
    }

    /**
     * 
     * @param rs
     * @param rowNum
     * @return a LicenseIdentificationChecksumImpl object
     * @throws SQLException
     */
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException
    {
        LicenseComponentDecoder decoder = new LicenseComponentDecoder();
        LicenseIdentificationChecksumImpl identificationChecksum = new LicenseIdentificationChecksumImpl();
        identificationChecksum.setId(rs.getLong(1));
        identificationChecksum.setEncodedMessage(rs.getString(2));

        // An empty install-date column leaves the install date unset. Otherwise the decoded long
        // is passed to Date, so it is read as milliseconds since the epoch.
        String installDate = rs.getString(3);
        if (!StringUtility.isEmptyString(installDate))
            identificationChecksum.setInstallDate(new Date(decoder.decodeInstallDate(installDate)));
        return identificationChecksum;
    }
}
