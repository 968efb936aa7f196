package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteSource;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ColumnDescriptor;
import com.obvivio.jdbc.db2base.DateTimeValue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Class representing the basic nature of a drda type. This class
 * is the mechanism by which data is moved on and off the wire
 * for data xfers. 
 * <p/>
 * In addition, it contains some meta-knowledge about the type
 * such as its JDBC type and JDBC type name.
 * <p/>
 * Every read/write method that a type does not support throws an
 * <code>SQLException</code>.
 */
public abstract class AbstractDrdaType implements DrdaDataContext {

	/** Revision ID. */
	private static String revision = "$Revision: #4 $";

	/** DRDA Type ID. */
	public int sqlType;

	/** Second type code given at construction. */
	public int sqlLength;

	/** The name of this type, such as DATE. */
	public String typeName;

	/** the JDBC type for this drda type */
	protected int jdbcType;

	/** a string representation of the jdbcType for this drdatype */
	protected String jdbcTypeName;

	/* static-type top level attributes */
	/** generically, is this a fixed width type? false by default. */
	public boolean isFixedWidth = false;

	/** generically, is the string form of this a binary form? false by default. */
	public boolean isBinary = false;

	/** generically, is the string form of this an LOB? false by default. */
	public boolean isLob = false;

	/** generically, is this a numeric type? false by default. */
	public boolean isNumeric = false;

	/** generically, is the string form of this a character type? false by default. */
	public boolean isCharacter = false;

	/** generically, is this a signed type? false by default. */
	public boolean isSigned = false;

	/** generically, is this an auto-increment type? false by default. */
	public boolean isAutoIncrement = false;

	/** generically, is the string form of this case sensitive? false by default. */
	public boolean isCaseSensitive = false;

	/** generically, is this a variable length type? true by default. */
	public boolean variableLength = true;

	/** generically, is the form of this type writeable? false by default. */
	public boolean isWritable = false;

	/** number of decimal places following the decimal point (scale) */
	public int scale = 4;
	
	/** generically, is this type read-only? false by default. */
	public boolean isReadOnly = false;

	/** generically, is this type searchable? false by default. */
	public boolean isSearchable = false;
	
	/** the connection this type belongs to */
	protected DrdaConnection session;

	/** the max byte length of this type when written to the wire */
	public int maxBytes;

	/** length of this type when written in as a textual representation */
	public int displayLength;

	/** precision of this datatype. */
	public int precisionValue;

	/** a default format String, set to NULL in this parent class */
	public String defaultFormat;

	/** a default Java charset converter object, set to NULL in this parent class */
	public CcsidConverter defaultConverter;

	/** a default charset name String, set to NULL in this parent class */
	public String defaultCharset;

	/** a default Java charset converter object for use with lobs, set to NULL in this parent class */
	public CcsidConverter lobConverter;

	/** is this thing nullable? false by default. */
	public boolean nullable;

	/**
	 * Length written into bytes 1-2 of a descriptor (big-endian), and the length a switched-to
	 * type's descriptor is initialised with. LOB types hold 32772 (0x8004) or 32777 (0x8009).
	 */
	public int descriptorLength;

	/** are values of this type sent as a stream (LOBs, padded and binary types)? false by default. */
	public boolean streamable;

	/** may statements with parameters of this type be batched? false by default. */
	public boolean batchable;

	/** may values of this type be sent for several rows at once? false by default. */
	public boolean multiRow;

	/**
	 * Buffer used for reading/writting characters, and converting between Strings and char arrays.
	 *
	 */
	protected char[] charBuffer = DrdaConstants2.DEFAULT_CHARS;


	/**
	 * Constructor. Creates a new <code>DrdaType</code> instance.
	 *
	 * @param session connection this type belongs to.
	 * @param sqlType DRDA type identification number
	 * @param sqlLength second type code of this data type.
	 * @param typeName a human readable string name stating that type.
	 * @param jdbcType a JDBC type constant, as specified in {@link java.sql.Types java.sql.Types}
	 */
	public AbstractDrdaType(
			DrdaConnection session, short sqlType, int sqlLength, String typeName,
			int jdbcType) {
		// The subclass constructor runs after this one and fills in widths, lengths and
		// converters; the base sets only the identity fields.
		this.session = session;
		this.sqlType = sqlType;
		this.sqlLength = sqlLength;
		this.typeName = typeName;
		this.jdbcType = jdbcType;
		// Derived once from jdbcType, so getTypeName always returns the name for the code passed
		// here.
		this.jdbcTypeName = DrdaConstants2.getJdbcTypeName(jdbcType);
		// Every type starts not nullable and with no format, converter or charset until a subclass
		// assigns them; both lob writers call lobConverter and need it set.
		this.nullable = false;
		this.defaultFormat = null;
		this.defaultConverter = null;
		this.defaultCharset = null;
		this.lobConverter = null;
	}


	/**
	 * Initialize or reset the descriptor fields of the statement for this type.
	 *
	 * @param statement whose descriptor is set
	 * @param length length to store in the descriptor.
	 * @param precision
	 * @param scale
	 * @param dataLength 
	 */
	public void initDescriptor(DrdaStatement statement, int length, int precision, int scale, long dataLength) {
		// The single length goes into three statement fields, the other two are reset to zero,
		// and precision, scale and dataLength are not used here.
		statement.resultSetConcurrency = length;
		statement.sendOffset = length;
		statement.resultSetType = 0;
		statement.sendLength = 0;
		statement.sqlStatementIndex = length;
	}
	
	
	
	/**
	 * Configure this type for the given options. The base type returns itself unchanged.
	 *
	 * @param nativeLobs set false to force formatting of strings for lobs, rather than using native types.
	 * @param sizeHint size option
	 * @param sizeLimit size limit option
	 * @return the configured type. */
	public AbstractDrdaType configure(boolean nativeLobs, int sizeHint, int sizeLimit) {
		// Base types need no reconfiguration, so callers get this same instance back; a subclass
		// may return a different one.
		return this;
	}


	/**
	 * Creates a data object for this type.
	 *
	 * @param statement requesting the object
	 * @return an object for this type.
	 */
	public abstract Db2DataAccessor createValue(DrdaStatement statement);



	/**
	 * This works from a response buffer and is used with result sets. 
	 *
	 * @param request DRDA request to use for long read information.
	 * @param reader to use for data.
	 * @param statement object requesting this type.
	 * @param dataPtr the data container to update with this type.
	 * @throws SQLException for conditions such as invalid values.
	 */
	public void readValue(DrdaRequest2 request, DrdaDssReader reader,
			DrdaStatement statement, LobDataAccessor dataPtr) throws SQLException, DbUtilException {
		// Every read and write default in this class follows one rule: unless a subclass overrides
		// it, it throws error 6008 from unsupportedException.
		throw unsupportedException();
	}


	/**
	 * This writes to a DRDA request buffer. It is used for input parameters.
	 *
	 * @param request DRDA request to use for long write information
	 * @param buffer IB to use for data.
	 * @param statement object requesting this type.
	 * @param value for whom to write.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 * @throws com.obvivio.db2util.DbUtilException which is used for communication-based exceptions.
	 */
	public void writeValue(DrdaRequest2 request, DrdaOutputBuffer buffer,
			DrdaStatement statement, LobDataAccessor value) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a lob value to the request buffer.
	 *
	 * @param request DRDA request to use for long write information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param dataPtr the value to write
	 * @param forcedLength short option
	 * @param adaptiveType int option
	 * @throws SQLException for conditions such as invalid values.
	 */
	public void writeLob(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement,
			LobDataAccessor dataPtr, short forcedLength, int adaptiveType) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a stream value to the request buffer. It is used to write input parameters.
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param streamValue the stream value for this type.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeStream(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement,
			InputStream streamValue) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a blob value to the request buffer. It is used with input
	 * parameters.
	 *
	 * @param request DRDA request to use for long write information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement calling this method.
	 * @param value to write out.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeBlob(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement,
			BlobBuffer value) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a blob value to the request buffer in chunks.
	 *
	 * @param request DRDA request to use for long write information.
	 * @param buffer IB to use for data.
	 * @param statement object requesting this type.
	 * @param value to write out.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeBlobChunks(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement,
			BlobBuffer value) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Returns a string representing value in result buffer.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return a String representation of this drda type's value in the result buffer.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public String readString(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a String to a buffer as object value.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value to write
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public void writeString(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, String value) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads chars from a DSS into the given buffer.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @param buffer where data is written
	 * @param off requested offset into value to start writting data
	 * @param len length of data to be read
	 * @return the number of chars read.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public int readChars(DrdaDssReader reader,
			DrdaStatement statement, char[] buffer, int off, int len) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a char[] to a buffer as object value.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value to write
	 * @param offset from 0-value.length to start at for length number of chars
	 * @param length how many characters to write.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeChars(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, char[] value, int offset, int length)
	throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads bytes from a DSS into the given buffer.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @param buffer the byte[] in which data received will be written to
	 * @param off offset at which to begin writting data in the object.
	 * @param len the length of data being read out.
	 * @return the number of bytes read.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public int readBytes(DrdaDssReader reader, DrdaStatement statement, byte[] buffer, int off, int len)
	throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a byte[] to a buffer as object value.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value to write
	 * @param offset optional offset into the data
	 * @param length number of bytes to write.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeBytes(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, byte[] value, int offset, int length)
	throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a date from a DSS.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return the value read, packaged as a DateTimeValue object.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public DateTimeValue readDate(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a DateTimeValue to a buffer as object data.
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value the DateTimeValue object to write
	 * @throws SQLException for conditions such as invalid values.
	 */
	public void writeDate(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, DateTimeValue value)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a time from a DSS.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return the value read, packaged as a DateTimeValue object.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public DateTimeValue readTime(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a DateTimeValue to a buffer as object.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value the object to write.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeTruncatedObject(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, DateTimeValue value)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a date/time value from a DSS.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return the value read, packaged as a DateTimeValue object.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public DateTimeValue readDateTimeValue(DrdaDssReader reader, DrdaStatement statement)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a DateTimeValue to a buffer as object.<p/>
	 *
	 * 
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param dt {@link com.obvivio.jdbc.db2base.DateTimeValue DateTimeValue} object to write.
	 * @throws SQLException for conditions such as invalid values.
	 */
	public void writeObjectLength(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, DateTimeValue dt)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a BigDecimal from a DSS.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return the value read.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public BigDecimal readDecimal(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a BigDecimal to a buffer as object.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value a BigDecimal object.
	 * @throws SQLException for conditions such as invalid values.
	 */
	public void writeDecimal(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, BigDecimal value)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Returns a double as converted from value being read.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return a Java double.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public double readDouble(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a double to a buffer as object.<p/>
	 *
	 * @param request DRDA request to use for long id information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value a double
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeDouble(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, double value)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a float from a DSS and returns it as a converted object result.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return a Java float type.
	 * @throws SQLException if data cannot be read, or converted.
	 */
	public float readFloat(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a Java float to a buffer.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value Java float.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeFloat(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, float value)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a long from a DSS and returns it as a converted object result.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return a Java long type.
	 * @throws java.sql.SQLException if data cannot be read, or converted.
	 */
	public long readLong(DrdaDssReader reader, DrdaStatement statement)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a Java long to a buffer.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value a Java long.
	 * @throws SQLException for conditions such as invalid values.
	 */
	public void writeLong(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, long value)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a Java int from a DSS and returns it as a converted object result.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return a Java int type.
	 * @throws java.sql.SQLException if data cannot be read, or converted.
	 */
	public int readInt(DrdaDssReader reader, DrdaStatement statement)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a Java int to a buffer.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param n Java int
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeInt(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, int n)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a Java short from a DSS and returns it as a converted object result.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return a Java short type.
	 * @throws java.sql.SQLException if data cannot be read, or converted.
	 */
	public short readShort(DrdaDssReader reader, DrdaStatement statement)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a Java short to a buffer.<p/>.
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param n Java short.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeShort(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, short n)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Reads a Java byte from a DSS and returns it as a converted object result.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @return a Java byte type.
	 * @throws java.sql.SQLException if data cannot be read, or converted.
	 */
	public byte readByte(DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		// Unlike the other defaults, this throws error 6024 from invalidTypeException rather than
		// 6008.
		throw this.invalidTypeException();
	}


	/**
	 * Writes a Java byte to a buffer.<p/>
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value Java byte.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeByte(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, byte value)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Returns a boolean read from the DRDA protocol.
	 *
	 * @param reader to use for character string value.
	 * @param statement object requesting this type.
	 * @throws java.sql.SQLException indicating a read error.
	 * @return a boolean value.
	 */
	public boolean readBoolean(DrdaDssReader reader, DrdaStatement statement)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes a Java boolean to a buffer.
	 *
	 * @param request DRDA request to use for long read information.
	 * @param buffer DRDA buffer to use for data.
	 * @param statement object requesting this type.
	 * @param value Java boolean.
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeBoolean(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, boolean value)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Writes the raw bytes of the data into the buffer specified.
	 *
	 * @param request DRDA request to use for long write information.
	 * @param buffer DRDA output buffer to use for data.
	 * @param statement object requesting this type.
	 * @param bytes The byte[] data to be written out to the buffer
	 * @param off offset of the byte[] data to begin at
	 * @param len length of data to be written
	 * @throws java.sql.SQLException for conditions such as invalid values.
	 */
	public void writeRawBytes(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement statement, byte[] bytes, int off, int len)
			throws SQLException, DbUtilException {
		throw unsupportedException();
	}


	/**
	 * Some convenience code for writing an unadorned NULL over the wire. This is 0xFF.
	 *
	 * @param request DRDA request to use for long read information.
	 * @param statement object requesting this type.
	 * @throws DbUtilException for communication related exceptions
	 */
	public void writeNull(DrdaRequest2 request, DrdaStatement statement)
			throws DbUtilException {
		((DrdaProtocolBase) request).writer.writeByte(255);
	}


	/**
	 * Reads a two-byte length prefix, stores it in the statement and
	 * initializes the statement's descriptor with it.
	 *
	 * @param request DRDA request to use for long read information.
	 * @param statement object requesting this type.
	 * @param length a DRDA byte[] of length prefix data
	 * @param offset where data starts in this byte array
	 * @throws DbUtilException for communication related exceptions
	 */
	public void readLength(DrdaRequest2 request,
			DrdaStatement statement, byte[] length, int offset) throws DbUtilException, SQLException {
		// Big-endian unsigned 16-bit length: bytes 0x01 0x2C give 300, so the result is always 0
		// to 65535; length must hold at least offset + 2 bytes.
		statement.resultSetConcurrency =
			((length[offset]&0xFF) << 8) | ((length[offset+1])&0xFF);
		// The descriptor is reset through the statement's own dataType, which need not be this
		// type; hasDescriptor is set only after that reset returns.
		statement.dataType.initDescriptor(statement, statement.resultSetConcurrency, 0, 0, 0);
		statement.hasDescriptor = true;
	}
	
	
	/**
	 * Writes the descriptor of the given data.
	 *
	 * @param request DRDA request to use.
	 * @param statement object requesting this type.
	 * @param data object whose descriptor we are writing out
	 * @param buffer byte sized array in which to write length
	 * @param offset where column length starts in that array
	 * @param paramMode boolean option
	 * @throws java.sql.SQLException if data cannot be read, or converted.
	 * @throws DbUtilException for communication related exceptions
	 */
	public abstract boolean writeDescriptor(DrdaRequest2 request,
			DrdaStatement statement, Db2DataAccessor data,
			byte[] buffer, int offset, boolean paramMode) throws DbUtilException, SQLException ;
	
	
	/**
	 * Returns the error thrown by operations this type does not support.
	 *
	 * @return an SQLException for error 6008.
	 */
	public SQLException unsupportedException() {
		// Needs session to be set, since the error comes from the connection's exception factory.
		return session.exceptionFactory.create(6008);
	}


	/**
	 * Returns the error for a value that cannot be converted to or from this type, such as text
	 * that does not parse as a number, or text for a type that has no character converter.
	 *
	 * @return an SQLException for error 6104
	 */
	public SQLException conversionException() {
		return session.exceptionFactory.create(6104);
	}


	/**
	 * Returns an SQLException telling user that a particular piece of
	 * functionality in this driver, namely what is being called, is
	 * invalid for this type.
	 *
	 * @return an SQLException for error 6024
	 */
	public SQLException invalidTypeException() {
		// Same requirement on session as unsupportedException.
		return session.exceptionFactory.create(6024);
	}


	/**
	 * Returns the JDBC type name of this type.
	 *
	 * @param metaData optional meta data
	 * @return this DRDA data type's jdbcTypeName
	 */
	public String getTypeName(ColumnDescriptor metaData) {
		// metaData is ignored; the name fixed at construction is returned.
		return this.jdbcTypeName;
	}
	
	
	/**
	 * Appropriately returns to ResultSetMetaData.getColumnDisplaySize.
	 *
	 * @param metaData optional meta data
	 * @param n value in question
	 * @return the given value
	 */
	public int getDisplaySize(ColumnDescriptor metaData, int n) {
		// The base passes n through unchanged; subclasses override to adjust it.
		return n;
	}
	
	
	/**
	 * Appropriately returns to ResultSetMetaData.getScale.
	 *
	 * @param metaData meta data describing record
	 * @param typeScale the scale value as provided from the metadata for this type
	 * @return this DRDA data type's scale
	 */
	public int getScale(ColumnDescriptor metaData, int typeScale) {
		// Same pass-through rule as getDisplaySize.
		return typeScale;
	}
	
	
	/**
	 * Reads a flag byte; the counterpart of
	 * {@link AbstractDrdaType#writeFlag(DrdaOutputBuffer, boolean) writeFlag}.
	 *
	 * @param x reader to use.
	 * @return a boolean value, where !=0 is true.
	 * @throws java.sql.SQLException on error conditions
	 * @throws DbUtilException for communication-related errors
	 */
	public static boolean readFlag(DrdaDssReader x) throws SQLException, DbUtilException {
		// Any nonzero byte reads as true, so both the 0xFF from writeFlag and a 1 decode as true.
		return x.readByte() != 0;
	}


	/**
	 * Writes a Java boolean as a single byte, 0xFF for true and 0 for false.
	 *
	 * @param x buffer to write to.
	 * @param value a boolean to write
	 * @throws DbUtilException error (in general) caused by communication problems
	 */
	public static boolean writeFlag(DrdaOutputBuffer x, boolean value) throws DbUtilException {
		// The value is returned so a caller can write the flag and branch on it in one expression.
		x.writeByte(value ? 255 : 0);
		return value;
	}


	/**
	 * Embellish this internal error.
	 *
	 * @param internalError occurring
	 * @return the constructed SQLException
	 */
	public static SQLException internalError(String internalError) {
		SQLException sqx = new SQLException("Internal Error: " + internalError);
		// Every call prints the stack trace when the exception is built, even if the caller later
		// handles it.
		sqx.printStackTrace();
		return sqx;
	}
	
	
	/**
	 * Error report an unsupported conversion, such as from CLOB to a native type.
	 *
	 * @param nativeType from which we are converting
	 * @param notSupporting the type to which we are converting, which is not allowed
	 * @return an SQLException telling user that a particular piece of functionality in this driver is invalid.
	 */
	public static SQLException unsupportedConversion(String nativeType, String notSupporting) {
		// Built without the session, so it can be used from static code; the SQLState is always
		// HY000.
		return new SQLException("Internal Error: unsupported conversion between "
				+ nativeType + " and " + notSupporting + ".", "HY000");
	}


	/**
	 * Generates an exception for the case that the user
	 * is trying to place too much data into a field.
	 *
	 * @return an SQLException for error -302 with state 22001
	 */
	protected SQLException truncationException() {
		// Vendor code -302 with SQLState 22001 and no message arguments.
		return session.exceptionFactory.create(
				-302, (String[]) null, "22001", -302);
	}
	
	
	/**
	 * Writes 1 for true, not the 0xFF that writeFlag uses; len is ignored, the caller must leave
	 * room at off, and the return is the byte count.
	 */
	static protected int writeBoolean(boolean value, byte[] b, int off, int len) {
		b[off] = (byte) (value ? 1 : 0);
		return 1;
	}


	/**
	 * len is ignored; returns 1, the number of bytes written.
	 */
	static protected int writeByte(byte value, byte[] b, int off, int len) {
		b[off] = value;
		return 1;
	}


	/**
	 * Big-endian: 0x1234 is stored as 0x12 then 0x34. The cast to byte drops the high bits, so >>>
	 * and >> give the same bytes here.
	 */
	static protected int writeShort(short value, byte[] b, int off, int len) {
		b[off] = (byte) (value >>> 8);
		b[off + 1] = (byte) value;
		return 2;
	}


	/**
	 * Most significant byte first: 0x01020304 becomes 01 02 03 04 at off through off + 3.
	 */
	static protected int writeInt(int value, byte[] b, int off, int len) {
		b[off] = (byte) (value >>> 24);
		b[off + 1] = (byte) (value >>> 16);
		b[off + 2] = (byte) (value >>> 8);
		b[off + 3] = (byte) (value);
		return 4;
	}


	/**
	 * Same big-endian layout over 8 bytes; b must have room up to off + 8.
	 */
	static protected int writeLong(long value, byte[] b, int off, int len) {
		b[off] = (byte) (value >>> 56);
		b[off + 1] = (byte) (value >>> 48);
		b[off + 2] = (byte) (value >>> 40);
		b[off + 3] = (byte) (value >>> 32);
		b[off + 4] = (byte) (value >>> 24);
		b[off + 5] = (byte) (value >>> 16);
		b[off + 6] = (byte) (value >>> 8);
		b[off + 7] = (byte) (value);
		return 8;
	}


	/**
	 * Sent as the IEEE 754 bit pattern: 1.0f is 0x3F800000, written as 3F 80 00 00.
	 */
	static protected int writeFloat(float value, byte[] b, int off, int len) {
		return writeInt(Float.floatToIntBits(value), b, off, len);
	}


	/**
	 * 1.0 is 0x3FF0000000000000, written as 3F F0 followed by six zero bytes.
	 */
	static protected int writeDouble(double value, byte[] b, int off, int len) {
		return writeLong(Double.doubleToLongBits(value), b, off, len);
	}

	/**
	 * Returns the JDBC type of this type.
	 */
	public int getJdbcType(ColumnDescriptor meta) {
		return jdbcType;
	}


	/**
	 * Writes a lob value as characters encoded with the lob converter.
	 */
	final void writeLobAsChars(
			DrdaOutputBuffer x, LobDataAccessor data, short codePoint, int hashCode) throws SQLException, DbUtilException {

		// The size-of-length handed to beginPacket is 3 normally and 4 when session.closed is set;
		// the same flag later picks how the packet is finished.
		int lenForLen = 3;
		if (session.closed) {
			lenForLen = 4;
		}

		long realLength = data.getLongValue();
		int packetSizeIndex = x.beginPacket((short) lenForLen, codePoint, hashCode);
		// realLength 1 to 32753 goes out in one block with its byte length; anything else,
		// including 0 or negative, is streamed in segments, unless session.closed forces the
		// single-block path.
		if ((realLength > 0 && realLength <= 32753L) || session.closed) {
			int intRealLength = (int)realLength;
			// A -1 can reach here only when session.closed is set, because the other condition
			// needs realLength > 0; the write stops there, as no length can be sent for it.
			if (intRealLength == -1) {
				throw new SQLException("Invalid lob length: -1");
			}
			// The length slot is reserved before the data because the encoded byte count is known
			// only after encode; writeLengthPrefix fills it below.
			int byteLengthIndex = x.reserveLength((short) 5228);
			// From SQLAM 7 on, a one-byte indicator follows: 0xFF for a null value, 0 otherwise.
			if (session.sqlamLevel >= 7) {
				if (data == null || data.isNull()) {
					x.writeByte(0xFF);
				} else {
					x.writeByte(0);
				}
			}
			// Growing replaces only this instance's reference; the shared array keeps its size and
			// the larger one stays with this type for later calls.
			if (charBuffer.length < intRealLength) {
				charBuffer = new char[intRealLength];
			}
			int charsRead = data.readChars(0, charBuffer, 0, intRealLength);
			// Room for the worst case of the encoding: 1000 chars at up to 3 bytes per char need
			// 3000 bytes.
			x.ensureCapacity(charsRead * lobConverter.maxBytesPerChar());
			int nBytesEncoded = lobConverter.encode(charBuffer, 0, charsRead, x.buffer, x.position);
			// encode writes straight into x.buffer, so position and length are advanced by hand;
			// otherwise the bytes would be overwritten and not counted.
			x.position += nBytesEncoded;
			x.length += nBytesEncoded;
			x.writeLengthPrefix(byteLengthIndex);
			// Finishing must match the lenForLen chosen at the top for the same session.closed
			// state.
			if (session.closed) {
				x.writeEncryptedBlock(packetSizeIndex);
			} else {
				x.writeChainedLength(packetSizeIndex);
			}
			return;
		} else { // unknown or large length: streamed in chained segments
			// The size slot from beginPacket is overwritten with 65535 (0xFFFF) and position
			// restored, so the header is patched without moving the write point.
			int savedPosition = x.position;
			x.position = packetSizeIndex;
			x.writeShortNoCount(65535);
			x.position = savedPosition;
			// A known length is carried as an int of realLength + 1, so 40000 is written as 40001;
			// an unknown length gets the other header with no int.
			if (realLength > 0 && lobConverter.maxBytesPerChar() == 1) {
				x.writeShort(32776);
				x.writeShort(5228);
				x.writeInt((int) realLength + 1);
			} else {
				x.writeShort(32772);
				x.writeShort(5228);
			}
			if (session.sqlamLevel >= 7) {
				if (data == null || data.isNull()) {
					x.writeByte(0xFF);
				} else {
					x.writeByte(0);
				}
			}
			// Room left in the first segment after what was written into it: 32757, less 4 for the
			// length int and 1 for the indicator byte. A known length at protocol 7 leaves 32752;
			// an unknown length below 7 leaves 32757.
			int maxSize = 32757;
			if (realLength > 0 && lobConverter.maxBytesPerChar() == 1) {
				maxSize -= 4;
			}
			if (session.sqlamLevel >= 7) {
				maxSize--;
			}
			// Reserved once before the loop because each read writes straight into x.buffer at
			// x.position.
			x.ensureCapacity(524287);
			ByteSource byteSource = lobConverter.newEncoder();
			int bytesRead = 0;
			boolean firstTrip = true;
			while (true) {
				// firstTrip is true only for the first call; -1 ends the loop, and every read is
				// capped at the room left in the current segment.
				bytesRead = data.readStream(byteSource, x.buffer, x.position, maxSize, firstTrip);
				firstTrip = false;
				if (bytesRead == -1) {
					break;
				}
				x.position += bytesRead;
				x.length += bytesRead;
				// Once a segment is exactly full it is flushed and a new one opens with a 65535
				// size word and 32765 bytes of room; 70000 bytes with 32752 first give segments of
				// 32752, 32765 and 4483.
				maxSize -= bytesRead;
				if (maxSize == 0) {
					x.flush();
					packetSizeIndex = x.position;
					x.writeShort(65535);
					maxSize = 32765;
				}
			}

			// packetSizeIndex now points at the last segment opened, so only that one gets its
			// real length here.
			x.writeChainedLength(packetSizeIndex);
		}
	}


	/**
	 * Writes a lob value as raw bytes.
	 */
	final void writeLobAsBytes(
			DrdaOutputBuffer x, LobDataAccessor data, short codePoint, int hashCode) throws SQLException, DbUtilException {

		// Same header sizes and the same realLength split as writeLobAsChars.
		int lenForLen = 3;
		if (session.closed) {
			lenForLen = 4;
		}


		long realLength = data.getLongValue();
		int packetSizeIndex = x.beginPacket((short) lenForLen, codePoint, hashCode);
		if ((realLength > 0 && realLength <= 32753L) || session.closed) {
			int intRealLength = (int) realLength;
			// Unlike the char writer, a -1 here is replaced by the stream length from data, so the
			// block gets a real byte count.
			if (intRealLength == -1) {
				intRealLength = data.loadStream((CcsidConverter) null);
			}
			int byteLengthIndex = x.reserveLength((short) 5228);
			if (session.sqlamLevel >= 7) {
				if (data == null || data.isNull()) {
					x.writeByte(0xFF);
				} else {
					x.writeByte(0);
				}
			}
			// Raw bytes are copied without encoding, so the exact length is enough capacity.
			x.ensureCapacity(intRealLength);
			int bytesRead = data.readBytes(0, x.buffer, x.position, intRealLength);
			x.position += bytesRead;
			x.length += bytesRead;
			x.writeLengthPrefix(byteLengthIndex);
			if (session.closed) {
				x.writeEncryptedBlock(packetSizeIndex);
			} else {
				x.writeChainedLength(packetSizeIndex);
			}
			return;
		} else { // unknown or large length: streamed in chained segments
			int savedPosition = x.position;
			x.position = packetSizeIndex;
			x.writeShortNoCount(65535);
			x.position = savedPosition;
			if (realLength > 0) {
				x.writeShort(32776);
				x.writeShort(5228);
				x.writeInt((int) realLength + 1);
			} else {
				x.writeShort(32772);
				x.writeShort(5228);
			}
			if (session.sqlamLevel >= 7) {
				if (data == null || data.isNull()) {
					x.writeByte(0xFF);
				} else {
					x.writeByte(0);
				}
			}
			int maxSize = 32757;
			if (realLength > 0) {
				maxSize -= 4;
			}
			if (session.sqlamLevel >= 7) {
				maxSize--;
			}
			x.ensureCapacity(524287);
			int bytesRead = 0;
			// readBytes takes an absolute offset into the value, so position tracks how far it has
			// been read across segments.
			long position = 0;
			while (true) {
				bytesRead = data.readBytes(position, x.buffer, x.position, maxSize);
				// A zero or negative result adds nothing; it only ends the loop below.
				if (bytesRead>0) {
					x.position += bytesRead;
					x.length += bytesRead;
					position += bytesRead;
				}
				// A short read ends the stream. A read that exactly fills the segment always opens
				// another, so data ending on a boundary leaves a last segment with no bytes.
				if (bytesRead < maxSize) {
					break;
				}
				x.flush();
				packetSizeIndex = x.position;
				x.writeShort(65535);
				maxSize = 32765;
			}
			// As in the char writer, only the last segment opened gets its real length here.
			x.writeChainedLength(packetSizeIndex);
		}
	}
}
