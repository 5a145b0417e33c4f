/* Stand-in for the platform (not part of the permission module): the column types of an in-memory data set. */
package kd.bos.algo;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType, TimestampType
}
