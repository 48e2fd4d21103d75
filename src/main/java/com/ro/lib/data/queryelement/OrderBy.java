/*
 * Lombok data holder pairing a selected field with its sort direction.
 */
package com.ro.lib.data.queryelement;

import lombok.Data;

@Data
public class OrderBy {
    private SelectField field;
    private Direction direction;
}
