/*
 * Stand-in for the Variant class of a third-party data set library that no package registry
 * serves. It holds one value and the type code of the setter that stored it, with only the
 * members that this project calls.
 */
package com.borland.dx.dataset;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class Variant {
    // Type codes: 2 byte, 3 short, 4 int, 5 long, 6 float, 7 double, 10 BigDecimal, 11 boolean,
    // 12 InputStream, 13 Date, 14 Time, 15 Timestamp, 16 String, 17 Object, 18 byte array.
    public static final int INT = 4;
    public static final int FLOAT = 6;
    public static final int DOUBLE = 7;
    public static final int STRING = 16;

    private int m_iType;
    private Object m_value;

    public Variant() {
    }

    public Variant(int iType) {
        m_iType = iType;
    }

    // Returns the type code of the last setter.
    public int getType() {
        return m_iType;
    }

    private void set(int iType, Object value) {
        m_iType = iType;
        m_value = value;
    }

    public void setByte(byte value) { set(2, Byte.valueOf(value)); }
    public void setShort(short value) { set(3, Short.valueOf(value)); }
    public void setInt(int value) { set(INT, Integer.valueOf(value)); }
    public void setLong(long value) { set(5, Long.valueOf(value)); }
    public void setFloat(float value) { set(FLOAT, Float.valueOf(value)); }
    public void setDouble(double value) { set(DOUBLE, Double.valueOf(value)); }
    public void setBoolean(boolean value) { set(11, Boolean.valueOf(value)); }
    public void setDate(Date value) { set(13, value); }
    public void setTime(Time value) { set(14, value); }
    public void setTimestamp(Timestamp value) { set(15, value); }
    public void setString(String value) { set(STRING, value); }
    // Any object gives code 17, whatever its class.
    public void setObject(Object value) { set(17, value); }

    // Keeps the first iLength bytes.
    public void setByteArray(byte[] value, int iLength) {
        byte[] aBytes = new byte[iLength];
        System.arraycopy(value, 0, aBytes, 0, iLength);
        set(18, aBytes);
    }

    public byte getByte() { return ((Byte) m_value).byteValue(); }
    public short getShort() { return ((Short) m_value).shortValue(); }
    public int getInt() { return ((Integer) m_value).intValue(); }
    public long getLong() { return ((Long) m_value).longValue(); }
    public float getFloat() { return ((Float) m_value).floatValue(); }
    public double getDouble() { return ((Double) m_value).doubleValue(); }
    public boolean getBoolean() { return ((Boolean) m_value).booleanValue(); }
    public BigDecimal getBigDecimal() { return (BigDecimal) m_value; }
    public InputStream getInputStream() { return (InputStream) m_value; }
    public Date getDate() { return (Date) m_value; }
    public Time getTime() { return (Time) m_value; }
    public Timestamp getTimestamp() { return (Timestamp) m_value; }
    public String getString() { return (String) m_value; }
    public Object getObject() { return m_value; }
    public byte[] getByteArray() { return (byte[]) m_value; }

    // Numeric value converted to the asked type.
    public int getAsInt() { return ((Number) m_value).intValue(); }
    public float getAsFloat() { return ((Number) m_value).floatValue(); }
    public double getAsDouble() { return ((Number) m_value).doubleValue(); }
}
