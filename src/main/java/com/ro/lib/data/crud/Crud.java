package com.ro.lib.data.crud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity that CrudProvider offers for create, list, load, update and delete.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Crud {
    /**
     * The element's name; blank means the simple class name.
     */
    String name() default "";

    boolean update() default true;

    boolean delete() default true;

    boolean addNew() default true;
}
