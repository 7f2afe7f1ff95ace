/*
 * Declares no constants, so CommitPointType.valueOf fails with IllegalArgumentException for any
 * name.
 */
package com.mitebex.apex.model;

/**
 * Kind of a commit point of an event (read back from the commit point table with valueOf). No
 * code of this project names a kind.
 */
public enum CommitPointType {
    ;
}
