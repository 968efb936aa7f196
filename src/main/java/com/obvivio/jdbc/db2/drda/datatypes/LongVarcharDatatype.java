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
 * LONG VARCHAR parameter type. Values longer than maxBytes, or of unknown length, are sent as
 * session.getDatatype( 203 ) instead.
 */
public class LongVarcharDatatype extends VarcharDataType
{
	private static String revision = "$Revision: #3 $";

	public LongVarcharDatatype( DrdaConnection connection )
	{
		super( connection );

		sqlType = 52;
		sqlLength = 456;
		typeName = "LONG VARCHAR";
		jdbcType = Types.LONGVARCHAR;
		jdbcTypeName = DrdaConstants2.getJdbcTypeName( jdbcType );

		// length written into the descriptor
		if( session.isQasPlatform() )
			descriptorLength = 32740;
		else
			descriptorLength = 32700;

		// longest value sent before switching to a LOB type
		if( session.isLuw() )
			maxBytes = 32700;
		else 
			maxBytes = 32767;
	}

	@Override
	public AbstractDrdaType configure( boolean rightCcsid, int length, int ccsid )
	{
		// When rightCcsid is set, the CCSID is ignored and datatype 42 is used.
		if( rightCcsid )
		{
			return session.getDatatype( 42 );
		}

		// CCSIDs 1200, 1208 and 1386 map to other datatypes. Any other CCSID keeps this type.
		switch( ccsid )
		{
			case 1200:
		        return session.getDatatype( 58 );
			case 1208:
			case 1386:
		        return session.getDatatype( 64 );
		}

		return this;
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
	  public boolean writeDescriptor( DrdaRequest2 request,
	  									 DrdaStatement stmt,
	                                     Db2DataAccessor value,
	                                     byte[] buffer,
	                                     int offset,
	                                     boolean scroll ) throws DbUtilException, SQLException
	  {
        // Length checks run only for scrolling requests with a non-null value. Otherwise the
        // header is written for the current type.
        if( scroll && value != null && ! value.isNull() )
        {
            boolean doOverride = false;
            int length = value.getLength();

            // -1 means the length is unknown. Such a value is measured through lobConverter when
            // one of these conditions holds; otherwise it always switches type.
            if( length != -1 )
            {
                doOverride = length > maxBytes;
            }
            else if( stmt.hasDescriptor || ! value.isMarkSupported() ||
                     request instanceof DrdaLocalRequest ||
                     ! session.useDefaultTimestamp )
            {
                length = value.loadStream( lobConverter );

                doOverride = length > maxBytes;
            }
            else
            {
                doOverride = true;
            }

            // switch the data type to LOB-byte data type for
            // unknown length data.
            if( doOverride )
            {
                // The flag tells the request that the descriptor changed. The new type writes its
                // own header, so the code below does not run.
                request.useLob = true;
                stmt.dataType =
                     ((DrdaProtocolBase)request).connection.getDatatype( 203 );

                stmt.dataType.initDescriptor( stmt, stmt.dataType.descriptorLength, 0, 0, length );

                // We've actually changed the data type.
                // But, it will write the length in lob format by calling the
                // new type
                stmt.dataType.writeDescriptor( request, stmt, value, buffer, offset, scroll );

                // Let the calling routine know that we've changed the datatype
                return true; 
            }
        } 
                            
	    // The three-byte header comes from stmt.dataType, not this. It is the type code (plus 1
	    // for prepared statements unless already nullable), then descriptorLength big-endian; for
	    // example, 32700 gives 0x7F, 0xBC.
	    buffer[ offset ] = (byte)(stmt.dataType.sqlType +
				  ((! nullable && stmt.isPrepared) ? 1 : 0)); 

	    buffer[ offset+1 ] = (byte)(stmt.dataType.descriptorLength >> 8 & 0xff);
	    buffer[ offset+2 ] = (byte)(stmt.dataType.descriptorLength & 0xff);
		return false;
	  }
}
