/*
 * Builds per-customer upload pathing under a root directory that is checked once at construction.
 * forOrg turns an org id into a customer id through the resolver and hands it to forCustomer.
 * forCustomer resolves that id as a child of the root, creates the directory if it is absent, and
 * wraps it in a FixedRootUploadPathing. Both fields are final and set once, and the subclass reads
 * them directly.
 */
package com.quabelor.userupload;

import com.mitebex.foundation.log.FormattedLogging;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@Immutable
@ThreadSafe
public class CustomerIdBasedUploadPathingFactory implements UploadPathingFactory {

  private static final FormattedLogging LOG =
      FormattedLogging.getLogger(CustomerIdBasedUploadPathingFactory.class);

  protected final Path root;
  protected final CustomerIdResolver customerIdResolver;

  @NotNull
  public static CustomerIdBasedUploadPathingFactory create(
      @NotNull Path root,
      @NotNull CustomerIdResolver customerIdResolver
  ) {
    LOG.info("Creating UploadPathingFactory type=CustomerIdBasedUploadPathingFactory");
    return new CustomerIdBasedUploadPathingFactory(root, customerIdResolver);
  }

  protected CustomerIdBasedUploadPathingFactory(
      @NotNull Path root,
      @NotNull CustomerIdResolver customerIdProvider
  ) {
    // A root that is missing or is not a directory throws UserUploadRootNotDirectoryException, so
    // no instance is ever built over a bad root.
    validateRoot(root);
    this.root = root;
    this.customerIdResolver = customerIdProvider;
  }

  @NotNull
  public UploadPathing forCustomer(String customerId) {
    // The customer id is used as given; for example, root /data and id acme give /data/acme.
    Path customerUploadRoot = root.resolve(customerId);
    ensureDirectoryExist(customerUploadRoot);
    return new FixedRootUploadPathing(customerUploadRoot);
  }

  @NotNull
  public UploadPathing forOrg(long orgId) {
    return forCustomer(customerIdResolver.fromOrgId(orgId));
  }

  private void validateRoot(Path givenRoot) {
    if (!Files.isDirectory(givenRoot)) {
      throw new UserUploadRootNotDirectoryException(givenRoot.toString());
    }
  }

  private void ensureDirectoryExist(Path customerIdDir) {
    if (Files.isDirectory(customerIdDir)) {
      return;
    }
    try {
      Files.createDirectory(customerIdDir);
    } catch (FileAlreadyExistsException e) {
      if (!Files.isDirectory(customerIdDir)) {
        String errMsg = "Failed to create customer ID directory because the path points to a existing non-directory: %s";
        throw new CustomerIdDirectoryException(String.format(errMsg, customerIdDir), e);
      }
    } catch (IOException e) {
      String ioErrMsg = "Failed to create customer ID directory due to an IO error; see cause for more detail";
      throw new CustomerIdDirectoryException(ioErrMsg, e);
    }
  }
}
