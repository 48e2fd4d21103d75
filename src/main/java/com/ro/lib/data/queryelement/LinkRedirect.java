package com.ro.lib.data.queryelement;

import lombok.Data;

/**
 * Where a selected field links to; SelectField holds it and compares it by value.
 */
@Data
public class LinkRedirect {
}
