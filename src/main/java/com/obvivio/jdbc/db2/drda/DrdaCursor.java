package com.obvivio.jdbc.db2.drda;

/**
 * Names the package section a request runs in: the relational database name (RDBNAM), the
 * collection (RDBCOLID), the package (PKGID), the consistency token (PKGCNSTKN) and the section
 * number (PKGSN). DrdaOutputBuffer writes them as PKGNAMCSN or PKGNAMCT.
 */
public class DrdaCursor
{
  /** RDBNAM, RDBCOLID and PKGID, as they go on the wire once prepare has run. */
  public String databaseName;
  public String collectionId;
  public String packageId;

  /** PKGCNSTKN; null writes nothing. */
  public byte[] consistencyToken;

  /** PKGSN; 0 until a section is allocated. */
  public int sectionNumber;

  /** Number of the statement in the package being bound (SQLSTTNBR). */
  public int statementNumber;

  /** Set once the names have been brought to their wire form. */
  public boolean prepared;

  public DrdaCursor(String databaseName, String collectionId, String packageId,
      int sectionNumber, byte[] consistencyToken)
  {
    this.databaseName = databaseName;
    this.collectionId = collectionId;
    this.packageId = packageId;
    this.sectionNumber = sectionNumber;
    this.consistencyToken = consistencyToken;
  }

  /**
   * Sets the package name; the names are brought to their wire form again before the next write.
   */
  public void setPackageId(String packageId)
  {
    this.packageId = packageId;
    this.prepared = false;
  }

  public void setStatementNumber(int statementNumber)
  {
    this.statementNumber = statementNumber;
  }

  /**
   * Brings the names to the fixed 18-character form of PKGNAMCSN/PKGNAMCT (blank padded; the
   * buffer's converter turns the blanks into the server's space). Names longer than 18 characters
   * are kept as they are.
   */
  public void prepare(DrdaConnection connection, DrdaOutputBuffer buffer)
  {
    databaseName = pad(databaseName);
    collectionId = pad(collectionId);
    packageId = pad(packageId);
    prepared = true;
  }

  private static String pad(String name)
  {
    if (name == null)
      name = "";
    StringBuilder padded = new StringBuilder(name);
    while (padded.length() < 18)
      padded.append(' ');
    return padded.toString();
  }
}
