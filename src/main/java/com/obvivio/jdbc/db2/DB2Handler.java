package com.obvivio.jdbc.db2;

import com.obvivio.jdbc.db2base.BaseHandler;

/**
 * The DB2 handler of the SQL a DB2 connection runs.
 */
public class DB2Handler extends BaseHandler
{
    public DB2Handler( DB2ImplConnection connection )
    {
        super( connection );
    }
}
