package com.obvivio.jdbc.db2base;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The sink a value holder writes itself to when a row is saved (BaseData.writeTo). Each holder
 * writes its null flag first and its value after it; DataReader reads them back in the same
 * order.
 */
public interface DataWriter {

    void writeNullFlag(boolean nullFlag) throws SQLException;

    void writeByte(byte value) throws SQLException;

    void writeLong(long value) throws SQLException;

    void writeBytes(byte[] value, int offset, int length) throws SQLException;

    void writeChars(char[] value, int offset, int length) throws SQLException;

    /** Writes the rest of the stream; closes it when close is true. */
    void writeStream(InputStream stream, boolean close) throws SQLException;

    /** Writes the rest of the reader. */
    void writeReader(Reader reader) throws SQLException;
}
