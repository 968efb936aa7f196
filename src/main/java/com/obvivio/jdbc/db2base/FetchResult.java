package com.obvivio.jdbc.db2base;

/**
 * What one fetch from a result source delivered: the next row (any object the source builds, for
 * example an array of column values or a LOB value), or no row when the reply in hand holds no
 * further row. endOfData tells that the cursor has nothing after this fetch.
 */
public class FetchResult
{
    private final Object value;
    private final boolean endOfData;

    public FetchResult(Object value, boolean endOfData)
    {
        this.value = value;
        this.endOfData = endOfData;
    }

    // the row fetched, or null when this fetch delivered none
    public Object getValue()
    {
        return value;
    }

    public boolean isEndOfData()
    {
        return endOfData;
    }
}
