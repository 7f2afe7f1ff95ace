/*
 * Declares no constants, so values() is empty and valueOf throws IllegalArgumentException for
 * every name.
 */
package com.mitebex.apex.audit;

/**
 * Type of an entry of the B2C audit table (column "type"), read back with valueOf. No code of this
 * project writes B2C audit entries or names a type; the types are the names the B2C side stores.
 */
public enum B2CAuditType {
    ;
}
