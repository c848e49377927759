package com.garvelin.dexcomlibrary.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for creating database table for model classes that can be stored in database
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseTable {
    /**
     * Tables annotated without createVersion get the value 1.
     */
    int createVersion() default 1;
}
