/*
 * Declares license storage: read all, expired or active licenses and their count. It saves a new
 * license or updates one from a verification key and an identification key, and deletes licenses.
 * It can test whether a key exists and read or update the identification checksum records and
 * their flag.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseIdentificationChecksum;

import java.util.Collection;

/**
 * LicenseDAO.java
 *
 * <p/>
 * DAO for License
 */
public interface LicenseDAO {

  public Collection<LicenseIdentificationChecksum> getLicenseIdentificationChecksum();

  public int getAllLicensesCount();

  public Collection<License> getAllLicenses();

  public Collection<License> getAllExpiredLicenses();

  public Collection<License> getAllActiveLicenses();

  public void saveNewLicense(final String verificationKey, final String identificationKey);

  /**
   * Takes the same two keys as saveNewLicense but applies them to an existing License.
   */
  public void updateLicense(final License license, final String verificationKey, final String identificationKey);

  public void updateIdentificationChecksum(final LicenseIdentificationChecksum checksum,
      final String identificationKey);

  public void deleteLicense(final License license);

  public boolean licenseExists(final String licenseKey);

  public boolean getIdentificationChecksumFlag();

}
