/*
 * Carries reply state for the given bus in three package-visible fields, with no synchronization
 * of its own.
 */
package com.mitebex.foundation.component.communication;

class RequestReply 
{

    boolean        replied;           
    boolean        exception;         
    Object         reply;             

    RequestReply(MessageBusImpl bus) 
    {
        this.bus         = bus; 
    }

    private final MessageBusImpl   bus;                              
}
