package com.ro.lib.data.queryelement;

/**
 * Sort direction of an OrderBy, in either case.
 */
public enum Direction {
    ASC, asc, DESC, desc
}
