package com.obvivio.jdbc.db2base;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The source a value holder reads itself back from (BaseData.readFrom), in the order DataWriter
 * wrote it.
 */
public interface DataReader {

    boolean readNullFlag() throws SQLException;

    byte readByte() throws SQLException;

    long readLong() throws SQLException;

    void readBytes(byte[] value, int offset, int length) throws SQLException;

    void readChars(char[] value, int offset, int length) throws SQLException;

    /** The bytes written by DataWriter.writeStream, as a stream. */
    InputStream readStream() throws SQLException;

    /** The characters written by DataWriter.writeReader, as a reader. */
    Reader getReader() throws SQLException;
}
