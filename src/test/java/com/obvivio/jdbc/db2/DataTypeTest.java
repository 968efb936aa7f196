/*
 * Writes values of every column type through PreparedStatement setters, reads them back through
 * ResultSet getters, and checks the conversions the getters make and refuse. Many tests work below
 * JDBC: they build a DrdaStatement for a DRDA type code, take its type handler from the session
 * and call the handler's descriptor, read and write methods on byte arrays, with DrdaBytes
 * supplying sessions, readers and columns. One connection serves the whole class, and parameter()
 * and readString() build descriptors on its session. The one test that changes the session's
 * platform code puts it back before it returns.
 */
package com.obvivio.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.Db2Utf8StreamData;
import com.obvivio.jdbc.db2.data.HexStringData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.VarcharType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every data type the stand-in has, written with the setters and read back with the getters.
 */
class DataTypeTest
{
    /** The types, in the order of the values below. */
    private static final String COLUMNS = "(ID INTEGER, SI SMALLINT, I INTEGER, BI BIGINT,"
        + " DE DECIMAL(12,3), NU NUMERIC(8,2), RE REAL, DO DOUBLE, CH CHAR(4), VC VARCHAR(20),"
        + " LV LONG VARCHAR, CB CHAR(2) FOR BIT DATA, VB VARCHAR(8) FOR BIT DATA,"
        + " LB LONG VARCHAR FOR BIT DATA, DA DATE, TI TIME, TS TIMESTAMP, BO BOOLEAN,"
        + " BL BLOB(1K), CL CLOB(1K))";

    /**
     * One value per typed column, so VALUES[i] goes to parameter and column i + 2, after ID; the
     * time is a String because setTime fails against this server (see
     * timeParametersGoInTheDb2FormThatTheStandInRefuses).
     */
    private static final Object[] VALUES = { (short) 7, 42, 3000000000L,
        new BigDecimal( "123456789.125" ), new BigDecimal( "-12.50" ), 3.5f, 2.25d, "ab",
        "h\u00e9llo \u4e2d", "long text", new byte[] { 1, 2 }, new byte[] { 3, 4, 5 },
        new byte[] { 6 }, Date.valueOf( "2024-02-29" ), "12:34:56",
        Timestamp.valueOf( "2024-02-29 12:34:56.123456" ), true, new byte[] { 10, 11 },
        "clob text" };

    /**
     * The setNull type of each column, in the same order as VALUES; both arrays hold 19 entries.
     */
    private static final int[] TYPES = { Types.SMALLINT, Types.INTEGER, Types.BIGINT,
        Types.DECIMAL, Types.NUMERIC, Types.REAL, Types.DOUBLE, Types.CHAR, Types.VARCHAR,
        Types.LONGVARCHAR, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.DATE,
        Types.TIME, Types.TIMESTAMP, Types.BOOLEAN, Types.BLOB, Types.CLOB };

    /**
     * Shared by every test and opened once; no test drops its table, so each test creates a table
     * under a name of its own.
     */
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception
    {
        connection = StandIn.connect();
    }

    @AfterAll
    static void close() throws SQLException
    {
        connection.close();
    }

    /**
     * A new Statement on each call, so a test can run further statements without closing an
     * earlier result set.
     */
    private static Statement statement() throws SQLException
    {
        return connection.createStatement();
    }

    private static PreparedStatement insert( String table, int columns ) throws SQLException
    {
        // One placeholder per column: columns = 3 gives INSERT INTO t VALUES (?, ?, ?), and any
        // value below 2 still gives a single placeholder.
        StringBuilder sql = new StringBuilder( "INSERT INTO " + table + " VALUES (?" );
        for ( int i = 1; i < columns; i++ )
            sql.append( ", ?" );
        return connection.prepareStatement( sql.append( ")" ).toString() );
    }

    /** A prepared parameter of the session's type handler typeCode, of length bytes. */
    static DrdaStatement parameter( DrdaConnection session, int typeCode, int length )
    {
        // No ColumnInfo is given; the handler for typeCode comes from the session, its descriptor
        // is set from length, and the statement is marked prepared.
        DrdaStatement parameter = new DrdaStatement( session, (ColumnInfo) null );
        parameter.dataType = session.getDatatype( typeCode );
        parameter.dataType.initDescriptor( parameter, length, length, 0, length );
        parameter.isPrepared = true;
        return parameter;
    }

    @Test
    void aRowOfTimeLobsRealAndBitDataInsertedByLiteralsReadsBack() throws SQLException
    {
        Statement s = statement();
        s.executeUpdate( "CREATE TABLE T2 (T TIME, C CLOB(1M), B BLOB(1M), R REAL,"
            + " V VARCHAR(20) FOR BIT DATA)" );
        // Literals only, so this row tests the read side without any parameter handler;
        // CAST(X'0A0B' AS BLOB) gives the BLOB its bytes.
        s.executeUpdate( "INSERT INTO T2 VALUES ('01:02:03', 'inline clob', CAST(X'0A0B' AS BLOB),"
            + " 3.5, X'FF00')" );

        ResultSet rs = s.executeQuery( "SELECT * FROM T2" );
        assertTrue( rs.next() );
        assertEquals( Time.valueOf( "01:02:03" ), rs.getTime( 1 ) );
        assertEquals( "inline clob", rs.getString( 2 ) );
        assertArrayEquals( new byte[] { 0x0A, 0x0B }, rs.getBytes( 3 ) );
        assertEquals( 3.5f, rs.getFloat( 4 ) );
        assertArrayEquals( new byte[] { (byte) 0xFF, 0 }, rs.getBytes( 5 ) );
        assertFalse( rs.next() );
    }

    @Test
    void everyTypeRoundTripsWithTypedSettersSetObjectAndItsNull() throws SQLException
    {
        // ID comes first, then the 19 columns that VALUES and TYPES follow; the insert has one
        // placeholder for each, 20 in all.
        statement().executeUpdate( "CREATE TABLE ALLTYPES " + COLUMNS );
        PreparedStatement insert = insert( "ALLTYPES", VALUES.length + 1 );
        // Row 1 uses a typed setter for each column.
        insert.setInt( 1, 1 );
        insert.setShort( 2, (short) 7 );
        insert.setInt( 3, 42 );
        insert.setLong( 4, 3000000000L );
        insert.setBigDecimal( 5, (BigDecimal) VALUES[ 3 ] );
        insert.setBigDecimal( 6, (BigDecimal) VALUES[ 4 ] );
        insert.setFloat( 7, 3.5f );
        insert.setDouble( 8, 2.25 );
        insert.setString( 9, "ab" );
        insert.setString( 10, (String) VALUES[ 8 ] );
        insert.setString( 11, "long text" );
        // i runs from 11 to 13, so parameters 12 to 14 (CB, VB, LB) get VALUES[10] to VALUES[12],
        // the three byte arrays.
        for ( int i = 11; i <= 13; i++ )
            insert.setBytes( i + 1, (byte[]) VALUES[ i - 1 ] );
        insert.setDate( 15, (Date) VALUES[ 13 ] );
        insert.setString( 16, "12:34:56" ); // see timeParameters...
        insert.setTimestamp( 17, (Timestamp) VALUES[ 15 ] );
        insert.setBoolean( 18, true );
        insert.setBytes( 19, (byte[]) VALUES[ 17 ] );
        insert.setString( 20, "clob text" );
        assertEquals( 1, insert.executeUpdate() );

        // Row 2 sends the same values through setObject, leaving the driver to pick each type from
        // the value's Java class.
        insert.setInt( 1, 2 );
        for ( int i = 0; i < VALUES.length; i++ )
            insert.setObject( i + 2, VALUES[ i ] );
        assertEquals( 1, insert.executeUpdate() );

        // Row 3 is all nulls, each typed from TYPES.
        insert.setInt( 1, 3 );
        for ( int i = 0; i < TYPES.length; i++ )
            insert.setNull( i + 2, TYPES[ i ] );
        assertEquals( 1, insert.executeUpdate() );

        ResultSet rs = statement().executeQuery( "SELECT * FROM ALLTYPES ORDER BY ID" );
        // Rows 1 and 2 must read back alike, since both carry VALUES.
        for ( int row = 1; row <= 2; row++ )
        {
            assertTrue( rs.next() );
            assertEquals( 7, rs.getShort( "SI" ) );
            // getObject gives an Integer for INTEGER and a Long for BIGINT, so the boxed values
            // must match in class as well as in value.
            assertEquals( 42, rs.getObject( "I" ) );
            assertEquals( 3000000000L, rs.getObject( "BI" ) );
            assertEquals( VALUES[ 3 ], rs.getObject( "DE" ) );
            assertEquals( VALUES[ 4 ], rs.getBigDecimal( "NU" ) );
            assertEquals( 3.5f, rs.getObject( "RE" ) );
            assertEquals( 2.25d, rs.getObject( "DO" ) );
            // CHAR(4) comes back as ab padded with two spaces.
            assertEquals( "ab  ", rs.getString( "CH" ) );
            assertEquals( VALUES[ 8 ], rs.getObject( "VC" ) );
            assertEquals( "long text", rs.getString( "LV" ) );
            assertArrayEquals( (byte[]) VALUES[ 10 ], (byte[]) rs.getObject( "CB" ) );
            assertArrayEquals( (byte[]) VALUES[ 11 ], rs.getBytes( "VB" ) );
            assertArrayEquals( (byte[]) VALUES[ 12 ], rs.getBytes( "LB" ) );
            assertEquals( VALUES[ 13 ], rs.getObject( "DA" ) );
            // Inserted as the string 12:34:56, read back as a java.sql.Time.
            assertEquals( Time.valueOf( "12:34:56" ), rs.getObject( "TI" ) );
            assertEquals( VALUES[ 15 ], rs.getObject( "TS" ) );
            assertTrue( rs.getBoolean( "BO" ) ); // Derby describes BOOLEAN to this client as SMALLINT
            Blob blob = (Blob) rs.getObject( "BL" );
            // Reads the whole BLOB, from position 1 for its reported length.
            assertArrayEquals( (byte[]) VALUES[ 17 ], blob.getBytes( 1, (int) blob.length() ) );
            assertEquals( "clob text", ( (Clob) rs.getObject( "CL" ) ).getSubString( 1, 9 ) );
        }
        assertTrue( rs.next() );
        // Columns 2 to 20, every typed column, are null in row 3, and each sets wasNull.
        for ( int column = 2; column <= VALUES.length + 1; column++ )
        {
            assertNull( rs.getObject( column ) );
            assertTrue( rs.wasNull() );
        }
        assertFalse( rs.next() );
    }

    @Test
    void gettersConvertTheValueAndRefuseWhatDoesNotConvert() throws Exception
    {
        statement().executeUpdate( "CREATE TABLE CONV (D DOUBLE, V VARCHAR(10), B VARCHAR(4) FOR BIT DATA,"
            + " TS TIMESTAMP, S SMALLINT, BI BIGINT)" );
        statement().executeUpdate( "INSERT INTO CONV VALUES (2.5, '42', X'4142', "
            + "'2024-01-02 03:04:05.5', 1, 3000000000)" );
        ResultSet rs = statement().executeQuery( "SELECT * FROM CONV" );
        assertTrue( rs.next() );

        assertEquals( "2.5", rs.getString( 1 ) );
        assertEquals( new BigDecimal( "2.5" ), rs.getBigDecimal( 1 ) );
        // 2.5 read as an int is truncated to 2.
        assertEquals( 2, rs.getInt( 1 ) );
        // The VARCHAR text 42 is parsed as a number by getInt and getLong.
        assertEquals( 42, rs.getInt( 2 ) );
        assertEquals( 42L, rs.getLong( 2 ) );
        // Bit data read as a string gives hex digits, so bytes 0x41 0x42 become 4142, while
        // getBinaryStream gives the raw bytes.
        assertEquals( "4142", rs.getString( 3 ) );
        try ( InputStream in = rs.getBinaryStream( 3 ) )
        {
            assertArrayEquals( new byte[] { 0x41, 0x42 }, in.readAllBytes() );
        }
        try ( Reader in = rs.getCharacterStream( 2 ) )
        {
            assertEquals( '4', in.read() );
        }
        assertEquals( Date.valueOf( "2024-01-02" ), rs.getDate( 4 ) );
        assertEquals( Time.valueOf( "03:04:05" ), rs.getTime( 4 ) );
        // The string form of a timestamp carries six fraction digits, so .5 becomes .500000.
        assertEquals( "2024-01-02 03:04:05.500000", rs.getString( 4 ) );
        // SMALLINT 1 reads as true.
        assertTrue( rs.getBoolean( 5 ) );

        // A DOUBLE has no byte form, so getBytes is refused with 6024.
        SQLException notConvertible = assertThrows( SQLException.class, () -> rs.getBytes( 1 ) );
        assertEquals( 6024, notConvertible.getErrorCode() );
        // 3000000000 is above the int maximum of 2147483647, so getInt fails with 6104 instead of
        // wrapping.
        SQLException outOfRange = assertThrows( SQLException.class, () -> rs.getInt( 6 ) );
        assertEquals( 6104, outOfRange.getErrorCode() );
    }

    /**
     * The TIME handler sends DB2's ISO form hh.mm.ss, which DB2 takes; Derby, the stand-in, parses
     * only hh:mm:ss and answers 22007. The stand-in differs from DB2: setTime fails here.
     */
    @Test
    void timeParametersGoInTheDb2FormThatTheStandInRefuses() throws SQLException
    {
        statement().executeUpdate( "CREATE TABLE TIMES (T TIME)" );
        PreparedStatement insert = connection.prepareStatement( "INSERT INTO TIMES VALUES (?)" );
        insert.setTime( 1, Time.valueOf( "12:34:56" ) );
        assertEquals( "22007", assertThrows( SQLException.class, insert::executeUpdate ).getSQLState() );

        // The same time as the string 12:34:56 is accepted and reads back as that Time.
        insert.setString( 1, "12:34:56" );
        assertEquals( 1, insert.executeUpdate() );
        ResultSet rs = statement().executeQuery( "SELECT T FROM TIMES" );
        assertTrue( rs.next() );
        assertEquals( Time.valueOf( "12:34:56" ), rs.getTime( 1 ) );
    }

    @Test
    void xmlGoesInAndOutAsText() throws SQLException
    {
        statement().executeUpdate( "CREATE TABLE DOCS (ID INTEGER, X XML)" );
        PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO DOCS VALUES (?, XMLPARSE(DOCUMENT CAST(? AS CLOB) PRESERVE WHITESPACE))" );
        insert.setInt( 1, 1 );
        insert.setString( 2, "<a>x</a>" );
        insert.executeUpdate();
        insert.setInt( 1, 2 );
        insert.setNull( 2, Types.CLOB );
        insert.executeUpdate();

        ResultSet rs = statement().executeQuery(
            "SELECT XMLSERIALIZE(X AS CLOB) FROM DOCS ORDER BY ID" );
        assertTrue( rs.next() );
        assertEquals( "<a>x</a>", rs.getString( 1 ) );
        assertTrue( rs.next() );
        assertNull( rs.getClob( 1 ) );
    }

    /** A hex string read into a value that converted an earlier one is converted anew. */
    @Test
    void aHexStringReadAfterAnotherWasConvertedIsConvertedAnew() throws Exception
    {
        HexStringData hex = new HexStringData( (BaseConnection) connection );
        // Six hex digits load as 3 bytes.
        hex.setData( 10, "010203" );
        assertEquals( 3, hex.loadStream( null ) );
        // The same holder then reads four hex digits after a two-byte length of 4, and must load 2
        // bytes, not the 3 left from the earlier conversion.
        DrdaBytes.read( connection, 62, 10, 1208, new byte[] { 0, 4, '0', 'A', '0', 'B' }, hex );
        assertEquals( 2, hex.loadStream( null ) );
    }

    /** VARCHAR (DRDA 0x32) text read into a new holder is encoded by loadStream. */
    @Test
    void aNewStringHolderEncodesTheValueItRead() throws Exception
    {
        // A two-byte length of 3 followed by abc; loadStream returns the byte count, 3.
        Db2DataAccessor value = (Db2DataAccessor) DrdaBytes.read( connection, 0x32, 10, 0,
            new byte[] { 0, 3, 'a', 'b', 'c' } );
        assertEquals( 3, value.loadStream( DrdaBytes.session( connection ).utf8Converter ) );
    }

    @Test
    void aStringHolderEncodesEachValueItReads() throws Exception
    {
        DrdaStatement column = DrdaBytes.column( connection, 0x32, 10, 0 );
        Db2DataAccessor value = column.dataType.createValue( column );
        CcsidConverter utf8 = DrdaBytes.session( connection ).utf8Converter;
        // One holder reads a and then bc; each loadStream must count the value just read, 1 then
        // 2, not a count kept from before.
        value.readRowData( null, DrdaBytes.reader( connection, new byte[] { 0, 1, 'a' } ), column );
        assertEquals( 1, value.loadStream( utf8 ) );
        value.readRowData( null, DrdaBytes.reader( connection, new byte[] { 0, 2, 'b', 'c' } ),
            column );
        assertEquals( 2, value.loadStream( utf8 ) );
    }

    /** UTF-8 text loaded in another encoding and converted back: "é" 5000 times, 10000 bytes. */
    private static byte[] loadAndConvert( String ccsid ) throws Exception
    {
        // é takes two bytes in UTF-8, so 5000 of them make 10000 bytes of input.
        Db2Utf8StreamData value = new Db2Utf8StreamData( (BaseConnection) connection );
        value.setData( 64, new ByteArrayInputStream(
            "\u00e9".repeat( 5000 ).getBytes( StandardCharsets.UTF_8 ) ) );
        // Loading through the converter for the given CCSID and then convert() must give back the
        // exact UTF-8 input, so any character lost or cut during loading shows up as a difference.
        value.loadStream( DrdaBytes.session( connection ).ccsidConverterFactory.getConverter( ccsid ) );
        value.convert();
        return value.getBinaryStream( -1, null ).readAllBytes();
    }

    @Test
    void utf8TextSplitBetweenChunksLoadsWhole() throws Exception
    {
        // The 10000 bytes are loaded in more than one chunk, as the test name says, so a two-byte
        // é can fall across a chunk boundary and must still come back whole.
        assertArrayEquals( "\u00e9".repeat( 5000 ).getBytes( StandardCharsets.UTF_8 ),
            loadAndConvert( "1200" ) );
    }

    @Test
    void textLoadedInASingleByteEncodingConvertsBackWhole() throws Exception
    {
        // The text is loaded in the single-byte encoding 819 and must still convert back to the
        // same UTF-8 bytes.
        assertArrayEquals( "\u00e9".repeat( 5000 ).getBytes( StandardCharsets.UTF_8 ),
            loadAndConvert( "819" ) );
    }

    /** A DATE (DRDA 0x20) holder that read a USA date takes a Date set into it. */
    @Test
    void aDateSetIntoAHolderThatReadAUsaDateReadsBack() throws Exception
    {
        BaseData value = DrdaBytes.read( connection, 0x20, 10, 0,
            "02/29/2024".getBytes( StandardCharsets.US_ASCII ) );
        // Setting a Date replaces the USA-form text read before, so getDate must return the new
        // date instead of the one it read.
        value.setData( 151, Date.valueOf( "2024-03-01" ) );
        assertEquals( Date.valueOf( "2024-03-01" ), value.getDate( -1, null ) );
    }

    /** DECIMAL(5,2) 123.45 is packed as 12 34 5C. */
    @Test
    void decimalReadAsStringTakesItsPackedBytes() throws Exception
    {
        // The nibbles give the digits 1 2 3 4 5 followed by the sign nibble C; scale 2 puts the
        // point before the last two digits.
        assertEquals( "123.45", readString( 14, 5, 2, new byte[] { 0x12, 0x34, 0x5C } ) );
    }

    @Test
    void numericReadAsStringKeepsEveryDigit() throws Exception
    {
        // Ten bytes hold 19 digit nibbles and the sign nibble C, so scale 2 leaves 17 digits
        // before the point and 2 after it.
        byte[] value = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x12, 0x34, 0x56, 0x78, (byte) 0x9C };
        assertEquals( "12345678901234567.89", readString( 16, 10, 2, value ) );
    }

    /** Reads row with readString of the type handler of DRDA type code, given precision and scale. */
    private static String readString( int type, int precision, int scale, byte[] row ) throws Exception
    {
        DrdaConnection session = DrdaBytes.session( connection );
        // A bare descriptor: no ColumnInfo, initDescriptor given only precision and scale, and
        // readString reads straight from the byte reader.
        DrdaStatement column = new DrdaStatement( session, (ColumnInfo) null );
        column.dataType = session.getDatatype( type );
        column.dataType.initDescriptor( column, 0, precision, scale, 0 );
        return column.dataType.readString( DrdaBytes.reader( connection, row ), column );
    }

    /** CHAR (0x30, and 0x3C in UTF-8) and GRAPHIC (0x36) lengths take two bytes, as on QAS. */
    @Test
    void fixedLengthDescriptorsCarryLengthsOver255() throws Exception
    {
        DrdaConnection session = DrdaBytes.session( connection );
        for ( int type : new int[] { 0x30, 0x3C, 0x36 } )
        {
            byte[] descriptor = new byte[ 3 ];
            // Length 300 does not fit in one byte: 300 = 1 * 256 + 44, so the descriptor must hold
            // 1, 44 after the code.
            DrdaStatement parameter = parameter( session, type, 300 );
            parameter.dataType.writeDescriptor( null, parameter, null, descriptor, 0, false );
            // For all three types the first descriptor byte is the type code plus one.
            assertArrayEquals( new byte[] { (byte) ( type + 1 ), 1, 44 }, descriptor );
        }
    }

    @Test
    void aCharArrayWhoseBytesOverrunTheCharLengthIsRefused() throws Exception
    {
        // A connection whose single-byte code page is UTF-8, so é takes two bytes.
        try ( Connection utf8 = StandIn.connect( ";SBCSCodePage=1208" ) )
        {
            DrdaConnection session = DrdaBytes.session( utf8 );
            DrdaStatement parameter = parameter( session, 0x30, 4 );
            // Three characters but 1 + 2 + 2 = 5 bytes, one more than CHAR(4) holds, so writeChars
            // fails with 22001.
            char[] text = "h\u00e9\u00e9".toCharArray();
            SQLException overrun = assertThrows( SQLException.class, () -> parameter.dataType
                .writeChars( null, new DrdaOutputBuffer( session, null ), parameter, text, 0, 3 ) );
            assertEquals( "22001", overrun.getSQLState() );
        }
    }

    @Test
    void aVarcharLengthPrefixCountsTheConvertedBytes() throws Exception
    {
        try ( Connection utf8 = StandIn.connect( ";SBCSCodePage=1208" ) )
        {
            DrdaConnection session = DrdaBytes.session( utf8 );
            DrdaStatement parameter = parameter( session, 0x32, 20 );
            DrdaOutputBuffer out = new DrdaOutputBuffer( session, null );
            // héllo is 5 characters but 6 UTF-8 bytes, and é alone is 2; each value's prefix
            // counts bytes, giving 0 6 and 0 2 in the expected buffer.
            parameter.dataType.writeString( null, out, parameter, "h\u00e9llo" );
            parameter.dataType.writeChars( null, out, parameter, "\u00e9".toCharArray(), 0, 1 );
            assertArrayEquals( new byte[] { 0, 6, 'h', (byte) 0xC3, (byte) 0xA9, 'l', 'l', 'o', 0, 2,
                (byte) 0xC3, (byte) 0xA9 }, Arrays.copyOf( out.buffer, out.length ) );
        }
    }

    @Test
    void aVarcharOnQasIsDescribedWithTheQasLength() throws Exception
    {
        DrdaConnection session = DrdaBytes.session( connection );
        // Saved so that finally can put the shared session's platform code back even when the
        // assertion fails.
        int platform = session.serverPlatformCode;
        session.serverPlatformCode = 8; // QAS
        try
        {
            // A handler built while the platform code is 8 must describe VARCHAR with the length
            // 32740.
            assertEquals( 32740, new VarcharType( session ).descriptorLength );
        }
        finally
        {
            session.serverPlatformCode = platform;
        }
    }

    @Test
    void aStreamReadInPiecesFillsAFixedCharParameter() throws Exception
    {
        DrdaConnection session = DrdaBytes.session( connection );
        DrdaStatement parameter = parameter( session, 0x30, 6 );
        DrdaOutputBuffer out = new DrdaOutputBuffer( session, null );
        // SequenceInputStream yields ab and cd in separate reads, so the handler must keep reading
        // to the end of the stream and then pad with spaces to 6 bytes.
        parameter.dataType.writeStream( null, out, parameter, new SequenceInputStream(
            new ByteArrayInputStream( new byte[] { 'a', 'b' } ),
            new ByteArrayInputStream( new byte[] { 'c', 'd' } ) ) );
        assertArrayEquals( new byte[] { 'a', 'b', 'c', 'd', ' ', ' ' },
            Arrays.copyOf( out.buffer, out.length ) );
    }

    /**
     * setObject with Types.CHAR: the parameter is described at the length the CHAR handler pads
     * to, 254 bytes here. It is written, not sent: the stand-in reads a CHAR parameter as if it
     * had a VARCHAR's length prefix.
     */
    @Test
    void aCharParameterIsPaddedToTheLengthItIsDescribedWith() throws Exception
    {
        PreparedStatement select = connection.prepareStatement( "VALUES CAST(? AS CHAR(10))" );
        // Reflection reaches the implementation behind the PreparedStatement and its parameters
        // and values arrays, so the test can inspect what setParameter built.
        java.lang.reflect.Field impl = com.obvivio.jdbc.db2base.BaseStatement.class
            .getDeclaredField( "impl" );
        java.lang.reflect.Field parameters = DB2ImplStatement.class.getDeclaredField( "parameters" );
        java.lang.reflect.Field values = DB2ImplStatement.class.getDeclaredField( "values" );
        impl.setAccessible( true );
        parameters.setAccessible( true );
        values.setAccessible( true );
        DB2ImplStatement statement = (DB2ImplStatement) impl.get( select );
        statement.setParameter( 1, Types.CHAR, "ab" );

        DrdaStatement parameter = ( (DrdaStatement[]) parameters.get( statement ) )[ 0 ];
        Db2DataAccessor value = ( (Db2DataAccessor[]) values.get( statement ) )[ 0 ];
        byte[] descriptor = new byte[ 3 ];
        parameter.dataType.writeDescriptor( null, parameter, value, descriptor, 0, false );
        // 0x3D is the UTF-8 CHAR code 0x3C plus one, as in
        // fixedLengthDescriptorsCarryLengthsOver255, and the length is 254 rather than the 2
        // characters of ab.
        assertArrayEquals( new byte[] { 0x3D, 0, (byte) 254 }, descriptor );
        DrdaOutputBuffer out = new DrdaOutputBuffer( DrdaBytes.session( connection ), null );
        // The written data is a zero byte followed by ab padded with 252 spaces up to the 254
        // described bytes.
        value.writeParameterData( null, out, parameter );
        assertEquals( "\0ab" + " ".repeat( 252 ),
            new String( out.buffer, 0, out.length, StandardCharsets.UTF_8 ) );
    }
}
