/*
 * Lists the data file kinds; DATA_SYNC is the only one.
 */
package com.quabelor.epic;

/**
 * The kinds of data file uploaded for an EPIC job.
 */
public enum EpicUploadDataType {
    DATA_SYNC
}
