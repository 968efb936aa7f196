package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;

import java.sql.SQLException;

/**
 * The data cache interface for cursors and parameters, each of which need the same definitions
 * of behavior underneath for things such as writing and setting/getting data.
 *
 */
public interface Db2DataAccessor {
    /**
     * Read the data that's returned as a row in an SQL CURSOR.
     * 
     * @param drdaRequest
     * @param reader
     * @param statement
     * @throws SQLException
     */
    public void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException;

    /**
     * Read the data that is returned as a parameter response--not a cursor.
     * 
     * @param drdaRequest
     * @param reader
     * @param statement
     * @throws SQLException 
     */
    public void readParameterData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException;

    /**
     * Write the data of a parameter into the output buffer.
     * 
     * @param drdaRequest
     * @param buffer
     * @param statement
     * @throws SQLException
     */
    public void writeParameterData(DrdaRequest2 drdaRequest, DrdaOutputBuffer buffer, DrdaStatement statement) throws SQLException, DbUtilException;

    /**
     * Prepares the held data before it is used.
     */
    public void convert() throws SQLException;
    
    /**
     * Returns the length of the held data.
     */
    public int getLength() throws SQLException;
    
    /**
     * Loads the data using the given codec and returns its length.
     */
    public int loadStream(CcsidConverter codec) throws SQLException;
    
    /**
     * Whether the held data supports mark/reset.
     */
    public boolean isMarkSupported();
    
    /**
     * Whether the value is null.
     */
    public boolean isNull();
    
    /**
     * @param nullFlag
     * @throws SQLException
     */
    public void setNull(boolean nullFlag) throws SQLException;
    
    /**
     * A mechanism that can be used for direct type comparison without having casting code in the
     * connection compartments and streams.
     * 
     * @param type
     */
    public boolean matchesType(int type);
    
}
