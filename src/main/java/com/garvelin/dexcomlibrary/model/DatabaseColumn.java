/*
 * Names the database column a field maps to, kept at runtime so reflection can read it; version
 * defaults to 1.
 */
package com.garvelin.dexcomlibrary.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface DatabaseColumn
{
    String RECORDED_TIME_STAMP = "recorded_time_stamp";
    String RECORD_ID = "record_id";


    String value();
    int version() default 1;
}
