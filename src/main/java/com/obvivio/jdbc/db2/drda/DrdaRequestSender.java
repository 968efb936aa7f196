package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.WarningList;

import java.sql.SQLException;

/**
 * Sends a command given as raw bytes, wrapped in one DSS, and handles one extra reply codepoint.
 */
public class DrdaRequestSender extends DrdaRequest2 {

    // provide footprint display
    private static String footprint = "$Revision: #1 $";

    public DrdaRequestSender(DB2ImplConnection connection,
                             DrdaConnection drdaConnection,
                             DrdaDssReader reader,
                             DrdaOutputBuffer buffer)
            throws SQLException {

        super(connection, drdaConnection, reader, buffer);
    }

    /**
     * Ensures the connection, then writes the data as a command into the
     * output buffer.
     * @param data bytes of the command
     * @throws SQLException on error
     */
    public void sendData(byte[] data)
            throws SQLException {

        // Nothing is written until the connection has been ensured.
        try {
            ensureConnected(true);
        }
        catch (Exception error) {
            try {
                // Any partly built request is dropped so it is not sent with the next one. A
                // failure of the reset itself is ignored in favour of the original error.
                writer.resetPosition();
            }
            catch (DbUtilException e) {} // the original error is reported

            // A DbUtilException is converted by the factory; every other exception is rethrown by
            // casting it to SQLException.
            if (error instanceof DbUtilException) {
                throw connection.exceptionFactory.wrap(error);
            } else {
                throw (SQLException) error;
            }
        }

        writeCommand(data);
    }

    /**
     * Write command to output buffer
     * @param data bytes of the command
     * @throws SQLException
     */
    public void writeCommand(byte[] data)
            throws SQLException {

        // Layout: a 6-byte DSS header, then an object with a reserved length and codepoint 8195,
        // and inside it a 4-byte header plus the data. Example: 10 data bytes give an inner length
        // of 14, an outer length of 18 and a DSS length of 24. The object length must be patched
        // before the DSS length, because an extended length inserts 4 bytes that the DSS must
        // include.
        try {

            // Each DRDA request is composed of a DSS header followed by one or
            // more complete DDMs
            // begin a DDS packet
            int writeDssLengthIndex =
                writer.beginPacket((short) 1,
                                         (short) 0,
                                         2);

            // reserve the length of the command object
            int me1Start = writer.reserveLength((short) 8195);

            // length of the nested object, including its 4 byte header
            writer.writeShort(data.length + 4);

            // The inner length is known in advance, so it is written directly rather than reserved
            // and patched.
            writer.writeShort(8451);

            // Write data.
            writer.writeBytes(data);

            // we have been inserting the bytes so we do not know the length
            // until we are all done
            writer.writeLengthPrefix(me1Start);

            // go back and get length of the message and insert into length
            // field.
            writer.writeChainedLength(writeDssLengthIndex);

            return;
        }
        catch (Exception error) {
            try {
                // Same cleanup as in sendData.
                writer.resetPosition();
            }
            catch (DbUtilException e) {} // the original error is reported

            if (error instanceof DbUtilException) {
                throw connection.exceptionFactory.wrap(error);
            } else {
                throw (SQLException) error;
            }
        }
    }


    /**
     * Complete the writing of the request and read the first segement of the
     * response.
     * @exception SQLException the request or the reading of the response
     * failed
     */
    @Override
    public void completeRequest() throws SQLException {

        try {

            // The request goes out only if beginRequest succeeds.
            beginRequest();

            // flush the buffer to the socket
            writer.flush();

            // read the segement to handle processing of a reply
            reader.readSegmentFromSocket();

            return;
        }
        catch (Exception error) {
            try {
                // flush keeps the buffer when it fails, so this reset is what drops the failed
                // request.
                writer.resetPosition();
            }
            catch (DbUtilException e) {} // the original error is reported

            if (error instanceof DbUtilException) {
                throw connection.exceptionFactory.wrap(error);
            } else {
                throw (SQLException) error;
            }
        }
    }

    /**
     * Call base class to dispatch an object from the server, but first check if
     * it is an expected object class type here, and if it is process it.
     * @param length The length of the object.
     * @param codePoint The code point of the class of the object.
     * @return true if the object was processed here, false otherwise.
     * @throws SQLException on error
     */
    @Override
    public boolean dispatchReply(int length, int codePoint,
                                 WarningList warnings)
                throws SQLException {
        try {

            // Only codepoint 8720 is handled here; every other codepoint goes to the base class.
            switch (codePoint) {

                case 8720:
                    // A warning is recorded and the reply body is skipped, not parsed. length
                    // counts the 4-byte length and codepoint, so length - 4 bytes remain.
                    warnings.add(7090);
                    reader.skipBytes(length - 4);
                    return  true;

                default:
                    return super.dispatchReply(length, codePoint,
                                               warnings);
            }
        }
        catch (DbUtilException error) {
            // SQLExceptions pass through unchanged; only DbUtilException is converted.
            throw connection.exceptionFactory.wrap(error);
        }
    }
}
