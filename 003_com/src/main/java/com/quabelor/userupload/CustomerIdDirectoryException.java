package com.quabelor.userupload;

// SKELETON
public class CustomerIdDirectoryException extends Exception {
}
