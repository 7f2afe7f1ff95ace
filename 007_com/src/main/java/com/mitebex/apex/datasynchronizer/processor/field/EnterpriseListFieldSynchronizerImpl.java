package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Synchronizes values against the set stored in the model object. The new values are
 * produced by the model type mapper and replace the contents of the existing set.
 */
public class EnterpriseListFieldSynchronizerImpl extends EnterpriseFieldSynchronizerImpl {

    @SuppressWarnings("unchecked")
    @Override
    @SuppressExceptionLogging
    public void setModelPropertyValue(final String value) {
        final String defaultedValue = this.getFieldDefaulter().defaultValue(value);

        final Class<?>[] parameterClasses = new Class[] { };
        final Object[] arguments = new Object[] { };
        final String initCapModelPropertyName = this.getInitCapName(this.getModelPropertyName());

        final Object modelObject = this.getModelObject();

        try {
            final Method m = modelObject.getClass()
                .getMethod(new StringBuilder().append("get").append(initCapModelPropertyName).toString(), parameterClasses);
            // The getter must return the live, mutable set. It is changed in place and never
            // passed to a setter.
            final Set<String> property = (Set<String>) m.invoke(modelObject, arguments);

            final Set<String> newValues = (Set<String>) this.getModelTypeMapper().toModelObject(defaultedValue);
            // Validation runs before the set is touched, so a rejected value leaves it unchanged.
            this.validateObjectValue(newValues);

            // now do a simple dirty replace so that the internal bits are upserted.
            property.retainAll(newValues);
            property.addAll(newValues);

        } catch (final NoSuchMethodException e) {
            throw this.buildNoMethodException(this.getModelPropertyName(), modelObject.getClass().toString(), e);
        } catch (final InvocationTargetException e) {
            throw this.buildCannotProcessPropertyException(
                this.getModelPropertyName(), modelObject.getClass().toString(), PropertyDirection.SET, e);
        } catch (final IllegalAccessException e) {
            // Only the getter is invoked reflectively, so an access failure is labelled GET.
            throw this.buildCannotProcessPropertyException(
                this.getModelPropertyName(), modelObject.getClass().toString(), PropertyDirection.GET, e);
        }
    }

}
