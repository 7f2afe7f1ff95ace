/*
 * Shared state for transports that work through the native MAPI library. A subclass calls
 * createWrapperLoadLibrary before using getWrapper, which returns null until then, and reports the
 * session state through setConnected. disconnect closes the session only when a wrapper exists and
 * the transport is connected.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;

/**
 * Base of the MAPI transports: holds the session wrapper of the native MAPI library and whether
 * the session of the profile is open.
 */
abstract class AbstractMapiTransport extends AbstractEngineTransport
{
    private MapiWrapper wrapper;

    private boolean connected;

    /**
     * Loads the native MAPI library (once per process) and creates the session wrapper.
     */
    protected void createWrapperLoadLibrary()
    {
        MapiWrapper.loadLibrary();
        this.wrapper = new MapiWrapper();
    }

    protected MapiWrapper getWrapper()
    {
        return this.wrapper;
    }

    protected boolean isConnected()
    {
        return this.connected;
    }

    protected void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    /**
     * Closes the MAPI session, if one is open.
     */
    @Override
    public void disconnect()
    {
        // Both checks are needed: connected alone does not prove that a wrapper was ever created.
        if (isConnected() && getWrapper() != null)
        {
            getWrapper().disconnect();
        }
        // Cleared even when nothing was closed, so a second call does no further work.
        setConnected(false);
    }
}
