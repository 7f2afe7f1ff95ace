package com.quabelor.epic;

// SKELETON
public enum EpicUploadDataType {
    DATA_SYNC;
}
