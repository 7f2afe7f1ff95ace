package com.mitebex.apex.component.device.engine.phone.sip;

/**
 * The <tt>CommandData</tt> class represents the command data for the command and worker thread
 *
 */
class CommandData
{
    private EngineCommand command;

    private Object extraData;


    CommandData(EngineCommand command)
    {
        this.command = command;
    }

    CommandData(EngineCommand command, Object extraData)
    {
        this.command = command;
        this.extraData = extraData;
    }

    EngineCommand getCommand()
    {
        return command;
    }

    Object getExtraData()
    {
        return extraData;
    }

}
