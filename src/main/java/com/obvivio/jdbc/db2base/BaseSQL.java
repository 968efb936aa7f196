package com.obvivio.jdbc.db2base;

/**
 * One SQL text a statement runs, with the settings of the connection it runs on and the driver's
 * handler of its escapes.
 */
public class BaseSQL
{
    public final String sql;

    public final int options;

    public final ConnectionContext settings;

    public final BaseHandler handler;

    public final ExceptionFactory exceptions;

    public BaseSQL( String sql, int options, ConnectionContext settings, BaseHandler handler,
        ExceptionFactory exceptions )
    {
        this.sql = sql;
        this.options = options;
        this.settings = settings;
        this.handler = handler;
        this.exceptions = exceptions;
    }
}
