package com.obvivio.db2util;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Protocol trace of the request buffer, written to the java.util.logging logger
 * "com.obvivio.db2util.TraceLog" at level FINE. Each line names the connection (local and remote
 * address of the socket) and the buffer offset in hex.
 */
public final class TraceLog
{
    private static final Logger LOG = Logger.getLogger(TraceLog.class.getName());

    private TraceLog()
    {
    }

    /**
     * Traces a marker at offset. With newSection, a separator line is written first (for example
     * at the start of a packet).
     */
    public static void trace(Socket socket, int offset, String text, boolean newSection)
    {
        if (!LOG.isLoggable(Level.FINE))
            return;
        if (newSection)
            LOG.fine(prefix(socket) + "----------------------------------------");
        LOG.fine(prefix(socket) + String.format("%08X  %s", offset, text));
    }

    /** Traces length bytes at offset whose content is left out, described by text. */
    public static void trace(Socket socket, int offset, int length, String text)
    {
        if (!LOG.isLoggable(Level.FINE))
            return;
        LOG.fine(prefix(socket) + String.format("%08X  %d (0x%X) bytes  %s", offset, length, length, text));
    }

    private static String prefix(Socket socket)
    {
        if (socket == null)
            return "[not connected] ";
        return "[" + socket.getLocalSocketAddress() + " -> " + socket.getRemoteSocketAddress() + "] ";
    }
}
