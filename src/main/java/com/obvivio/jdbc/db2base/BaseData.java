package com.obvivio.jdbc.db2base;

import com.obvivio.db2util.CcsidConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The root of every column and parameter value holder. A holder keeps one value of one driver
 * type code (sqlType) and answers the typed getters a result set calls. Subclasses keep the value
 * in their own form and override the getters that their type converts to; the defaults here
 * convert from getObject(), so a subclass that only answers getObject() still converts to every
 * Java type its value can represent.
 *
 * Every getter returns the JDBC null value (null, 0 or false) when the value is null.
 */
public abstract class BaseData {

    /** The JDBC connection the value belongs to. */
    protected BaseConnection connection;

    /** Whether the value is SQL NULL. */
    public boolean nullFlag;

    /** The driver type code of the value. */
    public int sqlType;

    /** The raw bytes of the value, for holders that keep bytes. */
    protected byte[] data;

    /** The number of bytes of data in use. */
    protected int length;

    /** Whether the value was set since it was last converted. */
    protected boolean dirty;

    /** The converted form of the value, kept until the value changes. */
    protected Object cachedValue;

    /** Creates a holder that is given its connection later (setConnection). */
    protected BaseData() {
    }

    /** Creates a holder of the given type code. */
    protected BaseData(BaseConnection connection, int sqlType) {
        this.connection = connection;
        this.sqlType = sqlType;
    }

    /** Creates a holder of the given type code with a byte buffer of the given size. */
    protected BaseData(BaseConnection connection, int sqlType, int size) {
        this(connection, sqlType);
        this.data = new byte[size];
    }

    /** Sets the value to the state of a new holder: not null, no bytes in use, nothing cached. */
    public void initialize() {
        nullFlag = false;
        length = 0;
        dirty = false;
        cachedValue = null;
    }

    public BaseConnection getConnection() {
        return connection;
    }

    public void setConnection(BaseConnection connection) {
        this.connection = connection;
    }

    /** The driver type code of the value. */
    public int getTypeCode() {
        return sqlType;
    }

    public boolean isNull() {
        return nullFlag;
    }

    /** Whether this holder serves the given driver type code. */
    public boolean matchesType(int type) {
        return type == sqlType;
    }

    /**
     * Sets the value from a Java object of the given type code. A Java null makes the value null.
     */
    public void setData(int type, Object value) throws SQLException {
        nullFlag = value == null;
        dirty = true;
        cachedValue = null;
        if (value instanceof byte[] || value instanceof String) {
            byte[] bytes = value instanceof String ? ((String) value).getBytes() : (byte[]) value;
            data = bytes;
            length = bytes.length;
        }
    }

    /** Copies the value of another holder of the same kind into this one. */
    public void populate(BaseData other) throws SQLException {
        nullFlag = other.nullFlag;
        sqlType = other.sqlType;
        length = other.length;
        dirty = other.dirty;
        cachedValue = other.cachedValue;
        if (other.data != null) {
            data = new byte[other.data.length];
            System.arraycopy(other.data, 0, data, 0, other.data.length);
        } else {
            data = null;
        }
    }

    /** Returns an independent copy of this holder. */
    public BaseData copy() throws SQLException {
        throw new SQLException("Copying is not supported for " + getClass().getName(), "HY000");
    }

    /** The value as a Java object of its natural type, or null. */
    public Object getObject() throws SQLException {
        if (nullFlag)
            return null;
        if (data != null) {
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            return copy;
        }
        return null;
    }

    /** The value as a String, or null; no length limit. */
    public String asString() throws SQLException {
        return getString(-1, null);
    }

    /**
     * The value as a String, cut to maxLength characters when maxLength is not negative.
     */
    public String getString(int maxLength, ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return null;
        final Object o = getObject();
        if (o == null)
            return null;
        String s;
        if (o instanceof byte[])
            s = toHex((byte[]) o);
        else if (o instanceof BigDecimal)
            s = ((BigDecimal) o).toPlainString();
        else
            s = o.toString();
        if (maxLength >= 0 && s.length() > maxLength)
            s = s.substring(0, maxLength);
        return s;
    }

    /** The value as a String without an error context. */
    public String getString() throws SQLException {
        return getString(-1, null);
    }

    public boolean getBoolean(ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return false;
        final Object o = getObject();
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        if (o instanceof String) {
            final String s = ((String) o).trim();
            if (s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("false"))
                return false;
        }
        return toBigDecimal(o, exceptions).signum() != 0;
    }

    public byte getByte(ExceptionFactory exceptions) throws SQLException {
        return (byte) integral(Byte.MIN_VALUE, Byte.MAX_VALUE, exceptions);
    }

    public short getShort(ExceptionFactory exceptions) throws SQLException {
        return (short) integral(Short.MIN_VALUE, Short.MAX_VALUE, exceptions);
    }

    public int getInt(ExceptionFactory exceptions) throws SQLException {
        return (int) integral(Integer.MIN_VALUE, Integer.MAX_VALUE, exceptions);
    }

    public long getLong(ExceptionFactory exceptions) throws SQLException {
        return integral(Long.MIN_VALUE, Long.MAX_VALUE, exceptions);
    }

    public float getFloat(ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return 0;
        final Object o = getObject();
        if (o instanceof Number && !(o instanceof BigDecimal))
            return ((Number) o).floatValue();
        return toBigDecimal(o, exceptions).floatValue();
    }

    public double getDouble(ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return 0;
        final Object o = getObject();
        if (o instanceof Number && !(o instanceof BigDecimal))
            return ((Number) o).doubleValue();
        return toBigDecimal(o, exceptions).doubleValue();
    }

    public BigDecimal getBigDecimal(ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return null;
        return toBigDecimal(getObject(), exceptions);
    }

    /** The value as a BigDecimal of the given scale, rounding half up. */
    public BigDecimal getBigDecimal(int scale, ExceptionFactory exceptions) throws SQLException {
        final BigDecimal d = getBigDecimal(exceptions);
        return d == null ? null : d.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    /**
     * The value as bytes, at most maxLength of them when maxLength is not negative. Character
     * values are encoded with the converter.
     */
    public byte[] getBytes(int maxLength, CcsidConverter converter, ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return null;
        final Object o = getObject();
        byte[] b;
        if (o instanceof byte[])
            b = (byte[]) o;
        else if (o instanceof String && converter != null) {
            try {
                b = converter.encode((String) o);
            } catch (Exception e) {
                throw wrap(e, exceptions);
            }
        } else
            throw conversionError("byte[]", exceptions);
        if (maxLength >= 0 && b.length > maxLength) {
            final byte[] cut = new byte[maxLength];
            System.arraycopy(b, 0, cut, 0, maxLength);
            b = cut;
        }
        return b;
    }

    /** The value as bytes, without a limit or converter. */
    public byte[] getBytes() throws SQLException {
        return getBytes(-1, null, null);
    }

    public InputStream getBinaryStream(int maxLength, ExceptionFactory exceptions) throws SQLException {
        final byte[] b = getBytes(maxLength, null, exceptions);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    /**
     * The value as a stream for a result set. returnNew asks for a stream of its own rather than
     * one shared with the holder; the default stream is always a new one over the value's bytes.
     */
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, ExceptionFactory exceptions,
            boolean returnNew) throws SQLException {
        return getBinaryStream(maxLength, exceptions);
    }

    /** Whether the value refers to server data (a LOB) rather than holding all of it. */
    public boolean isLocator() {
        return false;
    }

    /** The value as the driver's LOB object; the value object itself for other holders. */
    public Object getBlobValue() throws SQLException {
        return getObject();
    }

    /** The value as the driver's CLOB object; the value object itself for other holders. */
    public Object getClobValue() throws SQLException {
        return getObject();
    }

    /** The value as a java.sql.Blob; only LOB holders have one. */
    public java.sql.Blob getBlob(BaseConnection connection, ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return null;
        throw conversionError("Blob", exceptions);
    }

    /** The value as a java.sql.Clob; only LOB holders have one. */
    public java.sql.Clob getClob(BaseConnection connection, ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return null;
        throw conversionError("Clob", exceptions);
    }

    /** Writes the value so that readFrom can restore it; only holders that can be saved override this. */
    public void writeTo(DataWriter writer) throws SQLException {
        throw new SQLException("Saving is not supported for " + getClass().getName(), "HY000");
    }

    /** Restores a value written by writeTo. */
    public void readFrom(DataReader reader) throws SQLException {
        throw new SQLException("Restoring is not supported for " + getClass().getName(), "HY000");
    }

    /**
     * Folds the value's bytes into the checksum and returns its new value; a null value, or one
     * that cannot be read as bytes, leaves seed unchanged.
     */
    public long updateChecksum(ChecksumTarget target, java.util.zip.Checksum checksum, long seed) {
        if (nullFlag)
            return seed;
        try {
            final byte[] b = getBytes();
            if (b == null)
                return seed;
            checksum.update(b, 0, b.length);
            return checksum.getValue();
        } catch (SQLException e) {
            return seed;
        }
    }

    /** The value as a date/time value; null for a null value. */
    public DateTimeValue getDateTimeValue(int maxLength, ExceptionFactory exceptions) throws SQLException {
        return getDateTimeValue(maxLength, null, exceptions);
    }

    /**
     * The value as a date/time value read in the calendar's time zone (the default zone when the
     * calendar is null).
     */
    public DateTimeValue getDateTimeValue(int maxLength, Calendar calendar, ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return null;
        final Object o = getObject();
        if (o instanceof DateTimeValue)
            return (DateTimeValue) o;
        java.util.Date d;
        if (o instanceof java.util.Date)
            d = (java.util.Date) o;
        else if (o instanceof String) {
            final String s = ((String) o).trim();
            try {
                if (s.length() == 8 && s.charAt(2) == ':')
                    d = Time.valueOf(s);
                else if (s.length() <= 10)
                    d = Date.valueOf(s);
                else
                    d = Timestamp.valueOf(s);
            } catch (IllegalArgumentException e) {
                throw conversionError("date/time", exceptions);
            }
        } else
            throw conversionError("date/time", exceptions);
        final DateTimeValue v = new DateTimeValue(d);
        if (calendar == null)
            return v;
        // The same wall-clock fields, read in the calendar's zone.
        return new DateTimeValue(v.getYear(), v.getMonth(), v.getDay(), v.getHour(), v.getMinute(),
                v.getSecond(), v.getNanos(), calendar);
    }

    public Date getDate(int maxLength, ExceptionFactory exceptions) throws SQLException {
        return getDate(maxLength, null, exceptions);
    }

    public Date getDate(int maxLength, Calendar calendar, ExceptionFactory exceptions) throws SQLException {
        final DateTimeValue v = getDateTimeValue(maxLength, calendar, exceptions);
        return v == null ? null : v.toDate();
    }

    public Time getTime(int maxLength, ExceptionFactory exceptions) throws SQLException {
        return getTime(maxLength, null, exceptions);
    }

    public Time getTime(int maxLength, Calendar calendar, ExceptionFactory exceptions) throws SQLException {
        final DateTimeValue v = getDateTimeValue(maxLength, calendar, exceptions);
        return v == null ? null : v.toTime();
    }

    public Timestamp getTimestamp(ExceptionFactory exceptions) throws SQLException {
        return getTimestamp(null, exceptions);
    }

    public Timestamp getTimestamp(Calendar calendar, ExceptionFactory exceptions) throws SQLException {
        final DateTimeValue v = getDateTimeValue(-1, calendar, exceptions);
        return v == null ? null : v.toTimestamp();
    }

    // ---------------------------------------------------------------------------------------
    // conversion helpers

    private long integral(long min, long max, ExceptionFactory exceptions) throws SQLException {
        if (nullFlag)
            return 0;
        final Object o = getObject();
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            final long v = ((Number) o).longValue();
            if (v < min || v > max)
                throw rangeError("integer", exceptions);
            return v;
        }
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? 1 : 0;
        final BigDecimal d = toBigDecimal(o, exceptions);
        if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0)
            throw rangeError("integer", exceptions);
        return d.longValue();
    }

    /** A value given to setData as a Number: a Number as it is, a Boolean as 1 or 0, anything else through toBigDecimal. */
    protected Number toNumber(Object o) throws SQLException {
        if (o instanceof Number)
            return (Number) o;
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? 1 : 0;
        return toBigDecimal(o, null);
    }

    /** A value given to setData as a BigDecimal within min..max; the conversion error to target outside. */
    protected BigDecimal toDecimalIn(Object o, long min, long max, String target) throws SQLException {
        final Number n = toNumber(o);
        final BigDecimal d = n instanceof BigDecimal ? (BigDecimal) n
                : (n instanceof Double || n instanceof Float) ? BigDecimal.valueOf(n.doubleValue())
                : BigDecimal.valueOf(n.longValue());
        if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0)
            throw rangeError(target, null);
        return d;
    }

    /** Converts a number, boolean or numeric string to BigDecimal. */
    protected BigDecimal toBigDecimal(Object o, ExceptionFactory exceptions) throws SQLException {
        if (o instanceof BigDecimal)
            return (BigDecimal) o;
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
            return BigDecimal.valueOf(((Number) o).longValue());
        if (o instanceof Number) {
            final double d = ((Number) o).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw conversionError("BigDecimal", exceptions);
            return new BigDecimal(d);
        }
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                throw conversionError("BigDecimal", exceptions);
            }
        }
        throw conversionError("BigDecimal", exceptions);
    }

    /** The error for a value that cannot be converted to the requested Java type (6024). */
    protected SQLException conversionError(String target, ExceptionFactory exceptions) {
        if (exceptions != null)
            return exceptions.create(6024);
        return new SQLException("Cannot convert the value of type " + sqlType + " to " + target + ".", "22018");
    }

    /** The error for a number outside the range of the requested Java type (6104). */
    protected SQLException rangeError(String target, ExceptionFactory exceptions) {
        if (exceptions != null)
            return exceptions.create(6104);
        return new SQLException("The value is out of the range of " + target + ".", "22003");
    }

    private static SQLException wrap(Exception e, ExceptionFactory exceptions) {
        if (exceptions != null)
            return exceptions.wrap(e);
        return new SQLException(e.getMessage(), "HY000", e);
    }

    private static String toHex(byte[] b) {
        final char[] digits = "0123456789ABCDEF".toCharArray();
        final char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = digits[(b[i] >> 4) & 0x0f];
            out[2 * i + 1] = digits[b[i] & 0x0f];
        }
        return new String(out);
    }
}
