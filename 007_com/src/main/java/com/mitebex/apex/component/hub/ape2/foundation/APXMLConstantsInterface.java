package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * Marks the classes that read and write APXML messages (router, communicator, transformer).
 * The markup itself is in APXMLConstants, StringConstants and SystemObjects.
 */
public interface APXMLConstantsInterface
{
}
