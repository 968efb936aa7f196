package com.obvivio.jdbc.db2base;

/**
 * The driver-specific side of the database metadata of a connection.
 */
public abstract class BaseImplDatabaseMetaData
{
    protected final ConnectionContext connection;

    protected BaseImplDatabaseMetaData( ConnectionContext connection )
    {
        this.connection = connection;
    }
}
