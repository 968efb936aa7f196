package com.obvivio.jdbc.db2base;

import java.util.ArrayList;

/**
 * The column descriptions of a result, in column order (column 1 at index 0).
 */
public class ColumnInfoSet
{
    private final ArrayList<Object> columns = new ArrayList<>();

    public void add(Object info)
    {
        columns.add(info);
    }

    public int size()
    {
        return columns.size();
    }

    // column is 1-based
    public Object get(int column)
    {
        return columns.get(column - 1);
    }
}
