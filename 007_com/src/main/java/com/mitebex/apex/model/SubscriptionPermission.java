/*
 * Read-only view of the rights held on one subscription by a person or a role, whose ids are boxed
 * and may be null.
 */
package com.mitebex.apex.model;

public interface SubscriptionPermission {
    long getSubscriptionId();
    Long getPersonId();
    Long getRoleId();
    boolean isSelfSubscribe();
    boolean isSubscribeOthers();
    boolean isViewRules();
    boolean isEditSub();
}
