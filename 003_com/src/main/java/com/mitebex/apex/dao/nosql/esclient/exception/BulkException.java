/*
 * A TelviRoException that can also carry a list of ids, set only by the message-and-ids
 * constructor.
 */
package com.mitebex.apex.dao.nosql.esclient.exception;

import com.mitebex.apex.exceptions.TelviRoException;

import java.util.ArrayList;
import java.util.List;

public class BulkException extends TelviRoException
{
    private static final long serialVersionUID = -6156993307951289479L;
    private List<String> failedIds;

    public BulkException()
    {
        super();
    }

    public BulkException(String msg)
    {
        super( msg );
    }

    public BulkException(Throwable wrappedException)
    {
        super( wrappedException );
    }

    public BulkException(String msg, Throwable wrappedException)
    {
        super( msg, wrappedException );
    }

    public BulkException(String msg, List<String> failedIds)
    {
        super( msg );
        // Copies the given ids, so later changes to the caller's list are not seen here. A null
        // list throws NullPointerException at size().
        this.failedIds = new ArrayList<String>( failedIds.size() );
        this.failedIds.addAll( failedIds );
    }

    /**
     * Null when any other constructor built the exception.
     */
    public List<String> getFailedIds()
    {
        return failedIds;
    }
}
