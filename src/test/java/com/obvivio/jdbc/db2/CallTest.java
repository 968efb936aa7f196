/*
 * Runs stored procedure calls through CallableStatement and plain Statement, and checks OUT and
 * INOUT values, parameter-state errors, dynamic result sets and update counts. One connection is
 * opened before all tests, and PARAMS and RESULTS are created on it once, so every test depends on
 * that setup. params() prepares a PARAMS call with parameters 2 to 4 registered and leaves
 * parameter 1 to the test. The last test drives a NUMERIC type handler directly instead of through
 * a call.
 */
package com.obvivio.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;

import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.BaseCursor;
import com.obvivio.jdbc.db2base.BaseData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stored procedure calls; the procedures are Java methods of the stand-in (stubs Procedures). */
class CallTest
{
    /**
     * Shared by every test; opened in connect() and closed in close(), so no test may close it.
     */
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception
    {
        connection = StandIn.connect();
        Statement s = connection.createStatement();
        // PARAMS takes N in, returns TWICE and TEXT, and passes AMOUNT both ways; its body is the
        // Java method named in EXTERNAL NAME.
        s.executeUpdate( "CREATE PROCEDURE PARAMS(IN N INTEGER, OUT TWICE INTEGER,"
            + " OUT TEXT VARCHAR(40), INOUT AMOUNT DECIMAL(10,2)) LANGUAGE JAVA"
            + " PARAMETER STYLE JAVA NO SQL EXTERNAL NAME 'com.obvivio.stubs.Procedures.params'" );
        // RESULTS takes two SQL texts, and the tests expect one result set per text, in the order
        // the texts are given.
        s.executeUpdate( "CREATE PROCEDURE RESULTS(IN Q1 VARCHAR(200), IN Q2 VARCHAR(200))"
            + " LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA DYNAMIC RESULT SETS 2"
            + " EXTERNAL NAME 'com.obvivio.stubs.Procedures.results'" );
        s.close();
    }

    @AfterAll
    static void close() throws SQLException
    {
        connection.close();
    }

    /**
     * Parameter 4 is both set and registered, which makes it INOUT with input 2.50; parameter 1 is
     * left unset so each test chooses N.
     */
    private static CallableStatement params() throws SQLException
    {
        CallableStatement cs = connection.prepareCall( "{call PARAMS(?, ?, ?, ?)}" );
        cs.registerOutParameter( 2, Types.INTEGER );
        cs.registerOutParameter( 3, Types.VARCHAR );
        cs.setBigDecimal( 4, new BigDecimal( "2.50" ) );
        cs.registerOutParameter( 4, Types.DECIMAL );
        return cs;
    }

    @Test
    void aCallReturnsItsOutAndInoutValues() throws SQLException
    {
        CallableStatement cs = params();
        cs.setInt( 1, 21 );

        // execute returns false because PARAMS opens no result set; the OUT values are then read
        // from the statement itself.
        assertFalse( cs.execute() );
        assertEquals( 42, cs.getInt( 2 ) );
        assertFalse( cs.wasNull() );
        assertEquals( "n=21", cs.getString( 3 ) );
        assertEquals( new BigDecimal( "23.50" ), cs.getBigDecimal( 4 ) );

        cs.setInt( 1, -1 );
        cs.execute();
        // With N = -1 TEXT comes back as SQL NULL; wasNull reports on the last getter only, so it
        // is false again after getObject(2).
        assertNull( cs.getString( 3 ) );
        assertTrue( cs.wasNull() );
        assertEquals( -2, cs.getObject( 2 ) );
        assertFalse( cs.wasNull() );
        // 1.50 is 2.50 plus N = -1, just as 23.50 was 2.50 plus 21, so the INOUT input on the
        // second run is still the 2.50 set in params(), not the 23.50 returned.
        assertEquals( new BigDecimal( "1.50" ), cs.getBigDecimal( 4 ) );
        cs.close();
    }

    @Test
    void parametersMustBeRegisteredOrSet() throws SQLException
    {
        CallableStatement cs = connection.prepareCall( "CALL PARAMS(?, ?, ?, ?)" );
        cs.setInt( 1, 1 );
        cs.registerOutParameter( 2, Types.INTEGER );
        cs.setBigDecimal( 4, BigDecimal.ONE );

        // Reading an OUT value before any execute fails with HY010 instead of returning a default.
        assertEquals( "HY010", assertThrows( SQLException.class, () -> cs.getInt( 2 ) )
            .getSQLState() );
        // parameter 3 is neither registered nor set
        assertEquals( "07002", assertThrows( SQLException.class, cs::execute ).getSQLState() );
        // setNull counts as setting parameter 3, which clears the check that gave 07002.
        cs.setNull( 3, Types.VARCHAR );
        cs.execute();
        // TWICE is 2 with N = 1.
        assertEquals( 2, cs.getInt( 2 ) );
        // Parameter 3 was set, not registered, so it has no OUT value and gives 07009.
        assertEquals( "07009", assertThrows( SQLException.class, () -> cs.getString( 3 ) )
            .getSQLState() );
        assertThrows( SQLFeatureNotSupportedException.class, () -> cs.getInt( "TWICE" ) );
        cs.close();
    }

    @Test
    void aCallReturnsItsResultSetsInTurn() throws SQLException
    {
        CallableStatement cs = connection.prepareCall( "{ call RESULTS(?, ?) }" );
        cs.setString( 1, "VALUES (1, 'one'), (2, 'two')" );
        cs.setString( 2, "VALUES 'last'" );

        // true means the first result is a result set, holding the rows of the first query text.
        assertTrue( cs.execute() );
        ResultSet first = cs.getResultSet();
        assertTrue( first.next() );
        assertEquals( 1, first.getInt( 1 ) );
        assertTrue( first.next() );
        assertEquals( "two", first.getString( 2 ) );
        assertFalse( first.next() );

        // getMoreResults moves to the second result set and closes the first, as isClosed shows.
        assertTrue( cs.getMoreResults() );
        assertTrue( first.isClosed() );
        ResultSet second = cs.getResultSet();
        assertTrue( second.next() );
        assertEquals( "last", second.getString( 1 ) );
        assertFalse( second.next() );

        // After the last result set there is neither a result set nor an update count, so
        // getMoreResults is false and getUpdateCount is -1.
        assertFalse( cs.getMoreResults() );
        assertEquals( -1, cs.getUpdateCount() );
        cs.close();
    }

    @Test
    void aResultSetOfACallIsReadOnBeyondItsFirstBlock() throws SQLException
    {
        Statement s = connection.createStatement();
        s.executeUpdate( "CREATE TABLE CALLED (N INTEGER, V VARCHAR(200))" );
        s.executeUpdate( "INSERT INTO CALLED VALUES (1, 'x'), (2, 'x')" );
        // Each pass doubles the rows, shifting N by the current count: 2 rows become 4, then 8,
        // until the pass at 512 leaves 1024 rows numbered 1 to 1024.
        for ( int rows = 2; rows < 1024; rows *= 2 )
            s.executeUpdate( "INSERT INTO CALLED SELECT N + " + rows + ", V FROM CALLED" );
        // Pads V to 191 characters so that reading all 1024 rows has to go past the first block
        // the server sends.
        s.executeUpdate( "UPDATE CALLED SET V = V || '" + "y".repeat( 190 ) + "'" );

        // a plain statement runs a call too; the second result set is read in its own section
        assertTrue( s.execute( "CALL RESULTS('VALUES 2', 'SELECT N, V FROM CALLED ORDER BY N')" ) );
        // The first result set, VALUES 2, is skipped unread; the count below shows every row of
        // the large second set arrives, in order.
        assertTrue( s.getMoreResults() );
        ResultSet rs = s.getResultSet();
        int rows = 0;
        while ( rs.next() )
            assertEquals( ++rows, rs.getInt( 1 ) );
        assertEquals( 1024, rows );

        // closed early, the first result set's cursor is closed in its own section
        assertTrue( s.execute( "CALL RESULTS('SELECT N, V FROM CALLED ORDER BY N',"
            + " 'VALUES 2')" ) );
        // Only one row of the large first set is read before getMoreResults closes it; the second
        // set must still read correctly afterwards.
        assertTrue( s.getResultSet().next() );
        assertTrue( s.getMoreResults() );
        assertTrue( s.getResultSet().next() );
        assertEquals( 2, s.getResultSet().getInt( 1 ) );
        s.close();
    }

    @Test
    void aCallWithoutResultSetsOrOutValuesGivesAnUpdateCount() throws SQLException
    {
        Statement s = connection.createStatement();
        // PAUSE binds to Thread.sleep(long), so the call has neither result sets nor OUT values.
        s.executeUpdate( "CREATE PROCEDURE PAUSE(IN MS BIGINT) LANGUAGE JAVA PARAMETER STYLE JAVA"
            + " NO SQL EXTERNAL NAME 'java.lang.Thread.sleep'" );
        CallableStatement cs = connection.prepareCall( "CALL PAUSE(?)" );
        cs.setLong( 1, 300 );
        long start = System.nanoTime();

        assertFalse( cs.execute() );
        // At least 300 ms elapsed shows that execute waits for the procedure to finish.
        assertTrue( System.nanoTime() - start >= 300_000_000L );
        // Runs the 300 ms call again; with no result set, executeUpdate reports 0.
        assertEquals( 0, cs.executeUpdate() );
        assertFalse( s.execute( "CALL PAUSE(1)" ) );
        assertEquals( 0, s.executeUpdate( "CALL PAUSE(1)" ) );
        s.close();
    }

    /**
     * A NUMERIC(3) (DRDA 0x10) OUT value that a holder hands to the cursor's current holder stays
     * as it was when the holder reads the next value.
     */
    @Test
    void anOutValueHandedToTheCursorKeepsItsBytes() throws Exception
    {
        DrdaStatement column = DrdaBytes.column( connection, 0x10, 3, 0 );
        column.dbCursor = new BaseCursor();
        // A second holder of the same type, cast to BaseData so its bytes can be read back with
        // getBytes.
        BaseData target = (BaseData) column.dataType.createValue( column );
        Db2DataAccessor value = column.dataType.createValue( column );
        column.dbCursor.setCurrentData( target );
        value.readParameterData( null, DrdaBytes.reader( connection, new byte[] { 1, 2, 3 } ), column );
        column.dbCursor.setCurrentData( null );
        value.readParameterData( null, DrdaBytes.reader( connection, new byte[] { 4, 5, 6 } ), column );
        assertArrayEquals( new byte[] { 1, 2, 3 }, target.getBytes() );
    }
}
