package com.mitebex.apex.services;

import static org.junit.Assert.fail;

import com.mitebex.apex.exceptions.TelviRoInvalidLicenseException;

import org.junit.Test;

/**
 * Licence intake of job 37 (LicenseAdder and the Licenses page call these): a missing or
 * malformed licence is refused before anything is stored. (A well-formed code reaches
 * LicenseComponentDecoder, whose static initialiser stops at a hidden class name.)
 */
public class LicenseServiceImplTest
{
    @Test
    public void missingOrMalformedLicencesAreRefused()
    {
        LicenseServiceImpl service = new LicenseServiceImpl();
        for (String code : new String[] { null, "", "3F2A-77C1-PLATINUM" })
        {
            try
            {
                service.addLicense(code, null);
                fail("licence code " + code + " must be refused");
            }
            catch (TelviRoInvalidLicenseException expected)
            {
            }
        }
        try
        {
            service.decodeLicense(null);
            fail("a missing licence file must be refused");
        }
        catch (TelviRoInvalidLicenseException expected)
        {
        }
    }
}
