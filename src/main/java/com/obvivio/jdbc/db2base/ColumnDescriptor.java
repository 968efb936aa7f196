package com.obvivio.jdbc.db2base;

/**
 * The description of one column or parameter that a DRDA type handler reads to answer the
 * ResultSetMetaData questions (type name, display size, precision, scale). The statement that
 * holds the column's descriptor implements it.
 */
public interface ColumnDescriptor
{
    /** The type code the descriptor carries for the column. */
    int typeCode();

    /** The length the descriptor carries for the column, as sent. */
    int rawLength();

    /** The number of fractional digits of the column, or -1 when unknown. */
    int getDigits();
}
