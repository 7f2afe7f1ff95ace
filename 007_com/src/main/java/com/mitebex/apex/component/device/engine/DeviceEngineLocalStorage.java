/*
 * Contract for a named local store that is initialized, given a runtime dir and shut down.
 */
package com.mitebex.apex.component.device.engine;

import java.sql.SQLException;

public interface DeviceEngineLocalStorage {
    void initialize(String storageName);

    void shutdown() throws SQLException;

    String getStorageName();

    void setRuntimeDir(String runtimeDir);
}
