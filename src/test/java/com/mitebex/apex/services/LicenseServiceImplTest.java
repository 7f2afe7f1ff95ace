package com.mitebex.apex.services;

import static org.junit.Assert.assertThrows;

import com.mitebex.apex.exceptions.TelviRoInvalidLicenseException;

import org.junit.Test;

/**
 * Licence intake of job 37 (LicenseAdder and the Licenses page call these): a licence code that is not 40
 * characters long, or a missing licence file, is refused before anything is stored. (A well-formed code reaches
 * LicenseComponentDecoder, whose static initialiser stops at a hidden class name.)
 */
public class LicenseServiceImplTest
{
    @Test
    public void malformedOrMissingLicencesAreRefused()
    {
        LicenseServiceImpl service = new LicenseServiceImpl();
        assertThrows(TelviRoInvalidLicenseException.class, () -> service.addLicense("3F2A-77C1-PLATINUM", null));
        assertThrows(TelviRoInvalidLicenseException.class, () -> service.decodeLicense(null));
    }
}
