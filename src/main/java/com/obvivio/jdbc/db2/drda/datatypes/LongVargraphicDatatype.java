package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaLocalRequest;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;

import java.sql.SQLException;
import java.sql.Types;

/**
 * LONG VARGRAPHIC parameter type. Long or unknown-length values switch to session.getDatatype( 205
 * ).
 */
public class LongVargraphicDatatype extends VarGraphicType
{
	private static String revision = "$Revision: #1 $";

	public LongVargraphicDatatype( DrdaConnection connection )
	{
		super( connection );

		sqlType = 58;
		sqlLength = 472;
		typeName = "LONG VARGRAPHIC";
		// Reports LONGVARCHAR when rowsetSupported is set, and LONGNVARCHAR otherwise.
		jdbcType = connection.rowsetSupported ? Types.LONGVARCHAR : Types.LONGNVARCHAR;
		jdbcTypeName = DrdaConstants2.getJdbcTypeName( jdbcType );
   	}
 	
 	/**
 	 * Write the length header for the data, it if exceeds the threshold or it
 	 * is an unknown length and the statement is a prepared statement then
 	 * we need to override and switch the statement data type over to a LOB or GRAPHIC
 	 * 
 	 * @param request the request
 	 * @param stmt	the statement.
 	 * @param value	the value
 	 * @param buffer	the buffer
 	 * @param offset	the offset
 	 * @param scroll	if scrolling
 	 * 
 	 * @return	true if the data type of the statement was switched.
 	 * 
 	 * @throws DbUtilException
 	 */
	  @Override
	  public final boolean writeDescriptor( DrdaRequest2 request,
	  									 DrdaStatement stmt,
	                                     Db2DataAccessor value,
	                                     byte[] buffer,
	                                     int offset,
	                                     boolean scroll ) throws DbUtilException, SQLException
	  {
        if( scroll && value != null && ! value.isNull() )
        {
            boolean doOverride = false;
            int length = value.getLength();
            // -1 means unknown length. Unlike LONG VARCHAR, useDefaultTimestamp plays no part in
            // whether the value is measured.
            if( length != -1 )
            {
                // The limit is twice maxBytes; for example, maxBytes 16000 allows 32000 bytes.
                doOverride = length > maxBytes << 1;
            }
            else if( stmt.hasDescriptor || ! value.isMarkSupported() ||
                     request instanceof DrdaLocalRequest )
            {
                length = value.loadStream( lobConverter );

                doOverride = length > maxBytes << 1;
            }
            else
            {
                doOverride = true;
            }

            // switch the data type to LOB-byte data type for
            // unknown length data.
            if( doOverride )
            {
                // The new type writes the header, and the true result tells the caller the type
                // changed.
                request.useLob = true;
                stmt.dataType =
                     ((DrdaProtocolBase)request).connection.getDatatype( 205 );

                stmt.dataType.initDescriptor( stmt, stmt.dataType.descriptorLength, 0, 0, length );

                // We've actually changed the data type.
                // But, it will write the length in lob format by calling the
                // new type
                stmt.dataType.writeDescriptor( request, stmt, value, buffer, offset, scroll );

                // Let the calling routine know that we've changed the datatype
                return true; 
            }
        } 
                            
	    // Three-byte header of stmt.dataType: the code (plus 1 for prepared, not already
	    // nullable), then the descriptorLength high byte and low byte.
	    buffer[ offset ] = (byte)(stmt.dataType.sqlType +
				  ((! nullable && stmt.isPrepared) ? 1 : 0)); 

	    buffer[ offset+1 ] = (byte)(stmt.dataType.descriptorLength >> 8 & 0xff);
	    buffer[ offset+2 ] = (byte)(stmt.dataType.descriptorLength & 0xff);
		return false;
	  }
}
