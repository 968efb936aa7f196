/*
 * Holds a parameter value that arrives as an InputStream in the inherited stream field, with
 * sqlType 62, and sends it through the statement's data type. Until loadStream copies the whole
 * stream into the tempStore buffer and drops the stream, reads go to the stream itself. Meanwhile
 * position tracks the zero-based offset the stream stands at, and mark and reset are used to go
 * back. setData and populate call reset first, so a buffer from an earlier value is dropped, and
 * convert rewinds the stream to offset 0. Reading row or parameter data throws, and most accessors
 * ignore their input or return fixed values.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteSource;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.AbstractStreamData;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.LobInputStream;
import com.obvivio.jdbc.db2base.BaseData;

import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;

public class StreamData extends AbstractStreamData implements LobDataAccessor
{
    private static String revision = "$Revision: #4 $";

    /**
     * Zero-based offset of the next unread stream byte; it is not used once tempStore holds the
     * value.
     */
    private long position;
    /**
     * Whole value copied from the stream by loadStream; while it is null, the stream is the
     * source.
     */
    private BlobBuffer tempStore;
    private DrdaConnection drdaSession;
   
    public StreamData(BaseConnection connection)
    {
        position = 0;
        tempStore = null;
        setConnection(connection);
        sqlType = 62;
        // The connection's context must be a DB2ImplConnection, or this cast throws.
        drdaSession = ((DB2ImplConnection)connection.context).session;
    }
    
    public void reset()
    {
        position = 0;
        tempStore = null;
    }

    /**
     * Rewinding needs a stream that supports reset, for example after the mark that readBytes
     * sets; an IOException from it is wrapped.
     */
    public void convert() throws SQLException
    {
        try {
           position = 0;
           if( tempStore == null)
              stream.reset();
       } catch (IOException e) {
           throw ((ConnectionContext) connection.context).exceptions.wrap(e);
       }
    }
   
    @Override
    public final void setData(int dataType, Object v) throws SQLException
    {
        reset();
        super.setData(dataType, v);
    }

    @Override
    public final void populate(BaseData td) throws SQLException
    {
        reset();
        super.populate(td);
    }

    // @return Returns the length.
    public final int getLength() throws SQLException
    {
       // -1 means the length is not known until loadStream buffers the stream.
       return tempStore != null ? (int)tempStore.length() : -1;
    }

	public final byte[] getBytes() {
		return null;
	}

	public final void setBytes(byte[] val) {}
   
    public final void setEncoded(boolean encoded)
    {
    }
   
    public final void setByteValue(byte v)
    {
    }

    public final byte getByteValue()
    {
       return 0;
    }

	public final BlobBuffer getLobLocator() {
		return tempStore;
	}

	public final void setLobLocator(BlobBuffer lobLocator) {
	}

	public final CharBufferHolder getLobStream() {
		return null;
	}

	public final void setLobStream(CharBufferHolder lobStream) {
	}

    public final CcsidConverter getAnnotation()
    {
       return null;
    }

    public final void writeParameterData(DrdaRequest2 currentRequest, DrdaOutputBuffer outputBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
        if( AbstractDrdaType.writeFlag(outputBuffer,nullFlag) ) {
            return;
        }
        // Data types that stream take this object directly. Otherwise an existing buffer is sent
        // whole, and failing that, loadStream decides: a stream it left unbuffered, one with a
        // known length and mark support, is written as a stream, and a buffered one is written in
        // chunks.
        if( statement.dataType.streamable)
        	statement.dataType.writeValue(currentRequest, outputBuffer, statement, this);
        else if ( tempStore != null )
        	statement.dataType.writeBlob(currentRequest, outputBuffer, statement, tempStore);
        else {
            loadStream(null);
            if( tempStore == null )
                statement.dataType.writeStream(currentRequest, outputBuffer, statement, stream);
            else
                statement.dataType.writeBlobChunks(currentRequest, outputBuffer, statement, tempStore);
        }
    }

    public LobDataAccessor getCopy()
    {
        // The copy is a new object on the same connection that carries none of this value.
        return new StreamData(connection);
    }
    
    public void readRowData(DrdaRequest2 currentRequest, DrdaDssReader responseBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
        // Values of this kind are only sent, so reading them back throws.
        throw statement.dataType.unsupportedException();
    }
    
    public void readParameterData(DrdaRequest2 currentRequest, DrdaDssReader responseBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
        throw statement.dataType.unsupportedException();
    }

    public void setNull(boolean v) throws SQLException
    {
       if( v )
           throw AbstractDrdaType.unsupportedConversion(getClass().toString(), "null");
    }

    public final void setBooleanValue(boolean v)
    {
    }
    
    public final boolean getBooleanValue()
    {
       return false;
    }
    
    public final void setLongValue(long v)
    {
    }
    
    public final long getLongValue()
    {
       // Prefers the buffer length, then a length the LobInputStream reports, and otherwise -1.
       return tempStore != null ? tempStore.length() : stream instanceof LobInputStream ? ((LobInputStream)stream).knownLength() : -1;
    }

    public final int loadStream(CcsidConverter converter) throws SQLException
    {
        if( tempStore == null) {
            if( stream instanceof LobInputStream ) {
                int l = (int)((LobInputStream)stream).knownLength();
                // A stream with a known length and mark support is left unbuffered, so it can be
                // read and rewound in place.
                if( l != -1 && stream.markSupported() )
                    return l;
            }
            // Otherwise the whole stream is copied into a new buffer and the stream is dropped; a
            // plain stream of 3000 bytes leaves tempStore at 3000, and loadStream returns 3000.
            tempStore = new BlobBuffer();
           try {
       	        tempStore.store(0,stream);
                stream = null;
           } catch (Exception e) {
                   // A partly filled buffer is not the value.
                   tempStore = null;
                throw ((ConnectionContext)connection.context).exceptions.wrap(e);
           }
        }
        return (int)tempStore.length();
    }

	public void setBinaryStream(DrdaLocatorSource value) throws SQLException
	{
	}
	
	/**
	 * position is a zero-based offset. Returns -1 at or past the end, otherwise the number of
	 * bytes read, which is less than length only at the end of the stream.
	 */
	public final int readBytes(long position, byte[] buffer, int start, int length) throws DbUtilException, SQLException {
		try {
		   // Once the value is buffered, reads come from tempStore, and position is neither used
		   // nor updated.
		   if( tempStore != null ) {
              if( position >= tempStore.length() )
                  return -1;
              return tempStore.read(position, buffer, start, length);
		   }
		   // The mark is set only while this.position is 0, before any skip, so it is at the
		   // start. The read limit is Integer.MAX_VALUE so the mark stays valid.
		   if( this.position == 0 && stream.markSupported())
			   stream.mark(Integer.MAX_VALUE);
		   // Moving forward skips the gap. Moving backward resets to the mark and skips from the
		   // start. For example, at offset 100 a request for 40 resets, then skips 40. A skip
		   // stops short only at the end of the stream.
		   if( this.position < position)
               stream.skipNBytes(position-this.position);
		   else if( this.position != position ) {
               stream.reset();
               stream.skipNBytes(position);
		   }
		   int l = stream.read(buffer, start, length);
		   if( l == -1 )
		        return -1;
		   // A stream may deliver less than it holds in one call, so reading goes on until it ends
		   // or length bytes are in; callers take a short count as the end of the value.
		   for( int n; l < length && (n = stream.read(buffer, start + l, length - l)) > 0; )
		        l += n;
           // position now points just past the bytes returned.
           this.position = position + l;
           return l;
		} catch (EOFException e) {
		    // The offset is past the end of the stream.
		    return -1;
		} catch (IOException e) {
			throw ((ConnectionContext)connection.context).exceptions.wrap(e);
		}
	}

    public final boolean isMarkSupported()
    {
		// False once loadStream has dropped the stream.
		return stream != null && stream.markSupported();
	}
    
	@Override
	public final boolean matchesType(int type)
    {
		return type == sqlType || type == 14;
	}

	public final int readChars(long position, char[] buffer, int start, int length) throws DbUtilException, SQLException {
		// Character reads always report no data.
		return -1;
	}
	
	public int readStream(ByteSource source, byte[] copyBuffer, int offset, int toRead, boolean initialCall) throws DbUtilException, SQLException {
		throw AbstractDrdaType.internalError("Method not implemented.");
	}

	public final void writeValue(DrdaRequest2 currentRequest, DrdaOutputBuffer outputBuffer, DrdaStatement statement, short dssFlags, int correlationId) throws SQLException, DbUtilException {
		statement.dataType.writeLob(currentRequest, outputBuffer, statement, this, dssFlags, correlationId);
	}

}
