/*
 * Handles a fixed-width column of at most 254 bytes: reads take exactly the declared width, and
 * writes are padded with a cached fill buffer to that width. Whether it acts as binary or text
 * depends on the session's user CCSID converter. Without one, numbers and booleans go out as raw
 * bytes through byteBuffer. With one, they become strings encoded through lobConverter.
 * initDescriptor stores the width in resultSetConcurrency, which every read, write and descriptor
 * uses. writeDescriptor may switch stmt.dataType to datatype 201 or 41 and let that type write the
 * descriptor instead.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.data.DB2BinaryData;
import com.obvivio.jdbc.db2.data.DB2StringData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocalRequest;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DoubleFormatter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

public class CharForBitType extends PaddedType {

	private static String revision = "$Revision: #1 $";
	
	/**
	 * doubleChars is a scratch array for DoubleFormatter. byteBuffer is an 8-byte scratch array
	 * for binary numeric writes. Both belong to the instance and are overwritten by each call.
	 */
	private char[] doubleChars;
	private byte[] byteBuffer;

	public CharForBitType(DrdaConnection session) {
		super(session,(short) 38,452,"CHAR FOR BIT DATA",Types.BINARY);
		this.doubleChars = DrdaConstants2.DEFAULT_CHARS;
		this.variableLength = false;
		this.maxBytes = 254;
		this.descriptorLength = this.maxBytes;
		// All formatting and conversion settings come from the session's user CCSID settings, so
		// null there leaves this type binary.
		this.defaultFormat = this.session.userCcsidText;
		this.defaultConverter = this.session.userCcsidConverter;
		this.defaultCharset = this.session.userCcsidText;
		this.lobConverter = this.session.userCcsidConverter;
		// No defaultConverter means this is a pure binary type.
		this.isBinary = this.defaultConverter == null;
		// With a converter present, the column is reported as Types.CHAR instead of Types.BINARY.
		if ( !this.isBinary )
			this.jdbcType = Types.CHAR;
		this.byteBuffer = new byte[8];
	}

	@Override
	protected void isStreamable() {
		// Builds super.buffer, the padding: 254 blank characters encoded with lobConverter, or
		// with the session's ccsidConverter when lobConverter is null.
		try {
			CcsidConverter converter = this.lobConverter;
			if ( converter == null )
				converter = this.session.ccsidConverter;
			char[] oneChar = new char[this.maxBytes];
			Arrays.fill(oneChar, ' ');
			super.buffer = converter.encode( oneChar , 0 , this.maxBytes );
		} catch ( Exception ex ) {
			super.buffer = new byte[this.maxBytes];
			Arrays.fill(super.buffer, (byte)' ');
		}
	}

	@Override
	public final void initDescriptor(DrdaStatement stmt, int length, int precision, int scale, long dataLength) {
		// For example, a length of 254 gives sendOffset 254 and sqlStatementIndex 508.
		stmt.resultSetConcurrency = length;
		// precision, scale and dataLength are ignored; only the declared length sets the width.
		stmt.sendOffset = length;
		stmt.resultSetType = 0;
		stmt.sendLength = 0;
		stmt.sqlStatementIndex = length << 1;
	}

	@Override
	public Db2DataAccessor createValue(DrdaStatement statement) {
		// The accessor is binary or string according to the converter, and is sized with the
		// current width.
		if ( defaultConverter == null )
			return new DB2BinaryData(((ConnectionContext) session.connection).baseConnection,statement.resultSetConcurrency);
		else
			return new DB2StringData(((ConnectionContext) session.connection).baseConnection,statement.resultSetConcurrency);
	}

	
	@Override
	public final int readBytes(DrdaDssReader in, DrdaStatement stmt, byte[] destination, int offset, int swapAsciiToUnicode) throws DbUtilException, SQLException{
		// Reads exactly the column width, whatever swapAsciiToUnicode says.
		return in.readBytes(destination, offset, stmt.resultSetConcurrency);
	}


	@Override
	public final void writeBytes(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, byte[] data, int offset, int length) throws DbUtilException, SQLException{
		int remaining;

		// A value longer than the width throws before any output. A shorter one is padded: width
		// 10 with length 4 writes 4 data bytes and 6 fill bytes. The fill buffer holds 254 bytes,
		// so the width must not exceed that.
		if (length > stmt.resultSetConcurrency)
			throw truncationException();
		out.writeBytesRange(data, offset, length);

		remaining = stmt.resultSetConcurrency - length;
		if (remaining > 0) {
			// Fill out the field with blanks
			if ( super.buffer == null )
				isStreamable();
			out.writeBytesRange(super.buffer, 0, remaining);
		}
	}

	@Override
	public final int readChars(DrdaDssReader in, DrdaStatement stmt, char[] destination, int offset, int swapUnicodeToAscii) throws DbUtilException, SQLException{
		// Decodes exactly width bytes using the statement's textConverter.
		return in.readChars(destination, offset, stmt.resultSetConcurrency, stmt.textConverter);
	}

	@Override
	public final void writeChars(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, char[] data, int offset, int length) throws DbUtilException, SQLException{
		// The encoded byte count returned by the write, not the char count, is compared with the
		// width.
		int workingLen = out.writeCharsWithConverter(data, offset, length, this.lobConverter);
		int remaining = stmt.resultSetConcurrency - workingLen;

		if (remaining < 0)
			throw truncationException();
		if (remaining > 0) {
			// Fill out the field with blanks
			if ( super.buffer == null )
				isStreamable();
			out.writeBytesRange(super.buffer, 0, remaining);
		}
	}
	
	  @Override
	  final public String readString( DrdaDssReader in, DrdaStatement stmt ) throws SQLException, DbUtilException {
		// Reading as a string needs the statement's textConverter; without one, a conversion
		// exception is thrown.
		if ( stmt.textConverter == null )
			throw stmt.dataType.conversionException();
		return in.readStringWithConverter( stmt.resultSetConcurrency , stmt.textConverter );
	}

	  @Override
	  final public void writeString( DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, String data ) throws SQLException, DbUtilException {
		// Text writes need lobConverter; binary columns reject strings here.
		if ( this.lobConverter == null )
			throw stmt.dataType.conversionException();
		int workingLen = out.writeStringWithConverter( data , this.lobConverter );
		int remaining = stmt.resultSetConcurrency - workingLen;

		if (remaining < 0)
			throw truncationException();
		if (remaining > 0) {
			// Fill out the field with blanks
			if ( super.buffer == null )
				isStreamable();
			out.writeBytesRange(super.buffer, 0, remaining);
		}
	  }

	@Override
	public final void writeBoolean(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, boolean data) throws SQLException, DbUtilException{
		// In binary mode a boolean is one byte, 1 or 0, padded to width. In text mode a width
		// under 5 cannot hold "false", so "t" or "f" is sent; for example, width 4 gets "f".
		if ( this.lobConverter == null ) {
			this.byteBuffer[0] = data ? (byte)1 : (byte)0;
			writeBytes(protocol, out, stmt, this.byteBuffer, 0, 1);
		} else {
			if (stmt.resultSetConcurrency < 5)
				writeString( protocol, out, stmt, data ? "t" : "f" );
			else
				writeString( protocol, out, stmt, Boolean.toString( data ) );
		}
	}

	@Override
	public final void writeByte(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, byte data) throws SQLException, DbUtilException{
		if ( this.lobConverter == null ) {
			this.byteBuffer[0] = data;
			writeBytes(protocol, out, stmt, this.byteBuffer, 0, 1);
		} else {
			writeString( protocol, out, stmt, Byte.toString( data ) );
		}
	}

	@Override
	public final void writeShort(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, short data) throws SQLException, DbUtilException{
		if ( this.lobConverter == null ) {
			// The inherited helper fills byteBuffer and returns the byte count, and only that many
			// bytes are sent.
			int length = writeShort(data, this.byteBuffer, 0, 2);
			writeBytes(protocol, out, stmt, this.byteBuffer, 0, length);
		} else {
			writeString( protocol, out, stmt, Short.toString(data ) );
		}
	}


	@Override
	public final void writeInt(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, int data) throws SQLException, DbUtilException{
		if ( this.lobConverter == null ) {
			int length = writeInt(data, this.byteBuffer, 0, 4);
			writeBytes(protocol, out, stmt, this.byteBuffer, 0, length);
		} else {
			writeString( protocol, out, stmt, Integer.toString(data ) );
		}
	}

	
	@Override
	public final void writeLong(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, long data) throws SQLException, DbUtilException{
		if ( this.lobConverter == null ) {
			int length = writeLong(data, this.byteBuffer, 0, 8);
			writeBytes(protocol, out, stmt, this.byteBuffer, 0, length);
		} else {
			writeString( protocol, out, stmt, Long.toString(data ) );
		}
	}

	
	@Override
	public final void writeFloat(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, float data) throws SQLException, DbUtilException{
		if ( this.lobConverter == null ) {
			int length = writeFloat(data, this.byteBuffer, 0, 4);
			writeBytes(protocol, out, stmt, this.byteBuffer, 0, length);
		} else {
			writeString( protocol, out, stmt, Float.toString(data ) );
		}
	}

	
	@Override
	public final void writeDouble(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, double data) throws SQLException, DbUtilException{
		if ( this.lobConverter == null ) {
			int length = writeDouble(data, this.byteBuffer, 0, 8);
			writeBytes(protocol, out, stmt, this.byteBuffer, 0, length);
		} else {
			// When the session does not support floating point, the double is formatted by
			// DoubleFormatter into doubleChars.
			if ( this.session.supportsFloatingPoint ) {
				writeString( protocol, out, stmt, Double.toString(data) );
			} else {
				// doubleChars starts as the shared blank array and is replaced by a private
				// 32-char buffer only when it is shorter than that.
				if ( this.doubleChars.length < 32 )
					this.doubleChars = new char[32];
				writeString( protocol, out, stmt, DoubleFormatter.format(data,this.doubleChars) );
			}
		}
	}

	

	@Override
	public final void writeDecimal( DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, BigDecimal data ) throws SQLException, DbUtilException {
		// Decimals always take the string path, so a binary column, having no lobConverter, throws
		// a conversion exception.
		writeString( protocol, out, stmt, data.toString() );
	}

	@Override
	public final boolean writeDescriptor(DrdaRequest2 protocol, DrdaStatement stmt, Db2DataAccessor accessor, byte[] descriptorBuffer, int offset, boolean tryEmbedded) throws DbUtilException, SQLException {

		int len = 0;
		boolean passOff = false;

		// Only an embedding attempt can redirect the type. Caching, a null accessor and an SQL
		// null all hand off to datatype 41.
		if ( tryEmbedded ) {
			if ( this.session.cacheEnabled )
				passOff = true;
			else if ( accessor != null && !accessor.isNull() ) {
				len = accessor.getLength();
				// A length of -1 means unknown. With package support, a markable stream and a
				// non-local request, the value is re-described under datatype 201, initialised
				// with length -1. That datatype's descriptor is written at the same offset and
				// true is returned.
				if ( len == -1 ) {
					if ( session.supportsPackages && accessor.isMarkSupported() && ! ( protocol instanceof DrdaLocalRequest ) ) {
						// Send the value with the BLOB datatype instead
						stmt.dataType = ((DrdaProtocolBase)protocol).connection.getDatatype( 201 );
						stmt.dataType.initDescriptor(stmt,stmt.dataType.descriptorLength,0,0,len);
						stmt.dataType.writeDescriptor(protocol, stmt, accessor, descriptorBuffer, offset, tryEmbedded);
						return true;
					}
					// Measure the length
					len = accessor.loadStream(lobConverter);
				}
				// Lengths outside 1 to width are handed off. For example, width 254 with a
				// 300-byte value goes to datatype 41.
				if ( len < 1 || len > stmt.resultSetConcurrency )
					passOff = true;
			} else
				passOff = true;
		}
		if ( passOff ) {
			// The replacement type writes its own descriptor at this offset. True is returned
			// regardless, telling the caller the type changed.
			stmt.dataType = ((DrdaProtocolBase)protocol).connection.getDatatype( 41 );
			stmt.dataType.writeDescriptor(protocol, stmt, accessor, descriptorBuffer, offset, tryEmbedded);
			return true;
		}

		byte sqlNullFlag = 0;
		// The type byte is raised by one for a prepared statement unless nullable is set.
		if ( ! nullable && stmt.isPrepared )
			sqlNullFlag = 1;
		byte sqlType = (byte) (stmt.dataType.sqlType + sqlNullFlag);

		// The width is sent as a zero byte followed by its low byte; 254 gives 0x00, 0xFE.
		descriptorBuffer[offset++] = sqlType;
		descriptorBuffer[offset++] = (byte) 0;
		descriptorBuffer[offset++] = (byte) stmt.resultSetConcurrency;

		// False means this type's own three-byte descriptor was written and stmt.dataType is
		// unchanged.
		return false;

	}
}
