package net.belnozo.easyparcel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose parceler (<Class>_EasyParcelParceler) is registered in EasyParcelParcelerList.
 * bottom marks the last class of a hierarchy.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface EasyParcel {
    boolean bottom() default false;
}
