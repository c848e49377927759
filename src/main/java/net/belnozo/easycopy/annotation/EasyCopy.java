package net.belnozo.easycopy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that has a copier named <Class>_EasyCopyCopier, found by CopyUtil.
 * bottom marks the last class of a hierarchy.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface EasyCopy {
    boolean bottom() default false;
}
