package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.settings.MapiEngineSettingElement;

import java.util.Vector;

/**
 * Transport that queries a MAPI profile for messages.
 */
final class MapiQueryTransport extends AbstractMapiTransport
{

    /** server. */
    private MapiEngineSettingElement server;
    
    /**
     * Connect to the MAPI profile.
     */
    @Override
    public void connect()
    {
        if (isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        MapiEngineSettingElement setting = getServer();
        createWrapperLoadLibrary();

        getWrapper().connect(setting.getProfile(), setting.getPassword());
        setConnected(true);
    }
    
    /**
     * Query.
     *
     * @param messages the messages
     */
    public void query(Vector<EmailMessageData> messages)
    {
        getWrapper().query(messages);
    }

    /** setter: server.
     *
     * @param server the value of server.*/
    public void setServer(MapiEngineSettingElement server)
    {
        this.server = server;
    }
    
    /**Gets the server.
     *
     * @return the server*/
    private MapiEngineSettingElement getServer()
    {
        return this.server;
    }
}
