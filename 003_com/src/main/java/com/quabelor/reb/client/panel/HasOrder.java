/*
 * Lets a DAO read and write the stored position of an element.
 */
package com.quabelor.reb.client.panel;

/**
 * An element of an ordered list whose position is stored; the DAO renumbers the elements in list
 * order.
 */
public interface HasOrder
{
    short getOrderforDAO();

    void setOrderForDAO(short order);
}
