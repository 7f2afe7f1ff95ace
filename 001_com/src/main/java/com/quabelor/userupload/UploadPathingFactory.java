/*
 * Builds an UploadPathing from either a customer id or an org id.
 */
package com.quabelor.userupload;

import jakarta.validation.constraints.NotNull;

public interface UploadPathingFactory {

  @NotNull
  UploadPathing forCustomer(String customerId);

  @NotNull
  UploadPathing forOrg(long orgId);
}
