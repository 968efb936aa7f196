package com.obvivio.jdbc.db2.drda;

import com.obvivio.jdbc.db2.DB2ImplConnection;

/**
 * A request whose values are converted on the client only and never sent to the server; the type
 * handlers then skip what only the wire needs.
 */
public class DrdaLocalRequest extends DrdaRequest2
{
  public DrdaLocalRequest(DB2ImplConnection implConnection, DrdaConnection connection,
      DrdaDssReader reader, DrdaOutputBuffer writer)
  {
    super(implConnection, connection, reader, writer);
  }
}
