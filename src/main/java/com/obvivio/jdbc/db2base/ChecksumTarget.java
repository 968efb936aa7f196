package com.obvivio.jdbc.db2base;

/**
 * The owner of a running checksum over the values of a row; handed to
 * BaseData.updateChecksum, which folds one value into the checksum.
 */
public interface ChecksumTarget {
}
