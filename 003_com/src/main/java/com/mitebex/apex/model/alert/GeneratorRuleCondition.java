/*
 * getName returns the constant's name, e.g. ON_ROLE, which gives bean-style access to it.
 */
package com.mitebex.apex.model.alert;

/**
 * What makes an alert generator rule match: a license condition, or the role of the person.
 */
public enum GeneratorRuleCondition {
    ON_LICENSE,
    ON_ROLE;

    public String getName() {
        return name();
    }
}
