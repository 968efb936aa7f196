/*
 * Holds shared values for the DRDA classes: three fixed byte arrays and a set of short protocol,
 * identifier and vendor strings, all reached statically without creating an instance.
 */
package com.obvivio.jdbc.db2.drda;

/**
 * A place to store constants used by the DRDA classes.
 */
public class DrdaConstants {

    // display revision information
    static String footprint = "$Revision: #2 $";

    /**
     * Only the array reference is final; its elements can still be changed by any caller, which
     * every other reader would then see.
     */
    public static final byte[] SIGNATURE = {0x76, (byte) 0xD0};

    public static final byte[] ROW_LAYOUT =
            {0x6, 0x71, (byte) 0xe4, (byte) 0xd0, 0, 1};

    /**
     * These String fields are not final, so any code can reassign them at run time.
     */
    public static String TRUE_VALUE = "true";
    public static String FALSE_VALUE = "false";
    public static String PUBLIC_AUTH_ID = "PUBLIC";
    public static String DOT = ".";
    public static String LEVEL_CODE = "31";
    public static String QUOTE = "'";
    public static String CURSOR_STABILITY = "CS";
    public static String ISOLATION_NAME = "ISO";
    /**
     * Holds the same text as ISOLATION_NAME.
     */
    public static String ISOLATION_CODE_ISO = "ISO";
    public static String SYSTEM_DEFAULT_COLLECTION = "SYSD";
    public static String NE_CODE = "NE";
    public static String NULL_PACKAGE_COLLECTION = "NULLID";

    public static String VENDOR_ID = "DDTEK";
    public static String VERSION_ONE = "01";
    public static String VERSION_200 = "200";

    public static final byte[] PRODUCT_TAG_BYTES =
            {0x4A, 0x44, 0x42, 0x43, 0x34, 0x44, 0x42, 0x32};
}
