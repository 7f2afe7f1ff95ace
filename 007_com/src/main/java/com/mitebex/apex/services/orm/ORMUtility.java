/*
 * Declares one hook that initializes a persistent object passed in.
 */
package com.mitebex.apex.services.orm;

public interface ORMUtility {

    void initialize(Object persistentObject);
}
