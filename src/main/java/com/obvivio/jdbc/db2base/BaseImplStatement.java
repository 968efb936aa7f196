package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The driver-specific side of a statement: it prepares and runs one BaseSQL on the connection's
 * session and hands out its result as a BaseImplResultSet.
 */
public abstract class BaseImplStatement
{
    protected ConnectionContext connection;

    protected WarningList warnings;

    protected BaseSQL sql;

    protected final int resultSetType;

    protected final int resultSetConcurrency;

    protected final ExceptionFactory exceptions;

    public boolean closed;

    protected BaseImplStatement( ConnectionContext connection, int resultSetType,
        int resultSetConcurrency, ExceptionFactory exceptions )
    {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.exceptions = exceptions;
    }

    /** Binds the statement to the connection whose warnings it reports to. */
    public void attach( ConnectionContext connection, WarningList warnings )
    {
        this.connection = connection;
        this.warnings = warnings;
    }

    public void setSql( BaseSQL sql )
    {
        this.sql = sql;
    }

    public abstract void prepareRequest() throws SQLException;

    public abstract void executeRequest() throws SQLException;

    public abstract BaseImplResultSet getImplResultSet() throws SQLException;

    public abstract void release() throws SQLException;
}
