/*
 * Declares no constants, so values() is empty and valueOf throws IllegalArgumentException for any
 * name.
 */
package com.mitebex.apex.audit;

/**
 * Status of an entry of the B2C audit table (column "status"), written with toString. No code of
 * this project creates B2C audit entries or names a status; the statuses are the names the B2C
 * side stores.
 */
public enum B2CStatus {
    ;
}
