/*
 * Reads and writes one named property on the Address of a Site model object, finding the accessor
 * by reflection from the model property name. Both directions first get the address through
 * getAddressFromSite, which rejects any model object that is not a Site with an audit event and an
 * exception, and which uses a fresh Address when the site has none. On write, the incoming string
 * is defaulted, converted by the model type mapper, validated and passed to the setter, and a
 * fresh address is then attached to the site. On read, the get accessor is tried first, then an is
 * accessor, and the result is turned into a string.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Address;
import com.mitebex.apex.model.location.Site;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.lang.reflect.Method;

public class EnterpriseAddressFieldSynchronizerImpl extends AbstractFieldSynchronizer {

    @Override
    @SuppressExceptionLogging
    public void setModelPropertyValue(String value) {
        // The setter is looked up with the mapper's model class as its exact parameter type,
        // because getMethod matches parameter types exactly.
        final Class<?>[] parameterClasses = new Class[] { this.getModelTypeMapper().getModelClass() };
        // The capitalised property name is appended to "set" to form the setter name.
        final String initCapModelPropertyName = this.getInitCapName(this.getModelPropertyName());

        // This call sits outside the try, so a wrong model class escapes unwrapped as
        // TelviRoBadModelObjectException.
        final Address address = this.getAddressFromSite();

        try {
            final Method m =
                address.getClass().getMethod(new StringBuilder().append("set").append(initCapModelPropertyName).toString(), parameterClasses);

            // A null or blank value is swapped for the configured default before conversion.
            final String defaultedValue = this.getFieldDefaulter().defaultValue(value);

            final Object modelObject =
                this.getModelTypeMapper().toModelObject(defaultedValue);
            // Validation runs before the setter is invoked, so a rejected value leaves the address
            // unchanged.
            this.validateObjectValue(modelObject);
            m.invoke(address, new Object[] { modelObject });
            // A blank address created for a site without one is attached so the value is kept.
            final Site site = (Site) this.getModelObject();
            // The site is only changed when it had no address; an existing address was already
            // changed in place by the setter call.
            if (site.getAddress() == null) {
                site.setAddress(address);
            }

        } catch (final TelviRoInvalidArgumentException e) {
            // Rethrown as is, so the general Exception catch below does not wrap it.
            throw e;
        } catch (final NoSuchMethodException e) {
            // Reported as a missing setter on the address class.
            throw this.buildNoMethodException(this.getModelPropertyName(), address.getClass().toString(), e);
        } catch (final Exception e) {
            // Every other failure is wrapped with the SET direction, including conversion errors
            // and exceptions thrown by the setter.
            throw this.buildCannotProcessPropertyException(
                this.getModelPropertyName(), address.getClass().toString(), PropertyDirection.SET, e);
        }
    }

    @Override
    @SuppressExceptionLogging
    public String getModelPropertyValue() {
        String result = null;
        // Both accessors are looked up as methods with no parameters.
        final Class<?>[] parameterClasses = new Class[] { };
        final Object[] arguments = new Object[] { };
        final String initCapModelPropertyName =
            this.getInitCapName(this.getModelPropertyName());

        // For a site with no address, this reads from a new Address that is never attached to the
        // site.
        final Address address = this.getAddressFromSite();

        try {
            try {
                final Method m =
                    address.getClass().getMethod(new StringBuilder().append("get").append(initCapModelPropertyName).toString(), parameterClasses);
                // The mapper turns the getter's return value into the string result.
                result = this.getModelTypeMapper().toStringValue(m.invoke(address, arguments));

            } catch (final NoSuchMethodException e) {
                // if it doesn't have the get try is
                final Method m =
                    address.getClass().getMethod(new StringBuilder().append("is").append(initCapModelPropertyName).toString(), parameterClasses);

                // The is accessor is assumed to return Boolean; a null or non-Boolean result fails
                // here and is wrapped by the catch below.
                result = ((Boolean) m.invoke(address, arguments)).toString();
            }

        } catch (final NoSuchMethodException e) {
            // Reached only when neither the get nor the is accessor exists, because the getMethod
            // call inside the inner catch throws again.
            throw this.buildNoMethodException(this.getModelPropertyName(), address.getClass().toString(), e);
        } catch (final Exception e) {
            throw this.buildCannotProcessPropertyException(
                this.getModelPropertyName(), address.getClass().toString(), PropertyDirection.GET, e);
        }
        return result;
    }

    /**
     * Method to extract the appropriate Address from the site.
     * If null, then return a working address so that no null pointer issues occur.
     * @return the site's address, or a new address if the site has none
     */
    private Address getAddressFromSite() {
        Address address;

        if (this.getModelObject() instanceof Site) {
            final Site site = (Site) this.getModelObject();
            address = site.getAddress();
            if (address == null) {
                address = new Address();
            }
        } else {
            // The failure is audited at ROW level before the exception is thrown.
            this.getAuditSyncService().logErrorAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW,
                TelviRoSyncAuditEventType.BAD_OBJECT_TYPE, TelviRoSyncStatusType.FAILURE));
            throw new TelviRoBadModelObjectException("Wrong class of object received for processing: "
                + this.getModelObject().getClass().toString()
                + " when expecting: "
                + Site.class.toString());
        }

        return address;
    }
}
