/*
 * Runtime field annotation holding the validation settings of a form field: a required flag, a
 * minimum int value that defaults to 0, and a regex.
 */
package com.ro.lib.data.crud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validation rules of a @CrudField.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CrudFieldValidation {
    boolean isRequired() default false;

    int minIntValue() default 0;

    String regex() default "";
}
