/*
 * XML handling is inherited unchanged; only sqlType and sqlLength are replaced after the parent
 * constructor runs.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.drda.DrdaConnection;

public class
XmlVariantDataType extends XmlDataType
{
static
final private String revision = "$Revision: #1 $";

public
XmlVariantDataType(DrdaConnection session)
{
    super(session);

    sqlType = 196;
    sqlLength = 988;
}

}
