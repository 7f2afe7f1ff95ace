/*
 * Drains a call's asynchronous outbound queue in order, passing each entry to the call's
 * processWork. The queue is read and changed only under the call's outbound data lock. The worker
 * stops when the queue empties, when processing throws, or when the shared loop flag turns true.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;

/**
 * Worker task that processes the queued outbound data of a call on its own
 * thread, so that asynchronous play and DTMF requests return immediately.
 */
class AsynchronizeWorker implements Runnable {

    final SipCallImpl call;

    AsynchronizeWorker( SipCallImpl call )
    {
        this.call = call;
    }

    @Override
    public void run()
    {
        do {

            OutboundData data = null;

            call.getOutboundDataLock().lock();

            try {
                // The entry is peeked, not removed, so it stays at the head until processWork
                // returns.
                data = call.asyncOutboundData.peek();

                if ( data == null ) {

                    break;
                }
            } finally {
                call.getOutboundDataLock().unlock();
            }

            try {
                // Runs without the lock, so other threads can enqueue meanwhile.
                call.processWork( data );
            } catch ( Exception e ) {

                call.getOutboundDataLock().lock();

                try {
                    // A failure drops every queued entry and ends the worker.
                    call.asyncOutboundData.clear();
                } finally {
                    call.getOutboundDataLock().unlock();
                }

                call.logError(LogMessages.ASYNC_WORK_EXCTPTION, e.getMessage() );

                break;
            } 

            call.getOutboundDataLock().lock();

            try {
                // Removes the entry just processed; if none remain, the worker exits.
                call.asyncOutboundData.poll();
                if ( call.asyncOutboundData.isEmpty() ) {

                    break;
                }
            } finally {
                call.getOutboundDataLock().unlock();
            }

        } while ( !SipCallImpl.loopFlag );

        call.logDebug( LogMessages.ASYNC_WORKER_STOP );
    }
}
