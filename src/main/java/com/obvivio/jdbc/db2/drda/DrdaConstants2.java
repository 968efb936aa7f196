package com.obvivio.jdbc.db2.drda;

import com.obvivio.jdbc.db2.ColumnInfo;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.JDBCType;
import java.sql.Types;

/**
 * Type codes and number formats of the DRDA data stream: the map from a described SQL type to the
 * driver's type code, packed decimal (DECIMAL) and IEEE 754 decimal floating point (DECFLOAT,
 * densely packed decimal) conversion, and shared constant buffers.
 */
public class DrdaConstants2
{
  /** Initial value of the scratch byte buffers; they are replaced by larger arrays when used. */
  public static final byte[] EMPTY = new byte[0];

  /** Initial value of the scratch char buffers; they are replaced by larger arrays when used. */
  public static final char[] DEFAULT_CHARS = new char[0];

  /** ASCII tens and ones digits of 0 to 99, for writing two-digit date and time fields. */
  public static final byte[] DIGIT_TENS = new byte[100];
  public static final byte[] DIGIT_ONES = new byte[100];

  static
  {
    for (int i = 0; i < 100; i++)
    {
      DIGIT_TENS[i] = (byte) ('0' + i / 10);
      DIGIT_ONES[i] = (byte) ('0' + i % 10);
    }
  }

  /** DECFLOAT value classes returned by classify. */
  public static final int DECFLOAT_NAN = 0;
  public static final int DECFLOAT_NEGATIVE_INFINITY = 1;
  public static final int DECFLOAT_POSITIVE_INFINITY = 2;
  public static final int DECFLOAT_FINITE = 3;

  private final DrdaConnection connection;

  public DrdaConstants2(DrdaConnection connection)
  {
    this.connection = connection;
  }

  /**
   * Maps a described SQL type (SQLTYPE, even for NOT NULL, odd for nullable) to the type code of
   * DrdaConnection.getDatatype. The nullable type maps to the code after the NOT NULL one. The FOR
   * BIT DATA, mixed and graphic variants are chosen afterwards by the handler's configure().
   */
  public int mapTypeIndex(int sqlType, int precision, int length, int scale)
  {
    int nullable = sqlType & 1;
    int code;
    switch (sqlType & ~1)
    {
      case 496: code = 2; break;    // INTEGER
      case 500: code = 4; break;    // SMALLINT
      case 480: code = (length == 4) ? 12 : 10; break; // REAL / DOUBLE
      case 484: code = 14; break;   // DECIMAL
      case 488: code = 16; break;   // NUMERIC (zoned)
      case 492: code = 22; break;   // BIGINT
      case 904: code = 30; break;   // ROWID
      case 384: code = 32; break;   // DATE
      case 388: code = 34; break;   // TIME
      case 392: code = 36; break;   // TIMESTAMP
      case 452: code = 48; break;   // CHAR
      case 448: code = 50; break;   // VARCHAR
      case 456: code = 52; break;   // LONG VARCHAR
      case 468: code = 54; break;   // GRAPHIC
      case 464: code = 56; break;   // VARGRAPHIC
      case 472: code = 58; break;   // LONG VARGRAPHIC
      case 2448: code = 182; break; // TIMESTAMP WITH TIME ZONE
      case 996: code = 186; break;  // DECFLOAT
      case 912: code = 192; break;  // BINARY
      case 908: code = 194; break;  // VARBINARY
      case 988: code = 196; break;  // XML
      case 404: code = 200; break;  // BLOB
      case 408: code = 202; break;  // CLOB
      case 412: code = 204; break;  // DBCLOB
      default:
        throw new IllegalArgumentException("Unsupported SQL type " + sqlType);
    }
    return code + nullable;
  }

  /**
   * The SQLTYPE a parameter of the given JDBC type is described with.
   */
  public int toDrdaType(int jdbcType, boolean nullable)
  {
    int sqlType;
    switch (jdbcType)
    {
      case Types.INTEGER: sqlType = 496; break;
      case Types.SMALLINT:
      case Types.TINYINT: sqlType = 500; break;
      case Types.BIGINT: sqlType = 492; break;
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE: sqlType = 480; break;
      case Types.DECIMAL:
      case Types.NUMERIC: sqlType = 484; break;
      case Types.DATE: sqlType = 384; break;
      case Types.TIME: sqlType = 388; break;
      case Types.TIMESTAMP: sqlType = 392; break;
      case Types.CHAR: sqlType = 452; break;
      case Types.LONGVARCHAR: sqlType = 456; break;
      case Types.BINARY: sqlType = 912; break;
      case Types.VARBINARY: sqlType = 908; break;
      case Types.LONGVARBINARY:
      case Types.BLOB: sqlType = 404; break;
      case Types.CLOB: sqlType = 408; break;
      case Types.BOOLEAN:
      case Types.BIT: sqlType = 500; break; // sent as SMALLINT 0 or 1
      case Types.SQLXML: sqlType = 988; break;
      default: sqlType = 448; break; // VARCHAR, and values sent as text
    }
    return nullable ? sqlType + 1 : sqlType;
  }

  // ---------------------------------------------------------------- packed decimal (DECIMAL)

  /**
   * Decodes a packed decimal of length bytes: two digits a byte, the last half byte the sign
   * (0xD and 0xB negative).
   */
  public BigDecimal toBigDecimal(byte[] data, int offset, int length, int scale)
  {
    int end = offset + length - 1;
    if (length <= 9)
    {
      long value = 0;
      for (int i = offset; i < end; i++)
        value = value * 100 + ((data[i] >> 4) & 0x0F) * 10 + (data[i] & 0x0F);
      value = value * 10 + ((data[end] >> 4) & 0x0F);
      int sign = data[end] & 0x0F;
      if (sign == 0x0D || sign == 0x0B)
        value = -value;
      return BigDecimal.valueOf(value, scale);
    }
    char[] digits = new char[length * 2];
    int count = 0;
    int sign = data[end] & 0x0F;
    if (sign == 0x0D || sign == 0x0B)
      digits[count++] = '-';
    for (int i = offset; i < end; i++)
    {
      digits[count++] = (char) ('0' + ((data[i] >> 4) & 0x0F));
      digits[count++] = (char) ('0' + (data[i] & 0x0F));
    }
    digits[count++] = (char) ('0' + ((data[end] >> 4) & 0x0F));
    return new BigDecimal(new BigInteger(new String(digits, 0, count)), scale);
  }

  public String decodeString(byte[] data, int offset, int length, int scale)
  {
    return toBigDecimal(data, offset, length, scale).toPlainString();
  }

  /**
   * Encodes a value as a packed DECIMAL(precision, scale): precision / 2 + 1 bytes. Digits beyond
   * the scale are cut off.
   */
  public byte[] encodeDecimal(BigDecimal value, int precision, int scale)
  {
    BigDecimal scaled = value.setScale(scale, RoundingMode.DOWN);
    String digits = scaled.unscaledValue().abs().toString();
    int length = precision / 2 + 1;
    int capacity = length * 2 - 1;
    if (digits.length() > capacity)
      throw new ArithmeticException("Value " + value + " does not fit DECIMAL(" + precision + "," + scale + ")");

    byte[] packed = new byte[length];
    // Digit i of the right-aligned digit string goes to half byte i; half byte 2 * length - 1 is
    // the sign.
    int first = capacity - digits.length();
    for (int i = 0; i < digits.length(); i++)
    {
      int nibble = first + i;
      int digit = digits.charAt(i) - '0';
      if ((nibble & 1) == 0)
        packed[nibble / 2] |= (byte) (digit << 4);
      else
        packed[nibble / 2] |= (byte) digit;
    }
    packed[length - 1] |= (byte) (scaled.signum() < 0 ? 0x0D : 0x0C);
    return packed;
  }

  // ---------------------------------------------------------------- DECFLOAT (decimal64/128)

  /**
   * Classifies a DECFLOAT value from its first byte: NaN (0), negative infinity (1), positive
   * infinity (2) or a finite number (3).
   */
  public static int classify(byte[] data, int offset)
  {
    int first = data[offset] & 0xFF;
    if ((first & 0x7C) == 0x7C)
      return DECFLOAT_NAN;
    if ((first & 0x7C) == 0x78)
      return ((first & 0x80) != 0) ? DECFLOAT_NEGATIVE_INFINITY : DECFLOAT_POSITIVE_INFINITY;
    return DECFLOAT_FINITE;
  }

  /**
   * Decodes a finite DECFLOAT of 8 (decimal64) or 16 (decimal128) bytes, most significant byte
   * first, with a densely packed decimal coefficient.
   */
  public static BigDecimal decodeDecimal(byte[] data, int offset, int length)
  {
    int exponentContinuationBits = (length == 8) ? 8 : 12;
    int bias = (length == 8) ? 398 : 6176;
    int declets = (length == 8) ? 5 : 11;

    BigInteger bits = new BigInteger(1, java.util.Arrays.copyOfRange(data, offset, offset + length));
    int totalBits = length * 8;
    boolean negative = bits.testBit(totalBits - 1);
    int combination = bits.shiftRight(totalBits - 6).intValue() & 0x1F;
    if ((combination & 0x1E) == 0x1E)
      throw new ArithmeticException("DECFLOAT value is not finite");

    int exponentHigh;
    int mostSignificantDigit;
    if ((combination & 0x18) != 0x18)
    {
      exponentHigh = combination >> 3;
      mostSignificantDigit = combination & 0x07;
    }
    else
    {
      exponentHigh = (combination >> 1) & 0x03;
      mostSignificantDigit = 8 + (combination & 0x01);
    }
    int exponentContinuation = bits.shiftRight(totalBits - 6 - exponentContinuationBits).intValue()
        & ((1 << exponentContinuationBits) - 1);
    int exponent = ((exponentHigh << exponentContinuationBits) | exponentContinuation) - bias;

    StringBuilder digits = new StringBuilder(declets * 3 + 1);
    digits.append((char) ('0' + mostSignificantDigit));
    for (int i = declets - 1; i >= 0; i--)
    {
      int declet = bits.shiftRight(i * 10).intValue() & 0x3FF;
      appendDeclet(digits, declet);
    }
    BigInteger coefficient = new BigInteger(digits.toString());
    if (negative)
      coefficient = coefficient.negate();
    return new BigDecimal(coefficient, -exponent);
  }

  /**
   * Encodes a value as a DECFLOAT(34) (decimal128, 16 bytes, most significant byte first) at
   * buffer[offset] and returns the number of bytes written.
   */
  public int encode(BigDecimal value, byte[] buffer, int offset)
  {
    BigDecimal rounded = value.round(MathContext.DECIMAL128);
    BigInteger coefficient = rounded.unscaledValue().abs();
    int exponent = -rounded.scale();
    // An exponent above the largest one is brought down by adding zeros to the coefficient, as
    // far as 34 digits allow.
    while (exponent > 6111 && coefficient.toString().length() < 34)
    {
      coefficient = coefficient.multiply(BigInteger.TEN);
      exponent--;
    }
    int biased = exponent + 6176;
    if (biased < 0 || biased > 12287)
      throw new ArithmeticException("Value " + value + " is out of the DECFLOAT range");

    String text = coefficient.toString();
    char[] digits = new char[34];
    java.util.Arrays.fill(digits, '0');
    text.getChars(0, text.length(), digits, 34 - text.length());

    int mostSignificantDigit = digits[0] - '0';
    int exponentHigh = biased >> 12;
    int combination;
    if (mostSignificantDigit < 8)
      combination = (exponentHigh << 3) | mostSignificantDigit;
    else
      combination = 0x18 | (exponentHigh << 1) | (mostSignificantDigit & 0x01);

    BigInteger bits = BigInteger.valueOf(rounded.signum() < 0 ? 1 : 0);
    bits = bits.shiftLeft(5).or(BigInteger.valueOf(combination));
    bits = bits.shiftLeft(12).or(BigInteger.valueOf(biased & 0xFFF));
    for (int i = 0; i < 11; i++)
    {
      int d = 1 + i * 3;
      bits = bits.shiftLeft(10).or(BigInteger.valueOf(
          encodeDeclet(digits[d] - '0', digits[d + 1] - '0', digits[d + 2] - '0')));
    }

    byte[] raw = bits.toByteArray();
    // toByteArray gives the minimal two's complement form: take the low 16 bytes, zero-filled.
    for (int i = 0; i < 16; i++)
    {
      int from = raw.length - 16 + i;
      buffer[offset + i] = (from >= 0) ? raw[from] : 0;
    }
    return 16;
  }

  /** Appends the three digits of a densely packed decimal declet. */
  private static void appendDeclet(StringBuilder out, int declet)
  {
    int p = (declet >> 9) & 1, q = (declet >> 8) & 1, r = (declet >> 7) & 1;
    int s = (declet >> 6) & 1, t = (declet >> 5) & 1, u = (declet >> 4) & 1;
    int v = (declet >> 3) & 1, w = (declet >> 2) & 1, x = (declet >> 1) & 1, y = declet & 1;
    int pqr = (p << 2) | (q << 1) | r;
    int stu = (s << 2) | (t << 1) | u;
    int wxy = (w << 2) | (x << 1) | y;
    int d1, d2, d3;
    if (v == 0)
    {
      d1 = pqr; d2 = stu; d3 = wxy;
    }
    else
    {
      switch ((w << 1) | x)
      {
        case 0: d1 = pqr; d2 = stu; d3 = 8 + y; break;
        case 1: d1 = pqr; d2 = 8 + u; d3 = (s << 2) | (t << 1) | y; break;
        case 2: d1 = 8 + r; d2 = stu; d3 = (p << 2) | (q << 1) | y; break;
        default:
          switch ((s << 1) | t)
          {
            case 0: d1 = 8 + r; d2 = 8 + u; d3 = (p << 2) | (q << 1) | y; break;
            case 1: d1 = 8 + r; d2 = (p << 2) | (q << 1) | u; d3 = 8 + y; break;
            case 2: d1 = pqr; d2 = 8 + u; d3 = 8 + y; break;
            default: d1 = 8 + r; d2 = 8 + u; d3 = 8 + y; break;
          }
      }
    }
    out.append((char) ('0' + d1)).append((char) ('0' + d2)).append((char) ('0' + d3));
  }

  /** Packs three digits into a densely packed decimal declet. */
  private static int encodeDeclet(int a, int b, int c)
  {
    boolean bigA = a > 7, bigB = b > 7, bigC = c > 7;
    int a0 = a & 1, b0 = b & 1, c0 = c & 1;
    if (!bigA && !bigB && !bigC)
      return (a << 7) | (b << 4) | c;
    if (!bigA && !bigB)                       // c big
      return (a << 7) | (b << 4) | 0x8 | c0;
    if (!bigA && !bigC)                       // b big
      return (a << 7) | ((c >> 1) << 5) | (b0 << 4) | 0xA | c0;
    if (!bigB && !bigC)                       // a big
      return ((c >> 1) << 8) | (a0 << 7) | (b << 4) | 0xC | c0;
    if (!bigA)                                // b and c big
      return (a << 7) | (0x2 << 5) | (b0 << 4) | 0xE | c0;
    if (!bigB)                                // a and c big
      return ((b >> 1) << 8) | (a0 << 7) | (0x1 << 5) | (b0 << 4) | 0xE | c0;
    if (!bigC)                                // a and b big
      return ((c >> 1) << 8) | (a0 << 7) | (b0 << 4) | 0xE | c0;
    return (a0 << 7) | (0x3 << 5) | (b0 << 4) | 0xE | c0;  // all big
  }

  // ---------------------------------------------------------------- other helpers

  /** The CCSID as text, the form the converter manager takes. */
  public static String ccsidToString(int ccsid)
  {
    return Integer.toString(ccsid);
  }

  /** The name of a java.sql.Types code, or "OTHER" for codes JDBC does not define. */
  public static String getJdbcTypeName(int jdbcType)
  {
    try
    {
      return JDBCType.valueOf(jdbcType).getName();
    }
    catch (IllegalArgumentException e)
    {
      return JDBCType.OTHER.getName();
    }
  }

  /** Plain text of a decimal, without an exponent. */
  public static String formatDecimal(BigDecimal value)
  {
    return value.toPlainString();
  }

  /** Reverses the byte order of a 4-byte value read in the other byte order. */
  public static int fromWireOrder(int value)
  {
    return Integer.reverseBytes(value);
  }

  /** Reverses the byte order of an 8-byte value read in the other byte order. */
  public static long swapLong(long value)
  {
    return Long.reverseBytes(value);
  }

  /** Upper-case hex text of len bytes from offset, two digits a byte, as binary values read as strings. */
  public static String bytesToString(byte[] bytes, int offset, int len)
  {
    char[] text = new char[len * 2];
    for (int i = 0; i < len; i++)
    {
      int b = bytes[offset + i] & 0xFF;
      text[2 * i] = Character.toUpperCase(Character.forDigit(b >> 4, 16));
      text[2 * i + 1] = Character.toUpperCase(Character.forDigit(b & 0x0F, 16));
    }
    return new String(text);
  }

  /**
   * Copies what a column's type handler tells about the column into its result set column
   * description.
   */
  public static void fillColumnInfo(ColumnInfo info, DrdaStatement column, int options)
  {
    AbstractDrdaType type = column.dataType;
    info.sqlType = type.sqlType;
    info.typeName = type.typeName;
    info.displaySize = type.displayLength;
    info.signed = type.isSigned;
    info.autoIncrement = type.isAutoIncrement;
    info.caseSensitive = type.isCaseSensitive;
    info.searchable = type.isSearchable;
    info.readOnly = type.isReadOnly;
    info.writable = type.isWritable;
    info.options = options;
  }
}
