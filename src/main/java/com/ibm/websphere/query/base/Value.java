package com.ibm.websphere.query.base;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Types;

/**
 * A literal: its text and the java.sql.Types code that says how to read the text. A value is
 * both a right operand and, in arithmetic, a left operand.
 */
public class Value implements IValue, Serializable {

    private static final long serialVersionUID = 1L;

    private final String valueString;
    private final int dataType;
    /** The attribute the value was made for, if the maker named it; only shown by toString. */
    private final String attributeName;

    /**
     * A character value.
     */
    public Value(String valueString) {
        this(valueString, Types.VARCHAR);
    }

    public Value(String valueString, int dataType) {
        this(valueString, dataType, null);
    }

    /**
     * A value whose type is given by name: the name of a java.sql.Types constant (such as
     * "INTEGER"), its code as digits, or a Java class name (such as "java.lang.Integer"). A
     * missing or unknown name gives VARCHAR.
     */
    public Value(String valueString, String typeName) {
        this(valueString, typeCode(typeName), null);
    }

    public Value(String valueString, int dataType, String attributeName) {
        this.valueString = valueString;
        this.dataType = dataType;
        this.attributeName = attributeName;
    }

    public String getValueString() {
        return valueString;
    }

    public int getDataType() {
        return dataType;
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildValue(this, sb);
    }

    public String toString() {
        return "Value[" + (attributeName != null ? attributeName + ":" : "") + valueString + "," + dataType + "]";
    }

    private static int typeCode(String typeName) {
        if (typeName == null || typeName.trim().length() == 0) {
            return Types.VARCHAR;
        }
        String name = typeName.trim();
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            // not a code
        }
        try {
            Field field = Types.class.getField(name.toUpperCase());
            return field.getInt(null);
        } catch (Exception e) {
            // not a java.sql.Types name
        }
        String simple = name.substring(name.lastIndexOf('.') + 1);
        if (simple.equals("Timestamp")) {
            return Types.TIMESTAMP;
        } else if (simple.equals("Date")) {
            return Types.DATE;
        } else if (simple.equals("Time")) {
            return Types.TIME;
        } else if (simple.equals("Boolean")) {
            return Types.BIT;
        } else if (simple.equals("Integer") || simple.equals("Long") || simple.equals("Short")
                || simple.equals("Byte") || simple.equals("BigInteger")) {
            return Types.INTEGER;
        } else if (simple.equals("Double") || simple.equals("Float") || simple.equals("BigDecimal")) {
            return Types.DECIMAL;
        }
        return Types.VARCHAR;
    }
}
