package com.obvivio.jdbc.db2;

import com.obvivio.jdbc.db2base.BaseDriver;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * The JDBC driver for DB2: jdbc:obvivio:db2://host[:port][;name=value]...
 * Running this class prints the driver version.
 */
public class DB2Driver extends BaseDriver
{
    static
    {
        register( new DB2Driver() );
    }

    public static void main( String[] args )
    {
        printVersion( new DB2Driver() );
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
