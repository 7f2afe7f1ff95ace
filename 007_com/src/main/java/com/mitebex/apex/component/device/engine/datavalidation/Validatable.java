/*
 * Contract for objects that hand themselves to a DataSwitch for type-specific checks.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

interface Validatable {
    void checkData(DataSwitch ds);
}
