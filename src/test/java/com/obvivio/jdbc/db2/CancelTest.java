package com.obvivio.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Statement.cancel and the query timeout. A query waits for a row that an uncommitted update of
 * another connection holds; the stand-in has no interrupt request (INTRDBRQS).
 */
class CancelTest
{
    private Connection blocker;

    @BeforeAll
    static void createTable() throws Exception
    {
        try ( Connection connection = StandIn.connect() )
        {
            connection.createStatement().executeUpdate( "CREATE TABLE LOCKED_ROWS (I INTEGER)" );
            connection.createStatement().executeUpdate( "INSERT INTO LOCKED_ROWS VALUES (1)" );
        }
    }

    @BeforeEach
    void lockTheRow() throws Exception
    {
        blocker = StandIn.server().derbyConnection();
        blocker.setAutoCommit( false );
        blocker.createStatement().executeUpdate( "UPDATE LOCKED_ROWS SET I = 2" );
    }

    @AfterEach
    void releaseTheRow() throws SQLException
    {
        blocker.rollback();
        blocker.close();
    }

    @Test
    void cancelOfRunningQueryReachesTheServer() throws Exception
    {
        try ( Connection connection = StandIn.connect() )
        {
            Statement query = connection.createStatement();
            CompletableFuture<Integer> rows = CompletableFuture.supplyAsync( () -> {
                try ( ResultSet result = query.executeQuery( "SELECT I FROM LOCKED_ROWS" ) )
                {
                    result.next();
                    return result.getInt( 1 );
                }
                catch ( SQLException e )
                {
                    throw new IllegalStateException( e );
                }
            } );
            Thread.sleep( 500 );

            // The server answers the interrupt request with CMDNSPRM (command not supported).
            SQLException refused = assertThrows( SQLException.class, query::cancel );

            assertEquals( "58009", refused.getSQLState() );
            assertTrue( refused.getMessage().contains( "0x1250" ), refused.getMessage() );
            assertTrue( refused.getMessage().contains( "0x2003" ), refused.getMessage() );

            // The query was not interrupted: it goes on once the row is free.
            blocker.rollback();
            assertEquals( 1, rows.get( 30, TimeUnit.SECONDS ) );
        }
    }

    @Test
    void aStatementPastItsQueryTimeoutIsCancelledAndItsLateReplyDropped() throws Exception
    {
        try ( Connection connection = StandIn.connect( ";enableCancelTimeout=true" ) )
        {
            Statement other = connection.createStatement();
            other.executeUpdate( "CREATE PROCEDURE NAP(IN MS BIGINT) LANGUAGE JAVA"
                + " PARAMETER STYLE JAVA NO SQL EXTERNAL NAME 'java.lang.Thread.sleep'" );
            Statement timed = connection.createStatement();
            timed.setQueryTimeout( 1 );

            // The stand-in refuses the interrupt, so the call runs on; its late reply is dropped.
            SQLTimeoutException timedOut = assertThrows( SQLTimeoutException.class,
                () -> timed.execute( "CALL NAP(3000)" ) );

            assertEquals( "HYT00", timedOut.getSQLState() );
            assertEquals( "58009", ( (SQLException) timedOut.getSuppressed()[ 0 ] ).getSQLState() );

            // The timeout is the statement's own, and the session is in step.
            assertFalse( other.execute( "CALL NAP(1500)" ) );
            ResultSet one = other.executeQuery( "VALUES 1" );
            assertTrue( one.next() );
            assertEquals( 1, one.getInt( 1 ) );
        }
    }
}
