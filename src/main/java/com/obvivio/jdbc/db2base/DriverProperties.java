package com.obvivio.jdbc.db2base;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The properties of one connection: the URL's and the caller's values, then the defaults of the
 * driver's property list. Names are matched without regard to case.
 */
public class DriverProperties
{
    private static final String[] SOCKET_OPTIONS = { "loginTimeout", "keyStore",
        "keyStorePassword", "keyPassword", "trustStore", "trustStorePassword",
        "validateServerCertificate", "hostNameInCertificate" };

    private final DriverPropertyList template;

    private final Map<String, String> values =
        new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );

    public DriverProperties( DriverPropertyList template )
    {
        this.template = template;
    }

    public String get( String name )
    {
        return values.get( name );
    }

    /** A known property is stored under the spelling of the property list. */
    public void setProperty( String name, String value )
    {
        DriverPropertyList.Entry entry = template.find( name );
        values.remove( name );
        values.put( entry != null ? entry.name : name, value );
    }

    public void remove( String name )
    {
        values.remove( name );
    }

    public void addProperties( Properties info )
    {
        for ( String name : info.stringPropertyNames() )
            setProperty( name, info.getProperty( name ) );
    }

    /** Each default fills a property that has no value yet. */
    public void addServerProperties( ServerProperties serverProperties )
    {
        for ( String name : serverProperties.stringPropertyNames() )
            if ( !values.containsKey( name ) )
                setProperty( name, serverProperties.getProperty( name ) );
    }

    /** A property that the list marks as required must have a value. */
    public void validate( ServerProperties serverProperties, MessageSet messages )
        throws SQLException
    {
        for ( DriverPropertyList.Entry entry : template.entries() )
            if ( entry.required && get( entry.name ) == null )
                throw messages.createException( 6031, new String[] { entry.name }, "08001", 6031 );
    }

    public DriverPropertyInfo[] toPropertyInfo()
    {
        DriverPropertyInfo[] info = new DriverPropertyInfo[ template.entries().size() ];
        int i = 0;

        for ( DriverPropertyList.Entry entry : template.entries() )
        {
            DriverPropertyInfo property = new DriverPropertyInfo( entry.name, get( entry.name ) );
            property.description = entry.description;
            property.choices = entry.choices;
            property.required = entry.required;
            info[ i++ ] = property;
        }
        return info;
    }

    public boolean hasUser()
    {
        return get( "user" ) != null;
    }

    public char[] getUserChars()
    {
        return chars( "user" );
    }

    public char[] getPasswordChars()
    {
        return chars( "password" );
    }

    /** debug_to_standard_out also traces the protocol. */
    public boolean isTraceEnabled()
    {
        return "true".equalsIgnoreCase( get( "debug_to_standard_out" ) );
    }

    /** The settings that SocketFactory needs to open the connection's socket. */
    public Properties getSocketOptions()
    {
        Properties options = new Properties();

        for ( String name : SOCKET_OPTIONS )
            if ( get( name ) != null )
                options.setProperty( name, get( name ) );
        return options;
    }

    private char[] chars( String name )
    {
        String value = get( name );
        return value == null ? null : value.toCharArray();
    }
}
