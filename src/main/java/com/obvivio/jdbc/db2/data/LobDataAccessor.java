package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteSource;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;

import java.sql.SQLException;

//------------------------------------------------------------------------------
// TYPE: interface
//------------------------------------------------------------------------------
//

/**
 * These are the methods used to access the DrdaDataTypes storage as java
 * types.
 */
public interface LobDataAccessor
extends Db2DataAccessor
{
	/**
	 * Sets the boolean value
	 */
	public void setBooleanValue(boolean value);

	/**
	 * Returns the boolean value
	 */
	public boolean getBooleanValue();

	/**
	 * Sets the long value
	 */
	public void setLongValue(long value);

	/** Returns the long value */
	public long getLongValue();

	/**
	 * Sets the byte value
	 */
	public void setByteValue(byte value);

	/** Returns the byte value */
	public byte getByteValue();

	/** Used to get the binary data as a byte[] */
	public byte[] getBytes();
	
	/** Sets the binary data. */
	public void setBytes(byte[] value);

	/**
	 * Sets the binary data for use by a stream.
	 * @param stream the stream
	 * @throws SQLException
	 */
	public void setBinaryStream(DrdaLocatorSource stream)
		throws SQLException;
	
	/** 
	 * Sets whether the data is to be encoded.
	 * @param setting the encoding setting
	 */
	public void setEncoded(boolean setting);

	/**
	 * Returns the lob locator
	 * @return The BlobBuffer
	 * @throws SQLException Any error.
	 */
	public BlobBuffer getLobLocator() throws SQLException;
	
	/**
	 * Set the lob locator to populate the contents.
	 * @param locator the Blob Buffer object.
	 * @throws SQLException Any error.
	 */
	public void setLobLocator(BlobBuffer locator) throws SQLException;
	
	/**
	 * Returns the lob stream object
	 * @return The Lob Stream, including the buffer.
	 * @throws SQLException Any error.
	 */
	public CharBufferHolder getLobStream() throws SQLException;
	
	/**
	 * Set the lob stream object to populate the contents.
	 * @param holder the lob stream object with the buffer.
	 * @throws SQLException Any error.
	 */
	public void setLobStream(CharBufferHolder holder) throws SQLException;

	/**
	 * Returns the text converter used for this data.
	 */
	public CcsidConverter getAnnotation();

	/**
	 * Returns a copy of this data.
	 */
	public LobDataAccessor getCopy();

	/**
	 * Writes the value to the drda output buffer.
	 * @param request The request.
	 * @param outputBuffer The buffer to write to.
	 * @param statement The statement.
	 * @param dssFlags The DSS flags of the data's DSS.
	 * @param correlationId The DSS correlation id.
	 */
	public void writeValue(DrdaRequest2 request,
		DrdaOutputBuffer outputBuffer, DrdaStatement statement,
		short dssFlags, int correlationId) throws SQLException, DbUtilException;

	/**
	 * Reads binary data into the given buffer.
	 * @param offset Offset of the data to start from
	 * @param value The buffer to read into
	 * @param valueOffset The offset of where to write of the buffer
	 * @param bytes The amount of data to read
	 * @return The number of bytes read.
	 */
	public int readBytes(long offset, byte[] value, int valueOffset, int bytes)
		throws DbUtilException, SQLException;
	
	/**
	 * Reads character data into the given buffer.
	 * @param offset Offset of the data to start from
	 * @param value The buffer to read into
	 * @param valueOffset The offset of where to write of the buffer
	 * @param bytes The amount of data to read
	 * @return The number of characters read.
	 */
	public int readChars(long offset, char[] value, int valueOffset, int bytes)
		throws DbUtilException, SQLException;

	/**
	 * Reads data from the given stream into the buffer.
	 * @param stream The stream reader to read from
	 * @param buffer The buffer to read into
	 * @param byteOffset The offset of where to write of the buffer
	 * @param bytesNeeded The amount of data needed.
	 * @param checkBlanks Whether or not the data needs to be checked for blanks.
	 * @return The amount read.
	 */
	public int readStream(
		ByteSource stream, byte[] buffer, int byteOffset, int bytesNeeded,
		boolean checkBlanks)
		throws DbUtilException, SQLException;

}
