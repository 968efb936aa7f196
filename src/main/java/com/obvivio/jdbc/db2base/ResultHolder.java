package com.obvivio.jdbc.db2base;

/**
 * The owner a cached result is bound to (see AbstractCachedResult.bind). It gives the result the
 * session it reads from; drivers extend it with their own statement state.
 */
public class ResultHolder
{
    // the session of the statement that produced the result
    public ConnectionContext connection;

    public ResultHolder(ConnectionContext connection)
    {
        this.connection = connection;
    }
}
