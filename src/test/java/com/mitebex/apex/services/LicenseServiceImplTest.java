/*
 * Calls decodeLicense on a bare LicenseServiceImpl, with no Spring context, and checks that a null
 * licence file is rejected with TelviRoInvalidLicenseException.
 */
package com.mitebex.apex.services;

import static org.junit.Assert.assertThrows;

import com.mitebex.apex.exceptions.TelviRoInvalidLicenseException;

import org.junit.Test;

/**
 * Licence intake (LicenseAdder and the Licenses page call these): a missing licence file is refused before
 * anything is read. (A licence code's check, LicenseServiceImpl.java:214, asks StringUtility, whose static initialiser
 * stops at a hidden class name.)
 */
public class LicenseServiceImplTest
{
    @Test
    public void aMissingLicenceFileIsRefused()
    {
        assertThrows(TelviRoInvalidLicenseException.class, () -> new LicenseServiceImpl().decodeLicense(null));
    }
}
