package com.quabelor.userupload;

// SKELETON
public class UserUploadRootNotDirectoryException extends Exception {
}
