package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * Finds a driver's name, its connection class and its URL parser. The driver named "Db2" lives in
 * com.obvivio.jdbc.db2, its connection implementation is DB2ImplConnection there.
 */
public final class DriverLookup
{
    public static final BaseClassCreator classCreator = new DriverClassCreator();

    private static final String PACKAGE_PREFIX = "com.obvivio.jdbc.";

    private DriverLookup()
    {
    }

    /** The name from the driver's package: com.obvivio.jdbc.db2 gives "Db2". */
    public static String getDriverName( BaseDriver drv )
    {
        String pkg = drv.getClass().getPackage().getName().substring( PACKAGE_PREFIX.length() );
        return Character.toUpperCase( pkg.charAt( 0 ) ) + pkg.substring( 1 );
    }

    /** A new, unopened connection of the named driver. */
    public static BaseConnection createConnection( String name ) throws SQLException
    {
        String implName =
            PACKAGE_PREFIX + name.toLowerCase() + "." + name.toUpperCase() + "ImplConnection";

        try
        {
            return new BaseConnection(
                (ConnectionContext) Class.forName( implName ).getDeclaredConstructor().newInstance() );
        }
        catch ( ReflectiveOperationException e )
        {
            throw new SQLException( e.toString(), "HY000", e );
        }
    }

    public static BaseURLParser getUrlParser( String name )
    {
        return new DriverURLParser();
    }

    public static DriverId getDriverId( BaseDriver drv ) throws SQLException
    {
        return createConnection( getDriverName( drv ) ).driverId;
    }
}
