package com.obvivio.jdbc.db2base;

import com.obvivio.jdbc.extensions.DDBulkLoad;

/**
 * The bulk load object of a connection.
 */
public class BaseBulkLoad implements DDBulkLoad
{
    protected final BaseConnection connection;

    public BaseBulkLoad( BaseConnection connection )
    {
        this.connection = connection;
    }
}
