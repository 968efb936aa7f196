package com.obvivio.jdbc.db2;

import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseImplResultSet;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The rows of a query on a DB2 connection, taken from its cached result, and the description of
 * its columns from the statement's SQLDARD.
 */
public class DB2ImplResultSet extends BaseImplResultSet
{
    private final DB2CachedResult result;

    private final DrdaStatement[] columns;

    public DB2ImplResultSet( DB2CachedResult result, DrdaStatement[] columns )
    {
        this.result = result;
        this.columns = columns;
    }

    public boolean fetchNext( int options ) throws SQLException
    {
        return result.next();
    }

    /** The holder of the column's value in the current row; its getters convert to any type. */
    public BaseData getData( int column, int type ) throws SQLException
    {
        return (BaseData) ( (Object[]) result.getCurrentRow() )[ column - 1 ];
    }

    /** The last reader of the result closes its cursor and drops its spill file. */
    public void closeCursor() throws SQLException
    {
        result.close();
    }

    public boolean absolute( int row ) throws SQLException
    {
        return result.absolute( row );
    }

    public boolean relative( int rows ) throws SQLException
    {
        return result.relative( rows );
    }

    public void afterLast() throws SQLException
    {
        result.afterLast();
    }

    public int getRow()
    {
        return result.getRow();
    }

    public boolean isBeforeFirst() throws SQLException
    {
        return result.isBeforeFirst();
    }

    public boolean isAfterLast()
    {
        return result.isAfterLast();
    }

    public boolean isLast() throws SQLException
    {
        return result.isLast();
    }

    public void markClosed()
    {
        result.markClosed();
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public String getColumnName( int column )
    {
        return columns[ column - 1 ].columnName;
    }

    public String getColumnLabel( int column )
    {
        return columns[ column - 1 ].sqlText;
    }

    public String getTableName( int column )
    {
        return columns[ column - 1 ].tableName;
    }

    public int getColumnType( int column )
    {
        return columns[ column - 1 ].dataType.getJdbcType( columns[ column - 1 ] );
    }

    public String getColumnTypeName( int column )
    {
        return columns[ column - 1 ].dataType.typeName;
    }

    public int getPrecision( int column )
    {
        return columns[ column - 1 ].getPrecision();
    }

    public int getScale( int column )
    {
        return columns[ column - 1 ].getScale();
    }

    public int isNullable( int column )
    {
        return columns[ column - 1 ].dataType.nullable ? ResultSetMetaData.columnNullable
            : ResultSetMetaData.columnNoNulls;
    }

    public int getColumnDisplaySize( int column )
    {
        return columns[ column - 1 ].getSendOffset();
    }
}
