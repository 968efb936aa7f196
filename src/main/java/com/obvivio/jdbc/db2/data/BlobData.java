/*
 * Holds one binary large value as a column or parameter, in one of several storage forms chosen by
 * dataType. Form 1 keeps the bytes inline in data. Other forms keep them in the tempStore buffer,
 * and form 3 with no buffer is loaded on first use by materialize, through the DrdaLocatorSource
 * and key. The getters materialize first, then read from whichever form is present. getBlobValue
 * hands out one cached locator over this object and clears fresh, which getCopy checks before it
 * resets and reuses this object. readChunk keeps position across calls, so chunks read one after
 * another need no seek.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteSource;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.BlobLocator;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BlobAdapter;
import com.obvivio.jdbc.db2base.ChecksumTarget;
import com.obvivio.jdbc.db2base.DataReader;
import com.obvivio.jdbc.db2base.DataWriter;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.ExceptionFactory;
import com.obvivio.jdbc.db2base.LobInputStream;
import com.obvivio.jdbc.db2base.BaseData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.zip.Checksum;

public class BlobData extends BaseData implements LobDataAccessor
{
	private static String revision = "$Revision: #4 $";
	
    /**
     * Storage form: 1 means the bytes are in data; any other value is written out as 2 and read
     * from tempStore, and 3 with no tempStore is fetched by materialize first.
     */
    protected byte dataType;
    /**
     * Byte count of the value; reset sets -1 (unknown), and materialize then takes it from
     * tempStore. For a type 19 locator without bytes, setData stores the locator id here instead.
     */
    protected long length;
    /**
     * Key passed to source by readChunk; materialize does nothing while it is null.
     */
    protected byte[] key;
    /**
     * One-based offset of the next byte readChunk expects from source; each chunk moves it on, and
     * materialize sets it back to 1.
     */
    protected long position;
    /**
     * Inline bytes for form 1; only the first length bytes count, since readFrom may reuse a
     * longer array.
     */
    protected byte[] data;
    /**
     * Buffered content for the non-inline forms; setDataBytes with a non-null array clears it, and
     * setLobLocator and writeBytes clear data.
     */
    protected BlobBuffer tempStore;
    /**
     * When true, getBinaryStream wraps its stream in a LobInputStream.
     */
    protected boolean streamable;

	protected  boolean dirty;
	protected boolean cacheable;
    /**
     * Set together with key by setBytes, but not by populate or reset.
     */
    private byte[] keyCopy;
    protected DrdaConnection drdaSession;
    /**
     * Locator built lazily by getBlobValue and returned again until reset, populate or a null
     * readFrom clears it.
     */
    protected BlobLocator cachedBlob;
    /** Whether cachedValue holds the converted form of the current value. */
    protected boolean converted;
    /**
     * Does the seeking, chunk fetching and whole-value loading for readChunk and materialize;
     * populate shares it by reference.
     */
    protected DrdaLocatorSource source;
    /**
     * True until getBlobValue hands out a value; getCopy reuses this object only while it stays
     * true.
     */
    protected boolean fresh;
    /**
     * Reusable buffer for getString and updateChecksum, grown on demand and never shrunk.
     */
    protected byte[] scratch;
    
    /**
     * Leaves length and dataType at 0, unlike reset, which sets length to -1; sqlType 67 is the
     * code populate checks for.
     */
    public BlobData(BaseConnection connection, DrdaConnection drdaConnection)
    {
        dirty = false;
        cacheable = true;
        cachedBlob = null;
        fresh = true;
        position = 1;
        streamable = true;
        sqlType = 67;
        drdaSession = drdaConnection;
        setConnection(connection);
    }
    
    /**
     * Returns to an unloaded state with unknown length; streamable, source, scratch and keyCopy
     * keep their values.
     */
    public void reset()
    {
        length = -1;
        key = null;
        position = 1;
        dataType = 0;
        data = null;
        tempStore = null;
        dirty = false;
        cacheable = true;
        cachedBlob = null;
        blob = null;
        fresh = true;
    }
    
    public void convert() throws SQLException {
    }
    
    @Override
    public void setData(int dataType, Object v) throws SQLException
    {
        // A null value goes to setNull(true), which throws a conversion error.
        if( v == null ) {
            setNull(true);
            return;
        }
        nullFlag = false;
        switch( dataType ) {
            // Raw bytes are kept inline; setDataBytes also drops any buffered tempStore.
            case 2: {// BinaryType
                byte[] buffer = (byte[])v;
                this.dataType = 1;
                setLongValue(buffer.length);
                setDataBytes(buffer);
                break;
            }
            case 19:
                // A locator that carries its bytes is copied inline; one without bytes switches to
                // form 2 and keeps only its locator id in length, leaving tempStore as it was.
                if( v instanceof BlobLocator ) {
                    BlobLocator l = (BlobLocator)v;
                    byte[] data = l.getData();
                    if( data != null ) {
                        this.dataType = 1;
                        setLongValue(l.getDataLength());
                        setDataBytes(data);
                    }
                    else {
                        this.dataType = 2;
                        setLongValue(l.getLocatorId());
                    }
                } else if (v instanceof Blob) {
                	// Any other java.sql.Blob is kept as is, after reset clears the stored forms;
                	// blob then takes precedence in getBlobValue, getBlob and writeParameterData.
                	reset();blob = (Blob)v;
					break;
                }
                
                // An object of any other class under code 19 changes nothing but the null flag.
                break;
            default: {
                // Under any other type code only a BlobBuffer is accepted; setLobLocator takes its
                // length and drops inline data.
                if( v instanceof BlobBuffer ) {
                    this.dataType = 2;
                    setLobLocator((BlobBuffer)v);
                }
                else {
                    throw new SQLException("It is a development-time error to call '" + "setData" + "' on this BaseData object.", "HY000");
                }
            }
        }
    }
    
	@Override
	public void populate(BaseData td) throws SQLException
    {
        // The base class copies the null flag first, so for a null source nothing more is copied.
        super.populate(td);
        if (nullFlag)
            return;
        if (td.getTypeCode() != 67)
            throw new SQLException("It is a development-time error to call '" + "populate" + "' on this BaseData object.", "HY000");
        // data and tempStore are shared with td by reference, so writes into the shared tempStore
        // are seen by both; blob and position are not copied.
        BlobData bd = (BlobData)td;
        dataType = bd.dataType;
        length = bd.length;
        data = bd.data;
        tempStore = bd.tempStore;
        if (bd.key == null)
            key = null;
        else {
            // The copy is fixed at 8 bytes, which requires bd.key to hold at least 8.
            key = new byte[8];
            System.arraycopy(bd.key, 0, key, 0, 8);
        }
        dirty = bd.dirty;
        cacheable = bd.cacheable;
        source = bd.source;
        cachedBlob = null;
    }
    
	@Override
	public void writeTo(DataWriter dw) throws SQLException
    {
        // Record layout, read back by readFrom: the null flag, then for a non-null value a form
        // byte (1 inline, 2 for every other form), the length as a long, then either length raw
        // bytes or the tempStore stream.
        dw.writeNullFlag(super.nullFlag);
        if (super.nullFlag)
            return;
        if(dataType == 1)
            dw.writeByte((byte)1);
        else
            dw.writeByte((byte)2);
        dw.writeLong(length);
        if (dataType == 1)
            dw.writeBytes(data, 0, (int)length);
        else {
            // A form-3 value is fetched first so that tempStore has content to stream.
            if (dataType == 3 && tempStore == null)
                materialize();
            dw.writeStream(tempStore.openStream(), false);
        }
    }
    
    @Override
    public void readFrom(DataReader dr) throws SQLException
    {
        // A null record clears data and the cached locator and sets length to 0.
        nullFlag = dr.readNullFlag();
        if (nullFlag) {
            cachedBlob = null;
            data = null;
            length = 0;
        } else {
            dataType = dr.readByte();
            length = dr.readLong();
            if (dataType == 1) {
                // The inline array is reused when it is long enough; for example, a 64-byte array
                // takes a 40-byte value and keeps 24 stale bytes past length.
                if (data == null || data.length < length)
                    data = new byte[(int)length];
                dr.readBytes(data, 0, (int)length);
            } else {
                // Any non-inline record becomes form 2, with its bytes copied into a reset or new
                // tempStore.
                dataType = 2;
                try {
                    if (tempStore == null)
                        tempStore = new BlobBuffer();
                    else
                        tempStore.reset();
                    tempStore.store(0L, dr.readStream());
                } catch (Exception e) {
                    throw ((ConnectionContext) connection.context).exceptions.wrap(e);
                }
            }
        }
        // Clears the base class cache so that a later conversion uses the new value.
        converted = false;
        cachedValue = null;
    }
    
	@Override
	public boolean isLocator()
    {
        // Reported as a locator for every form, including inline bytes.
        return true;
    }
    
	@Override
	public InputStream getBinaryStream(int max, BaseConnection connection, ExceptionFactory errorContext, boolean returnNew) throws SQLException
    {
        if (nullFlag)
            return null;
        java.io.InputStream st = null;
        if (dataType == 1)
            st = new ByteArrayInputStream(data, 0, (int)length);
        else {
            if (dataType == 3 && tempStore == null)
                materialize();
            // A non-inline form with nothing buffered, for example when materialize found no key,
            // yields an empty stream.
            if (tempStore == null)
                return new ByteArrayInputStream(DrdaConstants2.EMPTY);
            st = tempStore.openStream();
        }
        if (streamable) {
            st = new LobInputStream(st, -1L, connection, errorContext);
            // The limit is set only when max is not -1.
            if (max != -1)
                ((LobInputStream) st).limit = max;
        }
        return st;
    }
    
    @Override
    public byte[] getBytes(int limit, CcsidConverter converter, ExceptionFactory errorContext) throws SQLException
    {
        if (nullFlag)
            return null;
        if (dataType == 3 && tempStore == null)
            materialize();
        // A limit of -1, or one at or above length, returns the whole value; for length 500, limit
        // 100 gives 100 bytes and limit 800 gives 500.
        long len = limit == -1 || limit >= length ? length : limit;
        // A byte array cannot hold more than Integer.MAX_VALUE bytes, so longer results raise
        // error 6024.
        if (len > 2147483647L)
            throw errorContext.create(6024);
        byte[] buffer = new byte[(int)len];
        if (len == 0L)
            return buffer;
        if (dataType == 1)
            System.arraycopy(data, 0, buffer, 0, (int)len);
        else
            try {
                tempStore.read(0L, buffer, 0, (int)len);
            } catch (DbUtilException e) {
                throw errorContext.wrap(e);
            }
        return buffer;
    }
    
    @Override
    public String getString(int limit, ExceptionFactory errorContext) throws SQLException
    {
        if (nullFlag)
            return null;
        // A type 3 value is fetched first, so an unknown length (-1) is known before len.
        if (dataType == 3 && tempStore == null)
            materialize();
        long len = limit == -1 || limit > length ? length : limit;
        if (len > 2147483647L)
            throw errorContext.create(6024);
        // Zero length returns an empty string without touching tempStore.
        if (len == 0)
            return "";
        if (dataType == 1)
            return DrdaConstants2.bytesToString(data, 0, (int)len);
        try {
            byte[] bytes;
            // Up to 1048576 bytes the scratch buffer is reused; larger values get a buffer of
            // their own, so these calls never grow scratch beyond that size.
            if (len <= 1048576L)
                bytes = getScratch((int)len);
            else
                bytes = new byte[(int)len];
            tempStore.read(0L, bytes, 0, (int)len);
            return DrdaConstants2.bytesToString(bytes, 0, (int)len);
        } catch (DbUtilException e) {
            throw errorContext.wrap(e);
        }
    }
    
	@Override
	public Object getBlobValue() throws SQLException {
		// A Blob supplied through setData is returned unchanged; otherwise one BlobLocator over
		// this object is made on the first call and reused.
		if( nullFlag )
		    return null;
		else if( blob != null )
			return blob;
		if( cachedBlob == null ) {
		    cachedBlob = new BlobLocator(drdaSession.connection,this);
		}
		// Clearing fresh tells getCopy that a caller may hold this object through the locator, so
		// it must not be reset and reused.
		fresh = false;
		return cachedBlob;
	}    
      
    /**
     * Caller-supplied Blob from setData type 19; reset clears it, and populate does not copy it.
     */
    private Blob blob;
    
    @Override
    public Blob getBlob(BaseConnection conn, ExceptionFactory eContext) throws SQLException
    {
		if( nullFlag )
		    return null;
		if( cachedBlob == null )
			getBlobValue();
		// Each call returns a new adapter around the caller's Blob or the same cached locator.
		return new BlobAdapter(blob != null ? blob : cachedBlob, conn, eContext);
	}
    
    /**
     * Stores the array inline without copying; dataType is not changed here.
     */
    public final void setValueBytes(byte[] currentData) throws SQLException
    {
       nullFlag = false;
       setDataBytes(currentData);
       length = currentData.length;
    }

    @Override
    public long updateChecksum(ChecksumTarget target, Checksum c, long seed)
    {
        if( nullFlag )
            return seed;
        try {
            // Non-inline values are read through readBytes in 16383-byte chunks from offset 0
            // until it returns -1; with full reads, 40000 bytes come in chunks of 16383, 16383 and
            // 7234.
            if( dataType != 1 ) {
                byte[] chunk = getScratch(16383);
                long p = 0;
                for( int l; ( l = readBytes(p,chunk,0,16383)) != -1; p+= l ) {
                    c.update(chunk,0,l);
                }
            }
            else
                c.update(data,0,(int)length);
            // The result is the checksum's own value, not combined with seed; any exception
            // returns seed instead.
            return c.getValue();
        } catch (Exception e) {
            return seed;
        }
    }

	/**
	 * The boolean accessor pair reads and writes dirty.
	 */
	public final void setBooleanValue(boolean v)
   {
		dirty = v;
	}
	
	public final boolean getBooleanValue()
   {
		return dirty;
	}

	public final boolean isMarkSupported()
   {
		return false;
	}

    public LobDataAccessor getCopy()
    {
        // While no locator has been handed out, this object is reset and returned itself;
        // otherwise a new empty BlobData keeps only the form byte.
        if( fresh ) {
            reset();
            return this;
        }
        BlobData newData = new BlobData(getConnection(), drdaSession);
        newData.reset();
        newData.dataType = dataType;
        return newData;
    }
    
    public void readRowData(DrdaRequest2 currentRequest, DrdaDssReader responseBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
    	// Decoding is left to the statement's current data type, which fills this object.
    	statement.dataType.readValue(currentRequest, responseBuffer, statement, this);
    }
    
    public void readParameterData(DrdaRequest2 currentRequest, DrdaDssReader responseBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
        statement.dataType.readValue(currentRequest, responseBuffer, statement, this);
    }

    public final void writeParameterData(DrdaRequest2 currentRequest, DrdaOutputBuffer outputBuffer, DrdaStatement statement) throws SQLException, DbUtilException
    {
        // When writeFlag reports a null, only the indicator is sent.
        if( AbstractDrdaType.writeFlag(outputBuffer,nullFlag) ) {
            return;
        }
        if(blob != null) {
        	//this is a java.sql.Blob type - so need to do special handling
            StreamData sd = new StreamData(connection);
            sd.setData(sd.sqlType, blob.getBinaryStream());
            statement.dataType.writeValue(currentRequest, outputBuffer, statement, sd);
        }
        else
        	statement.dataType.writeValue(currentRequest, outputBuffer, statement, this);
    }

    public final void setLongValue(long v)
    {
       length = v;
    }

    public final long getLongValue()
    {
        return length;
    }

	/**
	 * Only a non-null array drops tempStore; passing null clears data but keeps any buffer.
	 */
	public void setDataBytes(byte[] d)
    {
         data = d;
         if(d != null)
             tempStore = null;
   }

	public byte[] getDataBytes() throws SQLException
    {
        return data;
    }

	public final BlobBuffer getLobLocator() {
		return tempStore;
	}

	/**
	 * Adopting a buffer takes its length and drops inline bytes; a null buffer only clears
	 * tempStore.
	 */
	public final void setLobLocator(BlobBuffer lobLocator) {
        tempStore = lobLocator;
        if(tempStore != null) {
            length = lobLocator.length();
            data = null;
        }
	}

	public final CharBufferHolder getLobStream() throws SQLException {
        throw AbstractDrdaType.unsupportedConversion("BLOB","charBuffer");
	}

	public final void setLobStream(CharBufferHolder lobStream) throws SQLException {
        throw AbstractDrdaType.unsupportedConversion("BLOB","charBuffer");
	}
	
   /**
    * The byte-array accessors read and write key, not the value bytes; setBytes stores the same
    * array in keyCopy as well.
    */
   public final byte[] getBytes() {
	   return key;
   }
   
   public final void setBytes(byte[] v) {
	   key = v;
	   keyCopy = v;
   }
   
   public byte[] getKeyCopy() {
	   return keyCopy;
   }
   
	public final void setEncoded(boolean encoded) {
		cacheable = encoded;
	}

	public final boolean isCacheable() {
		return cacheable;
	}

	/**
	 * The byte accessor pair reads and writes the storage form in dataType.
	 */
	public final void setByteValue(byte v) {
	   dataType = v;
	}
	
	public final byte getByteValue() {
		return dataType;
	}

	/**
	 * Truncates to int; an unknown length gives -1.
	 */
	public final int getLength() throws SQLException {
		return (int)length;
	}

	public final int loadStream(CcsidConverter converter) throws SQLException
   {
	    return (int)length;
	}

    /**
     * Only false is accepted; true always throws a conversion error.
     */
    public void setNull(boolean v) throws SQLException
    {
       if( v )
           throw AbstractDrdaType.unsupportedConversion(getClass().toString(), "null");
    }

	public final CcsidConverter getAnnotation()
   {
	   return null;
	}
	
	/**
	 * position is a zero-based offset. Inline data is served first and is limited by length rather
	 * than the array size: with length 10, offset 8 and a request of 5, two bytes are copied.
	 * Otherwise tempStore answers, and -1 means at or past the end, or no content.
	 */
	public final int readBytes(long position, byte[] buffer, int start, int length) throws DbUtilException, SQLException
   {
        if(data != null) {
            if( position >= this.length)
                return -1;
            int l = length;
            if(l > this.length-position)
                l = (int)(this.length - position);
            System.arraycopy(data, (int)position, buffer, start, l);
            return l;
        }
        if( tempStore != null ) {
            if( position >= tempStore.length() )
                return -1;
            return tempStore.read(position, buffer, start, length);
        }
        return -1;		
    }

	public final void writeBytes(long position, byte[] buffer, int start, int length) throws DbUtilException, SQLException
   {
         // Writing moves the value into tempStore, creating one if needed, and length follows the
         // buffer's new size; the inline array is dropped, not copied in.
         data = null;
         if( tempStore == null)
            tempStore = new BlobBuffer();
         tempStore.write(position, buffer, start, length) ;
         this.length = tempStore.length();
    }

	public final int readChars(long position, char[] buffer, int start, int length) throws DbUtilException, SQLException
   {
		throw AbstractDrdaType.unsupportedConversion("BLOB","char[]");
	}

	public void writeValue(DrdaRequest2 currentRequest, DrdaOutputBuffer outputBuffer, DrdaStatement statement, short dssFlags, int correlationId) throws SQLException, DbUtilException {
		statement.dataType.writeLob(currentRequest, outputBuffer, statement, this, dssFlags, correlationId);
	}

	@Override
	public final boolean matchesType(int type)
   {
		// Accepts its own code and also 19, the code under which setData takes locators and Blobs.
		return type == sqlType || type == 19;
	}

	public void setBinaryStream(DrdaLocatorSource value) throws SQLException
	{
		source = value;
	}
	
	public long readChunk(long position, byte[] buffer, int start, int length) throws SQLException
	{
		try {
			long l;
			// Here position is one-based. Continuing where the last chunk ended needs no seek, a
			// jump forward seeks by the gap, and a jump back seeks from the start with allocate
			// set. After 100 bytes read from 1, this.position is 101: a request at 101 seeks
			// nothing, one at 151 seeks 50, and one at 51 seeks 50 from the start.
			boolean allocate = position < this.position;
			if( allocate )
				l = position - 1;
			else
				l = position - this.position;
			// A seek clears allocate, so sendLocator gets true only when the request goes back to
			// position 1 itself.
			if( l != 0 ) {
				source.seek(this,l,allocate);
				this.position = position;
				allocate = false;
			}
			source.sendLocator(key,length,false,allocate);
		} catch (DbUtilException e) {
			throw ((ConnectionContext)drdaSession.connection).exceptions.wrap(e);
		}
		// length now holds the byte count fetchChunk reports, and that count moves this.position
		// on.
		length= source.fetchChunk(this, false, false, buffer,  null, start, length);
		this.position += length;
		return length;
	}
	
	public void materialize() throws SQLException
	{
		// Without a key there is nothing to fetch, and the value stays as it is.
		if( key == null )
		   return;
		// After chunked reads the buffer is emptied and position set back to 1, so the whole value
		// is loaded from the start.
		if( position > 1 ) {
           position = 1;
		   try {
		   	   if( tempStore != null)
		   	       tempStore.reset();
           } catch (Exception e) {
			   throw ((ConnectionContext) connection.context).exceptions.wrap(e);
		   }
		}
	   source.loadLocator(this, 0L, false, false);
	   if( length == -1 )
	   	   length = tempStore.length();
	   dirty = false;
    }

    /**
     * Returns a buffer of at least len bytes that may hold leftovers from earlier uses; only its
     * first len bytes are meant for the caller.
     */
    public byte[] getScratch(int len) {
        if( scratch == null || scratch.length < len )
            scratch = new byte[len];
        return scratch;
    }

	public int readStream(ByteSource source, byte[] copyBuffer, int offset, int toRead, boolean initialCall) throws DbUtilException, SQLException {
		throw AbstractDrdaType.internalError("Method not implemented.");
	}
    
    
}
