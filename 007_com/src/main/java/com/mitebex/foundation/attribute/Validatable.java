package com.mitebex.foundation.attribute;

/**
 * An object that can tell whether it is in a valid state. FoundationObject.ensureValid and
 * ensureValidParameter refuse an object whose isValid() returns false.
 */
public interface Validatable {

    /**
     * @return true if the object is complete and consistent enough to be used.
     */
    boolean isValid();
}
