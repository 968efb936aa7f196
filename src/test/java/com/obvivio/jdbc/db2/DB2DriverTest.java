/*
 * Checks how the driver registers with DriverManager and what it reports about itself: the URLs it
 * accepts, its claim of JDBC compliance, the banner its main method prints and its version
 * numbers. The expected version comes from the project.version system property, which the last two
 * tests need set.
 */
package com.obvivio.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DB2DriverTest
{
    /**
     * No connection is opened with this URL; it only selects the driver.
     */
    private static final String URL = "jdbc:obvivio:db2://localhost:50000;databaseName=SAMPLE";

    @Test
    void driverManagerFindsTheDriverForItsUrlOnly() throws SQLException
    {
        Driver driver = DriverManager.getDriver( URL );

        assertInstanceOf( DB2Driver.class, driver );
        assertTrue( driver.jdbcCompliant() );
        assertFalse( driver.acceptsURL( "jdbc:derby://x" ) );
        assertThrows( SQLException.class, () -> DriverManager.getDriver( "jdbc:derby://x" ) );

        SQLException e =
            assertThrows( SQLException.class, () -> DriverManager.getConnection( "jdbc:derby://x" ) );
        // The message is DriverManager's own, showing that this driver did not claim the URL.
        assertTrue( e.getMessage().startsWith( "No suitable driver" ), e.getMessage() );
    }

    @Test
    void runningTheDriverClassPrintsTheVersionBanner()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        System.setOut( new PrintStream( printed, true ) );
        try
        {
            DB2Driver.main( new String[ 0 ] );
        }
        finally
        {
            // Restored in finally so that a failing main cannot leave System.out redirected.
            System.setOut( out );
        }
        assertEquals( "[ActuateDD][Db2 JDBC Driver]Driver version " + System.getProperty( "project.version" ),
            printed.toString().trim() );
    }

    @Test
    void versionNumbersAreThePomVersion() throws SQLException
    {
        Driver driver = DriverManager.getDriver( URL );
        // The first dotted part is the major version and the second the minor.
        String[] version = System.getProperty( "project.version" ).split( "\\." );

        assertEquals( Integer.parseInt( version[ 0 ] ), driver.getMajorVersion() );
        assertEquals( Integer.parseInt( version[ 1 ] ), driver.getMinorVersion() );
    }
}
