/*
 * Unchecked exception whose message names the root, for example User upload root is not a
 * directory: uploads.
 */
package com.quabelor.userupload;

/**
 * The configured root of the user uploads is not a directory.
 */
public class UserUploadRootNotDirectoryException extends RuntimeException {

  private static final long serialVersionUID = -2493061512823301934L;

  public UserUploadRootNotDirectoryException(String root) {
    super("User upload root is not a directory: " + root);
  }
}
