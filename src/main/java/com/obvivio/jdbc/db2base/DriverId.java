package com.obvivio.jdbc.db2base;

/**
 * What identifies a driver to its connections: its property list.
 */
public class DriverId
{
    private final DriverPropertyList template;

    public DriverId( DriverPropertyList template )
    {
        this.template = template;
    }

    /** Hands the connection the properties and messages it is opened with. */
    public void applyProperties( DriverProperties properties, BaseConnection connection,
        MessageSet messages )
    {
        connection.properties = properties;
        connection.messages = messages;
    }

    public DriverProperties getDefaultProperties()
    {
        DriverProperties properties = new DriverProperties( template );
        properties.addServerProperties( new ServerProperties( template ) );
        return properties;
    }
}
