/*
 * Holds a numeric value as the encoded bytes in data, with the byte count in length, and decodes
 * it on every access through the connection's typeIndexMapper using the current scale. A row or
 * parameter read sets the scale from the statement, fills data through the statement's data type
 * and, for parameters, gives the cursor its own copy of the bytes. Each getter returns zero, false
 * or null when the null flag is set. The byte, short, int and long getters first range-check the
 * decoded value and throw error 6104 when it does not fit. Writing sends the null flag and then,
 * if that allows it, the bytes.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.ExceptionFactory;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A numeric value held as encoded bytes and decoded with its scale on access.
 *
 */
public class Db2NumericData extends BaseData implements Db2DataAccessor {

    private static String revision = "$Revision: #1 $"; // NOI18N

    /**
     * Bounds checked before narrowing, because BigDecimal's byteValue, shortValue, intValue and
     * longValue would otherwise return wrapped low-order bits instead of failing.
     */
    public static final BigDecimal minByte = new BigDecimal(Byte.MIN_VALUE);
    public static final BigDecimal maxByte = new BigDecimal(Byte.MAX_VALUE);
    public static final BigDecimal minShort = new BigDecimal(Short.MIN_VALUE);
    public static final BigDecimal maxShort = new BigDecimal(Short.MAX_VALUE);
    public static final BigDecimal minInt = new BigDecimal(Integer.MIN_VALUE);
    public static final BigDecimal maxInt = new BigDecimal(Integer.MAX_VALUE);
    public static final BigDecimal minLong = new BigDecimal(Long.MIN_VALUE);
    public static final BigDecimal maxLong = new BigDecimal(Long.MAX_VALUE);

    /**
     * Scale used to decode the value.
     */
    int scale;

    /**
     * Connection whose mapper decodes the value.
     */
    DrdaConnection drdaConnection;


    /**
     * Constructs an instance and binds it to the given connection.
     */
    public Db2NumericData(BaseConnection connection, int maxLength, int scale) {
        super(connection, 157, maxLength);
        // The connection's context must be a DB2ImplConnection or this cast throws; its session
        // supplies the mapper that every getter decodes through.
        drdaConnection = ((DB2ImplConnection)connection.context).session;
        this.scale = scale;
    }
    
    /**
     * Nothing needs converting for numeric values.
     */
    public void convert() throws SQLException {
    }

    @Override
    public final byte[] getBytes() throws SQLException {
        // Returns a new array of exactly length bytes, so a caller cannot change data.
        byte bytes[] = new byte[super.length];
        System.arraycopy(data, 0, bytes, 0, super.length);
        return bytes;
    }
    
    @Override
    public final boolean getBoolean(ExceptionFactory context) throws SQLException {
        if (nullFlag) {
            return false;
        } else {
            return drdaConnection.typeIndexMapper.toBigDecimal( data, 0, length, scale).doubleValue() != 0;
        }
    }

    @Override
    public final byte getByte(ExceptionFactory context) throws SQLException {
        if (nullFlag) {
            return 0;
        } else {
            BigDecimal value = drdaConnection.typeIndexMapper.toBigDecimal( data, 0, length, scale);
            // The check runs on the whole value, fraction included: 127.5 throws, while 12.75
            // passes and byteValue drops the fraction to give 12.
            if (value.compareTo(maxByte) > 0 || value.compareTo(minByte) < 0) {
                throw context.create(6104);
            } else {
                return (value.byteValue());
            }
        }
    }
    
    @Override
    public final short getShort(ExceptionFactory context) throws SQLException {
        if (nullFlag) {
            return 0;
        } else {
            BigDecimal value = drdaConnection.typeIndexMapper.toBigDecimal( data, 0, length, scale);
            // Same check as getByte, against the short bounds.
            if (value.compareTo(maxShort) > 0 || value.compareTo(minShort) < 0) {
                throw context.create(6104);
            } else {
                return (value.shortValue());
            }
        }
    }

    @Override
    public final int getInt(ExceptionFactory context) throws SQLException {
        if (nullFlag) {
            return 0;
        } else {
            BigDecimal value = drdaConnection.typeIndexMapper.toBigDecimal( data, 0, length, scale);
            // Same check as getByte, against the int bounds.
            if (value.compareTo(maxInt) > 0 || value.compareTo(minInt) < 0) {
                throw context.create(6104);
            } else {
                return (value.intValue());
            }
        }
    }
    
    @Override
    public final long getLong(ExceptionFactory context) throws SQLException {
        if (nullFlag) {
            return 0;
        } else {
            BigDecimal value = drdaConnection.typeIndexMapper.toBigDecimal( data, 0, length, scale);
            // Same check as getByte, against the long bounds.
            if (value.compareTo(maxLong) > 0 || value.compareTo(minLong) < 0) {
                throw context.create(6104);
            } else {
                return (value.longValue());
            }
        }
    }

    @Override
    public final float getFloat(ExceptionFactory context) throws SQLException {
        if (nullFlag) {
            return 0;
        } else {
            // Has no range check; a value beyond float range comes back as infinity from
            // floatValue.
            return drdaConnection.typeIndexMapper.toBigDecimal( data, 0, length, scale).floatValue();
        }
    }

    @Override
    public final double getDouble(ExceptionFactory context) throws SQLException {
        if (nullFlag) {
            return 0;
        } else {
            return drdaConnection.typeIndexMapper.toBigDecimal( data, 0, length, scale).doubleValue();
        }
    }
    
    @Override
    public final BigDecimal getBigDecimal(ExceptionFactory context) throws SQLException{        
        // Unlike the primitive getters, a null value gives null here rather than zero.
        if (isNull()) {
            return null;
        } else {
            return drdaConnection.typeIndexMapper.toBigDecimal( data, 0, length, scale);
        }
    }
    
    @Override
    public final String getString( int length, ExceptionFactory context) throws SQLException {
        if (isNull()) {
            return null;
        } else {
            // The parameter length hides the field, so super.length gives the byte count and the
            // parameter gives the char limit. -1 means no limit; for example "12345.67" with a
            // limit of 5 becomes "12345".
            String result = drdaConnection.typeIndexMapper.decodeString( data, 0, super.length, scale);
            if( length != -1 && result.length() > length){
                return result.substring(0, length);
            }
            return( result);
        }
    }
    
    @Override
    public final Object getObject() throws SQLException {
        if (nullFlag) {
            return null;
        } else {
            return drdaConnection.typeIndexMapper.toBigDecimal( data, 0, super.length, scale);
        }
    }
    
    /**
     * Read the data from a cursor.
     */
    public void readRowData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
// The scale comes from the statement's sendLength, replacing the constructor's scale, so later
// getters decode with the scale of this read. readBytes returns the stored byte count.
scale = statement.sendLength;
        super.length = statement.dataType.readBytes(reader, statement, data, 0, statement.resultSetConcurrency);
    }

    /**
     * Read the data from an OUT or INOUT parameter.
     */
    public void readParameterData(DrdaRequest2 drdaRequest, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
// Same scale and length update as readRowData.
scale = statement.sendLength;
        super.length = statement.dataType.readBytes(reader, statement, data, 0, statement.resultSetConcurrency);
        
        // Only hand a trimmed copy to the cursor when it does not already hold this instance.
        if (statement.dbCursor.getCurrentData() != this) {
// The cursor gets a copy of its own, so a later read into data does not change the value it holds.
byte[] result = new byte[super.length];
System.arraycopy(data, 0, result, 0, super.length);
            // The copy is passed with this instance's sqlType.
            statement.dbCursor.setValue(result, sqlType);
        }
    }

    public final void writeParameterData(DrdaRequest2 drdaRequest, DrdaOutputBuffer buffer, DrdaStatement statement) throws SQLException, DbUtilException {
        // Assume null flag has been previously set
        if (!AbstractDrdaType.writeFlag(buffer, nullFlag)) {
            // Bytes are written only when writeFlag returns false, and only the first length bytes
            // of data are sent.
            statement.dataType.writeBytes(drdaRequest, buffer, statement, data, 0, length);
        }
    }

    public final int getLength() throws SQLException {
        return super.length;
    }
    
    /**
     * Numeric values are already held in full, so only the length is returned.
     */
    public final int loadStream(CcsidConverter codec) throws SQLException {
        // The codec is not used.
        return super.length;
    }

    public final boolean isMarkSupported() {
           return false;
    }

    /**
     * If isNull is true, this method throws an unsupportedConversion.
     */
    public void setNull(boolean isNull) throws SQLException {
        // Only true is rejected; false leaves nullFlag unchanged. Db2ScaledNumericData overrides
        // this to record the flag.
        if (isNull) {
            throw AbstractDrdaType.unsupportedConversion(getClass().toString(), "null");
        }
    }
}
