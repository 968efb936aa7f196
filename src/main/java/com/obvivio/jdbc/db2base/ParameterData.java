package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * One parameter of a statement: its JDBC type (java.sql.Types) and its value.
 */
public class ParameterData
{
    public final int type;

    public final BaseData value;

    public ParameterData( int type, BaseData value )
    {
        this.type = type;
        this.value = value;
    }

    public String getString( int maxLength, ExceptionFactory exceptions ) throws SQLException
    {
        return value.getString( maxLength, exceptions );
    }
}
