/*
 * Lists nine keys in alphabetical order. Renaming a constant changes which stored company constant
 * the code reads and writes, so existing stored names must match.
 */
package com.mitebex.apex.services.view;

/**
 * Names of the company constants the application reads and writes itself. The name of a constant
 * is the name the company constant is stored under.
 */
public enum ConstantKey {

    AUDITSTORE_PRODUCER_SERVICE,
    AUDITSTORE_RETENTION_DAYS,
    ENABLE_DBJOBSEQUENCER_JOB,
    EVENT_FLOOD_CONTROL_EVENT_REPORT_UI,
    HOSTNAME_SUFFIX,
    MAX_SUGGESTED_SERVICES,
    PURGE_ARCHIVE_BATCH_SIZE,
    WEBSERVERURL,
    WEBSERVERURL_TEMPLATE
}
