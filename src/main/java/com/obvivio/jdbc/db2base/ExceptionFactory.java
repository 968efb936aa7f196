package com.obvivio.jdbc.db2base;

import com.obvivio.db2util.DbUtilException;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Turns the driver's message codes, utility errors and the server's errors into SQLExceptions.
 */
public class ExceptionFactory
{
    private final MessageSet messages;

    public ExceptionFactory( MessageSet messages )
    {
        this.messages = messages;
    }

    public SQLException create( int code )
    {
        return create( code, null );
    }

    public SQLException create( int code, String[] args )
    {
        return create( code, args, "HY000" );
    }

    public SQLException create( int code, String[] args, String sqlState )
    {
        return create( code, args, sqlState, code );
    }

    public SQLException create( int code, String[] args, String sqlState, int vendorCode )
    {
        return messages.createException( code, args, sqlState, vendorCode );
    }

    /**
     * An SQLException is returned as it is; a DbUtilException keeps its code and text; an I/O error
     * is a communication failure (08S01).
     */
    public SQLException wrap( Exception e )
    {
        if ( e instanceof SQLException )
            return (SQLException) e;

        SQLException wrapped;

        if ( e instanceof DbUtilException )
            wrapped = new SQLException( e.getMessage(), "HY000", ( (DbUtilException) e ).getCode() );
        else if ( e instanceof IOException )
            wrapped = new SQLException( e.getMessage(), "08S01" );
        else
            wrapped = new SQLException( e.toString(), "HY000" );

        wrapped.initCause( e );
        return wrapped;
    }

    /**
     * An error the server reported, with its own SQLState and SQL code.
     */
    public SQLException serverError( String message, String sqlState, int sqlCode )
    {
        return new SQLException( serverText( message ), sqlState, sqlCode );
    }

    public SQLWarning serverWarning( String message, String sqlState, int sqlCode )
    {
        return new SQLWarning( serverText( message ), sqlState, sqlCode );
    }

    public SQLWarning warning( int code, String[] args )
    {
        return new SQLWarning( messages.getMessages().getMessage( code, args, false ), "01000", code );
    }

    private String serverText( String message )
    {
        return messages.getMessages().formatMessage( message, null, true );
    }
}
