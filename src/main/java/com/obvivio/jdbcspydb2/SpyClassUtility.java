package com.obvivio.jdbcspydb2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;

/**
 * Wraps a connection so that every JDBC call on it, and on the java.sql objects it hands out, is
 * written to the spy log with its arguments and result.
 */
public final class SpyClassUtility
{
    private SpyClassUtility()
    {
    }

    public static Connection wrapConnection( Connection connection, SpyLoggerForDriver logger )
    {
        return (Connection) wrap( connection, Connection.class, logger );
    }

    private static Object wrap( Object target, Class<?> type, SpyLoggerForDriver logger )
    {
        InvocationHandler handler = ( proxy, method, args ) -> invoke( target, method, args, logger );
        return Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, handler );
    }

    private static Object invoke( Object target, Method method, Object[] args,
        SpyLoggerForDriver logger ) throws Throwable
    {
        String call = target.getClass().getSimpleName() + "." + method.getName()
            + ( args == null ? "()" : Arrays.deepToString( args ) );
        Object result;

        try
        {
            result = method.invoke( target, args );
        }
        catch ( InvocationTargetException e )
        {
            logger.log( call + " threw " + e.getCause() );
            throw e.getCause();
        }

        logger.log( call + " returns " + result );

        Class<?> type = method.getReturnType();

        if ( result != null && type.isInterface() && type.getName().startsWith( "java.sql." ) )
            return wrap( result, type, logger );
        return result;
    }
}
