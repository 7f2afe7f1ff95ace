/*
 * Maps a numeric org id to a customer id string, annotated non-null.
 */
package com.quabelor.userupload;

import jakarta.validation.constraints.NotNull;

public interface CustomerIdResolver {

  @NotNull
  String fromOrgId(long orgId);
}
