package com.garvelin.dexcomlibrary.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for exposing database primary key within model class
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface DatabasePrimaryKey {
}
