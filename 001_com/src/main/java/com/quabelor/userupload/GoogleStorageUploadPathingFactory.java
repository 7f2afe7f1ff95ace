/*
 * Customer pathing rooted at the filesystem root "/" instead of a configured upload directory. It
 * reuses the parent's forOrg logic, but forCustomer skips directory creation, so each customer
 * root is simply /<customerId> wrapped in a FixedRootUploadPathing.
 */
package com.quabelor.userupload;

import com.mitebex.foundation.log.FormattedLogging;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@Immutable
@ThreadSafe
public class GoogleStorageUploadPathingFactory extends CustomerIdBasedUploadPathingFactory {

  private static final FormattedLogging LOG =
      FormattedLogging.getLogger(GoogleStorageUploadPathingFactory.class);

  @NotNull
  public static GoogleStorageUploadPathingFactory create(@NotNull CustomerIdResolver customerIdResolver) {
    LOG.info("Creating UploadPathingFactory type=GoogleStorageUploadPathingFactory");
    return new GoogleStorageUploadPathingFactory(customerIdResolver);
  }

  private GoogleStorageUploadPathingFactory(
      @NotNull CustomerIdResolver customerIdProvider) {
    // The parent constructor still checks that / is a directory before accepting it.
    super(Paths.get("/"), customerIdProvider);
  }

  @NotNull
  @Override
  public UploadPathing forCustomer(String customerId) {
    // No directory is created here; for example, id acme gives root /acme even if /acme does not
    // exist.
    Path customerUploadRoot = root.resolve(customerId);
    return new FixedRootUploadPathing(customerUploadRoot);
  }

  @NotNull
  @Override
  public UploadPathing forOrg(long orgId) {
    return forCustomer(customerIdResolver.fromOrgId(orgId));
  }

}
