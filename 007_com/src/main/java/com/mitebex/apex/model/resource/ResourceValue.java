package com.mitebex.apex.model.resource;

public interface ResourceValue {
    void setValueInBytes(byte[] value);
}
