/*
 * Holds a DECIMAL column value as its raw wire bytes in data and length, and decodes them again on
 * every getter call through DrdaConstants2.classify and decodeDecimal. readRowData and
 * readParameterData fill the buffer from statement.dataType.readBytes, and writeParameterData
 * sends a null flag and then those same bytes. The integral getters compare the decoded value
 * against the static bounds and throw 6104 when it falls outside them or is not a finite number.
 * getFloat and getDouble instead map the special codes to NaN or infinity. On a SQL null the
 * primitive getters return zero or false, and the object getters return null.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.ExceptionFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;

public class DecimalData extends BaseData implements Db2DataAccessor {

	private static String revision = "$Revision: #3 $";

	/**
	 * The byte, short, int and long bounds are checked before narrowing, because
	 * BigDecimal.byteValue and its siblings wrap silently instead of failing.
	 */
	public static final BigDecimal minByte = new BigDecimal(-128);

	public static final BigDecimal maxByte = new BigDecimal(127);

	public static final BigDecimal minShort = new BigDecimal(-32768);

	public static final BigDecimal maxShort = new BigDecimal(32767);

	public static final BigDecimal minInt = new BigDecimal(-2147483648);

	public static final BigDecimal maxInt = new BigDecimal(2147483647);

	public static final BigDecimal minLong = new BigDecimal(-9223372036854775808L);

	public static final BigDecimal maxLong = new BigDecimal(9223372036854775807L);

	public static final BigDecimal maxDouble = new BigDecimal(Double.MAX_VALUE);

	public static final BigDecimal minDouble = new BigDecimal(-1.7976931348623157E+308d);

	public static final BigDecimal maxFloat = new BigDecimal(Float.MAX_VALUE);

	public static final BigDecimal minFloat = new BigDecimal(-Float.MAX_VALUE, new MathContext(8));

	public DecimalData(BaseConnection con) {
		super(con, 155, 16);
	}

	public void convert() throws SQLException {

	}

	// classify() codes: 0 = NaN, 1 = negative infinity, 2 = positive infinity, 3 = valid number
	@Override
	public final BigDecimal getBigDecimal(ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		}
		// Only code 3 is decoded here; NaN and both infinities throw 6104 and are never turned
		// into a BigDecimal.
		switch (DrdaConstants2.classify(data, 0)) {
		case 0:
			throw exceptionFactory.create(6104);
		case 3:
			return DrdaConstants2.decodeDecimal(data, 0, length);
		default:
			throw exceptionFactory.create(6104);
		}
	}

	@Override
	public final BaseData copy() throws SQLException {
		// For a null source the copy keeps the buffer its own constructor made. Otherwise it gets
		// an array as large as data, and only the first length bytes are filled.
		DecimalData dv = new DecimalData(connection);
		dv.nullFlag = nullFlag;
		if (!nullFlag) {
			dv.data = new byte[data.length];
			System.arraycopy(data, 0, dv.data, 0, length);
			dv.length = length;
		}
		return dv;
	}

	@Override
	public final String getString(int len, ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		}

		switch (DrdaConstants2.classify(data, 0)) {
		case 0:
			return Double.toString(Double.NaN);
		case 1:
			return Double.toString(Double.NEGATIVE_INFINITY);
		case 2:
			return Double.toString(Double.POSITIVE_INFINITY);
		default:
			try {
				String decimalString = DrdaConstants2.decodeDecimal(data, 0, length).toString();

				// truncate the String if too long
				if (len != -1 && decimalString.length() > len) {
					decimalString = decimalString.substring(0, len);
				}

				return decimalString;
			} catch (Exception e) {
				// An SQLException from decoding passes through unchanged; any other exception is
				// reported as error 6024.
				if (e instanceof SQLException) {
					throw (SQLException) e;
				}
				throw exceptionFactory.create(6024);
			}
		}
	}

	@Override
	public final boolean getBoolean(ExceptionFactory exceptionFactory) throws SQLException {
		boolean di = false;
		if (nullFlag) {
			// A SQL null reads as false, in the same way the numeric getters return 0.
			return di;
		}
		switch (DrdaConstants2.classify(data, 0)) {
		case 3:
			BigDecimal dec = DrdaConstants2.decodeDecimal(data, 0, length);
			// The sign is tested, so a magnitude too small for a double, such as 1E-400, reads as
			// true.
			if (dec.signum() != 0)
				di = true;
			break;
		case 0:
		case 1:
		case 2:
		default:
			throw exceptionFactory.create(6104);
		}
		return di;
	}

	@Override
	public final byte getByte(ExceptionFactory exceptionFactory) throws SQLException {
		byte ib = 0;
		if (nullFlag) {
			return ib;
		}

		switch (DrdaConstants2.classify(data, 0)) {
		case 3:
			BigDecimal dec = DrdaConstants2.decodeDecimal(data, 0, length);
			// With a decoded value of 200, the check against maxByte (127) throws 6104 rather than
			// letting byteValue wrap it to -56.
			if (dec.compareTo(maxByte) > 0 || dec.compareTo(minByte) < 0) {
				throw exceptionFactory.create(6104);
			}
			ib = dec.byteValue();
			break;
		case 0:
		case 1:
		case 2:
		default:
			throw exceptionFactory.create(6104);
		}

		return ib;
	}

	@Override
	public final short getShort(ExceptionFactory exceptionFactory) throws SQLException {
		short ib = 0;
		if (nullFlag) {
			return ib;
		}

		switch (DrdaConstants2.classify(data, 0)) {
		case 3:
			BigDecimal dec = DrdaConstants2.decodeDecimal(data, 0, length);
			if (dec.compareTo(maxShort) > 0 || dec.compareTo(minShort) < 0) {
				throw exceptionFactory.create(6104);
			}
			ib = dec.shortValue();
			break;
		case 0:
		case 1:
		case 2:
		default:
			throw exceptionFactory.create(6104);
		}

		return ib;
	}

	@Override
	public final int getInt(ExceptionFactory exceptionFactory) throws SQLException {
		int ib = 0;
		if (nullFlag) {
			return ib;
		}

		switch (DrdaConstants2.classify(data, 0)) {
		case 3:
			BigDecimal dec = DrdaConstants2.decodeDecimal(data, 0, length);
			if (dec.compareTo(maxInt) > 0 || dec.compareTo(minInt) < 0) {
				throw exceptionFactory.create(6104);
			}
			// intValue drops any fraction, so 12.9 yields 12. The bound check above uses the full
			// value, so 2147483647.5 still throws.
			ib = dec.intValue();
			break;
		case 0:
		case 1:
		case 2:
		default:
			throw exceptionFactory.create(6104);
		}

		return ib;
	}

	@Override
	public final long getLong(ExceptionFactory exceptionFactory) throws SQLException {
		long ib = 0;
		if (nullFlag) {
			return ib;
		}
		switch (DrdaConstants2.classify(data, 0)) {
		case 3:
			BigDecimal dec = DrdaConstants2.decodeDecimal(data, 0, length);
			if (dec.compareTo(maxLong) > 0 || dec.compareTo(minLong) < 0) {
				throw exceptionFactory.create(6104);
			}
			ib = dec.longValue();
			break;
		case 0:
		case 1:
		case 2:
		default:
			throw exceptionFactory.create(6104);
		}

		return ib;
	}

	@Override
	public final float getFloat(ExceptionFactory exceptionFactory) throws SQLException {
		float su = 0.0f;
		if (nullFlag) {
			return su;
		}
		switch (DrdaConstants2.classify(data, 0)) {
		case 0:
			// Unlike the integral getters, the special codes become float specials instead of
			// errors. A finite value beyond the float range becomes an infinity through
			// floatValue.
			su = Float.NaN;
			break;
		case 1:
			su = Float.NEGATIVE_INFINITY;
			break;
		case 2:
			su = Float.POSITIVE_INFINITY;
			break;
		default:
			su = (DrdaConstants2.decodeDecimal(data, 0, length)).floatValue();
			break;
		}

		return su;
	}

	@Override
	public final double getDouble(ExceptionFactory exceptionFactory) throws SQLException {
		double su = 0.0;
		if (nullFlag) {
			return su;
		}
		switch (DrdaConstants2.classify(data, 0)) {
		case 0:
			su = Double.NaN;
			break;
		case 1:
			su = Double.NEGATIVE_INFINITY;
			break;
		case 2:
			su = Double.POSITIVE_INFINITY;
			break;
		default:
			su = (DrdaConstants2.decodeDecimal(data, 0, length)).doubleValue();
			break;
		}

		return su;
	}

	@Override
	public final Object getObject() throws SQLException {
		if (nullFlag) {
			return null;
		}
		// As getBigDecimal: NaN and both infinities throw 6104.
		return getBigDecimal(((ConnectionContext) connection.context).exceptions);
	}

	public void readRowData(DrdaRequest2 request, DrdaDssReader dss, DrdaStatement statement) throws SQLException, DbUtilException {
		// The bytes are stored exactly as read; they are only decoded and validated when a getter
		// runs.
		length = statement.dataType.readBytes(dss, statement, data, 0, statement.resultSetConcurrency);
	}

	public void readParameterData(DrdaRequest2 request, DrdaDssReader dss, DrdaStatement statement) throws SQLException, DbUtilException {
		length = statement.dataType.readBytes(dss, statement, data, 0, statement.resultSetConcurrency);

		// When the cursor's current data is another object, the cursor is given the value as a
		// byte array of exactly length bytes. If data already has that size, the same array is
		// passed rather than a copy.
		if (statement.dbCursor.getCurrentData() != this) {
			byte b[] = data;
			if (b.length != length) {
				b = new byte[length];
				System.arraycopy(data, 0, b, 0, length);
			}
			statement.dbCursor.setValue(b, sqlType);
		}
	}

	public final void writeParameterData(DrdaRequest2 request, DrdaOutputBuffer buffer, DrdaStatement statement) throws SQLException, DbUtilException {
		// When writeFlag returns true, only the flag goes into the buffer and the value bytes are
		// skipped.
		if (AbstractDrdaType.writeFlag(buffer, nullFlag))
			return;
		statement.dataType.writeBytes(request, buffer, statement, data, 0, length);
	}

	public final int getLength() throws SQLException {
		return length;
	}

	public final int loadStream(CcsidConverter converter) throws SQLException {
		return length;
	}

	public final boolean isMarkSupported() {
		return false;
	}

	public void setNull(boolean b) throws SQLException {
		// Passing true always throws an unsupported conversion; passing false does nothing and
		// leaves nullFlag unchanged.
		if (b)
			throw AbstractDrdaType.unsupportedConversion(this.getClass().toString(), "null");
	}

}
