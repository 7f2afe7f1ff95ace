package com.mitebex.apex.services.orm;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;

/**
 * <p>
 * A implementation of the ORMUtility that uses Hibernate.
 * </p>
 */
public class HibernateORMUtilityImpl extends TelviRoObject implements ORMUtility {

    /**
     * {@inheritDoc}
     */
    public void initialize(Object o) {
        // Null is rejected before Hibernate is called, so callers always get the project's
        // invalid-data exception for a null argument.
        if (o == null) {
            // if the object is null then raise a custom exception.
            throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_INI_OBJ));
        }

        try {
            // Hibernate.initialize forces a lazy proxy or collection to load. Its
            // HibernateException is rethrown as the project's exception, with the original kept as
            // the cause.
            Hibernate.initialize(o);

        } catch (HibernateException he) {
            // raise an exception if Hibernate cannot initialize it.
            throw new TelviRoIncompleteInitializationException(logString(LogMessages.INVALID_COMP_INI), he);
        }
    }
}
