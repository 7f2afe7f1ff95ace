package com.mitebex.apex.datasynchronizer.processor.field;

/**
 * The standard field synchronizer of the enterprise (import) tables: one staging column to one
 * model property through the property's get and set methods.
 */
public class EnterpriseFieldSynchronizerImpl extends AbstractFieldSynchronizer {
}
