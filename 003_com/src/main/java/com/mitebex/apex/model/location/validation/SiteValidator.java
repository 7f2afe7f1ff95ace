package com.mitebex.apex.model.location.validation;

import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.dto.SiteDTO;
import com.mitebex.apex.services.view.SiteService;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.client.validation.ValidationResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A validator to ensure that site names are unique. This class will also validate that site
 * name is not larger than max number of characters.
 */
public class SiteValidator implements Serializable {

  /** Id for serialization. */
  private static final long serialVersionUID = 4349256425777655832L;
  /** Maximum number of characters to restrict length of against site name. */
  private static final int MAX_CHARS_LENGTH = 100;
  /** Field id of the site name. */
  private static final String SITE_NAME_FIELD_ID = "siteName";
  /** Field id of the site enabled flag. */
  private static final String SITE_ENABLED_FIELD_ID = "enabled";

  /** instance reference of {@link SiteService} injected through constructor. */
  private SiteService siteService;

  /**
   * All arg constructor to initialize {@link SiteService} instance here.
   * 
   * @param siteService
   *          instance of {@link SiteService}
   */
  public SiteValidator(final SiteService siteService) {
    this.siteService = siteService;
  }

  /**
   * Validate fields of {@link SiteDTO} instance.
   * 
   * @param siteToSave
   *          instance of {@link SiteDTO} to read field values from.
   * 
   * @return {@link ValidationResults} which has result of above validation.
   */
  public ValidationResults validateSite(final SiteDTO siteToSave) {
    ValidationResults results = new ValidationResults();
    if (siteToSave == null) {
        // Nothing to validate; return empty results.
        return results;
    }

    // Both results are always added, even when a check found nothing.
    results.addResult(validateSiteName(siteToSave));
    results.addResult(validateDisableOwnSite(siteToSave));

    return results;
  }

  /**
   * Validate whether site names are unique or not. Also restricts size of site name to
   * <code>MAX_CHARS_LENGTH</code>.
   * 
   * @param siteToValidate
   *          instance of {@link SiteDTO} to read field value from.
   * @return {@link ValidationResult} which indicates success/failure with appropriate messages.
   */
  private ValidationResult validateSiteName(final SiteDTO siteToValidate) {
    final String siteName = siteToValidate.getName();
    final ValidationResult result = new ValidationResult(SITE_NAME_FIELD_ID);

    // The checks run in order and stop at the first failure. The service is queried only for a
    // name that is present and no longer than 100 characters, so there is at most one name error.
    if (ValidationHelper.isEmpty(siteName)) {
        result.addErrorMessage("isRequiredField");
    } else if (ValidationHelper.isExceedMaxChars(siteName, MAX_CHARS_LENGTH)) {
        List<String> args = new ArrayList<String>();
        // The limit is passed as a message argument, here "100".
        args.add(String.valueOf(MAX_CHARS_LENGTH));
        result.addErrorMessage("exceededMaxCharsLength", args);
    } else {
      final long siteId = siteToValidate.getId();
      final long orgId = siteToValidate.getOrgId();
      if (siteService.checkIfSiteNameExists(siteName, siteId, orgId)) {
        result.addErrorMessage("nameAlreadyInUse");
      }
    }

    return result;
  }

  /**
   * Validate whether user has not selected DISABLE option for owner site.
   * 
   * @param siteToValidate
   *          instance of {@link SiteDTO} to read field status and owner site id.
   * 
   * @return {@link ValidationResult} which indicates whether user has selected ENABLE or DISABLE
   *         option for owner site.
   */
  private ValidationResult validateDisableOwnSite(final SiteDTO siteToValidate) {

    ValidationResult result = new ValidationResult(SITE_ENABLED_FIELD_ID);

    final long currentUserSiteId = siteToValidate.getCurrentUserSiteId();
    final long siteId = siteToValidate.getId();
    final Status status = siteToValidate.getStatus();
    // The error is raised only when the site being saved is the current user's own site and its
    // status is INACTIVE. A null status passes.
    if (currentUserSiteId == siteId && status == Status.INACTIVE) {
      result.addErrorMessage("disableOwnSite");
    }

    return result;
  }
}
