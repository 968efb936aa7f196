/*
 * Opens connections through the driver and checks how connect failures and connection properties
 * are reported. Refused logons, bad URLs, an unreachable port and a server that refuses every code
 * page must each give a set SQLSTATE or vendor error code, while bad code page settings leave
 * warnings. Most tests go through StandIn.connect, with logon() building the user and password
 * properties and errorOf() turning an expected failure into its error code. Two tests do without
 * the StandIn server: one dials a port where nothing listens, and the other runs a small socket
 * server that answers every request with the same refusal.
 */
package com.obvivio.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivio.jdbc.db2.drda.DrdaConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectTest
{
    /**
     * Leaves a property out when its value is null, so a test can connect with the user or the
     * password missing.
     */
    private static Properties logon( String user, String password )
    {
        Properties info = new Properties();
        if ( user != null )
            info.setProperty( "user", user );
        if ( password != null )
            info.setProperty( "password", password );
        return info;
    }

    /**
     * Fails the test unless the connect throws, and returns the vendor error code of the
     * SQLException.
     */
    private static int errorOf( String properties, Properties info ) throws Exception
    {
        return assertThrows( SQLException.class, () -> StandIn.connect( properties, info ) )
            .getErrorCode();
    }

    @Test
    void connectsAndCloses() throws Exception
    {
        Connection connection = StandIn.connect();

        assertFalse( connection.isClosed() );
        connection.close();
        assertTrue( connection.isClosed() );
    }

    @Test
    void aWrongPasswordIsRefusedByTheServer() throws Exception
    {
        SQLException e = assertThrows( SQLException.class,
            () -> StandIn.connect( ";databaseName=SAMPLE", logon( StandIn.server().user(), "wrong" ) ) );

        // The wrong password passes the driver's own checks, so the 28000 comes from the server's
        // answer.
        assertEquals( "28000", e.getSQLState() );
    }

    @Test
    void missingLogonPropertiesAreReportedBeforeConnecting() throws Exception
    {
        String user = StandIn.server().user();

        // Each case lacks one thing: no password gives 7091, no user 7092, no databaseName 7083,
        // and EncryptedPassword together with Kerberos gives 7116.
        assertEquals( 7091, errorOf( ";databaseName=SAMPLE", logon( user, null ) ) );
        assertEquals( 7092, errorOf( ";databaseName=SAMPLE", logon( null, "x" ) ) );
        assertEquals( 7083, errorOf( "", logon( user, "x" ) ) );
        assertEquals( 7116, errorOf(
            ";databaseName=SAMPLE;securityMechanism=EncryptedPassword;authenticationMethod=Kerberos",
            logon( user, "x" ) ) );
    }

    @Test
    void anUnknownProtocolVersionIsRefused() throws Exception
    {
        // The logon properties are valid here, so ProtocolVersion=5 is the only cause of 7138.
        assertEquals( 7138, errorOf( ";databaseName=SAMPLE;ProtocolVersion=5",
            logon( StandIn.server().user(), StandIn.server().password() ) ) );
    }

    @Test
    void aPortWhereNothingListensGives6001() throws Exception
    {
        int port;
        // Binding port 0 gets a free port from the system; closing the socket at once leaves
        // nothing listening on it.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        SQLException e = assertThrows( SQLException.class, () -> DriverManager.getConnection(
            "jdbc:obvivio:db2://localhost:" + port + ";databaseName=SAMPLE", "u", "p" ) );

        // 6001 with SQLSTATE 08001 is a failure to reach the server, not a refusal by it.
        assertEquals( 6001, e.getErrorCode() );
        assertEquals( "08001", e.getSQLState() );
    }

    /**
     * A server that refuses the code page (CCSIDSBC, code point 0x119c) of each connect: the
     * driver asks for UTF-8 after the first refusal and gives up after the second.
     */
    @Test
    void aServerThatRefusesEveryCodePageGives7137() throws Exception
    {
        // VALNSPRM, severity 8, code point CCSIDSBC
        byte[] refusal = { 0, 22, (byte) 0xD0, 2, 0, 1, 0, 16, 0x12, 0x52, 0, 6, 0x11, 0x49, 0, 8,
            0, 6, 0, 0x0C, 0x11, (byte) 0x9C };

        try ( ServerSocket server = new ServerSocket( 0 ) )
        {
            // Answers each accepted connection with the refusal and then closes it, so every
            // connect attempt by the driver meets the same answer.
            Thread refuser = new Thread( () -> {
                try
                {
                    while ( true )
                        try ( Socket client = server.accept() )
                        {
                            // the request's chained DSSs, read to the last one
                            DataInputStream in = new DataInputStream( client.getInputStream() );
                            byte[] header = new byte[ 6 ];
                            do
                            {
                                // Each DSS starts with a six-byte header whose first two bytes
                                // give its big-endian length, header included, so length minus 6
                                // bytes are skipped; bit 0x40 of the fourth byte marks another DSS
                                // chained after it.
                                in.readFully( header );
                                in.skipNBytes(
                                    ( ( header[ 0 ] & 0xFF ) << 8 | header[ 1 ] & 0xFF ) - 6 );
                            }
                            while ( ( header[ 3 ] & 0x40 ) != 0 );
                            client.getOutputStream().write( refusal );
                        }
                }
                catch ( IOException closed )
                {
                }
            } );
            // A daemon thread cannot keep the JVM running; its loop ends with an IOException once
            // the try block closes the server socket and accept fails.
            refuser.setDaemon( true );
            refuser.start();

            // The 10-second limit turns a driver that retried without end into a test failure
            // instead of a hang.
            SQLException e = assertTimeoutPreemptively( Duration.ofSeconds( 10 ),
                () -> assertThrows( SQLException.class, () -> DriverManager.getConnection(
                    "jdbc:obvivio:db2://localhost:" + server.getLocalPort()
                        + ";databaseName=SAMPLE", "u", "p" ) ) );
            assertEquals( 7137, e.getErrorCode() );
        }
    }

    @Test
    void propertyNamesMatchWithoutRegardToCase() throws Exception
    {
        Properties info = logon( StandIn.server().user(), StandIn.server().password() );
        // Both the property name and its value differ in case from databaseName=SAMPLE, and the
        // URL adds no properties of its own.
        info.setProperty( "DATABASENAME", "sample" );

        try ( Connection connection = StandIn.connect( "", info ) )
        {
            assertFalse( connection.isClosed() );
        }
    }

    @Test
    void anInvalidSbcsCodePageIsAWarning() throws Exception
    {
        try ( Connection connection = StandIn.connect( ";databaseName=SAMPLE;SBCSCodePage=abc",
            logon( StandIn.server().user(), StandIn.server().password() ) ) )
        {
            // A non-numeric code page does not stop the connection; it leaves warning 7135.
            assertEquals( 7135, connection.getWarnings().getErrorCode() );
        }
    }

    @Test
    void anUnsupportedSbcsCodePageFallsBackToUtf8ForConverterAndSetting() throws Exception
    {
        try ( Connection connection = StandIn.connect( ";databaseName=SAMPLE;SBCSCodePage=99",
            logon( StandIn.server().user(), StandIn.server().password() ) ) )
        {
            DrdaConnection session = DrdaBytes.session( connection );

            assertEquals( 7136, connection.getWarnings().getErrorCode() );
            // Setting and converter must agree after the fallback: the converter is the very
            // object the factory hands out for 1208.
            assertEquals( 1208, session.ccsidSetting );
            assertSame( session.ccsidConverterFactory.getConverter( "1208" ), session.ccsidConverter );
        }
    }

    @Test
    void aMalformedUrlOfThisDriverGives6030()
    {
        // The four URLs in turn lack the //, the host, a numeric port and a property value; each
        // keeps the driver's prefix, so the driver itself must reject it with 6030 rather than
        // DriverManager finding no driver.
        for ( String url : new String[] { "jdbc:obvivio:db2:localhost", "jdbc:obvivio:db2://:50000",
            "jdbc:obvivio:db2://localhost:5x", "jdbc:obvivio:db2://localhost;databaseName" } )
        {
            SQLException e = assertThrows( SQLException.class,
                () -> DriverManager.getConnection( url, "u", "p" ) );

            // The URL is the failure message, naming the form that broke.
            assertEquals( 6030, e.getErrorCode(), url );
        }
    }

    @Test
    void propertyInfoListsThePropertiesWithTheirDefaults() throws Exception
    {
        String url = "jdbc:obvivio:db2://localhost";
        // getPropertyInfo is given null properties, so the values it reports are the defaults.
        DriverPropertyInfo[] info = DriverManager.getDriver( url ).getPropertyInfo( url, null );
        DriverPropertyInfo port = Arrays.stream( info ).filter( p -> p.name.equals( "portNumber" ) )
            .findFirst().orElse( null );
        DriverPropertyInfo mechanism = Arrays.stream( info )
            .filter( p -> p.name.equals( "securityMechanism" ) ).findFirst().orElse( null );

        assertNotNull( port );
        assertEquals( "50000", port.value );
        assertEquals( "ClearText", mechanism.value );
        // choices lists the accepted mechanisms; only EncryptedUIDPassword is checked among them.
        assertTrue( Arrays.asList( mechanism.choices ).contains( "EncryptedUIDPassword" ) );
    }
}
