package com.ro.lib.data.queryelement;

import java.util.List;

import lombok.Data;

/**
 * Condition on a field: a value, or values for IN.
 */
@Data
public class Filter {
    private SelectField field;
    private Operation operation;
    private String value;
    private List<Object> values;
}
