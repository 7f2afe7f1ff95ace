/*
 * Holds the one run/stop state shared by the workers that poll it. It starts as RUN and changes
 * only through setState. setState rejects null, so getState never returns null. Each worker reads
 * this state at the top of its loop, and once it is no longer RUN the worker leaves the loop and
 * cleans up.
 */
package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

public class SupervisorImpl
    extends FoundationObject
    implements Supervisor
{
    // ===================================================================================================================
    //
    // Attribute(s):
    //
    // ===================================================================================================================

    private Supervisor.State state = State.RUN;

    // ===================================================================================================================
    //
    // Method(s):
    //
    // ===================================================================================================================

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.foundation.component.communication.jms.worker.Supervisor#getState()
     */
    @Override
    public Supervisor.State getState()
    {
        return state;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.foundation.component.communication.jms.worker.Supervisor#setState(com.mitebex.foundation.component.communication.jms.worker.Supervisor.State)
     */
    @Override
    public void setState(final Supervisor.State state)
    {
        // A null is refused with an exception and the current state is kept, which preserves the
        // non-null promise of getState.
        if (state != null)
        {
            this.state = state;
        }
        else
        {
            throw new FoundationNullArgumentException("");
        }
    }
}
