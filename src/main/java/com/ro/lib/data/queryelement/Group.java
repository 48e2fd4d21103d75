/*
 * Lombok data holder naming the selected field a query groups by.
 */
package com.ro.lib.data.queryelement;

import lombok.Data;

@Data
public class Group {
    private SelectField field;
}
