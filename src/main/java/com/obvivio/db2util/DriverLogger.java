package com.obvivio.db2util;

import java.util.logging.Logger;

/**
 * The logger of one connection. It publishes only to the handlers added to it.
 */
public class DriverLogger extends Logger
{
    public DriverLogger()
    {
        super( null, null );
        setUseParentHandlers( false );
    }
}
