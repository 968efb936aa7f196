package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * The driver-specific side of a result set: it fetches rows and hands out their column values.
 */
public abstract class BaseImplResultSet
{
    protected BaseImplStatement statement;

    protected WarningList warnings;

    public void setStatement( BaseImplStatement statement )
    {
        this.statement = statement;
    }

    public void setWarnings( WarningList warnings )
    {
        this.warnings = warnings;
    }

    /** Moves to the next row; false past the last one. */
    public abstract boolean fetchNext( int options ) throws SQLException;

    /** The value of a column (from 1) of the current row, as the driver type given. */
    public abstract BaseData getData( int column, int type ) throws SQLException;

    public abstract void closeCursor() throws SQLException;
}
