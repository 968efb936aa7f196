package com.obvivio.jdbc.db2;

import com.obvivio.db2util.CcsidConverter;

/**
 * Description of one result column, filled from its DRDA descriptor (DB2CachedResult.getColumns,
 * DrdaConstants2.fillColumnInfo).
 */
public class ColumnInfo
{
    public String columnName;
    public String schemaName;
    public String packageName;
    public String cursorName;
    public String sqlText;
    public String collationName;

    public int precision;
    public int scale;

    // 1 nullable, 0 not nullable
    public int nullable;

    public boolean variableLength;

    // the value is sent as an externalized (streamed) LOB
    public boolean streamed;

    // LOB values are read through locators
    public boolean useLocators;

    public CcsidConverter textConverter;

    // from the column's type handler (DrdaConstants2.fillColumnInfo)
    public int sqlType;
    public String typeName;
    public int displaySize;
    public boolean signed;
    public boolean autoIncrement;
    public boolean caseSensitive;
    public boolean searchable;
    public boolean readOnly;
    public boolean writable;

    // the connection's resultsetMetaDataOptions
    public int options;
}
