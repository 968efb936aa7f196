package com.obvivio.jdbc.db2base;

/**
 * A driver's handler of the SQL it runs for a connection.
 */
public abstract class BaseHandler
{
    protected final ConnectionContext connection;

    protected BaseHandler( ConnectionContext connection )
    {
        this.connection = connection;
    }
}
