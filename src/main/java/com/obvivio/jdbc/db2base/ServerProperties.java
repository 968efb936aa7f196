package com.obvivio.jdbc.db2base;

import java.util.Properties;

/**
 * The defaults a connection's property list gives, handed to DriverProperties before it is
 * validated.
 */
public class ServerProperties extends Properties
{
    public ServerProperties( DriverPropertyList template )
    {
        for ( DriverPropertyList.Entry entry : template.entries() )
            if ( entry.defaultValue != null )
                setProperty( entry.name, entry.defaultValue );
    }
}
