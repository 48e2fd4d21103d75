package com.ro.lib.data.queryelement;

/**
 * Comparison of a Filter.
 */
public enum Operation {
    EQUAL, NOT_EQUAL, LESS_THAN, GREATER_THAN, IN, LIKE, IS_NOT_NULL, OBJ_NOT_EQUAL
}
