/*
 * Callbacks that the three broker internal events forward to when fired.
 */
package com.mitebex.apex.component.broker.process;

public interface ProcessBrokerInternalEventListener {

    void onContinuationCheckEvent(boolean active);

    void onCleanProcessList();

    void onUpdateOldAPIAMessage();

}
