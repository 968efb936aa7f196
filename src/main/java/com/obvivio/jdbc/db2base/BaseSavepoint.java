package com.obvivio.jdbc.db2base;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint of a BaseConnection. An unnamed one gets a name from its id on the server.
 */
public class BaseSavepoint implements Savepoint
{
    private final int id;

    private final String name;

    BaseSavepoint( int id, String name )
    {
        this.id = id;
        this.name = name;
    }

    String serverName()
    {
        return name != null ? name : "SAVEPOINT_" + id;
    }

    public int getSavepointId() throws SQLException
    {
        if ( name != null )
            throw new SQLException( "A named savepoint has no id." );
        return id;
    }

    public String getSavepointName() throws SQLException
    {
        if ( name == null )
            throw new SQLException( "An unnamed savepoint has no name." );
        return name;
    }
}
