package com.quabelor.security.permission;

// SKELETON
public class PermissionConstants {
}
