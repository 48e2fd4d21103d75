/*
 * Functions that can wrap a selected column. Each constant is built with the Java class of its
 * result, and getReturnType hands that class back.
 */
package com.ro.lib.data.queryelement;

/**
 * Function wrapped around a selected column; each carries the Java type of its result.
 */
public enum Function {
    COUNT(Long.class),
    COUNT_DISTINCT(Long.class),
    COUNT_VS_COUNT_DISTINCT(Double.class),
    COUNT_IF_EQUAL(Long.class),
    COUNT_IF_NOT_EQUAL(Long.class),
    COUNT_IF_NULL(Long.class),
    COUNT_IF_NOT_NULL(Long.class),
    SUM(Number.class),
    ABS_SUM(Number.class),
    /**
     * Its result is text rather than a number: the DAO test reads its sum as "10", and the DECIMAL
     * variant as "10.00".
     */
    SUM_GROUP_DISTINCT(String.class),
    DECIMAL_SUM_GROUP_DISTINCT(String.class),
    MIN(Object.class),
    MAX(Object.class),
    AVG(Double.class),
    LENGTH(Integer.class),
    LWR(String.class),
    LITERAL(String.class),
    CONCAT(String.class),
    ISNULL(Boolean.class),
    IS_NOT_NULL(Boolean.class),
    DATE(java.util.Date.class),
    MONTH(Integer.class),
    WEEK(Integer.class),
    DAYOFYEAR(Integer.class);

    private final Class<?> returnType;

    Function(Class<?> returnType) {
        this.returnType = returnType;
    }

    public Class<?> getReturnType() {
        return returnType;
    }
}
