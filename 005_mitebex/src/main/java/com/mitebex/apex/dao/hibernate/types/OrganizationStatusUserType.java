/*
 * Binds OrganizationStatus to the shared enum user type by passing the enum class to EnumUserType.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.location.OrganizationStatus;

/**
 * Stores a {@link OrganizationStatus} as the name of its constant.
 */
public class OrganizationStatusUserType extends EnumUserType<OrganizationStatus> {

    public OrganizationStatusUserType() {
        super(OrganizationStatus.class);
    }
}
