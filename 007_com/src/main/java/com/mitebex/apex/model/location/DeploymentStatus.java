/*
 * Has two constants, not deployed and deployed, and no other state or methods.
 */
package com.mitebex.apex.model.location;

/**
 * Whether a node has been deployed by the installer. Stored by name.
 */
public enum DeploymentStatus {
    NOT_DEPLOYED,
    DEPLOYED;
}
