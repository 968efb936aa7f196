package com.obvivio.jdbc.db2base;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;

/**
 * A driver's messages, with the flag that adds the driver name once more to the prefix of the
 * texts that come from the server.
 */
public class MessageSet
{
    private final BaseMessages messages;

    private final boolean repeatDriverName;

    public MessageSet( BaseMessages messages, boolean repeatDriverName )
    {
        this.messages = messages;
        this.repeatDriverName = repeatDriverName;
    }

    public BaseMessages getMessages()
    {
        return messages;
    }

    public boolean repeatsDriverName()
    {
        return repeatDriverName;
    }

    public SQLException createException( int code )
    {
        return createException( code, null, "HY000", code );
    }

    /**
     * The driver's own message code becomes the vendor code unless the caller gives another.
     */
    public SQLException createException( int code, String[] args, String sqlState, int vendorCode )
    {
        String message = messages.getMessage( code, args, false );

        if ( sqlState.startsWith( "HYT" ) )
            return new SQLTimeoutException( message, sqlState, vendorCode );
        return new SQLException( message, sqlState, vendorCode );
    }
}
