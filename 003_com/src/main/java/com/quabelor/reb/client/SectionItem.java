/*
 * A read-only view of one item's display settings that several item types can share.
 */
package com.quabelor.reb.client;

/**
 * An item shown in a section of a panel or profile, in its order.
 */
public interface SectionItem
{
    boolean isVisible();

    boolean isRequired();

    short getOrder();
}
