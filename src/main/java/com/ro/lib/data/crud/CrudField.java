package com.ro.lib.data.crud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field shown in the forms of a @Crud entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CrudField {
    /**
     * The title shown to the user.
     */
    String value() default "";

    boolean list() default true;

    boolean edit() default true;

    boolean view() default true;

    boolean isReadOnly() default false;

    String defaultValue() default "";

    int order() default 0;

    /**
     * The editor; DEFAULT lets the Java type of the field choose it.
     */
    FieldsType type() default FieldsType.DEFAULT;

    enum FieldsType {
        DEFAULT, JSP_TAG, DATE_PICKER, REPORT_PROPERTIES, REPORT_CREATOR, RANGED_VALUES, XML_EDITOR, TEXT_AREA, TEXT,
        TIME_PICKER, INT, LINK, READ_ONLY, DEFAULT_PARENT, ROLE
    }
}
