package com.mitebex.apex.model.process;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.Event;

/**
 * Each call returns a new TelviRoProcessImpl. The two methods differ only in the ProcessType
 * they set.
 */
public class ProcessFactoryImpl extends TelviRoObject implements ProcessFactory {

    @Override
    public TelviRoProcess createMainProcess(Event event) {
        TelviRoProcess process = new TelviRoProcessImpl();
        process.setType(ProcessType.MAIN);
        process.setEvent(event);
        return process;
    }

    @Override
    public TelviRoProcess createHandlerProcess(Event event) {
        TelviRoProcess process = new TelviRoProcessImpl();
        process.setType(ProcessType.HANDLER);
        process.setEvent(event);
        return process;
    }

}
