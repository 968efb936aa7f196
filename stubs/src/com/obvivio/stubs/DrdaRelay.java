/*
 * TEST STAND-IN, NOT PART OF THE DRIVER.
 * Part of the DB2 stand-in (see Db2StandIn): a TCP relay on 127.0.0.1 that forwards every
 * connection to Apache Derby's network server, both directions, one thread pair per connection.
 * During the handshake it reads whole DSS frames so that IdentityRewriter can change identity
 * strings at equal length and SecurityExchange can do the encrypted logons. Requests stay framed
 * after it, for CatalogViews.rewriteNames to change the catalog names in their SQL text at equal
 * length; replies are then a plain byte copy.
 */
package com.obvivio.stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

final class DrdaRelay implements AutoCloseable
{
  private final ServerSocket listener;
  private final int targetPort;
  private final Consumer<String> log;
  private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
  private final AtomicInteger connectionCount = new AtomicInteger();
  private volatile boolean closed;
  /** Makes the rewriter of each connection (XaLevelRewriter on the stand-in's XA port). */
  Function<Consumer<String>, IdentityRewriter> rewriters = IdentityRewriter::new;

  DrdaRelay(int port, int targetPort, Consumer<String> log) throws IOException
  {
    this(new ServerSocket(), port, targetPort, log);
  }

  /** The relay on a listener made by the caller, not yet bound (TlsRelay hands in a TLS one). */
  DrdaRelay(ServerSocket listener, int port, int targetPort, Consumer<String> log) throws IOException
  {
    this.targetPort = targetPort;
    this.log = log;
    this.listener = listener;
    listener.setReuseAddress(true);
    listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    Thread acceptor = new Thread(this::acceptLoop, "db2standin-accept-" + listener.getLocalPort());
    acceptor.setDaemon(true);
    acceptor.start();
  }

  int port()
  {
    return listener.getLocalPort();
  }

  @Override
  public void close()
  {
    closed = true;
    closeQuietly(listener);
    for (Socket s : sockets) closeQuietly(s);
    sockets.clear();
  }

  private void acceptLoop()
  {
    while (!closed)
    {
      Socket client;
      try
      {
        client = listener.accept();
      }
      catch (IOException e)
      {
        if (!closed) log.accept("accept failed: " + e);
        return;
      }
      int id = connectionCount.incrementAndGet();
      Socket server = new Socket();
      try
      {
        client.setTcpNoDelay(true);
        server.setTcpNoDelay(true);
        server.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), targetPort), 10_000);
      }
      catch (IOException e)
      {
        log.accept("#" + id + " cannot reach Derby on port " + targetPort + ": " + e);
        closeQuietly(client);
        closeQuietly(server);
        continue;
      }
      log.accept("#" + id + " connection from " + client.getRemoteSocketAddress());
      new Connection(id, client, server).start();
    }
  }

  /** One relayed connection: two pump threads, both sockets closed when either side ends. */
  private final class Connection
  {
    final int id;
    final Socket client;
    final Socket server;
    /** Set when the server's ACCRDBRM has gone by: the handshake is over for both directions. */
    volatile boolean handshakeDone;
    /** The server's part of the encrypted logons (mechanisms 7 and 9) that Derby cannot serve. */
    final SecurityExchange security;
    /** The log with this connection's number. */
    final Consumer<String> connectionLog;

    Connection(int id, Socket client, Socket server)
    {
      this.id = id;
      this.client = client;
      this.server = server;
      connectionLog = msg -> log.accept("#" + id + " " + msg);
      security = new SecurityExchange(connectionLog);
    }

    void start()
    {
      sockets.add(client);
      sockets.add(server);
      IdentityRewriter rewriter = rewriters.apply(msg -> log.accept("#" + id + " " + msg));
      Thread up = new Thread(() -> pump(client, server, rewriter, true), "db2standin-c2s-" + id);
      Thread down = new Thread(() -> pump(server, client, rewriter, false), "db2standin-s2c-" + id);
      up.setDaemon(true);
      down.setDaemon(true);
      up.start();
      down.start();
    }

    private void pump(Socket from, Socket to, IdentityRewriter rewriter, boolean toServer)
    {
      try
      {
        InputStream in = from.getInputStream();
        OutputStream out = to.getOutputStream();
        byte[] frame = new byte[0x8000];
        // Phase 1: whole DSS frames, rewritten, until the handshake is done (requests: always).
        while (toServer || !handshakeDone)
        {
          if (!readFully(in, frame, 0, 6, true)) return; // clean end of stream
          int length = IdentityRewriter.u16(frame, 0);
          if ((frame[2] & 0xFF) != 0xD0 || length < 6)
          {
            // Not a DSS: stop looking, copy from here on.
            out.write(frame, 0, 6);
            out.flush();
            log.accept("#" + id + (toServer ? " c2s" : " s2c") + ": not a plain DSS header, copying as is");
            break;
          }
          if ((length & 0x8000) != 0)
          {
            copyContinued(in, out, frame);
            continue;
          }
          readFully(in, frame, 6, length - 6, false);
          if (!handshakeDone)
          {
            length = security.rewrite(frame, length, toServer);
            if (toServer)
            {
              rewriter.rewriteRequest(frame, length);
            }
            else if (rewriter.rewriteReply(frame, length))
            {
              handshakeDone = true;
            }
          }
          if (toServer) CatalogViews.rewriteNames(frame, length, connectionLog);
          out.write(frame, 0, length);
          out.flush();
        }
        // Phase 2: plain copy.
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) >= 0)
        {
          out.write(buf, 0, n);
          out.flush();
        }
      }
      catch (SocketException e)
      {
        // the other pump or stop() closed the sockets
      }
      catch (IOException e)
      {
        if (!closed) log.accept("#" + id + (toServer ? " c2s" : " s2c") + ": " + e);
      }
      finally
      {
        if (sockets.remove(client) | sockets.remove(server))
        {
          log.accept("#" + id + " closed");
        }
        closeQuietly(client);
        closeQuietly(server);
      }
    }
  }

  /**
   * Passes a DSS of more than 32767 bytes (a long LOB value) through unchanged: its first segment
   * (header already in frame), then segments of a 2-byte header each, while that header's top bit
   * says another one follows. Each segment's length counts its header.
   */
  private static void copyContinued(InputStream in, OutputStream out, byte[] frame) throws IOException
  {
    int header = 6;
    while (true)
    {
      int length = IdentityRewriter.u16(frame, 0);
      readFully(in, frame, header, (length & 0x7FFF) - header, false);
      out.write(frame, 0, length & 0x7FFF);
      if ((length & 0x8000) == 0) break;
      readFully(in, frame, 0, 2, false);
      header = 2;
    }
    out.flush();
  }

  /** Reads exactly len bytes; returns false on end of stream before the first byte if allowed. */
  private static boolean readFully(InputStream in, byte[] b, int off, int len, boolean eofOkAtStart)
    throws IOException
  {
    int done = 0;
    while (done < len)
    {
      int n = in.read(b, off + done, len - done);
      if (n < 0)
      {
        if (done == 0 && eofOkAtStart) return false;
        throw new EOFException("stream ended inside a DSS frame");
      }
      done += n;
    }
    return true;
  }

  private static void closeQuietly(AutoCloseable c)
  {
    try
    {
      c.close();
    }
    catch (Exception ignored)
    {
      // nothing to do
    }
  }
}
