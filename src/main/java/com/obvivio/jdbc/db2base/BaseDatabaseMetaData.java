package com.obvivio.jdbc.db2base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The driver's database metadata. The driver's version numbers come from version.properties,
 * which the build fills in from the project version.
 */
public class BaseDatabaseMetaData
{
    private static final Properties VERSION = new Properties();

    static
    {
        try ( InputStream in = BaseDatabaseMetaData.class.getResourceAsStream( "version.properties" ) )
        {
            VERSION.load( in );
        }
        catch ( IOException | NullPointerException e )
        {
            throw new ExceptionInInitializerError( "version.properties: " + e );
        }
    }

    protected final BaseConnection connection;

    protected final DriverId driverId;

    public BaseDatabaseMetaData( BaseConnection connection, DriverId driverId )
    {
        this.connection = connection;
        this.driverId = driverId;
    }

    public static int getIntProperty( String name, BaseDriver drv )
    {
        return Integer.parseInt( VERSION.getProperty( name ) );
    }

    public String getDriverVersion()
    {
        return VERSION.getProperty( "driverVersion" );
    }

    public int getDriverMajorVersion()
    {
        return getIntProperty( "driverMajorVersion", null );
    }

    public int getDriverMinorVersion()
    {
        return getIntProperty( "driverMinorVersion", null );
    }
}
