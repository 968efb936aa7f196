package com.obvivio.jdbc.db2base;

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
}
