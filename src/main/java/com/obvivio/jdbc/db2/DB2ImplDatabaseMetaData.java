package com.obvivio.jdbc.db2;

import com.obvivio.jdbc.db2base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

/**
 * The database metadata of a DB2 connection.
 */
public class DB2ImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
    public DB2ImplDatabaseMetaData( DB2ImplConnection connection )
    {
        super( connection );
    }

    public String getCurrentSchema() throws SQLException
    {
        throw new UnsupportedOperationException( "database metadata: later issue" );
    }
}
